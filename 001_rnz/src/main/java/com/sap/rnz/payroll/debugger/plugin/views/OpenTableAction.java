/*
 * Opens selected debugger variables as tabs in the tables view. selectionChanged stores the latest
 * structured selection and enables the action only when at least one selected Variable holds a
 * TableValue. run walks that stored selection, shows the tables view once for the first Variable,
 * opens a tab for each Variable by name and activates the last one opened. The view part comes
 * from init(IViewPart), and run reaches the active page through that view's site.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import com.sap.rnz.payroll.debugger.core.variables.TableValue;
import com.sap.rnz.payroll.debugger.core.variables.Variable;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Open table in the new or existing flat view.
 */
public class OpenTableAction implements IViewActionDelegate, IWorkbenchWindowActionDelegate {

	IViewPart m_view;
	IStructuredSelection m_selection;
	
	public OpenTableAction() {
	}

	public void run(IAction action) {
		// Stays null until the first structured selection arrives.
		if( m_selection == null )
		{
			return;
		}
		IWorkbenchPage page = m_view.getSite().getWorkbenchWindow().getActivePage();
		try {
			TablesView tablesView = null; 
			TableView tableView = null;
			for(Iterator it = m_selection.iterator(); it.hasNext(); )
			{
				Object object = it.next();
				// Every Variable is opened here, not only those whose value is a table; other
				// selected objects are skipped.
				if( object instanceof Variable )
				{
					Variable variable = (Variable)object;
					if( tablesView == null )
					{
						tablesView = (TablesView)page.showView( "com.sap.rnz.payroll.debugger.plugin.views.TablesView" );
					}
					tableView = tablesView.open(variable.getName(), false);
				}
			}
			// Only the last opened tab is brought to the front and refreshed.
			if( tableView != null )
			{
				tableView.activate();
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void init(IViewPart view) {
		m_view = view;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		boolean bEnabled = false;
		if( selection instanceof IStructuredSelection )
		{
			m_selection = (IStructuredSelection)selection;
			for(Iterator it = m_selection.iterator(); it.hasNext(); )
			{
				Object object = it.next();
				if( object instanceof Variable )
				{
					Variable variable = (Variable)object;
					if( variable.getValue() instanceof TableValue )
					{
						bEnabled = true;
						break;
					}
				}
			}
		}
		action.setEnabled(bEnabled);
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}
	
}
