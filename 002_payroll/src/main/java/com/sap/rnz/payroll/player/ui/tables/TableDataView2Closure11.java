package com.sap.rnz.payroll.player.ui.tables;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 *	Re-opens every open table tab and activates the selected one again.
 */
final class	TableDataView2Closure11	extends	WorkbenchJob
{
	final	TableDataView2	view;

	TableDataView2Closure11(TableDataView2	view,	String	name)
	{
		super(name);
		this.view	= view;
	}

	public IStatus runInUIThread(IProgressMonitor	monitor)
	{
		Set<String>	names	= view.tabMap.keySet();

		monitor.beginTask("TableDataView.UpdateAll",	names.size());

		for (String	name	:	names)
		{
			if (monitor.isCanceled())
				return	Status.CANCEL_STATUS;

			view.open(name,	false);

			monitor.worked(1);
		}

		CTabItem		tabItem		= view.get(null);

		if (tabItem	!=	null	&&	!tabItem.isDisposed())
		{
			TabPanel	tabPanel	= (TabPanel)tabItem.getControl();
			tabPanel.activate();
		}

		monitor.done();

		return	Status.OK_STATUS;
	}
}
