package com.sap.rnz.payroll.env;

/**
 * Describes an attribute of the payroll resources (wage types, rules...) of a
 * project: kept per resource type in the project's properties, which are
 * written with java.beans.XMLEncoder (public class, public no-argument
 * constructor, public fields).
 */
public class AttributeDescriptor
{
	/** the attribute's key, as written in the resource (@id("value")) */
	public String id;
	/** the name shown for the attribute */
	public String name;
	/** the attribute's value type */
	public int type;
	/** whether resources are grouped by the attribute's values */
	public boolean groupBy;

	public AttributeDescriptor()
	{
	}
}
