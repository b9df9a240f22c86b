/*
 * Defines the attribute keys and source-type codes that launch configurations for this debugger
 * store and read.
 */
package com.sap.rnz.payroll.debugger.plugin;

import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public interface ILaunchConfigurationConstants {
	
	/**
	 * Reuses the standard Java launching key, so the project name sits under the same attribute
	 * that Java launch tooling uses.
	 */
	public static final String ATTR_PROJECT_NAME	= IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME;
	
	/**
	 * Each key is the plugin's unique identifier plus a suffix, for example "<id>.SOURCE_TYPE".
	 */
	public static final String ATTR_SOURCE_TYPE		= DebuggerPlugin.getUniqueIdentifier() + ".SOURCE_TYPE";
	public static final String ATTR_R3_RUN_PROGRAM	= DebuggerPlugin.getUniqueIdentifier() + ".R3_RUN_PROGRAM";
	public static final String ATTR_R3_RUN_VARIANT	= DebuggerPlugin.getUniqueIdentifier() + ".R3_RUN_VARIANT";
	public static final String ATTR_R3_RUN_OP_TABLES= DebuggerPlugin.getUniqueIdentifier() + ".R3_RUN_OP_TABLES";
	public static final String ATTR_FILE_NAME		= DebuggerPlugin.getUniqueIdentifier() + ".FILE_NAME";
	public static final String ATTR_STOP_IN_MAIN	= DebuggerPlugin.getUniqueIdentifier() + ".STOP_IN_MAIN";
	
	/**
	 * Codes stored under ATTR_SOURCE_TYPE to pick between the two kinds of source.
	 */
	public static final int SOURCE_TYPE_R3_RUN = 1;
	public static final int SOURCE_TYPE_FILE   = 2;
}
