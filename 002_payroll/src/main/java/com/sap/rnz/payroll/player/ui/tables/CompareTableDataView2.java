/*
 * Gives the TableDataView2 base the same compare behaviour: it diffs one payroll table between two
 * logs. setLaunch and onLaunchPropertyChanged feed a compare position into setModelsAndElements,
 * which records both elements and their models and refreshes or closes the tabs. open then reads
 * each side's two-entry table history and picks the input or output table chosen by IOSwitch, left
 * as previous and right as current. IOSwitch persists that choice in an instance-scope preference
 * store, loading it in the constructor and flushing it on dispose. Descriptor writes the tab
 * summary line from each DiffTable.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.payroll.player.launch.CompareLaunchConfiguration;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.rcp.preferences.IPersistentPreference;
import com.sap.rnz.rcp.preferences.PrefUtil;
import com.sap.rnz.rcp.util.ActionUtil;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.Assert;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Show table diff in compare mode
 */
public class CompareTableDataView2 extends TableDataView2 {

	public static final String ID = "com.sap.rnz.payroll.player.ui.tables.CompareTableDataView2"; //$NON-NLS-1$
	
	/**
	 * Input-or-output choice: false, the default, means output tables are compared.
	 */
	private class IOSwitch implements IPersistentPreference {
		private static final String INPUT = "ioswitch.input"; //$NON-NLS-1$
		private IPreferenceStore prefStore;
		private boolean input;
		
		IOSwitch() {
		}
		
		public boolean isInput() {
			return input;
		}
		
		public void setInput(boolean input) {
			this.input = input;
		}

		/**
		 * Also sets false as the store's default, so an absent key reads as output.
		 */
		public void reset() {
			setInput(false);
			prefStore.setDefault(INPUT, isInput());
		}

		/**
		 * Starts from the reset state. The catch resets again, so any failure while reading ends
		 * in output mode.
		 */
		public void load() {
			reset();
			try {
				if(prefStore.contains(INPUT)) {
					setInput(prefStore.getBoolean(INPUT));
				}
			} catch (Exception e) {
				reset();
			}
		}

		public void save() {
			prefStore.setValue(INPUT, isInput());
		}

		/**
		 * Saves the flag and writes the store. A write failure is only printed.
		 */
		public void flush() {
			save();
			try {
				PrefUtil.savePreferenceStore(prefStore);
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}

		public IPreferenceStore getPreferenceStore() {
			return prefStore;
		}

		public void setPreferenceStore(IPreferenceStore prefStore) {
			this.prefStore = prefStore;
		}
	}
	
	/**
	 * Summary text for a tab. It returns null unless the source is a DiffTable.
	 */
	private class Descriptor implements TabPanel.IDescriptor {
		Descriptor() {
		}
		
		public String describe(Object source) {
			if(!(source instanceof DiffTable)) {
				return null;
			}
			
			DiffTable dTable = (DiffTable)source;
			LogTable left = dTable.getPrevLogTable();
			LogTable right = dTable.getCurLogTable();
			if(left == null && right == null) {
				return "No data to compare"; //$NON-NLS-1$
			}
			
			StringBuilder sb = new StringBuilder();
			
			// Exactly one missing side names the other side's table. For example, right null and
			// left "Y" of type "output" gives "Y (Output) only exists at the current node of the
			// left payroll log".
			if(left == null && right != null) {
				sb.append(getNameAndType(right));
				sb.append(" only exists at the current node of the right payroll log"); //$NON-NLS-1$
			} else if(right == null) {
				sb.append(getNameAndType(left));
				sb.append(" only exists at the current node of the left payroll log"); //$NON-NLS-1$
			} else {
				// Both sides present: the wording depends only on the DiffTable's diff flag.
				if(dTable.isHasDiff()) {
					sb.append("Found changes while "); //$NON-NLS-1$
				} else {
					sb.append("Found no changes while "); //$NON-NLS-1$
				}
				sb.append("comparing "); //$NON-NLS-1$
				sb.append(getNameAndType(left));
				sb.append(" of the left log with "); //$NON-NLS-1$
				sb.append(getNameAndType(right));
				sb.append(" of the right log"); //$NON-NLS-1$
			}
			
			return sb.toString();
		}
		
		private String getNameAndType(LogTable logTable) {
			StringBuilder sb = new StringBuilder();
			
			sb.append(logTable.getName());
			// Types other than exactly "input" are all shown as Output.
			if(logTable.getType().equals("input")) { //$NON-NLS-1$
				sb.append(" (Input)"); //$NON-NLS-1$
			} else {
				sb.append(" (Output)"); //$NON-NLS-1$
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * Ready before the constructor body runs, which sets its store and loads it.
	 */
	private IOSwitch ioswitch = new IOSwitch();
	private TabPanel.IDescriptor descriptor;
	
	private Action aCompareInputs;
	private Action aCompareOutputs;
	
	private LogModel leftLogModel;
	private LogModel rightLogModel;
	private LogModel.LogElement curLeftElement;
	private LogModel.LogElement curRightElement;
	
	public CompareTableDataView2() {
		// The store node is keyed by IOSwitch's class name. The saved value reaches the actions
		// only later, in switchToUi.
		ioswitch.setPreferenceStore(new ScopedPreferenceStore(new InstanceScope(), ioswitch.getClass().getName()));
		ioswitch.load();
		descriptor = new Descriptor();
	}
	
	@Override
	public void dispose() {
		// Persist the mode before the superclass tears the view down.
		ioswitch.flush();
		super.dispose();
	}

	@Override
	protected String getLaunchConfigurationId() {
		return "com.sap.rnz.payroll.player.launch.type.compare"; //$NON-NLS-1$
	}
	
	@Override
	protected String getPerspectiveId() {
		return "com.sap.rnz.payroll.player.perspective.compare"; //$NON-NLS-1$
	}
	
	@Override
	protected void setLaunch(PlayLaunch launch) {
		super.setLaunch(launch);
		// A null launch, or a null position property, clears the state and closes every tab.
		if(launch == null) {
			setModelsAndElements(null);
		} else {
			setModelsAndElements((CompareLaunchConfiguration.ComparePosition)launch.getProperty("launch.compare.position")); //$NON-NLS-1$
		}
	}
	
	public void onLaunchPropertyChanged(String key, Object current, Object previous) {
		super.onLaunchPropertyChanged(key, current, previous);
		// Reacts only when the new value is a compare position.
		if(current instanceof CompareLaunchConfiguration.ComparePosition) {
			setModelsAndElements((CompareLaunchConfiguration.ComparePosition)current);
		}
	}
	
	private void setModelsAndElements(CompareLaunchConfiguration.ComparePosition position) {
		if(position != null) {
			this.curLeftElement = (LogModel.LogElement)position.left;
			this.curRightElement = (LogModel.LogElement)position.right;
			// A null element keeps that side's previous model. open still skips the side because
			// the element is null.
			if(this.curLeftElement != null) {
				leftLogModel = (LogModel)this.curLeftElement.getModel();
			}
			if(this.curRightElement != null) {
				rightLogModel = (LogModel)this.curRightElement.getModel();
			}
			// Reopens the tab contents for the new pair. The no-position branch closes them.
			updateAll();
		} else {
			leftLogModel = null;
			rightLogModel = null;
			curLeftElement = null;
			curRightElement = null;
			closeAll();
		}
	}
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// After the superclass has created the part, the radio actions are set from the loaded
		// mode.
		switchToUi();
	}

	@Override
	protected TabPanel createTabPanel(CTabItem tabItem) {
		TabPanel tabPanel = super.createTabPanel(tabItem);
		// One Descriptor instance serves all tab panels.
		tabPanel.setDescriptor(descriptor);
		return tabPanel;
	}

	@Override
	protected void fillLocalToolBar(IToolBarManager manager) {
		manager.add(aOpen);
		manager.add(new Separator());
		
		manager.add(aCompareInputs);
		manager.add(aCompareOutputs);
		manager.add(new Separator());
		
		manager.add(aAdded);
		manager.add(aDeleted);
		manager.add(aChanged);
		manager.add(aUnchanged);
		manager.add(aHeaderLine);
		manager.add(new Separator());
		
		manager.add(aClose);
		manager.add(aCloseAll);
	}
	
	@Override
	protected void makeActions() {
		super.makeActions();
		// Both radio-style actions (style 8) share one handler that reads only aCompareInputs'
		// checked state.
		aCompareInputs = ActionUtil.setupAction(new Action("Compare Inputs", 8) { public void run() { uiToSwitch(); } }, //$NON-NLS-1$
												imageRegistry, "Input", "Disabled.Input", "Compare input tables"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		aCompareOutputs = ActionUtil.setupAction(new Action("Compare Outputs", 8) { public void run() { uiToSwitch(); } }, //$NON-NLS-1$
												 imageRegistry, "Output", "Disabled.Output", "Compare output tables"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private void switchToUi() {
		aCompareInputs.setChecked(ioswitch.isInput());
		aCompareOutputs.setChecked(!ioswitch.isInput());
    }
	
	private void uiToSwitch() {
		// Refreshes tabs under the new mode. Saving waits until dispose.
		ioswitch.setInput(aCompareInputs.isChecked());
	    updateAll();
    }
	
	/**
	 * First non-null entry of the given type, or null. For example, [input table, output table]
	 * with "output" gives the second entry.
	 */
	private LogTable findLogTableByType(LogTable[] logTables, String type)
	{
		LogTable ret = null;
		for (LogTable log : logTables) {
			if(log != null && log.getType().equals(type)) {
				ret = log;
				break;
			}
		}
		
		return ret;
	}
	
	@Override
	public void open(String tabName, boolean activate) {
		// Any missing element or model opens the tab with null tables on both sides.
		if(curLeftElement == null || curRightElement == null || leftLogModel == null || rightLogModel == null) {
			open(tabName, null, null, activate);
			return;
		}
		
		LogTable[] leftHistory = leftLogModel.getElementDataHistory(curLeftElement, tabName);
		LogTable[] rightHistory = rightLogModel.getElementDataHistory(curRightElement, tabName);
		
		// The code requires two history slots per side. The assertion throws otherwise.
		Assert.isTrue(leftHistory != null && leftHistory.length == 2 && rightHistory != null && rightHistory.length == 2);
		
		LogTable previous = null, current = null;
		// The same type is taken from both sides, left as previous and right as current. A side
		// lacking it passes null, which Descriptor reports as a one-sided table.
		if(ioswitch.isInput()) {
			previous = findLogTableByType(leftHistory, "input"); //$NON-NLS-1$
			current = findLogTableByType(rightHistory, "input"); //$NON-NLS-1$
			open(tabName, previous, current, activate);
		} else {
			previous = findLogTableByType(leftHistory, "output"); //$NON-NLS-1$
			current = findLogTableByType(rightHistory, "output"); //$NON-NLS-1$
			open(tabName, previous, current, activate);
		}
	}
}
