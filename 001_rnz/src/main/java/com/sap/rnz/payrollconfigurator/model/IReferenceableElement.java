package com.sap.rnz.payrollconfigurator.model;

import java.util.Collection;

/**
 * LDML model : interface for referenceable elements (schemas, rules, processing classes pay all wages object
 */
public interface IReferenceableElement extends IElement {

	public static final int PROPERTY_REFERENCES = 0;
	public void calculateReferences();
	public Collection<IElement> getReferences();
	public boolean isValidReferences();
}
