/*
 * Wraps a payroll repository object that is backed by either a Java element or a workspace file,
 * and gives the configurator UI its id, project, country, attributes and source. Most values are
 * resolved lazily and cached in fields. The resource comes from the resource environment or from
 * the Java element, and the payroll project from whichever of those is known. The resource type is
 * derived from the file path, and the resource environment is looked up in the project by type and
 * id. Property-sheet calls read attributes from that environment, while copy duplicates the
 * backing file under a new name and rewrites its contents.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payroll.code.Attributes;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.AttributeDescriptor;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * This class represents all repository objects which originally 
 * were handled by Java model, but actually can also be represented by
 * special files
 */
public abstract class PayrollElement extends LightWeightJavaElement 
	implements IPayrollElement {
	
	/**
	 * Cached country code and name, filled from the project environment on first access and not
	 * cleared by refresh.
	 */
	protected String countryCode = null;
	protected String countryName = null;
	/**
	 * Cached payroll project nature; it stays null if no project can be found.
	 */
	protected PayrollProject payrollProject = null;
	/**
	 * Index into the resource type name table; -1 means the type is not yet determined or unknown.
	 */
	protected int resourceType = -1;
	/**
	 * Cached attributes of the backing resource; refresh clears it so that getResourceEnvironment
	 * loads it again from the project.
	 */
	protected ResourceEnvironment resourceEnvironment = null;
	
	public PayrollElement() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.sap.rnz.payrollconfigurator.model.IElement#getId()
	 */
	public String getId() {
		// The id is computed once and cached; the resource name is kept when the Java element is
		// none of the three handled kinds.
		if (id == null) {
			id = getResource().getName();
			if (getJavaElement() instanceof IField) {
				id = ((IField)getJavaElement()).getKey();
			} else if (getJavaElement() instanceof IType) {
				id = ((IType)getJavaElement()).getKey();
			} else if (getJavaElement() instanceof ICompilationUnit) {
				// For a compilation unit the id is the file name with the leading simple class
				// name and the extension cut off, then converted; for example, a class whose
				// simple name has 3 characters and a file "ABC1000.java" give "1000" before
				// conversion. This relies on id still holding the resource name set above.
				id = Util.javaName2AbapName(getResource().getName()
								.substring(
								Signature.getSimpleName(this.getClass()
										.getName()).length(),
								id.lastIndexOf('.')));
			}
		}
		return id;
	}
	
	public void refresh() {
		super.refresh();
		// Only the environment is dropped; the cached id, project, country and resource type stay.
		resourceEnvironment = null;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof PayrollElement) {
			// Two elements are equal when compareTo finds the same object name and id.
			if (compareTo((PayrollElement)obj)==0) return true; 
			else return false;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		// Any class or interface this element implements is answered with the element itself
		// before the superclass is asked.
		if (adapter.isInstance(this)) return this;
		return super.getAdapter(adapter);
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getCountryCode()
	 */
	public String getCountryCode() {
		if (countryCode == null) {
			countryCode = getPayrollProject().getProjectEnvironment().getCountryCode();
		}
		return countryCode;
	}
	
	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getCountryName()
	 */
	public String getCountryName() {
		if (countryName==null) {
			countryName = getPayrollProject().getProjectEnvironment().getCountry();
		}
		return countryName;
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getObjectName()
	 */
	public String getObjectName() {
		int resType = getResourceType();
		if (resType!=-1) {
			// The resource type doubles as an index into the table of type names.
			return ResourceEnvironment.getResourceTypeNames()[resType];
		} else {
			return Signature.getSimpleName(this.getClass().getName());
		}
	}
	
	public void delete() throws CoreException {
		IResource res = getResource();
		res.delete(true, null);
	}
	
	public boolean canDelete() {
		return !getResource().isReadOnly();
	}
	
	public Object[] getChildren() {
		return getChildrenMap().values().toArray();
	}
	
	/** 
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getContents()
	 */
	public InputStream getContents() throws CoreException {
		if (javaElement instanceof IMember) {
			IMember member = (IMember) javaElement;
			// String.getBytes encodes with the platform default charset.
			return new ByteArrayInputStream(member.getSource().getBytes());
		} else {
			return new ByteArrayInputStream(getPrimaryType().getSource().getBytes());
		}
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getType()
	 */
	public String getType() {
		return Signature.getSimpleName(this.getClass().getName());
	}
	
	/* (non-Javadoc)
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getResource()
	 */
	public IResource getResource() {
		if (resource==null) {
			// Resource must be recreated from the resourceEnvironment object
			if (resourceEnvironment!=null && getPayrollProject()!=null) {
				setResource(getPayrollProject().getFile(resourceEnvironment));
			} else if (javaElement!=null) {
				// if resourceEnvironment not yet defined ...
				setResource(javaElement.getResource());
			}
		}
		return resource;
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getPayrollProject()
	 */
	public PayrollProject getPayrollProject() {
		if (payrollProject == null) {
			try {
				IProject prj;
				// Project sources are tried in order: Java element, resource, resource
				// environment, then getResource().
				if (javaElement!=null) {
					prj = javaElement.getJavaProject().getProject();
				} else if (resource!=null) {
					prj = resource.getProject();
				} else if (resourceEnvironment!=null) {
					prj = PayrollProject.getProject(resourceEnvironment);
				} else {
					prj = getResource().getProject();
				}
				if (prj != null)
					payrollProject = (PayrollProject) prj
							.getNature("com.sap.rnz.payrollconfigurator.payrollnature");
				else {
					System.err.println("BaseElement#getPayrollProject() == null");
				}
			} catch (CoreException e) {
				// Errors are logged, not rethrown, so callers receive null.
				PayrollconfiguratorPlugin.log(e);
			}
		}
		return payrollProject;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getResourceEnvironment()
	 */
	public ResourceEnvironment getResourceEnvironment() {
		if (resourceEnvironment==null) {
			PayrollProject prj = getPayrollProject();
			if (prj!=null) {
				int type = getResourceType();
				// Without a project or a known type no lookup is made and null is returned; the
				// lookup key is the type plus getId().
				if (type != -1) 
					resourceEnvironment = prj.getProjectEnvironment().getResourceEnvironment(type,getId());
			}
		}
		return resourceEnvironment;
	}
	
	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String attrName){
		ResourceEnvironment env = getResourceEnvironment();
		if (env==null) {
			return null;
		}
		// The pseudo attribute "resourceType" yields the type name instead of a stored value.
		if ("resourceType".equals(attrName)) {
			return ResourceEnvironment.getResourceTypeNames()[env.getResourceType()];
		} else {
			return env.get(attrName);
		}
	}
	
	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#copy(java.lang.String)
	 */
	public void copy(final String copyName) throws CoreException {
		final String className = Signature.getSimpleName(this.getClass().getName());
		IWorkspace workspace= PayrollconfiguratorPlugin.getWorkspace();
		IWorkspaceRunnable copyRunnable= new IWorkspaceRunnable() {
			// The whole copy runs as one workspace operation.
			public void run(IProgressMonitor monitor) throws CoreException {
				IResource res = getResource();
				IResource newFile = null;
				IPath dest = res.getParent().getFullPath();
				String segs[] = dest.segments();
				// segs[0] is the project name; a source under the common code folder is copied
				// into "src.code" instead, and the path is rebuilt from all segments, each with a
				// leading slash.
				if ("src.common.code".equals(segs[1])) {
					segs[1] = "src.code";
					StringBuffer buf = new StringBuffer();
					for (int i=0; i<segs.length ;i++) {
						buf.append('/').append(segs[i]);
					}
					dest = new Path(buf.toString());
				}
				// Both names are the simple class name plus a normalized id, the same file naming
				// that getId strips off for compilation units.
				String newJavaName = new StringBuilder(className).append(Util.normalizeJavaName(copyName)).toString();
				String origJavaName = new StringBuilder(className).append(Util.normalizeJavaName(getId())).toString();
				dest = dest.append(newJavaName);
				dest = dest.addFileExtension(res.getFileExtension());
				dest.makeAbsolute();
				// Overwriting is forced, and the copy keeps the extension of the source file.
				res.copy(dest, true, null);
				BufferedWriter writer = null;
				try {
					// Removing the first segment, the project name, gives the project-relative
					// path that findMember expects.
					newFile = getPayrollProject().getProject().findMember(dest.removeFirstSegments(1));
					newFile.setReadOnly(false);
					
					String contents = Util.readTextFile(newFile.getLocation().toOSString());
					// Replace all occurrences of class name
					contents = 	contents.replaceAll("\\Q"+origJavaName+"\\E", newJavaName)
							// Replace the quoted occurrences of resource ID
							.replaceAll("\"(\\Q"+getId()+"\\E)", "\""+copyName);
	
					writer = new BufferedWriter(new FileWriter(newFile.getLocation().toOSString()));
					writer.write(contents);
				} catch (FileNotFoundException e) {
					// Read and write failures are logged and not rethrown.
					PayrollconfiguratorPlugin.log(e);
				} catch (IOException e) {
					PayrollconfiguratorPlugin.log(e);
				} finally {
					if (writer!=null) try {writer.close();} catch (IOException e) {}
				}
				// Gather the resource information about copy,
				// the action source
				if (getResourceType()==ResourceEnvironment.WAGETYPE && newFile!=null) {
					PayrollProject payrollProject = getPayrollProject();
					ResourceEnvironment env = payrollProject.getProjectEnvironment().readResource(newFile.getLocation().toOSString(),getResourceType());
					env.put(Attributes.COPIEDFROM_SOURCE,getId());
					env.writeAttributes();
				}
			}
		};

		workspace.run(copyRunnable, null);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#getResourceType()
	 */
	public int getResourceType() {
		if (resourceType == -1) {
			// Derived from the file's OS location and cached, so a resource with a location is
			// required.
			resourceType = ProjectEnvironment.getResourceTypeByPath(getResource().getLocation().toOSString());
		}
		return resourceType;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.rnz.payrollconfigurator.model.IPayrollElement#setResourceEnvironment(com.sap.rnz.payroll.env.ResourceEnvironment)
	 */
	public void setResourceEnvironment(ResourceEnvironment resourceEnvironment) {
		this.resourceEnvironment = resourceEnvironment;
		
		// Consider some base stuff
		if (resourceEnvironment.get("deprecated")!=null) {
			this.deprecate();
		}
	}

	/**
	 * Properties are read-only: sets and resets are ignored and no property counts as set.
	 */
	public void setPropertyValue(Object id, Object value) {
	}

	public void resetPropertyValue(Object id) {
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public Object getPropertyValue(Object id) {
		// The property id must be a String attribute name.
		return getAttribute((String) id);
	}

	static final IPropertyDescriptor EMPTY_PROPERTY_DESCRIPTOR[] = new IPropertyDescriptor[] {};

	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Reads the field directly, so an element whose type was never computed shows no
		// properties.
		if (resourceType==-1) return EMPTY_PROPERTY_DESCRIPTOR;
		Map map = getPayrollProject().getProjectEnvironment().getResourceAttributeNames(resourceType);
		IPropertyDescriptor[] res = new IPropertyDescriptor[map.size()];
		int i=0;
		for (Iterator iter = map.values().iterator(); iter.hasNext(); ) {
			AttributeDescriptor attrDesc = (AttributeDescriptor) iter.next();
			// One descriptor is made per attribute of this type, in the map's iteration order,
			// keyed by attribute id with its name as display text.
			res[i++] = new PropertyDescriptor(attrDesc.id,attrDesc.name);
		}
		return res;
	}
	
	public Object getEditableValue() {
		return null;
	}
	
	public IElement getModel() {
		// The model is the element at the same project-relative path in the main project; the
		// result is null if there is no main project or no such file.
		IProject modelprj = DiffUtils.getMainProject();
		if (modelprj == null)
			return null;
		IResource mainresource = modelprj.findMember(getResource()
				.getProjectRelativePath().toOSString());
		if (mainresource != null) {
			IElement wtm = ElementFactory.getElement(mainresource);
			return wtm;
		} else {
			return null;
		}

	}

	public boolean isModelAvailable() {
		// Looks up and builds the model element again on each call.
		if (getModel() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public int compareTo(Object el) {
		// This element sorts before any object that is not a payroll element.
		if (!(el instanceof IPayrollElement)) return -1;
		int res = 0;
		// Orders by object name first, then by id; a null object name skips straight to the id.
		if (getObjectName()!=null) res = getObjectName().compareTo(((IPayrollElement) el).getObjectName());
		if (res==0) return  getId().compareTo(((IPayrollElement) el).getId());
		return res;
	}	


}
