package com.sap.rnz.payrollconfigurator.model;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IPropertyListener;

/**
 * Common ancestor interface for LDML model elements
 */
public interface IElement extends Cloneable, Comparable, IAdaptable {
	public Object clone() throws CloneNotSupportedException;

	/** Refreshes the element 
	 */
	public void refresh();
	public boolean isDeprecated();
	public void setId(String alternateId);
	public String getName();
	public String getId();
	public String getObjectName();
	public Map<String,IElement> getChildrenMap();
	public Object getAttribute(String key);
	/**
	* Add a listener for this element
	* @param l
	*/
	public void addPropertyListener(IPropertyListener l);
	/**
	* Remove the specified listener for this element
	* @param l
	*/
	public void removePropertyListener(IPropertyListener l);

	public Object getReferencedElement();
	public int getReferencedElementOffset();
	public int getReferencedElementLength();
	public void setReferencedElement(Object referencedElement);
	public void setReferencedElementOffset(int referencedElementOffset);
	public void setReferencedElementLength(int referencedElementLength);
}
