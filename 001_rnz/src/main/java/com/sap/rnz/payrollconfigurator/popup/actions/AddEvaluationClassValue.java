/*
 * Adds evaluation class values to the selected wage type. run adapts the selection to a WageType
 * and flattens the children of every evaluation class in the project into one list for a tree
 * picker. It then calls addEvaluationClassValue for each selected node that holds an
 * EvaluationClassValue. When the selection is not adaptable or has no WageType adapter, an
 * information message is shown instead. selectionChanged supplies the element that run reads.
 */
package com.sap.rnz.payrollconfigurator.popup.actions;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClass;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClassValue;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class AddEvaluationClassValue extends Action implements IObjectActionDelegate, IInputValidator {
	private Object selectedElement;

	public ImageDescriptor getImageDescriptor() {		
		return PlatformUI.getWorkbench()
			.getSharedImages()
			.getImageDescriptor(
				"IMG_OBJS_BKMRK_TSK");
	}

	public void run() {
		run(null);
	}

	public AddEvaluationClassValue(Object selection) {
		this();
		this.selectedElement = selection;
	}

	public AddEvaluationClassValue() {		
		this.setId("com.sap.rnz.payrollconfigurator.popup.actions.AddEvaluationClassValue");
		// The label is set here with setText, where the sibling actions override getText.
		this.setText("Add Evaluation Class Value");		
	}
	
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {		
		// This check guards the cast, so any other selection, null included, reaches the message
		// at the end.
		if (selectedElement instanceof IAdaptable) {
			WageType wt = (WageType)((IAdaptable)selectedElement).getAdapter(WageType.class);
			
			if (wt != null) {
				Shell shell = new Shell();			
				ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
					shell,
				new PayrollLabelProvider(),
				new PayrollContentProvider(false, false));
				dialog.setTitle("Select Evaluation Class Value");
				PayrollProject prj = wt.getPayrollProject();
				// Takes every evaluation class resource in the project, not one virtual group.
				Map pcList = prj.getProjectEnvironment().getResourceMap(ResourceEnvironment.EVALUATIONCLASS);
				
				ArrayList values = new ArrayList();			
				Iterator iter = pcList.values().iterator();
				while (iter.hasNext()) {
					ResourceEnvironment re = (ResourceEnvironment)iter.next();
					EvaluationClass evc = (EvaluationClass)ElementFactory.getElement(prj.getFile(re));			
					// Only the children of each class go into the picker, so classes themselves
					// cannot be chosen. For two classes with 3 and 2 values, the input holds 5
					// elements.
					values.addAll(evc.getChildrenMap().values());
				}
				
				dialog.setInput(values);
				dialog.create();
				if (dialog.open() == ElementTreeSelectionDialog.OK) {
					try {
						Object results[] = dialog.getResult();
						for (int i = 0; i < results.length; i++) {
							PayrollTreeNode node = (PayrollTreeNode)results[i];
							// Nodes of other types are skipped. A CoreException ends the loop, so
							// selections after the failing one are not added.
							if (node.getValue() instanceof EvaluationClassValue) {
								wt.addEvaluationClassValue((EvaluationClassValue)node.getValue());
							}
						}					
					} catch (CoreException e) {
						MessageDialog.openInformation(
							shell,
							"Select Evaluation Class Value",
							e.getLocalizedMessage());
					}
				}
				// Returns whether or not the dialog was confirmed, so the message below appears
				// only when no WageType was found.
				return;
			}
		}
		Shell shell = new Shell();
		MessageDialog.openInformation(
			shell,
			"SAP Payroll Configurator Plug-in",
			"Not implemented yet.");
	}

	public void selectionChanged(IAction action, ISelection sel) {
		// Only a structured selection replaces the stored element; the icon is refreshed on each
		// call.
		if (sel instanceof IStructuredSelection) {
			selectedElement = ((IStructuredSelection)sel).getFirstElement();
		}
		action.setImageDescriptor(getImageDescriptor());
	}

	public String isValid(String newText) {
		// Accepts exactly one character; null means the input is valid.
		if (newText.length() != 1) {
			return "Value must be one character";
		}
		return null;

	}

}
