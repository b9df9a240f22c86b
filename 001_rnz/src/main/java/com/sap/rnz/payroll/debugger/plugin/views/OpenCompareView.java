/*
 * Workbench-window action that shows the payroll log diff view, gives it focus and zooms it to
 * fill the page. The active window and its active page are looked up from the plugin on every run.
 * The init, dispose and selection hooks hold no state.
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
 * Compare schema log sessions.
 * Opens the payroll log diff view and switches it to the full screen mode.
 */
public class OpenCompareView implements IWorkbenchWindowActionDelegate {

	public OpenCompareView() {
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
			IViewPart view =  page.showView("com.sap.rnz.payroll.debugger.plugin.views.PayrollLogDiffView");
			view.setFocus();
			// full screen
			WorkbenchPage p = (WorkbenchPage) page;
			// Zooming goes through the internal WorkbenchPage type and the shown view's part
			// reference; toggleZoom flips the zoom state, so running again on a zoomed view
			// restores it.
			p.toggleZoom(p.getReference(view));
		}		
		catch (WorkbenchException e) 
		{
			// Failures from showView are logged without a message instead of being shown to the
			// user.
			Logger.getDefault().error(null, e);
		}
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
}
