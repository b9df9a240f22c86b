/*
 * Public-field holder for one rule line: its name, integer ids and level, text, and extra text
 * fields.
 */
package com.sap.rnz.payroll.access;

public class RuleLine
{
	public String ruleName;
	public int id;
	public int tlevel;
	public int parentId;
	public int childId;
	public int nextId;
	public String text;
	public int textLength;
	public String text1;
	public String text2;
	public String text3;
	public String text5;
}
