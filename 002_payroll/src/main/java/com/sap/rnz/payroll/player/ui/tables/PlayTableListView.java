/*
 * Supplies the play-perspective version of the table list view by fixing the launch type,
 * perspective and open-event ids, and keeps the listed table names in step with the current play
 * position. When the launch is set, or a property change carries a PlayPosition, it takes the
 * position's left log element and reads from its model every data name in sorted order, plus the
 * names of the tables stored as that node's "input" or "output". Opening a selection first brings
 * the table data view forward and then runs the inherited handling.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.payroll.player.launch.PlayLaunchConfiguration;
import com.sap.rnz.util.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class PlayTableListView extends TableListView {
	public static final String ID = "com.sap.rnz.payroll.player.ui.tables.PlayTableListView";

	@Override
	protected String getLaunchConfigurationId() {
		return "com.sap.rnz.payroll.player.launch.type.play";
	}

	@Override
	protected String getPerspectiveId() {
		return "com.sap.rnz.payroll.player.perspective.play";
	}
	
	@Override
	protected void setLaunch(PlayLaunch launch) {
		super.setLaunch(launch);
		// A null launch takes the null-position path, which passes null for both name arrays.
		if (launch == null) {
			this.setTableNames(null);
		} else {
			this.setTableNames((PlayLaunchConfiguration.PlayPosition)launch.getProperty("launch.play.position"));
		}
	}

	@Override
	public void onLaunchPropertyChanged(String key, Object current, Object previous) {
		super.onLaunchPropertyChanged(key, current, previous);
		// Only the value's type is checked, not the key, so any property whose new value is a
		// PlayPosition updates the names; a null or other value leaves the list as it is.
		if (current instanceof PlayLaunchConfiguration.PlayPosition) {
			this.setTableNames((PlayLaunchConfiguration.PlayPosition)current);
		}
	}

	private void setTableNames(PlayLaunchConfiguration.PlayPosition position) {
		String[] tables = (String[])null;
		String[] tablesInNode = (String[])null;
		
		if (position != null) {
			// If the left element is null or has no model, both arrays stay null.
			LogModel.LogElement le = (LogModel.LogElement)position.left;
			LogModel logModel = null;
			if (le != null) {
				logModel = (LogModel)le.getModel();
			}
			if (logModel != null) {
				// Get data names and sort them
				tables = logModel.getDataNames();
				Arrays.sort(tables);

				// Get those logTables used in this node
				Set<LogTable> tableSet = new HashSet<LogTable>();
				Collection col = null;
				col = (Collection)le.getProperty("input");
				if (col != null) {
					tableSet.addAll(col);
				}
				col = (Collection)le.getProperty("output");
				if (col != null) {
					tableSet.addAll(col);
				}
				
				// Get names
				Set<String> nameSet = new HashSet<String>();
				for (LogTable logTable : tableSet) {
					nameSet.add(logTable.getName());
				}
				
				tablesInNode = nameSet.toArray(new String[0]);
			}
		}
		
		// Both arguments are null when there is no position, element or model.
		this.setTableNames(tables, tablesInNode);
	}

	@Override
	protected void onOpenSelection(OpenEvent event) {
		try {
			// VIEW_VISIBLE creates the view if needed and shows it without activating it; if that
			// fails, the error is logged and the inherited open handling still runs.
			this.getSite().getPage().showView(
				PlayTableDataView.ID,
				null,
				IWorkbenchPage.VIEW_VISIBLE
			);
        } catch (PartInitException e) {
			Logger.getDefault().error("Cannot initialize the Table Data [Play] view", e);
        }
        super.onOpenSelection(event);
	}
	
	@Override
	protected String getTableOpenEventId() {
		return "Play.Table.Open";
	}
}
