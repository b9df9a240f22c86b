/*
 * Supplies ElementRangeComparator with a visitor that gathers visited elements into elements,
 * leaving out any element marked with the comment property.
 */
package com.sap.rnz.payroll.log.model;

import com.sap.rnz.model.ElementRangeComparator;
import com.sap.rnz.model.IElement;

/** Ranges' elements comparator
 *
 */
public class LogRangeComparator extends ElementRangeComparator {

	public LogRangeComparator(IElement root) {
		super(root);
	}

	public IElement.Visitor getVisitor() {
		return new IElement.Visitor() {
			// Returning false keeps comment-marked Function elements out of the collected list.
			public boolean visit(IElement element) {
				// Skip comment block 
				if ( element.getProperty(LogModel.Property.Comment) != null )
					return false;
				elements.add(element);
				return true;
			}
		};
	}
	
	static final String[] FunctionsToSkip = {"COPY"};
}
