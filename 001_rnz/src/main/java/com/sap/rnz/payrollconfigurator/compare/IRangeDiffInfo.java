package com.sap.rnz.payrollconfigurator.compare;

import org.eclipse.compare.rangedifferencer.RangeDifference;

public interface IRangeDiffInfo {
	public static final int UNCHANGED = 0;
	public static final int ADDED = 1;
	public static final int CHANGED = 2;	
	
	/**
	 * get the number of lines missing on this side directly below this line,
	 * or 0 if there are none
	 * @return the number of removed lines below this line
	 */
	public int getRemovedLinesBelow();
	
	/**
	 * get the content of the given line
	 * @return the line content, or null if there is none
	 */
	public Object getData();
	
	/**
	 * get the type of change for this line
	 * @return UNCHANGED, ADDED or CHANGED
	 */
	public int getChangeType();
	
	/**
	 * get the range difference this object corresponds to
	 * @return the range difference
	 */
	public RangeDifference getDifference();
	
	public IRangeDiffNode getRangeDiffNode();
}
