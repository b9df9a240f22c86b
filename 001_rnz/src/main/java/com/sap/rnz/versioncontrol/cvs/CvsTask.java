package com.sap.rnz.versioncontrol.cvs;

import com.sap.rnz.util.Logger;
import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cvs task
 * 
 */

public abstract class CvsTask extends AbstractTask {

	private static final Pattern cvsAddFailed = Pattern
			.compile("cvs add:\\s(.*?)\\s(.*)");

	/**
	 * Check the errors (what we could not parse) and see if there are any other
	 * kind of errors that we should signal.
	 * 
	 * Implemented for cvs add; use the cvsAddFailed pattern.
	 * 
	 * @param errors
	 *            - list of errors
	 * @throws VersionControlException
	 *             - if any of those errors are not ignoreable
	 */
	public void checkErrors(String errors) throws VersionControlException {

		VersionControlException vce = null;

		try {
			BufferedReader reader = new BufferedReader(
					new StringReader(errors));
			String line = reader.readLine();

			while (line != null) {
				Matcher matcher = cvsAddFailed.matcher(line);
				if (matcher.find()) {
					if (vce != null) {
						throw new VersionControlException(
								"Multiple CVS exceptions of different type");
					}
					vce = new VersionControlException(1,
							"Problems adding resources to CVS");
					if (vce.getType() == 1) {
						String fn = matcher.group(1);
						String reason = matcher.group(2);
						vce.addFailedResource(fn, reason);
					}
				}

				line = reader.readLine();

			}
		} catch (IOException e) {
			Logger.getDefault().error(null, e);
		}

		if (vce != null)
			throw vce;
	}
}
