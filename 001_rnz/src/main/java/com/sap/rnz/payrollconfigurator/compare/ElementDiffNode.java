/*
 * Resource node for the compare tree that shows payroll resource icons and limits what gets
 * compared. Each child built by createChild is a new ElementDiffNode that keeps the same exclusion
 * flag, so the filtering reaches the whole subtree.
 */
package com.sap.rnz.payrollconfigurator.compare;

import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;

import org.eclipse.compare.internal.BufferedResourceNode;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;

public class ElementDiffNode extends BufferedResourceNode {
	/**
	 * When true, any file whose path ProjectEnvironment maps to no resource type is left out of
	 * the tree.
	 */
	boolean bExcludeInternalResources;

	/**
	 * Creates a resource node for the given resource.
	 * 
	 * @param resource
	 */
	public ElementDiffNode(IResource resource, boolean bExcludeInternalResources) {
		super(resource);
		this.bExcludeInternalResources = bExcludeInternalResources;
	}
	
	public Image getImage(){
		if(getResource().getType() == IResource.FILE){
			int resourceType = ProjectEnvironment.getResourceTypeByPath(getResource().getLocation().toOSString());
			// -1 means the path has no known resource type, and such files fall back to the
			// default image.
			if(resourceType != -1){
				return PayrollLabelProvider.getImageByResourceType(resourceType);
			}
		}
		return super.getImage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.compare.structuremergeviewer.IStructureCreator#createChild(java.lang.Object)
	 */
	protected IStructureComparator createChild(IResource child) {
		if (child.getType() == IResource.FOLDER) {
			String name = child.getName();
			// Returning null leaves the folder and everything beneath it out of the comparison.
			if ("CVS".equals(name)) //$NON-NLS-1$
				// ignore CVS dirs
				return null;
			if("config".equals(name)) //$NON-NLS-1$
				return null;
			if("timemanagement".equals(name)) //$NON-NLS-1$
				return null;
			if("timetypes".equals(name)) //$NON-NLS-1$
				return null;
			if(name.charAt(0) == '.') // Ignore hidden directories such as .settings
				return null;

		}
		
		
		// Only files are checked here; a folder that passes the name checks is always kept.
		if(bExcludeInternalResources && child.getType() == IResource.FILE){
			int resourceType = ProjectEnvironment.getResourceTypeByPath(child.getLocation().toOSString());
			if(resourceType == -1){
				return null;
			}
		}

		return new ElementDiffNode(child, bExcludeInternalResources);
	}

}
