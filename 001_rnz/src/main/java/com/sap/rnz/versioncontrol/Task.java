package com.sap.rnz.versioncontrol;

public interface Task {

	/**
	 * Executes the current task.
	 * @param req the request object
	 * @return the response object
	 * @throws VersionControlException
	 */
	public VCResponse execute(VCRequest req) throws VersionControlException;
	
	/**
	 * Sets the driver this task is related to. The driver is used as a
	 * resource provider.
	 * 
	 * @param driver
	 * 				the driver associated
	 */
	public void setDriver(VersionControlDriver driver);
	
}
