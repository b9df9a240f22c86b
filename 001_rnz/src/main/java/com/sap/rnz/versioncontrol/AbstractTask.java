/*
 * Stores the driver given to setDriver for subclass tasks to use.
 */
package com.sap.rnz.versioncontrol;

public abstract class AbstractTask implements Task {

	protected VersionControlDriver driver;
	
	@Override
	public void setDriver(VersionControlDriver driver) {
		this.driver = driver;
		
	}

}
