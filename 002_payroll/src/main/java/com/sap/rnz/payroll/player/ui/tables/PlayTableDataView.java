/*
 * Shows each tab's table data at the current play position as a diff between the previous and
 * current log table. When the launch is set or its position property changes, setModelAndElement
 * stores the position's log element and that element's model, then refreshes every tab with
 * updateAll; when there is no position it clears both fields and closes all tabs. Opening a tab
 * asks the model for the element's two-entry data history and passes the current and previous
 * tables to the superclass open. getDiffTable then marks the rows of tables that have only
 * previous data as unchanged, and the shared Descriptor turns each diff table into a summary line.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.diff.DiffRow;
import com.sap.rnz.payroll.log.diff.DiffRow.DiffType;
import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.payroll.player.launch.PlayLaunchConfiguration;

import java.util.List;

import org.eclipse.jface.util.Assert;
import org.eclipse.swt.custom.CTabItem;

public class PlayTableDataView extends TableDataView {
	public static final String ID = "com.sap.rnz.payroll.player.ui.tables.PlayTableDataView";

	
	/**
	 * Builds a one-line summary from which of the diff table's previous and current tables are
	 * present, and returns null for any source that is not a DiffTable.
	 */
	private class Descriptor implements TabPanel.IDescriptor {
		@Override
		public String describe(Object source) {
			if (!(source instanceof DiffTable)) {
				return null;
			}
			
			DiffTable dTable = (DiffTable)source;
			
			LogTable prev = dTable.getPrevLogTable();
			LogTable cur = dTable.getCurLogTable();
			if (prev == null && cur == null) {
				return "This table is not referenced or used at the current node";
			}
			
			StringBuilder sb = new StringBuilder();
			// Only current data: a diff that holds exactly one row, and that row is a header line,
			// is reported as a new header line; anything else counts as new data.
			if (prev == null && cur != null) {
				sb.append(getNameAndType(cur));
				if ((dTable.getDiffRows().size() == 1) && (dTable.getDiffRows().get(0).isHeaderLine())) {
					sb.append(" has a new header line");
				} else {
					sb.append(" has new data added");
				}
				return sb.toString();
			} 
			
			// Only previous data remains here, and getDiffTable has already marked all of its rows
			// unchanged, which this wording matches.
			if (cur == null) {
				sb.append(getNameAndType(prev));
				sb.append(" is referenced but not changed at the current node");
				return sb.toString();
			}
			
			// Both tables are present, so the diff flag alone decides between the two wordings.
			if (dTable.isHasDiff()) {
				sb.append("Found changes while ");
			} else {
				sb.append("Found no changes while ");
			}
			
			sb.append("comparing ");
			sb.append(getNameAndType(prev));
			sb.append(" with ");
			sb.append(getNameAndType(cur));
			return sb.toString();
		}
		
		/**
		 * Any type other than the exact string "input", including a different letter case, is
		 * labelled Output; getType must not return null.
		 */
		private String getNameAndType(LogTable logTable) {
			StringBuilder sb = new StringBuilder();
			sb.append(logTable.getName());
			if (logTable.getType().equals("input")) {
				sb.append(" (Input)");
			} else {
				sb.append(" (Output)");
			}
			return sb.toString();
		}
	}
	
	/**
	 * One instance is shared by every tab panel this view creates.
	 */
	private TabPanel.IDescriptor descriptor = new Descriptor();
	
	/**
	 * Set only by setModelAndElement from the launch's play position.
	 */
	private LogModel.LogElement curElement;
	private LogModel logModel;
	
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
		// A null launch clears both fields and closes all tabs; otherwise the launch's stored
		// position drives the refresh.
		if (launch == null) {
			this.setModelAndElement(null);
		} else {
			this.setModelAndElement((PlayLaunchConfiguration.PlayPosition)launch.getProperty("launch.play.position"));
		}
	}
	
	@Override
	public void onLaunchPropertyChanged(String key, Object current, Object previous) {
		super.onLaunchPropertyChanged(key, current, previous);
		// Only position values react here; other property changes are left to the superclass.
		if (current instanceof PlayLaunchConfiguration.PlayPosition) {
			this.setModelAndElement((PlayLaunchConfiguration.PlayPosition)current);
		}
	}

	private void setModelAndElement(PlayLaunchConfiguration.PlayPosition position) {
		if (position != null) {
			// The position's left side is taken as the log element; when it is null, logModel
			// keeps its earlier value and updateAll still runs.
			this.curElement = (LogModel.LogElement)position.left;
			if (this.curElement != null) {
				this.logModel = (LogModel)this.curElement.getModel();
			}
			this.updateAll();
		} else {
			this.curElement = null;
			this.logModel = null;
			this.closeAll();
		}
	}
	
	@Override
	protected TabPanel createTabPanel(CTabItem tabItem) {
		TabPanel tabPanel = super.createTabPanel(tabItem);
		tabPanel.setDescriptor(this.descriptor);
		return tabPanel;
	}
	
	@Override
	public void open(String tabName, boolean activate) {
		// Without an element or a model, the tab opens with no tables, which the descriptor
		// reports as not referenced.
		if ((this.curElement == null) || (this.logModel == null)) {
			this.open(tabName, null, null, activate);
			return;
		}
		
		// The history must have exactly two entries, current first and previous second, or the
		// assertion fails; the later null checks allow either entry to be null.
		LogTable[] history = logModel.getElementDataHistory(this.curElement, tabName);
		Assert.isTrue((history != null) && (history.length == 2));
		LogTable curLogTable = history[0];
		LogTable prevLogTable = history[1];

		this.open(tabName, prevLogTable, curLogTable, activate);
	}

	@Override
	protected DiffTable getDiffTable(String tabName, LogTable prevLogTable, LogTable curLogTable) {
		DiffTable dTable = super.getDiffTable(tabName, prevLogTable, curLogTable);
		// Example: prev present and cur null falls through to the loop; every other combination
		// returns the superclass result unchanged.
		if ((curLogTable != null) || (prevLogTable == null)) {
			return dTable;
		}
		
		// The table has previous data but nothing at the current node: 
		// render all lines of the table as unchanged, i.e. no difference 
		
		dTable.setHasDiff(false);
		
		List<DiffRow> diffRows = dTable.getDiffRows();
		for (DiffRow row : diffRows) {
			row.setDiffType(DiffType.Unchanged);
		}
		
		return dTable;
	} 
}
