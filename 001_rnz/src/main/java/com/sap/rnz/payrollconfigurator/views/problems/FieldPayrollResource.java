/*
 * Column headed "Object" that labels a marker by its payroll resource as "type: name", so a type T
 * and a name N give "T: N". It falls back to the marker's resource name in four cases: the project
 * lacks the payroll nature, no resource environment is found, the name is null or empty, or any
 * step throws.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import org.eclipse.ui.views.markers.internal.ConcreteMarker;
import org.eclipse.ui.views.markers.internal.FieldResource;

public class FieldPayrollResource extends FieldResource {

	private final static String COLUMN_HEADER = "Object";
	
	public String getColumnHeaderText() {
		return(COLUMN_HEADER);
	}

	public String getValue(Object o) {
		
		// Rows that are not markers get an empty cell.
		if ((o == null) || (!(o instanceof ConcreteMarker))) {
			return("");
		}
		
		ConcreteMarker marker = (ConcreteMarker) o;
		
		PayrollProject payrollProject = null;
		ResourceEnvironment resEnv = null;
		
		try {
			payrollProject = (PayrollProject) marker.getResource().getProject().getNature("com.sap.rnz.payrollconfigurator.payrollnature");
			if (payrollProject == null) {
				return(marker.getResourceName());
			}
			
			resEnv = payrollProject.getProjectEnvironment().
				getResourceEnvironment(marker.getResource().getLocation().toOSString());
			if (resEnv == null) {
				return(marker.getResourceName());
			}
	
			String type = resEnv.getResourceTypeName();
			String name = resEnv.getResourceName();
			// Only a non-empty name selects the combined label; the type is concatenated exactly
			// as returned.
			if (name != null && name.length() > 0) {
				return(type + ": " + name);
			} else {
				return(marker.getResourceName());
			}
			
		} catch (Throwable t) {
			return(marker.getResourceName()); 
		}
	}
}
