package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.File;

/**
 * Checks out resources from the repository into the local area
 * 
 */

public class CvsCheckoutTask extends AbstractTask {
	private static final String CHECKOUT = "co";

	/**
	 * Checkout the files specified in the VC request and return the result.
	 * 
	 * @param request - request object
	 * @return the response object
	 * @throws VersionControlException if the operation fails
	 */

	public VCResponse execute(VCRequest request)
			throws VersionControlException {
		VCResponse response = new VCResponse();

		int nparams = request.local ? 8 : 7;
		if (request.data != null)
			nparams += 2;
		String[] params = new String[nparams];
		int idx = 0;
		params[idx++] = "-d";
		params[idx++] = driver.getConnectionString();
		params[idx++] = CHECKOUT;
		if (request.data != null) {
			params[idx++] = "-r";
			params[idx++] = request.data;
		}
		if (request.local) {
			params[idx++] = "-l";
		}
		params[idx++] = "-A";
		params[idx++] = "-d";

		String workingDir = driver.getWorkDir();
		for (int i = 0; i < request.filelist.size(); i++) {
			VCFileDescriptor descriptor = (VCFileDescriptor) request.filelist
					.elementAt(i);
			params[idx] = descriptor.data;

			File f = new File(workingDir + params[idx]);
			f.mkdirs();
			params[idx + 1] = descriptor.filename;
			CvsLauncher.launch(driver, params);
		}

		// reset to original dir to make sure that multiple VC requests are
		// handled correctly.
		driver.setWorkDir(workingDir);

		return response;
	}

}
