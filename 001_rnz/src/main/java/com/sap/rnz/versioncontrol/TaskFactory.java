/*
 * Factory that builds a task from a command string; the string names and numeric codes for six
 * operations are declared together here.
 */
package com.sap.rnz.versioncontrol;

public interface TaskFactory {

	// Versioncontrol operations
	public static final String CMD_ADD		= "add";
	public static final String CMD_SUBMIT	= "submit";
	public static final String CMD_CHECKOUT	= "checkout";
	public static final String CMD_HISTORY	= "history";
	public static final String CMD_DELETE	= "delete";
	public static final String CMD_TAG		= "tag";
	

	/**
	 * Numeric codes run 1 to 6 in the same order as the command names above.
	 */
	public static final int ADD			= 1;
	public static final int SUBMIT		= 2;
	public static final int CHECKOUT	= 3;
	public static final int HISTORY		= 4;
	public static final int DELETE		= 5;
	public static final int TAG			= 6;
	

	/**
	 * Creates the task for the given command.
	 */
	public Task create(String command);
	
	
}
