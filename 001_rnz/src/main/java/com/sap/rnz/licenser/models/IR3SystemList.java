/*
 * Declares a collection of systems keyed by description, with a count, a dispose step and
 * property-change listeners. SYSTEM_LIST_CHANGED is the property name used for changes in
 * membership.
 */
package com.sap.rnz.licenser.models;

import com.sap.rnz.exception.ToolsException;

import org.eclipse.jface.util.IPropertyChangeListener;

public interface IR3SystemList {

	//Constants.
	public static final String SYSTEM_LIST_CHANGED="SYSTEM_LIST_CHANGED";

	public Object[] getSystems();
	public void addSystem(String description, IR3System r3) throws ToolsException;
	public void removeSystem(String description) throws ToolsException;
	public int getCount();
	public IR3System getSystem(String description) throws ToolsException;
	
	public void dispose();
	
	// listeners
	void addPropertyChangeListener(IPropertyChangeListener listener);
	void removePropertyChangeListener(IPropertyChangeListener listener);

	}
