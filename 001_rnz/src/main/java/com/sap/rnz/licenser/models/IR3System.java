/*
 * Declares one system entry: read-only connection settings, connect and disconnect of a connection
 * pool, and reading, installing and removing licenses, each of which may throw ToolsException.
 */
package com.sap.rnz.licenser.models;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.jco.ConnectionPool;
import com.sap.rnz.licensing.License;

import java.util.List;

public interface IR3System {
	public String getClient();
	public String getDescription();
	public String getHost();
	public String getLanguage();
	public String getPassword();
	public String getSysnumber();
	public String getUser();
	
	public ConnectionPool connect() throws ToolsException;
	public void disconnect();

	public List<License> getInstalledLicenses() throws ToolsException;
	public void installLicense(String pid, String uid, String lic) throws ToolsException;
	public void unInstallLicense(String pid, String uid) throws ToolsException;

}
