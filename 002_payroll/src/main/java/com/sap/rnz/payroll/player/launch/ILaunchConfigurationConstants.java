/*
 * Holds the string keys under which player launch settings are stored in an Eclipse launch
 * configuration, plus two int codes for the source type. The project name reuses the JDT Java
 * launching key, so it reads and writes the same attribute as standard Java launches. The other
 * keys are literals under one common prefix, and the compare tab uses only the two log keys.
 */
package com.sap.rnz.payroll.player.launch;

import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public interface ILaunchConfigurationConstants {
	static public final String Category = "com.sap.rnz.payroll.player.launch.category";
	
	// project name
	static public final String ATTR_PROJECT_NAME = IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME;

	// source type
	static public final String ATTR_SOURCE_TYPE = "com.sap.rnz.payroll.player.SOURCE_TYPE";
		
	// program
	static public final String ATTR_R3_RUN_PROGRAM = "com.sap.rnz.payroll.player.R3_RUN_PROGRAM";
	static public final String ATTR_R3_RUN_VARIANT = "com.sap.rnz.payroll.player.R3_RUN_VARIANT";
	static public final String ATTR_R3_RUN_OP_TABLES = "com.sap.rnz.payroll.player.R3_RUN_OP_TABLES";

	// file
	static public final String ATTR_FILE_NAME = "com.sap.rnz.payroll.player.FILE_NAME";

	// log A
	static public final String ATTR_LOG_A = "com.sap.rnz.payroll.player.LOG_A";

	// log B
	static public final String ATTR_LOG_B = "com.sap.rnz.payroll.player.LOG_B";

	// source type
	static public final int SOURCE_TYPE_R3_RUN = 1;
	static public final int SOURCE_TYPE_FILE = 2;

}
