/*
 * Describes one attribute by name, description and grouping flag; getAsAttribute prefixes "@".
 */
package com.sap.rnz.payroll.code;

public class GenerationAttribute
{
	public String name;
	public String description;
	public boolean grouping;
	
	public GenerationAttribute(String n, String d, boolean g)
	{
		name = n;
		description = d;
		grouping = g;	
	}
	
	public String getAsAttribute()
	{
		return "@" + name;
	}
}
