/*
 * Treats a system directory as the parent of client directories named by three digits, handing out
 * one ClientEnvironment per client from a cache keyed by the full client path.
 */
package com.sap.rnz.payroll.env;

import com.sap.rnz.util.Logger;

import java.io.File;
import java.util.WeakHashMap;

public class SystemEnvironment extends AbstractEnvironment {
	public static final String SYSTEM_ENV_NAME = "system.xml";
	
	private WeakHashMap clientEnvCache;

	protected SystemEnvironment(String path) throws EnvironmentException {
		super(path, SYSTEM_ENV_NAME, true);

		clientEnvCache = new WeakHashMap();
	}

	public String[] getClients() {
		try {
			// Matches names such as "100"; on an EnvironmentException it logs and returns null.
			String[] s = getSubdirs(new RegExpFilenameFilter("[0-9][0-9][0-9]", true));

			return s;
		}
		catch (EnvironmentException e) {
			Logger.getDefault().error(null, e);
		}

		return null;
	}

	public ClientEnvironment[] getAllClientEnvironemnts() {
		String[] s = getClients();
		// A null from getClients becomes an empty array, so callers can always loop.
		if (s == null) {
			return new ClientEnvironment[0];
		}
		ClientEnvironment[] ce = new ClientEnvironment[s.length];

		for (int i = 0; i < ce.length; i++) {
			// getClientEnvironment builds the full key from the client name itself
			ce[i] = getClientEnvironment(s[i]);
		}

		return ce;
	}

	public ClientEnvironment getClientEnvironment(String client) {
		ClientEnvironment ce = null;
		try {
			String key = path + File.separator + client;

			ce = (ClientEnvironment) clientEnvCache.get(key);
			if (ce == null) {

				// If the constructor throws, the error is logged, nothing is cached and null is
				// returned.
				ce = new ClientEnvironment(key, this);

				if (ce != null) {
					clientEnvCache.put(key, ce);
				}
			}
		}

		catch (EnvironmentException e) {
			Logger.getDefault().error(null, e);
		}
		return ce;
	}

	/**
	 * Fixed kind code, 0 here versus 3 for a resource.
	 */
	public int getType() {
		return 0;
	}
}
