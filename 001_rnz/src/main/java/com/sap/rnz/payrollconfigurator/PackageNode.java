package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.internal.LightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;
import com.sap.rnz.util.Logger;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The package of one resource type (wage types, rules, schemas, ...) of a payroll
 * project. Its children are the elements of that type the project environment
 * lists; rules and schemas include those of the countries "common" and "99".
 */
public class PackageNode extends LightWeightJavaElement {

	private final PayrollProject payrollProject;

	private final int resourceType;

	/**
	 * @param prj the payroll project
	 * @param resourceType the resource type (ResourceEnvironment.WAGETYPE ... SYMBOLICACCOUNT)
	 */
	public PackageNode(PayrollProject prj, int resourceType) {
		super();
		this.payrollProject = prj;
		this.resourceType = resourceType;
	}

	public int getResourceType() {
		return resourceType;
	}

	public String getName() {
		return ResourceEnvironment.getResourceTypeNames()[resourceType];
	}

	public String getId() {
		if (id == null) {
			id = getProject().getName() + '/' + getPackageName();
		}
		return id;
	}

	public String getPackageName() {
		return ResourceEnvironment.getPackageByType(resourceType);
	}

	public IProject getProject() {
		return payrollProject.getProject();
	}

	public IJavaProject getJavaProject() {
		return payrollProject.getJavaProject();
	}

	/**
	 * @return the package in the first source folder that has it (the country's own first)
	 */
	public IJavaElement getJavaElement() {
		if (javaElement == null) {
			try {
				IPackageFragmentRoot[] roots = getJavaProject().getPackageFragmentRoots();
				for (int i = 0; i < roots.length && javaElement == null; i++) {
					if (roots[i].getKind() != IPackageFragmentRoot.K_SOURCE) {
						continue;
					}
					IPackageFragment fragment = roots[i].getPackageFragment(getPackageName());
					if (fragment.exists()) {
						javaElement = fragment;
					}
				}
			} catch (JavaModelException e) {
				Logger.getDefault().error(null, e);
			}
		}
		return javaElement;
	}

	public IResource getResource() {
		if (resource == null && getJavaElement() != null) {
			resource = getJavaElement().getResource();
		}
		return resource;
	}

	public ICompilationUnit getCompilationUnit() {
		return null;
	}

	/**
	 * @return the elements of this resource type, by name
	 */
	public Map<String, IElement> getChildrenMap() {
		if (children.isEmpty()) {
			ProjectEnvironment env = payrollProject.getProjectEnvironment();
			Map resources = (env != null) ? env.getResourceMap(resourceType) : null;
			if (resources != null) {
				synchronized (resources) {
					for (Iterator iter = resources.values().iterator(); iter.hasNext();) {
						ResourceEnvironment re = (ResourceEnvironment) iter.next();
						IElement el = ElementFactory.getElement(re);
						if (el != null) {
							children.put(re.getResourceName(), el);
						}
					}
				}
			}
		}
		return children;
	}

	/**
	 * A package is not referenced: there is nothing to search.
	 */
	public void calculateReferences() {
		references.clear();
		validReferences = false;
	}

	public int compareTo(Object el) {
		if (!(el instanceof PackageNode)) {
			return -1;
		}
		PackageNode other = (PackageNode) el;
		int res = getProject().getName().compareTo(other.getProject().getName());
		return (res != 0) ? res : resourceType - other.resourceType;
	}

	public boolean equals(Object obj) {
		return (obj instanceof PackageNode) && compareTo(obj) == 0;
	}

	public int hashCode() {
		return getProject().hashCode() * 31 + resourceType;
	}

	public String toString() {
		return getName();
	}
}
