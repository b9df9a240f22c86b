/*
 * Shows a table in the play perspective as a diff between its previous and current contents at the
 * current play position. It takes the current log element and its model from
 * "launch.play.position" changes and calls updateAll after each one, and it clears that state and
 * closes all tabs when the launch is removed. open looks up the two-entry history of a table name
 * and passes the previous and current tables to the inherited open, and calculateDiff then marks
 * everything unchanged when only previous data exists.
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

public class PlayerTableDataView extends TableDataView {
	public static final String ID = "com.sap.rnz.payroll.player.ui.tables.PlayerTableDataView";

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
		if (launch == null) {
			this.curElement = null;
			this.logModel = null;
			// With the state cleared, later open calls take the path that passes no tables.
			this.closeAll();
		}
	}
	
	@Override
	public void onLaunchPropertyChanged(String key, Object current, Object previous) {
		super.onLaunchPropertyChanged(key, current, previous);
		
		// A null value is ignored, so the element and model from the last position stay in place.
		if (current == null) {
			return;
		}
		
		if (key.equals("launch.play.position") &&
				(current instanceof PlayLaunchConfiguration.PlayPosition)) {
			PlayLaunchConfiguration.PlayPosition position = (PlayLaunchConfiguration.PlayPosition)current;
			this.curElement = (LogModel.LogElement)position.left;
			// A null left element clears curElement but leaves logModel as it was; open still
			// takes the no-data path because curElement is null.
			if (this.curElement != null) {
				this.logModel = (LogModel)this.curElement.getModel();
			}
			this.updateAll();
		}
	}
	
	public TableTab open(String name, boolean isFromTab) {
		if ((this.curElement == null) || (this.logModel == null)) {
			return open(name,null,null,isFromTab); 
		}
		
		LogTable[] history = logModel.getElementDataHistory(this.curElement, name);
		// History must have exactly two entries, the current node's table at index 0 and the
		// previous one at index 1; any other shape fails the assertion.
		Assert.isTrue((history != null) && (history.length == 2));
		LogTable curLogTable = history[0];
		LogTable prevLogTable = history[1];
		
		return open(name, prevLogTable, curLogTable, isFromTab);
	}
	
	@Override
	protected DiffTable calculateDiff(TableTab tab,
			LogTable prevLogTable, LogTable curLogTable) {
		DiffTable dTable = super.calculateDiff(tab, prevLogTable, curLogTable);
		// The inherited diff is kept unless current is null and previous is not. For example,
		// prev=T and cur=null resets every row to Unchanged, while prev=null and cur=null is
		// returned untouched.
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
