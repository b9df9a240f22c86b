/*
 * Shows up to MAX_DEPTH rows, each holding a read-only combo of all columns and an
 * Ascending/Descending pair, filled from the sorter's present top priorities. The combo items are
 * the columns' display names sorted without regard to case, and columnIds keeps the ids in that
 * same order, so a combo's selection index maps straight back to an id. setSorter, and optionally
 * setColumnNameMapping, must be called before open. On OK the chosen ids and directions go to the
 * sorter's setTopPriorities, and dirty records whether the sorter's full order or any direction
 * changed.
 */
package com.sap.rnz.rcp.ctable.dialogs;

import com.sap.rnz.rcp.ctable.sorters.CSorter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to choose the columns a CTable is sorted by, each ascending or descending. OK gives the
 * chosen columns the highest priorities of the sorter; isDirty() tells whether anything changed.
 */
public class SortingDialog extends Dialog {
	
	/** the number of columns that can be chosen */
	public static final int MAX_DEPTH = 4;
	
	protected CSorter sorter;
	/**
	 * Optional map from column id to display name; a null map or a missing entry shows the id
	 * itself.
	 */
	protected Map<String, String> columnNameMapping;
	
	/**
	 * Ids sorted by display name; entry i is item i of every combo.
	 */
	protected String[] columnIds;
	protected Combo[] columnCombos;
	/**
	 * Only the Ascending buttons are kept, because the Descending radio in the same group is
	 * always the opposite choice.
	 */
	protected Button[] ascendingButtons;
	
	protected boolean dirty;
	
	public SortingDialog(Shell parentShell) {
		super(parentShell);
	}
	
	public void setSorter(CSorter sorter) {
		this.sorter = sorter;
	}
	
	public void setColumnNameMapping(Map<String, String> columnNameMapping) {
		this.columnNameMapping = columnNameMapping;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public int open() {
		dirty = false;
		return super.open();
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Sorting");
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		String[] priorities = sorter.getPriorities();
		// Cloned so that sorting leaves priorities in priority order, which the loop below needs
		// to preselect each row.
		columnIds = priorities.clone();
		Arrays.sort(columnIds, new Comparator<String>() {
			public int compare(String id1, String id2) {
				return getColumnName(id1).compareToIgnoreCase(getColumnName(id2));
			}
		});
		String[] names = new String[columnIds.length];
		for(int i = 0; i < columnIds.length; i++)
			names[i] = getColumnName(columnIds[i]);
		
		// For example, 6 columns give 4 rows, 2 columns give 2 rows, and no columns give no rows,
		// so OK then passes empty arrays.
		int depth = Math.min(MAX_DEPTH, priorities.length);
		columnCombos = new Combo[depth];
		ascendingButtons = new Button[depth];
		for(int i = 0; i < depth; i++) {
			Group group = new Group(composite, SWT.NONE);
			group.setText(i == 0 ? "Sort by" : "Then by");
			// Three cells: the combo, Ascending and Descending. Each row gets its own Group so
			// that its two radios exclude only each other and not the radios of other rows.
			group.setLayout(new GridLayout(3, false));
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			columnCombos[i] = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN);
			columnCombos[i].setItems(names);
			// Selects the i-th priority column at its place in the sorted list: with priorities
			// [b, a, c] the first combo selects index 1.
			columnCombos[i].select(Arrays.asList(columnIds).indexOf(priorities[i]));
			columnCombos[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			boolean ascending = sorter.getDirection(priorities[i]) == CSorter.ASCENDING;
			ascendingButtons[i] = new Button(group, SWT.RADIO);
			ascendingButtons[i].setText("&Ascending");
			ascendingButtons[i].setSelection(ascending);
			Button descendingButton = new Button(group, SWT.RADIO);
			descendingButton.setText("&Descending");
			descendingButton.setSelection(!ascending);
		}
		
		applyDialogFont(composite);
		return composite;
	}
	
	protected String getColumnName(String columnId) {
		String name = columnNameMapping == null ? null : columnNameMapping.get(columnId);
		return name == null ? columnId : name;
	}
	
	protected void okPressed() {
		// Snapshot of the order and directions, compared with the sorter's state after the change.
		String[] before = sorter.getPriorities();
		int[] directionsBefore = getDirections(before);
		
		String[] topColumnIds = new String[columnCombos.length];
		int[] topDirections = new int[columnCombos.length];
		for(int i = 0; i < columnCombos.length; i++) {
			// Every combo was preselected in createDialogArea, and a read-only combo offers no way
			// to clear its selection.
			topColumnIds[i] = columnIds[columnCombos[i].getSelectionIndex()];
			topDirections[i] = ascendingButtons[i].getSelection() ? CSorter.ASCENDING : CSorter.DESCENDING;
		}
		// If the same column is chosen in two rows, setTopPriorities ignores the later row and its
		// direction, e.g. rows [a, a, b] put a first and b second.
		sorter.setTopPriorities(topColumnIds, topDirections);
		
		String[] after = sorter.getPriorities();
		// Directions are compared position by position; if the order itself changed, the first
		// test already makes dirty true.
		dirty = !Arrays.equals(before, after) || !Arrays.equals(directionsBefore, getDirections(after));
		
		super.okPressed();
	}
	
	protected int[] getDirections(String[] ids) {
		int[] directions = new int[ids.length];
		for(int i = 0; i < ids.length; i++)
			directions[i] = sorter.getDirection(ids[i]);
		return directions;
	}
}
