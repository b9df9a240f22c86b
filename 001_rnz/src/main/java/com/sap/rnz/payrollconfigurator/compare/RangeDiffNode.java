package com.sap.rnz.payrollconfigurator.compare;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

/**
 * The differences between two sequences (for instance the nodes of two payroll logs),
 * as all ranges, unchanged ones included, with a line info for each side.
 */
public class RangeDiffNode implements IRangeDiffNode {

	private IRangeComparatorExtension left;

	private IRangeComparatorExtension right;

	private RangeDifference[] ranges;

	public RangeDiffNode(IRangeComparatorExtension left, IRangeComparatorExtension right) {
		this.left = left;
		this.right = right;
	}

	public IRangeDiffInfo getLeftInfo(Object data) {
		int index = left.indexOf(data);
		return (index < 0) ? null : getLeftInfo(index);
	}

	public IRangeDiffInfo getRightInfo(Object data) {
		int index = right.indexOf(data);
		return (index < 0) ? null : getRightInfo(index);
	}

	public IRangeComparatorExtension getLeft() {
		return left;
	}

	public void setLeft(IRangeComparatorExtension left) {
		this.left = left;
		ranges = null;
	}

	public IRangeComparatorExtension getRight() {
		return right;
	}

	public void setRight(IRangeComparatorExtension right) {
		this.right = right;
		ranges = null;
	}

	public IRangeDiffInfo getLeftInfo(int line) {
		return new RangeDiffInfo(this, line, false);
	}

	public IRangeDiffInfo getRightInfo(int line) {
		return new RangeDiffInfo(this, line, true);
	}

	/**
	 * @return the ranges of both sides in order, unchanged ranges included; null without two sides
	 */
	public RangeDifference[] getRanges() {
		if (ranges == null && left != null && right != null) {
			ranges = RangeDifferencer.findRanges(left, right);
		}
		return ranges;
	}
}
