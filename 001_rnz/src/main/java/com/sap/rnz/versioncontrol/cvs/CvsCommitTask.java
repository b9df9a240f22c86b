package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

/**
 * Submits a file to the repository.
 * 
 */

public class CvsCommitTask extends AbstractTask {
	private static final String COMMIT = "ci";

	/**
	 * Commit the files specified in the VC request and return the result.
	 * 
	 * @param request - request object
	 * @return the response object
	 * @throws VersionControlException if the operation fails
	 */
	public VCResponse execute(VCRequest request)
			throws VersionControlException {
		VCResponse response = new VCResponse();

		int nparams = request.local ? 7 : 6;
		String[] params = new String[nparams];
		int idx = 0;
		params[idx++] = "-d";
		params[idx++] = driver.getConnectionString();
		params[idx++] = COMMIT;
		params[idx++] = "-m";
		params[idx++] = "Automated submission";
		if (request.local) {
			params[idx++] = "-l";
		}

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
