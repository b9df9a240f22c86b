/*
 * Handles an open event from a payroll tree viewer: the first selected element is unwrapped from
 * its tree node, string, package and Java project values toggle their expansion, references
 * resolve to what they point at, and other values go to the plugin's editor opening, with failures
 * logged.
 */
package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payrollconfigurator.model.IReference;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;

/**
 * Opens the payroll element of a tree node in its editor (wage type, rule, schema
 * or Java editor); group folders, packages and projects expand or collapse instead.
 */
public class PayrollOpenListener implements IOpenListener {

	public void open(OpenEvent event) {
		ISelection selection = event.getSelection();
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		Object element = ((IStructuredSelection) selection).getFirstElement();
		Object value = element;
		if (value instanceof PayrollTreeNode) {
			value = ((PayrollTreeNode) value).getValue();
		}
		if (value == null) {
			return;
		}
		if (value instanceof String || value instanceof PackageNode || value instanceof IJavaProject) {
			if (event.getViewer() instanceof AbstractTreeViewer) {
				AbstractTreeViewer viewer = (AbstractTreeViewer) event.getViewer();
				// Toggles the selected element rather than the unwrapped value, because the
				// element is the object the viewer shows.
				viewer.setExpandedState(element, !viewer.getExpandedState(element));
			}
			return;
		}
		if (value instanceof IReference) {
			IReference ref = (IReference) value;
			// The reference's target wins, and the referenced element is the fallback when no
			// target is set.
			value = (ref.getTarget() != null) ? ref.getTarget() : ref.getReferencedElement();
		}
		try {
			PayrollconfiguratorPlugin.openInEditor(value);
		} catch (Exception e) {
			PayrollconfiguratorPlugin.log(e);
		}
	}
}
