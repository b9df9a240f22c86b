package com.sap.rnz.payrollconfigurator.compare;

import java.util.List;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

public class ListRangeComparator  implements IRangeComparatorExtension {
	private List list;
	
	public ListRangeComparator(List list) {
		this.list = list;		
	}

	public Object get (int index)
	{
		return this.list.get(index);
	}
	
	public int indexOf (Object element) {
		return this.list.indexOf(element);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.compare.rangedifferencer.IRangeComparator#getRangeCount()
	 */
	public int getRangeCount() {
		return list.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.compare.rangedifferencer.IRangeComparator#rangesEqual(int,
	 *      org.eclipse.compare.rangedifferencer.IRangeComparator, int)
	 */
	public boolean rangesEqual(int thisIndex, IRangeComparator other,
			int otherIndex) {
		if (other instanceof IRangeComparatorExtension) {
			Object o1 = get(thisIndex);
			Object o2 = ((IRangeComparatorExtension) other)
					.get(otherIndex);
			return o1.equals(o2);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.compare.rangedifferencer.IRangeComparator#skipRangeComparison(int,
	 *      int,
	 *      org.eclipse.compare.rangedifferencer.IRangeComparator)
	 */
	public boolean skipRangeComparison(int length, int maxLength,
			IRangeComparator other) {
		// If we want to potentially change the algorithm, we might want to
		// return true based on the size of the children.
		return false;
	}

}
