/*
 * Repository contract extending object properties; it declares opening from a property map,
 * creating requests, executing them and closing, plus a logon info key.
 */
package com.sap.rnz.versioncontrol;

import com.sap.rnz.model.IObjectProperties;

import java.util.Map;

public interface IVcsRepository extends IObjectProperties {

	/**
	 * The related properties
	 * 
	 */
	public interface Property {

		// The logon info
		public static final String LogonInfo = "vcs.rep.logon";

	}

	public void open(Map properties);

	public void close();

	public IVcsRequest createRequest();

	public void execute(IVcsRequest request);
}
