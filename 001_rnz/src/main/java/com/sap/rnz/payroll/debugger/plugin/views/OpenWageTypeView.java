/*
 * Workbench-window action that shows the wage type view and zooms it to fill the page, using the
 * plugin's active window and page on each run.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.util.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.internal.WorkbenchPage;

/**
 * Open wage type view and switch it to the full screen mode.
 */
public class OpenWageTypeView implements IWorkbenchWindowActionDelegate {

	public OpenWageTypeView()
	{
	}
	
	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
		try 
		{
			IWorkbenchWindow window = PayrollconfiguratorPlugin.getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			IViewPart wageTypeView = page.showView("com.sap.rnz.payroll.debugger.plugin.views.wagetype");
			// full screen
			WorkbenchPage p = (WorkbenchPage) page;
			// Zoom goes through the internal WorkbenchPage and the shown view's part reference;
			// toggleZoom flips the zoom state.
			p.toggleZoom(p.getReference(wageTypeView));
		}		
		catch (WorkbenchException e) 
		{
			// Errors from showing the view are only logged.
			Logger.getDefault().error(null, e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}
