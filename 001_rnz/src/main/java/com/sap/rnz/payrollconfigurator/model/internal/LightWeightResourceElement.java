package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Abstract implementation for resource based lightweight elements.
 */
public abstract class LightWeightResourceElement extends ReferenceableElement
	implements ILightWeightResourceElement {
	protected IResource resource = null;

	/**
	 * LightWeightResourceElement constructor comment.
	 */
	public LightWeightResourceElement() {
		super();
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IElement#getAdapter(Class)
	 */
	public Object getAdapter(Class adapter) {
		if (adapter.equals(IResource.class)){
			return getResource();
		}
		return super.getAdapter(adapter);
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement#getId()
	 */
	public String getId(){
		if (id == null) {
			id = getResource().getLocation().toPortableString();
		}
		return id;
	}

	/**
	 * Clears the references, because there are no references to lightweight resources.
	 * @see com.sap.rnz.payrollconfigurator.model.internal.ReferenceableElement#calculateReferences()
	 */
	public void calculateReferences() {
		references.clear();
		validReferences = false; //Shows that this element considers the reference map as not up to date.
	}

	/**
	 * If two resource files have the same full path, they are equal.
	 * @see com.sap.rnz.payrollconfigurator.model.IElement#hashCode()
	 */
	public int hashCode(){
		return getResource().getFullPath().toPortableString().hashCode();
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement#getResource()
	 */
	public IResource getResource() {
		return resource;
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement#setResource(IResource)
	 */
	public void setResource(IResource res) {
		resource = res;
		if (getAttribute("deprecated") != null) {
			deprecate();
		}
	}

	/**
	 * Overwrites the compareTo() function, that it compares the full path of the resource of this lightweight element.
	 * @param el Object
	 * @return 0 for same paths
	 */
	public int compareTo(Object el){
		if (!(el instanceof LightWeightResourceElement)){
			return -1;
		}
		return getResource().getFullPath().toPortableString().compareTo(((LightWeightResourceElement)el).getResource().getFullPath().toPortableString());
	}
	
	/**
	 * @see com.sap.rnz.payrollconfigurator.model.internal.ReferenceableElement#getProject()
	 */
	public IProject getProject() {
		return getResource().getProject();
	}
}
