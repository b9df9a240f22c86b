package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.File;

/**
 * Adds one or more files to the repository or to the local area
 * 
 */

public class CvsAddTask extends CvsTask {

	private static final String ADD = "ad";

	/**
	 * Add the list of files in the VC request and return the result.
	 * 
	 * @param request
	 *            - request object
	 * @return the response object
	 * @throws VersionControlException
	 *             if the operation fails
	 */
	public VCResponse execute(VCRequest request)
			throws VersionControlException {

		VCResponse response = new VCResponse();

		String[] params = new String[4];
		int idx = 0;
		params[idx++] = "-d";
		params[idx++] = driver.getConnectionString();
		params[idx++] = ADD;

		String workingDir = driver.getWorkDir();
		for (int i = 0; i < request.filelist.size(); i++) {
			VCFileDescriptor descriptor = (VCFileDescriptor) request.filelist
					.elementAt(i);
			// If there is a directory part in the passed in name, need to cd
			// into that directory,
			// or have the workdir point to the original directory plus the
			// directory that was passed in.
			String filePath = workingDir;
			String fileName = descriptor.filename;

			int index = fileName.lastIndexOf(File.separatorChar);
			if (index != -1) {
				filePath = workingDir + fileName.substring(0, index);
				fileName = fileName.substring(index + 1);
			}
			driver.setWorkDir(filePath);
			params[idx] = fileName;
			CvsLauncher.launch(driver, params);
		}

		// reset to original dir to make sure that multiple VC requests are
		// handled correctly.
		driver.setWorkDir(workingDir);

		return response;
	}

}
