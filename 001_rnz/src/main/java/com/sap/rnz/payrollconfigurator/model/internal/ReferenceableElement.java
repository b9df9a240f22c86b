package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.IReferenceableElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class represents an element which can be referenced by other objects
 */
abstract public class ReferenceableElement extends Element implements IReferenceableElement {
	protected Vector<IElement> references;
    protected boolean validReferences;
    
    /**
	 * Constructor
	 */
	public ReferenceableElement () {
		super();
		
		children = new HashMap<>();
		id = null;
		name = null;
		references = new Vector<IElement>();
		validReferences = false;
	}
 
	/**
	 * General method called from the refresh
	 */
	public void refresh() {
		super.refresh();
		references.clear();
        validReferences = false;
	}

    @Override
	public boolean equals(Object obj) {
		if (obj instanceof ReferenceableElement) {
			if (compareTo((ReferenceableElement)obj)==0) return true; 
			else return false;
		} else {
			return false;
		}
	}

	/**
	 * General method which can be used in order to calculate the list of
	 * references
	 */
	public void calculateReferences() {
		references.clear();
		firePropertyChange(0);
		validReferences = false;
	}
	
	/**
	 * Returns references which this element has.
	 */
	public Collection<IElement> getReferences() {
		return references;
	}

	/**
	 * Reports if this element has collected references available.
	 */
	public boolean isValidReferences() {
		return validReferences;
	}
}
