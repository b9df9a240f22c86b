/*
 * Decides which problem markers the problem view shows for payroll projects. A marker passes only
 * if it is a problem marker on a resource in a project with the payroll nature, and only if its
 * resource location matches a selected payroll marker type. When the filter is enabled, it must
 * also match the description and severity settings. When the static translator is available, each
 * marker that passes the location check gets a translated message attribute, and the description
 * filter matches against that text. A list given to saveCurrentlySelected replaces the inherited
 * selected types for location checks and getSelectedTypes, and is written back into the saved
 * selection-status string.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;
import com.sap.rnz.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.views.markers.internal.ConcreteMarker;
import org.eclipse.ui.views.markers.internal.MarkerMessages;
import org.eclipse.ui.views.markers.internal.MarkerType;
import org.eclipse.ui.views.markers.internal.ProblemFilter;
import org.eclipse.ui.views.markers.internal.ProblemMarker;

public class PayrollProblemFilter extends ProblemFilter {
	
	// for filter by Java markers
	private List currentlySelected;
	
	/**
	 * Every payroll marker id starts with this prefix; saveFilterSettings uses it to pick which
	 * stored statuses to recompute.
	 */
	private static final String PAYROLL_MARKER_START = "com.sap.rnz.payrollconfigurator";
	/**
	 * When this id is selected, isLocationSelected accepts a resource at any location.
	 */
	private static final String PAYROLL_MARKER = PAYROLL_MARKER_START + ".payrollmarker";
	private static final String PAYROLL_COMMON_MARKER = PAYROLL_MARKER_START + ".common";
	private static final String PAYROLL_INTERNATIONAL_MARKER = PAYROLL_MARKER_START + ".international";
	private static final String PAYROLL_COUNTRY_MARKER = PAYROLL_MARKER_START + ".country";
	
	// default values for the particular attributes, because of checking of the changes in the
	// dialog_settings.xml
	private static final String TAG_DIALOG_SECTION = "filter";
	/**
	 * The stored value is a chain of id:status pairs, each followed by the delimiter, e.g.
	 * "a:true:b:false:".
	 */
	private static final String TAG_SELECTION_STATUS = "selectionStatus";
	private static final String TAG_TYPES_DELIMITER = ":";
	private static final String SELECTED_FALSE = "false";
	private static final String SELECTED_TRUE = "true";
	private static final String TAG_FILTER_ON_MARKER_LIMIT = "filterOnMarkerLimit";
	private static final String TAG_ON_RESOURCE = "onResource";
	private static final String TAG_SELECT_BY_SEVERITY = "selectBySeverity";
	private static final String TAG_SEVERITY = "severity";
	
	// constants for the filtering by limits
	private static final int ON_SELECTED_RESOURCE_AND_CHILDREN = 2;
	
    /**
     * Bits of the filter's severity mask, not IMarker severity values; e.g. mask 6 (0x4|0x2) keeps
     * errors and warnings but drops infos.
     */
    private static final int SEVERITY_ERROR   = 0x4;
    private static final int SEVERITY_WARNING = 0x2;
    private static final int SEVERITY_INFO    = 0x1;
    
    public static final String PAYROLL_MESSAGE_ATTR = "PayrollMessage";
	/**
	 * Shared by all instances; null after a failed initialize(), in which case no attribute is
	 * written and descriptions are matched unchanged.
	 */
	private static JavaToPayrollErrors errorTranslator;

	public PayrollProblemFilter() {
		super(MarkerMessages.MarkerFilter_defaultFilterName);
	}

	static {
		
		errorTranslator = new JavaToPayrollErrors();
		
		// if the inizialization goes wrong, nothing is translated (errors are displayed unchanged)  
		if (!errorTranslator.initialize()) {
			errorTranslator = null;
		}
	}
	
    /**
     * Returns at most one element, the first subtype of rootTypes.get(0) whose id equals
     * PAYROLL_MARKER, or an empty list; rootTypes must be non-empty.
     */
    public List getRootTypes() {

        List ret = new Vector();
        MarkerType[] subTypes;
        
        MarkerType currentRoot = (MarkerType) rootTypes.get(0);
        subTypes = currentRoot.getAllSubTypes();
        
        for (int i=0; i < subTypes.length; i++) {
            
        	MarkerType mt = subTypes[i];
            if (mt.getId().equals(PAYROLL_MARKER))
            {
                ret.add(mt); // keep only the PAYROLL_MARKERS
                break; // only one should exist
            }
        }
        return ret;
    }
    
     /**
      * Checks run in this order: marker kind, project nature, resource environment, then location
      * selection; a failure or any Throwable in the last three is logged and rejects the marker.
      */
     public boolean selectMarker(ConcreteMarker marker) {
     	     	
    	PayrollProject payrollProject = null;
    	ResourceEnvironment resEnv = null;
    	
    	if (!(marker instanceof ProblemMarker)) {
    		return(false);   		
    	}
    	
    	ProblemMarker problemMarker = (ProblemMarker) marker;
    	
    	String resourcePath = problemMarker.getResource().getLocation().toOSString();
    	try {
    		// Projects without this nature give null, so their markers are never shown.
    		payrollProject = (PayrollProject) problemMarker.getResource().getProject().getNature("com.sap.rnz.payrollconfigurator.payrollnature");
    		if (payrollProject == null) {
    			Logger.getDefault().warning("PayrollProblemFilter.selectMarker(): payrollProject=null for " + resourcePath, null);
    			return(false);	    
    		}
    		
    		resEnv = payrollProject.getProjectEnvironment().
    			getResourceEnvironment(resourcePath);
    		if (resEnv == null) {
    			Logger.getDefault().warning("PayrollProblemFilter.selectMarker(): resEnv=null for " + resourcePath, null);
    			return(false);	    
    		}
    		
    		if (!isLocationSelected(resEnv.getResourceLocation())) {
    			return(false);
    		}
    	} catch (Throwable t) {
    		Logger.getDefault().warning("PayrollProblemFilter.selectMarker(): error for " + resourcePath, t);
    		return(false);
    	}
    	
    	// Runs before the enabled check, so the attribute is written even while the filter is
    	// disabled.
    	if (errorTranslator != null) {
    		try {
				// The translator gets both the original description and the resource type; the
				// result is stored on the underlying IMarker.
				problemMarker.getMarker().setAttribute(PAYROLL_MESSAGE_ATTR, errorTranslator.translate(problemMarker.getDescription(), resEnv.getResourceType()));
			} catch (CoreException e) {
    			Logger.getDefault().warning("PayrollProblemFilter.selectMarker(): unable to set PAYROLL_MESSAGE attribute for " + resourcePath, e);
			}
    	}
    	
		// With the filter disabled, every marker that passed the location check is shown.
		if (enabled) {
            if (!(selectByPayrollDescription(problemMarker) && selectByPayrollSeverity(problemMarker)))
                return false;
		}
        return true;
    }
    
    /**
     * Null or empty filter text accepts everything; otherwise substring match, e.g. text "abc"
     * found in the message keeps the marker when getContains() is true and drops it when false.
     */
    private boolean selectByPayrollDescription(ConcreteMarker item) {
        if (getDescription() == null || getDescription().equals("")) //$NON-NLS-1$
            return true;
        
        // Falls back to the plain description when the translated attribute was never set.
        String markerDescription = item.getMarker().getAttribute(PAYROLL_MESSAGE_ATTR, item.getDescription());
        int index = markerDescription.indexOf(getDescription());
        return getContains() ? index >= 0 : index < 0;
    }
	
	/**
	 * Maps the marker's IMarker severity to its bit and tests it against the mask, e.g. a warning
	 * with mask 0x4 gives false. Markers of any other severity, or all markers while selecting by
	 * severity is off, pass.
	 */
	private boolean selectByPayrollSeverity(ProblemMarker item) {
		
		if (getSelectBySeverity()) {
            int markerSeverity = item.getSeverity();
            if (markerSeverity == IMarker.SEVERITY_ERROR) 
            	if ((getSeverity() & SEVERITY_ERROR) > 0)
            		return true;
            	else
            		return false;
            if (markerSeverity == IMarker.SEVERITY_WARNING)
            	if ((getSeverity() & SEVERITY_WARNING) > 0)
            		return true;
            	else
            		return false;
            if (markerSeverity == IMarker.SEVERITY_INFO) {
            	if ((getSeverity() & SEVERITY_INFO) > 0)
            		return true;
            	else
            		return false;
            }
        }
        return true;
	}

	/**
	 * Returns true on the first selected type that is PAYROLL_MARKER or whose id matches the
	 * location; an empty selection returns false, e.g. location INTERNATIONAL with only the common
	 * type selected also returns false.
	 */
	private boolean isLocationSelected(int location) {
    	Iterator iter = null;
    	
    	// The markers can be filtered not only by RTP markers, but by Java* markers too.
    	// This is too made in this method (logic: if this type is required && the selected marker
    	// (Java or RTP) is of this type, then return true.
    	
    	// currentlySelected is used to keep the selections made by Java markers
    	if (currentlySelected != null) {
        	iter = currentlySelected.iterator();
    	} else {
    		iter = selectedTypes.iterator();
    	}
    	
    	while (iter.hasNext()) {
    		MarkerType mt = (MarkerType) iter.next();
       		if (mt.getId().equals(PAYROLL_MARKER)) {
    			return(true);
    		}
        	if ((location == ResourceEnvironment.COMMON) && mt.getId().equals(PAYROLL_COMMON_MARKER)) {
        		return(true);
        	}
        	if ((location == ResourceEnvironment.INTERNATIONAL) && mt.getId().equals(PAYROLL_INTERNATIONAL_MARKER)) {
        		return(true);
        	}
        	if ((location == ResourceEnvironment.LOCAL) && mt.getId().equals(PAYROLL_COUNTRY_MARKER)) {
        		return(true);
        	}
    	}
    	
    	return(false);
    }
    
    /**
     * Keeps the given list itself; passing null falls back to the inherited selection again.
     */
    public void saveCurrentlySelected(List list) {
    	this.currentlySelected = list;
    }
    
    public MarkerType getRootType() {
        return (MarkerType) rootTypes.get(0);
    }
    
    public List getSelectedTypes() {
    	if (currentlySelected != null) {
    		return(currentlySelected);
    	} else {
    		return(super.getSelectedTypes());
    	}
    }
    
	/**
	 * After the superclass has written its settings, the selection-status string is rewritten only
	 * when currentlySelected is set and the memento already holds that string.
	 */
	public void saveFilterSettings(IMemento dialogSettings) {
		super.saveFilterSettings(dialogSettings);
		if (dialogSettings != null) {
			if (this.currentlySelected != null) {
				IMemento settings = dialogSettings;
				
				if (settings == null) {
					return;
				}
				
				String markerTypeIds = "";
				
				String selection = settings.getString(TAG_SELECTION_STATUS);
				if (selection != null) {
					// The first nextToken call switches the delimiters from whitespace to ":", so
					// ids and statuses alternate.
					StringTokenizer stringTokenizer = new StringTokenizer(selection);
					while (stringTokenizer.hasMoreTokens()) {
						String id = stringTokenizer.nextToken(TAG_TYPES_DELIMITER);
						String status = SELECTED_FALSE;
						String newStatus = null;

						// An id with no following status is treated as false.
						if (stringTokenizer.hasMoreTokens()) {
							status = stringTokenizer.nextToken(TAG_TYPES_DELIMITER);
						}
						markerTypeIds += id + TAG_TYPES_DELIMITER;
						// Payroll ids get their status recomputed from currentlySelected, e.g.
						// "...common:false:" becomes "...common:true:" when the common type is
						// selected; other ids keep their stored status.
						if ((id.startsWith(PAYROLL_MARKER_START))) {
							newStatus = checkIfSelected(id, status);
							markerTypeIds += newStatus + TAG_TYPES_DELIMITER;
						} else {
							markerTypeIds += status + TAG_TYPES_DELIMITER;
						}
					}
					settings.putString(TAG_SELECTION_STATUS, markerTypeIds);
					return;
				}
			}
		}
	}
	
	/**
	 * Writes defaults into the "filter" section, creating it when absent and overwriting any
	 * values already there.
	 */
	public void setInitialFilterDlgSettings(IDialogSettings dialogSettings) {
		if (dialogSettings != null) {
			IDialogSettings settings = dialogSettings.getSection(TAG_DIALOG_SECTION);
			if (settings == null) {
				settings = dialogSettings.addNewSection(TAG_DIALOG_SECTION);
			}

			settings.put(TAG_FILTER_ON_MARKER_LIMIT, false);
			settings.put(TAG_ON_RESOURCE, ON_SELECTED_RESOURCE_AND_CHILDREN);

			settings.put(TAG_SELECT_BY_SEVERITY, true);
			// Only the error bit, so initially only errors pass the severity filter.
			settings.put(TAG_SEVERITY, SEVERITY_ERROR); 
		}
		
	}
	
	/**
	 * Returns currStatus unchanged when no list was saved; otherwise "true" if the id is in
	 * currentlySelected and "false" if not.
	 */
	private String checkIfSelected(String id, String currStatus) {
		
		if (currentlySelected == null) {
			return(currStatus);
		}
		Iterator iter = currentlySelected.iterator();
		
		while (iter.hasNext()) {
			MarkerType mt = (MarkerType)iter.next();
			
			if (mt.getId().equals(id)) {
				return(SELECTED_TRUE);
			}
		}
		return(SELECTED_FALSE);
	}
}
