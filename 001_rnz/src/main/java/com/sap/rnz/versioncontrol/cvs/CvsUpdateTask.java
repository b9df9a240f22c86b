package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

/**
 * Brings a local work area in sync with the latest resources in the repository.
 * 
 */

public class CvsUpdateTask extends AbstractTask {
	private static final String UPDATE = "up";

	/**
	 * Update local resources with the latest in the repository.
	 * 
	 * @param request - request object
	 * @return the response object
	 * @throws VersionControlException if the operation fails
	 */

	public VCResponse execute(VCRequest request)
			throws VersionControlException {
		VCResponse response = new VCResponse();

		int nparams = request.local ? 6 : 5;

		String[] params = new String[nparams];
		int idx = 0;
		params[idx++] = "-d";
		params[idx++] = driver.getConnectionString();
		params[idx++] = UPDATE;
		if (request.local) {
			params[idx++] = "-l";
		}
		params[idx++] = "-A";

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
