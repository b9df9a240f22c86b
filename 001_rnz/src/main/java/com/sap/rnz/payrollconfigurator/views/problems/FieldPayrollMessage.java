package com.sap.rnz.payrollconfigurator.views.problems;

import org.eclipse.ui.views.markers.internal.ConcreteMarker;
import org.eclipse.ui.views.markers.internal.FieldMessage;

public class FieldPayrollMessage extends FieldMessage {

	public String getValue(Object o) {
		
		if ((o == null) || (!(o instanceof ConcreteMarker))) {
			return("");
		}
		
		ConcreteMarker marker = (ConcreteMarker) o;
		
		return(marker.getMarker().getAttribute(PayrollProblemFilter.PAYROLL_MESSAGE_ATTR, marker.getDescription()));		
	} 
}
