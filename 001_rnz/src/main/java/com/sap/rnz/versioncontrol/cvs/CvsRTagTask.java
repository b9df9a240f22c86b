package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

/**
 * Tags files in the repository based on a revision.
 * 
 */

public class CvsRTagTask extends AbstractTask {
	private static final String RTAG = "rt";

	/**
	 * Tags files in the repository and return the result.
	 * 
	 * @param request - request object
	 * @return the response object
	 * @throws VersionControlException if the operation fails
	 */
	public VCResponse execute(VCRequest request)
			throws VersionControlException {
		VCResponse response = new VCResponse();

		String[] params = new String[7];
		int idx = 0;
		params[idx++] = "-d";
		params[idx++] = driver.getConnectionString();
		params[idx++] = RTAG;
		params[idx++] = "-F";
		params[idx++] = "-a";

		String workingDir = driver.getWorkDir();
		for (int i = 0; i < request.filelist.size(); i++) {
			VCFileDescriptor descriptor = (VCFileDescriptor) request.filelist
					.elementAt(i);
			params[idx] = descriptor.data;
			params[idx + 1] = descriptor.filename;
			CvsLauncher.launch(driver, params);
		}

		// reset to original dir to make sure that multiple VC requests are
		// handled correctly.
		driver.setWorkDir(workingDir);

		return response;

	}

}
