package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

/**
 * Deletes a file from the repository.
 * 
 */

public class CvsDeleteTask extends AbstractTask {
	private static final String DELETE = "rm";

	/**
	 * Delete the files specified in the VC request and return the result.
	 * 
	 * @param request - request object
	 * @return the response object
	 * @throws VersionControlException if the operation fails
	 */
	public VCResponse execute(VCRequest request)
			throws VersionControlException {
		VCResponse response = new VCResponse();

		String[] params = new String[5];
		int idx = 0;
		params[idx++] = "-d";
		params[idx++] = driver.getConnectionString();
		params[idx++] = DELETE;
		params[idx++] = "-f";

		String workingDir = driver.getWorkDir();
		for (int i = 0; i < request.filelist.size(); i++) {
			VCFileDescriptor descriptor = (VCFileDescriptor) request.filelist
					.elementAt(i);
			params[idx] = descriptor.filename;
			CvsLauncher.launch(driver, params);
		}

		// reset to original dir to make sure that multiple VC requests are
		// handled correctly.
		driver.setWorkDir(workingDir);

		return response;

	}

}
