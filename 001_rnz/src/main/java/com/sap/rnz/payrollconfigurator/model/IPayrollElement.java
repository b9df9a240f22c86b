/*
 * Declares the shared contract of payroll elements. It joins the Java-element handle with the
 * Eclipse adapter, compare and property-sheet interfaces, so one object can be adapted, compared
 * structurally or by stream content, and shown in a property view. It also exposes the resource
 * environment and type, country, owning project, a model with an availability check, and delete,
 * copy and deletion-permission operations.
 */
package com.sap.rnz.payrollconfigurator.model;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Common ancestor interface for LDML elements ( lightweight versions of LDML components ).
 */
public interface IPayrollElement
	extends
		ILightWeightJavaElement,
		IAdaptable,
		IStructureComparator,
		IStreamContentAccessor,
		ITypedElement,
		IPropertySource {

	public static final String RESOURCE_TYPE = "resourceType";
	public void setResourceEnvironment(ResourceEnvironment environment);
	public ResourceEnvironment getResourceEnvironment();
	public int getResourceType();
	public String getCountryCode();
	public String getCountryName();
	public PayrollProject getPayrollProject();
	/**
	 * Deletes the element
	 * @exception org.eclipse.core.runtime.CoreException
	 */
	public void delete() throws CoreException;
	public void copy(String name) throws CoreException;
	public boolean canDelete();
	public IElement getModel();
	public boolean isModelAvailable();
}
