package com.sap.rnz.payrollconfigurator.project;

import com.sap.rnz.payroll.env.AbstractEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * The payroll project nature (com.sap.rnz.payrollconfigurator.payrollnature).
 * <p>
 * A payroll project is a Java project over one country folder the generator wrote
 * (&lt;system&gt;.&lt;date&gt;/&lt;client&gt;/&lt;country&gt;). Its folder src.config (and src.code) may be
 * linked to that country folder; the folders src.common.code and src.international.code
 * show the src.code folders of the countries "common" and "99" beside it.
 */
public class PayrollProject implements IProjectNature {

	public static final String NATURE_ID = "com.sap.rnz.payrollconfigurator.payrollnature";

	private IProject project;

	/**
	 * Nothing to set up: the payroll nature adds no builder.
	 */
	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	public IJavaProject getJavaProject() {
		return JavaCore.create(project);
	}

	/**
	 * @return the environment of the country folder this project shows
	 */
	public ProjectEnvironment getProjectEnvironment() {
		IPath location = getEnvironmentLocation(project);
		if (location == null) {
			return null;
		}
		return PayrollEnvironment.getProjectEnvironment(location.toOSString());
	}

	/**
	 * Returns the workspace file of a resource of this project's environment.
	 * Resources of the countries "common" and "99" are found in the folders
	 * src.common.code and src.international.code.
	 * @param env the resource
	 * @return the file, or null if the resource lies outside this project
	 */
	public IFile getFile(ResourceEnvironment env) {
		if (env == null || env.getPath() == null) {
			return null;
		}
		IPath location = new Path(new File(env.getPath()).getAbsolutePath());
		IFile[] files = project.getWorkspace().getRoot().findFilesForLocation(location);
		for (int i = 0; i < files.length; i++) {
			if (project.equals(files[i].getProject())) {
				return files[i];
			}
		}
		IPath base = getEnvironmentLocation(project);
		if (base == null) {
			return null;
		}
		if (base.isPrefixOf(location)) {
			return project.getFile(location.removeFirstSegments(base.segmentCount()).setDevice(null));
		}
		IPath common = base.removeLastSegments(1).append("common").append(ProjectEnvironment.CODE_CONTAINER_NAME);
		if (common.isPrefixOf(location)) {
			return project.getFolder(ProjectEnvironment.COMMON_CODE_CONTAINER_NAME).getFile(location.removeFirstSegments(common.segmentCount()).setDevice(null));
		}
		IPath international = base.removeLastSegments(1).append("99").append(ProjectEnvironment.CODE_CONTAINER_NAME);
		if (international.isPrefixOf(location)) {
			return project.getFolder(ProjectEnvironment.INTERNATIONAL_CODE_CONTAINER_NAME).getFile(location.removeFirstSegments(international.segmentCount()).setDevice(null));
		}
		return null;
	}

	/**
	 * Returns the open payroll project that shows the project environment of a resource.
	 * @param env the resource
	 * @return the workspace project, or null if none shows it
	 */
	public static IProject getProject(ResourceEnvironment env) {
		if (env == null || env.getProjectEnvironment() == null) {
			return null;
		}
		IPath envLocation = new Path(new File(env.getProjectEnvironment().getFullPath()).getAbsolutePath());
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i = 0; i < projects.length; i++) {
			try {
				if (projects[i].isOpen() && projects[i].hasNature(NATURE_ID)
						&& envLocation.equals(getEnvironmentLocation(projects[i]))) {
					return projects[i];
				}
			} catch (CoreException e) {
				// a project that cannot tell its natures is no payroll project
			}
		}
		return null;
	}

	/**
	 * Makes a payroll project of an open workspace project that shows a country folder
	 * of the generator (one with .payrolldata/project.xml) but lacks the payroll nature.
	 * @param prj a workspace project
	 */
	public static void createProjects(IProject prj) throws CoreException {
		if (!prj.isOpen() || prj.hasNature(NATURE_ID)) {
			return;
		}
		IPath location = getEnvironmentLocation(prj);
		if (location == null) {
			return;
		}
		File envFile = new File(location.append(AbstractEnvironment.PREFERENCES_LOCATION).append(ProjectEnvironment.PROJECT_ENV_NAME).toOSString());
		if (!envFile.isFile()) {
			return;
		}
		IProjectDescription description = prj.getDescription();
		String[] natures = description.getNatureIds();
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = NATURE_ID;
		description.setNatureIds(newNatures);
		prj.setDescription(description, null);
	}

	/**
	 * The country folder is the one that holds src.config: the parent of its location.
	 */
	private static IPath getEnvironmentLocation(IProject prj) {
		IPath location = prj.getFolder(ProjectEnvironment.CONFIG_CONTAINER_NAME).getLocation();
		return (location != null) ? location.removeLastSegments(1) : null;
	}
}
