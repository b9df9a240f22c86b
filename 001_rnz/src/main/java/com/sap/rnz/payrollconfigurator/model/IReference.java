/*
 * Declares an adaptable reference that ties a referenced object, placed by offset and length, to a
 * target element, with a setter for each part.
 */
package com.sap.rnz.payrollconfigurator.model;

import org.eclipse.core.runtime.IAdaptable;

/**
 * LDML model : Reference
 */
public interface IReference extends IAdaptable {
	public Object getReferencedElement();
	public int getReferencedElementOffset();
	public int getReferencedElementLength();
	public void setReferencedElement(Object referencedElement);
	public void setReferencedElementOffset(int referencedElementOffset);
	public void setReferencedElementLength(int referencedElementLength);
	public IElement getTarget();
	public void setTarget(IElement target);
}
