/*
 * Public-field holder for one schema line; params starts as four empty slots.
 */
package com.sap.rnz.payroll.access;

public class SchemaLine
{
	public String schemaName;
	public String functionName;
	public String[] params = new String[4];
	public boolean isDeleted;
	public String longText;
}
