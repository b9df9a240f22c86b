/*
 * Keeps a table list for a compare launch, built from the log elements on the left and right of
 * the current compare position. Whenever the launch is set, or a new compare position arrives as a
 * launch property, it rebuilds two arrays and passes them to the base view. One array holds the
 * data names of both log models, merged and sorted. The other holds the names of the input and
 * output tables attached to the two elements. Opening a selection first shows the compare data
 * view and then runs the base handling.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.payroll.player.launch.CompareLaunchConfiguration;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.util.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.ui.PartInitException;

/**
 * Table view in compare mode
 */
public class CompareTableListView extends TableListView
{
	public static final String ID = "com.sap.rnz.payroll.player.ui.tables.CompareTableListView"; //$NON-NLS-1$

	@Override
	protected String getLaunchConfigurationId()
	{
		return "com.sap.rnz.payroll.player.launch.type.compare"; //$NON-NLS-1$
	}
	
	@Override
	protected String getPerspectiveId()
	{
		return "com.sap.rnz.payroll.player.perspective.compare"; //$NON-NLS-1$
	}
	
	@Override
	protected void setLaunch(PlayLaunch launch)
	{
		super.setLaunch(launch);
		// A null launch clears both lists. A launch without a compare position property also ends
		// in the null case below.
		if(launch == null)
			setTableNames(null);
		else
			setTableNames((CompareLaunchConfiguration.ComparePosition)launch.getProperty("launch.compare.position")); //$NON-NLS-1$
	}
	
	@Override
	public void onLaunchPropertyChanged(String key, Object current, Object previous)
	{
		super.onLaunchPropertyChanged(key, current, previous);
		// Only compare position values trigger a rebuild. Other property changes, or a change to
		// null, leave the lists as they are.
		if(current instanceof CompareLaunchConfiguration.ComparePosition)
			setTableNames((CompareLaunchConfiguration.ComparePosition)current);
	}
	
	private void setTableNames(CompareLaunchConfiguration.ComparePosition position)
	{
		// Both arrays stay null when there is no position, and they are passed on as null.
		String[] tables = (String[])null;
		String[] tablesInNode = (String[])null;
		if(position != null)
		{
			LogModel.LogElement leftElement = (LogModel.LogElement)position.left;
			LogModel.LogElement rightElement = (LogModel.LogElement)position.right;
			
			//eliminate replicated table names
			Set<String> nameSet = new HashSet<String>();
			// Either side may be missing. A side adds nothing when its element or its model is
			// null.
			if(leftElement != null)
			{
				LogModel leftLogModel = (LogModel)leftElement.getModel();
				if(leftLogModel != null)
					nameSet.addAll(Arrays.asList(leftLogModel.getDataNames()));
			}
			if(rightElement != null)
			{
				LogModel rightLogModel = (LogModel)rightElement.getModel();
				if(rightLogModel != null)
					nameSet.addAll(Arrays.asList(rightLogModel.getDataNames()));
			}
			// Names shared by both sides appear once. For example, left {B, A} and right {A, C}
			// give [A, B, C].
			tables = nameSet.toArray(new String[0]);
			Arrays.sort(tables);
			
			@SuppressWarnings("unchecked")
			Set<LogTable> tableSet = new HashSet<LogTable>();
			Collection col;
			if(leftElement != null)
			{
				col = (Collection)leftElement.getProperty("input"); //$NON-NLS-1$
				if(col != null) tableSet.addAll(col);
				col = (Collection)leftElement.getProperty("output"); //$NON-NLS-1$
				if(col != null) tableSet.addAll(col);
			}
			if(rightElement != null)
			{
				col = (Collection)rightElement.getProperty("input"); //$NON-NLS-1$
				if(col != null) tableSet.addAll(col);
				col = (Collection)rightElement.getProperty("output"); //$NON-NLS-1$
				if(col != null) tableSet.addAll(col);
			}
			// The set is reused for the node's table names, and this second array is left
			// unsorted.
			nameSet.clear();
			for (LogTable logTable : tableSet)
				nameSet.add(logTable.getName());
			tablesInNode = nameSet.toArray(new String[0]);
		}
		setTableNames(tables, tablesInNode);
	}

	@Override
	protected void onOpenSelection(OpenEvent event)
	{
		try
		{
			// Mode 2 is the page's visible mode, so the view is created and shown without taking
			// focus. A failure is only logged, and the base handling still runs.
			getSite().getPage().showView(CompareTableDataView.ID, null, 2);
		}
		catch (PartInitException e)
		{
			Logger.getDefault().error("Cannot initialize the Table Data [Compare] view", e); //$NON-NLS-1$
		}
		
		super.onOpenSelection(event);
	}
	
	@Override
	protected String getTableOpenEventId()
	{
		return "Compare.Table.Open"; //$NON-NLS-1$
	}
}
