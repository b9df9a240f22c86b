/*
 * Markers-view column headed "Country" that shows the country code of the marker's resource
 * environment in a payroll project. In every other case it falls back to the marker's folder text.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import org.eclipse.ui.views.markers.internal.ConcreteMarker;
import org.eclipse.ui.views.markers.internal.FieldFolder;

public class FieldPayrollFolder extends FieldFolder {

	private final static String COLUMN_HEADER = "Country";
	
	public String getColumnHeaderText() {
		return(COLUMN_HEADER);
	}

	public String getValue(Object o) {
		
		// Rows that are not markers, such as tree category rows, get an empty cell.
		if ((o == null) || (!(o instanceof ConcreteMarker))) {
			return("");
		}
		
		ConcreteMarker marker = (ConcreteMarker) o;
		
		PayrollProject payrollProject = null;
		ResourceEnvironment resEnv = null;
		
		try {	
			// getNature yields null when the project lacks this nature. Any Throwable along this
			// lookup chain is caught below and also yields the folder.
			payrollProject = (PayrollProject) marker.getResource().getProject().getNature("com.sap.rnz.payrollconfigurator.payrollnature");
			if (payrollProject == null) {
				return(marker.getFolder());
			}
			
			resEnv = payrollProject.getProjectEnvironment().getResourceEnvironment(marker.getResource().getLocation().toOSString());
			if (resEnv == null) {
				return(marker.getFolder());
			}
	
			String country = resEnv.getCountryCode();
			// A null or empty country code falls back to the folder as well.
			if (country != null && country.length() > 0) {
				return(country);
			} else {
				return(marker.getFolder());
			}
			
		} catch (Throwable t) {
			return(marker.getFolder()); 
		}
	}
}
