/*
 * Problem filter dialog whose type list is narrowed to the Java problem marker type. It edits the
 * dialog's own copy of the given filter. Before narrowing, it hands the user's current type
 * selection to that filter.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import java.util.List;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.markers.internal.DialogProblemFilter;
import org.eclipse.ui.views.markers.internal.MarkerType;
import org.eclipse.ui.views.markers.internal.ProblemFilter;

/**
 * This class is necessary only to provide the overwritten getSelectedTypes() method to enable the filtering by
 * Java problems.
 *
 */
public class DialogPayrollProblemFilter extends DialogProblemFilter {

    private PayrollProblemFilter filter;
    private static final String JAVA_PROBLEM = "org.eclipse.jdt.core.problem";
    
     public DialogPayrollProblemFilter(Shell parentShell, PayrollProblemFilter problemFilter) {
        super(parentShell, new ProblemFilter[] { problemFilter });
        filter = (PayrollProblemFilter) getFilters()[0]; // the copy that the dialog edits
    }

    protected List getSelectedTypes() {
        MarkerType[] types = null;
        Vector v = new Vector();
        
        List currentlySelected = super.getSelectedTypes();
        // The real selection is stored on the filter before it is replaced by the Java-only list
        // built below.
        filter.saveCurrentlySelected(currentlySelected);
        
        MarkerType root = filter.getRootType();
        types = root.getAllSubTypes();

        // Searches every subtype of the filter's root type and stops at the first whose id
        // matches, so the returned list holds zero or one type.
        for (int i=0; i < types.length; i++) {
        	if (types[i].getId().equals(JAVA_PROBLEM)) {
        		v.add(types[i]);
        		break;
        	}
        }
        
        return(v);

    }
}
