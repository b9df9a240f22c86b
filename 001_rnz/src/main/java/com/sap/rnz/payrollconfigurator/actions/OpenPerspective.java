/*
 * Workbench action that switches the active workbench window to the payroll browsing perspective
 * when run, logging any WorkbenchException instead of rethrowing it; the selection, init and
 * dispose callbacks keep no state.
 */
package com.sap.rnz.payrollconfigurator.actions;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.util.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.WorkbenchException;

public class OpenPerspective implements IWorkbenchWindowActionDelegate {

	public OpenPerspective() {
		super();
	}

	public void run(IAction action) {
		try {
		    IWorkbenchWindow window = PayrollconfiguratorPlugin
            .getActiveWorkbenchWindow();
		    
		    // The perspective is looked up by this id string, so it must match the id under which
		    // the perspective is registered.
		    window.getWorkbench().showPerspective("com.sap.rnz.payrollconfigurator.perspectives.PayrollBrowsingPerspective", window);
		} catch (WorkbenchException e) {
			Logger.getDefault().error(null, e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

}
