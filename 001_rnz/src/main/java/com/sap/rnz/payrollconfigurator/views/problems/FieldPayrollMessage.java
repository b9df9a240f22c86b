/*
 * Message column that shows a marker's payroll message attribute, using the marker's plain
 * description when that attribute is absent. Rows that are not markers are left to the superclass.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import org.eclipse.ui.views.markers.internal.ConcreteMarker;
import org.eclipse.ui.views.markers.internal.FieldSeverityAndMessage;

public class FieldPayrollMessage extends FieldSeverityAndMessage {

	public String getValue(Object o) {
		
		if ((o == null) || (!(o instanceof ConcreteMarker))) {
			return(super.getValue(o)); // the category rows of the tree
		}
		
		ConcreteMarker marker = (ConcreteMarker) o;
		
		return(marker.getMarker().getAttribute(PayrollProblemFilter.PAYROLL_MESSAGE_ATTR, marker.getDescription()));		
	} 
}
