package com.sap.rnz.payrollconfigurator.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * LDML model class : Lightweight reference to a Resource part of an ELDM component
 */
public interface ILightWeightResourceElement extends IReferenceableElement{
	public IResource getResource() ;
	public IProject getProject() ;
	public void setResource(IResource resource) ;
}
