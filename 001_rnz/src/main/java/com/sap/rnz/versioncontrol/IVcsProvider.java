/*
 * Supplies a repository built from a raw map of settings.
 */
package com.sap.rnz.versioncontrol;

import java.util.Map;

public interface IVcsProvider {

	public IVcsRepository getRepository(Map p);
	
}
