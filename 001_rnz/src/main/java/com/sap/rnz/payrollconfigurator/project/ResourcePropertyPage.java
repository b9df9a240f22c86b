/*
 * Adds an Eclipse property page for files whose names match one of four name patterns.
 * createContents resolves the page element to an IResource, returns early for non-files or
 * unmatched names, and otherwise derives the project directory from the file path and loads its
 * ProjectEnvironment into pe. performOk saves pe, so only pages that got as far as loading an
 * environment save anything.
 */
package com.sap.rnz.payrollconfigurator.project;

import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

public class ResourcePropertyPage extends PropertyPage {
		   
	private final static int T_NONE = -1;
    
    private final static int T_WAGETYPE = 0;
    
    private final static int T_RULE = 1;
    
    private final static int T_SCHEMA = 2;
    
    private final static int T_INFOTYPE = 3;
    
    
    /**
     * Pattern order matches the T_ constants; each needs at least one non-dot character and then a
     * dot, so "Rule_X.xml" finds a match at index 1, T_RULE.
     */
    private static Pattern[] patterns = new Pattern[] {
        Pattern.compile("WageType([^\\.]+)[\\.]"),
        Pattern.compile("Rule_([^\\.]+)[\\.]"),
        Pattern.compile("Schema([^\\.]+)[\\.]"),
        Pattern.compile("InfoType([^\\.]+)[\\.]")
    };
    
    /**
     * Uses find, so a match may sit anywhere in the name, and the first matching pattern in array
     * order decides the type.
     */
    private static int getResourceType(IResource r) {
        String name = r.getName();
        for (int i=0; i<patterns.length; i++) {
            Matcher matcher = patterns[i].matcher(name);
            if (matcher.find()) {
                return i;
            }
        }
        return T_NONE;
    }
    
    Composite mComposite;
    IResource mResource;
    ProjectEnvironment pe;
    ResourceEnvironment re;
    
    
	protected Control createContents(Composite parent) {		
        mComposite = parent;
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridlayout = new GridLayout();
		gridlayout.numColumns = 1;
		composite.setLayout(gridlayout);
				
		IAdaptable ia = getElement();
		IResource iresource = (IResource) (ia.getAdapter(IResource.class));
		if (iresource.getType()==IResource.FILE) {
		    mResource = iresource;
		} else {
		    return parent; 
		}
		String location = iresource.getLocation().toOSString();
		String locationOrig = location;
		
		int type = getResourceType(iresource);
		if (type == T_NONE) {
		    return parent;
		}
		
		// the project directory is three levels above the resource
		for (int i=0; i<3; i++) {
		    // Each pass drops the last path segment, so "/a/proj/d1/d2/Rule_X.xml" becomes
		    // "/a/proj"; the path needs at least three separators.
		    location = location.substring(0, location.lastIndexOf(File.separator));
		}
		
		
		new Label(composite, SWT.NONE);
		
		pe = PayrollEnvironment.getProjectEnvironment(location);
		locationOrig.substring(locationOrig.lastIndexOf(File.separator)+1);
		
		return composite;
	}

	
	@Override
	public boolean performOk() {
	    // pe is still null when createContents returned before loading an environment.
	    if (pe != null) {
	        pe.save();
	    }
	    return super.performOk();
	}
}
