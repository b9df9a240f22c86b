package com.sap.rnz.payrollconfigurator.compare;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

// Extends IRangeComparator with access to the compared elements by index (get)
// and to the index of a given element (indexOf).
public interface IRangeComparatorExtension extends IRangeComparator {	
	Object get (int index);
	int indexOf(Object value);	
}
