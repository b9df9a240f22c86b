/*
 * Runs the cvs executable with caller-supplied arguments inside the driver's working directory and
 * reads its standard output and error through two StandardOutputParser instances. A nonzero exit
 * status, an I/O failure or an interruption becomes a VersionControlException.
 */
package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.util.Logger;
import com.sap.rnz.util.StandardOutputParser;
import com.sap.rnz.versioncontrol.VersionControlDriver;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class CvsLauncher {

	/**
	 * Launch a cvs command. Returns the error buffer on completion.
	 * 
	 * @param driver -
	 *            the VC driver
	 * @param params -
	 *            parameters of the CVS command
	 * @return String
	 */
	public static String launch(VersionControlDriver driver, String[] params) throws VersionControlException {

		// Prepends "cvs" to the arguments, so {"update","-d"} becomes {"cvs","update","-d"}.
		String[] cmd = new String[params.length + 1];
		cmd[0] = "cvs";
		for (int i = 0; i < params.length; i++)
			cmd[i + 1] = params[i];

		try {
			Process process = Runtime.getRuntime().exec(cmd, null,
					new File(driver.getWorkDir()));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			BufferedReader readerErr = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));

			StandardOutputParser sop = new StandardOutputParser();
			StandardOutputParser sopErr = new StandardOutputParser();

			// Both streams go to parsers before the process is awaited, and join waits on each
			// parser before the exit status is read.
			sop.parseOutput(reader);
			sopErr.parseOutput(readerErr);

			sop.join();
			sopErr.join();

			int status = process.waitFor();
			// The exception message carries the collected error text.
			if (status != 0)
				throw new VersionControlException("cvs exited with status " + status + ": " + sopErr.getBuffer());
			// On success the error text is returned and the parsed standard output is discarded.
			return sopErr.getBuffer();
		} catch (IOException e) {
			// Only I/O failures are logged; interruptions are rethrown without logging.
			Logger.getDefault().error(null, e);
			throw new VersionControlException(e.getMessage());
		} catch (InterruptedException e) {
			throw new VersionControlException(e.getMessage());
		}
	}
}
