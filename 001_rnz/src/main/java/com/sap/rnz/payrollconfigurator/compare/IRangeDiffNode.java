/*
 * Contract for a diff node that holds left and right range comparators and the range differences
 * between them, with diff info for each side looked up by line number or by a data object.
 */
package com.sap.rnz.payrollconfigurator.compare;

import org.eclipse.compare.rangedifferencer.RangeDifference;

public interface IRangeDiffNode {
	public IRangeDiffInfo getLeftInfo(Object data);
	
	public IRangeDiffInfo getRightInfo(Object data);

    public IRangeComparatorExtension getLeft();

    public void setLeft(IRangeComparatorExtension left);

    public IRangeComparatorExtension getRight();

    public void setRight(IRangeComparatorExtension right);

    public IRangeDiffInfo getLeftInfo(int line);

	public IRangeDiffInfo getRightInfo(int line);
	
	public RangeDifference[] getRanges() ;
}
