/*
 * Toggles which project DiffUtils holds as the main project. selectionChanged turns a single
 * selected Java project, project, or element that adapts to a project into selectedProject, and
 * sets the menu item's enabled and checked state. run then makes that project the main one, or
 * clears it when it already is.
 */
package com.sap.rnz.payrollconfigurator.compare;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * "Main Project" toggle of a payroll project's pop-up menu: the project becomes the main project
 * the others are compared with (DiffUtils), or stops being it.
 */
public class SetMainProjectAction implements IObjectActionDelegate {

	private IProject selectedProject;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {
		if (selectedProject == null) {
			return;
		}
		// Running on the current main project clears it to null instead of setting it again.
		DiffUtils.setMainProject(selectedProject.equals(DiffUtils.getMainProject()) ? null : selectedProject);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first, so that an empty, multiple or non-project selection leaves run with
		// nothing to do.
		selectedProject = null;
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() == 1) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IJavaProject) {
				selectedProject = ((IJavaProject) element).getProject();
			} else if (element instanceof IProject) {
				selectedProject = (IProject) element;
			} else if (element instanceof IAdaptable) {
				IResource res = (IResource) ((IAdaptable) element).getAdapter(IResource.class);
				if (res instanceof IProject) {
					selectedProject = (IProject) res;
				}
			}
		}
		action.setEnabled(selectedProject != null);
		// Checked only when the selected project equals the current main project.
		action.setChecked(selectedProject != null && selectedProject.equals(DiffUtils.getMainProject()));
	}
}
