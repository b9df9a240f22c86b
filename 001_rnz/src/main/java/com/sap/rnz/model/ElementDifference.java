package com.sap.rnz.model;

/**
 * Kinds of difference of an element against its counterpart in another model,
 * combined as bits.
 */
public class ElementDifference
{
	/** the element exists only in the other model */
	public static final int Created = 1;
	/** the element exists only in this model */
	public static final int Deleted = 2;
	/** the element exists in both models but differs below */
	public static final int Modified = 4;
	
	
	/**
	 * @return the names of the kinds set in value, each followed by a dot
	 * (e.g. "Created.Modified."), an empty string for no difference
	 */
	public static String valueToString(int value)
	{
		StringBuilder buffer = new StringBuilder();
		if ((value & Created) != 0)
			buffer.append("Created.");
		if ((value & Deleted) != 0)
			buffer.append("Deleted.");
		if ((value & Modified) != 0)
			buffer.append("Modified.");
		return buffer.toString();
	}
}
