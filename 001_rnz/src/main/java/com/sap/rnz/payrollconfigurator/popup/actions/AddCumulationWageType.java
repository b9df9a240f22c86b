/*
 * Adds cumulation wage types to the selected wage type. run adapts the selection to a WageType and
 * offers the elements of the project's "Cumulation" virtual group in a tree picker. It then calls
 * addCumulation for each selected node that holds a WageType. selectionChanged keeps the first
 * element of a structured selection for run to use.
 */
package com.sap.rnz.payrollconfigurator.popup.actions;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class AddCumulationWageType extends Action implements IObjectActionDelegate, IInputValidator {
	/**
	 * Set by the one-argument constructor or by selectionChanged. It must be IAdaptable when
	 * run(IAction) casts it.
	 */
	private Object selectedElement;

	public ImageDescriptor getImageDescriptor() {
		return PayrollLabelProvider.getImageDescriptorByResourceType(0);
	}

	/**
	 * Lets the class serve as a plain menu Action; the IAction argument is not read.
	 */
	public void run() {
		run(null);
	}

	public String getText() {
		return "Add Cumulation Wage Type";
	}

	public AddCumulationWageType(Object selection) {
		this();
		this.selectedElement = selection;
	}

	public AddCumulationWageType() {
		this.setId("com.sap.rnz.payrollconfigurator.popup.actions.AddCumulationWageType");
  	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {
		WageType wt = (WageType)((IAdaptable)selectedElement).getAdapter(WageType.class);
				
		if (wt != null) {
			Shell shell = new Shell();			
			ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				shell,
			new PayrollLabelProvider(),
			new PayrollContentProvider(false, false));
			dialog.setTitle("Select Cumulation Wage Type");
			PayrollProject prj = wt.getPayrollProject();
			Map wtGroups = prj.getProjectEnvironment().groupResource(ResourceEnvironment.WAGETYPE, "virtualgroups");
						
			ArrayList values = new ArrayList();			
			// The "Cumulation" entry of the wage type virtual groups. Each value is a
			// ResourceEnvironment that is turned into a model element through its project file.
			Map wtList = (Map)wtGroups.get("Cumulation");
			Iterator iter = wtList.values().iterator();
			while (iter.hasNext()) {
				ResourceEnvironment re = (ResourceEnvironment)iter.next();
				values.add(ElementFactory.getElement(prj.getFile(re)));			
			}
			
			dialog.setInput(values);
			dialog.create();
			if (dialog.open() == ElementTreeSelectionDialog.OK) {
				try {
					Object results[] = dialog.getResult();
					// Several selections add several cumulations in order. A CoreException from
					// one ends the loop, so later selections are not added.
					for (int i = 0; i < results.length; i++) {
						PayrollTreeNode node = (PayrollTreeNode)results[i];
						if (node.getValue() instanceof WageType) {
							wt.addCumulation((WageType)node.getValue());		
						}
					}					
				} catch (CoreException e) {
					// The failure message reuses the shell that parents the picker.
					MessageDialog.openInformation(
						shell,
						"Select Cumulation Wage Type",
						e.getLocalizedMessage());
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection sel) {
		// Only a structured selection replaces the stored element; the icon is set on every call.
		if (sel instanceof IStructuredSelection) {
			selectedElement = ((IStructuredSelection)sel).getFirstElement();
		}

		action.setImageDescriptor(getImageDescriptor());
	}

	/**
	 * Accepts exactly one character; null signals acceptance.
	 */
	public String isValid(String newText) {
		if (newText.length() != 1) {
			return "Value must be one character";
		}
		return null;

	}

}
