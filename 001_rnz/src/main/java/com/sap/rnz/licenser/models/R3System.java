/*
 * Stores one system's connection settings and opens a connection pool named after the description
 * only when it is needed. connect returns the existing pool if one is open and clears the field
 * after a failed login so the next call retries. disconnect closes and forgets the pool, and each
 * license operation calls connect first.
 */
package com.sap.rnz.licenser.models;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.jco.ConnectionPool;
import com.sap.rnz.licensing.License;
import com.sap.rnz.licensing.R3LicFunctions;

import java.util.List;

public class R3System implements IR3System {
	
	private String description;
	private String host;
	private String sysnumber;
	private String client;
	private String user;
	private String password;
	private String language;
	
	/**
	 * Null while not connected; every license method calls connect before it uses this field.
	 */
	ConnectionPool conPool;
	
	public R3System(String descr, String host, String sysnum, String client,
			String user, String pwd, String lang){
		this.description=descr;
		this.host=host;
		this.sysnumber=sysnum;
		this.client=client;
		this.user=user;
		this.password=pwd;
		this.language=lang;
	}
	
	public ConnectionPool connect() throws ToolsException {
		if (conPool != null) {
			return conPool;
		}
		
		// The pool name includes the description, so systems with different descriptions get
		// differently named pools.
		conPool = new ConnectionPool("LICENSER_POOL_" + description);
		try {
			conPool.login(client, user, password, language, host, sysnumber);
		}
		catch (ToolsException ex) {
			conPool = null;
			throw ex;
		}
		
		return conPool;
	}
	
	public void disconnect() {
		if (conPool != null) {
			conPool.disconnect();
		}
		conPool = null;
	}

	/**
	 * The pool stays open after the read; callers close it with disconnect.
	 */
	public List<License> getInstalledLicenses() throws ToolsException {
		List<License> retList = null;
		connect();
		retList = R3LicFunctions.getInstalledLicenses(conPool);
		return retList;
	}
	
	public void installLicense(String pid, String uid,
			String lic) throws ToolsException {
		connect();
		R3LicFunctions.updateLicense(conPool, pid, uid, lic);
	}

	public void unInstallLicense(String pid, String uid)
			throws ToolsException {
		connect();
		R3LicFunctions.deleteLicense(conPool, pid, uid);
	}

	public String getClient() {
		return client;
	}

	public String getDescription() {
		return description;
	}

	public String getHost() {
		return host;
	}

	public String getLanguage() {
		return language;
	}

	public String getPassword() {
		return password;
	}

	public String getSysnumber() {
		return sysnumber;
	}

	public String getUser() {
		return user;
	}
	
}
