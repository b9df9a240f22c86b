/*
 * Lets the user show, hide and reorder a column provider's columns in a checkable list, and writes
 * the result back on OK. createDialogArea fills the list from the provider's positions and
 * visibilities. Each item keeps the column id as its data and shows the name from the mapping, or
 * else the provider's header text. Up and Down swap an item's contents with its neighbour, and
 * updateButtons resyncs the move buttons and OK after each selection, check or move.
 * setColumnProvider must be called before open, since building the list and okPressed both read
 * the provider.
 */
package com.sap.rnz.rcp.ctable.dialogs;

import com.sap.rnz.rcp.ctable.providers.ColumnProvider;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Dialog to show/hide and arrange the columns of a CTable. The checked columns are shown, in the
 * order of the list. OK applies the positions and visibilities to the column provider (the widths
 * stay with their columns); isDirty() tells whether anything changed.
 */
public class ColumnDialog extends Dialog {
	
	protected ColumnProvider columnProvider;
	protected Map<String, String> columnNameMapping;
	
	protected Table columnList;
	protected Button upButton;
	protected Button downButton;
	
	/**
	 * Reset by each open and set only in okPressed, so it stays false after Cancel.
	 */
	protected boolean dirty;
	
	public ColumnDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	public void setColumnProvider(ColumnProvider columnProvider) {
		this.columnProvider = columnProvider;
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
		shell.setText("Arrange Columns");
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Check the columns to show and move them into their order:");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		
		columnList = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = convertHeightInCharsToPixels(15);
		gd.widthHint = convertWidthInCharsToPixels(40);
		columnList.setLayoutData(gd);
		
		// Read as parallel arrays: visibilities[i] belongs to the column with id positions[i].
		String[] positions = columnProvider.getPositions();
		boolean[] visibilities = columnProvider.getVisibilities();
		for(int i = 0; i < positions.length; i++) {
			TableItem item = new TableItem(columnList, SWT.NONE);
			item.setData(positions[i]);
			item.setText(getColumnName(positions[i]));
			item.setChecked(visibilities[i]);
		}
		// In a check table, toggling a checkbox also fires widgetSelected, so OK is re-evaluated
		// whenever a column is checked or unchecked.
		columnList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}
		});
		
		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		upButton = createMoveButton(buttons, "&Up", -1);
		downButton = createMoveButton(buttons, "&Down", 1);
		
		applyDialogFont(composite);
		return composite;
	}
	
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Called here and not in createDialogArea because the OK button only exists once the
		// button bar has been created by super.createContents.
		updateButtons();
		return contents;
	}
	
	protected Button createMoveButton(Composite parent, String text, final int offset) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveSelected(offset);
			}
		});
		return button;
	}
	
	protected String getColumnName(String columnId) {
		String name = columnNameMapping == null ? null : columnNameMapping.get(columnId);
		return name == null ? columnProvider.getHeaderText(columnId) : name;
	}
	
	/**
	 * swap the selected column with its neighbour above (-1) or below (+1)
	 */
	protected void moveSelected(int offset) {
		int index = columnList.getSelectionIndex();
		int other = index + offset;
		// Out-of-range moves are ignored: with 4 items, Up at index 0 gives other -1 and Down at
		// index 3 gives other 4, so both return.
		if(index == -1 || other < 0 || other >= columnList.getItemCount())
			return;
		
		TableItem item = columnList.getItem(index);
		TableItem otherItem = columnList.getItem(other);
		
		Object data = item.getData();
		String text = item.getText();
		boolean checked = item.getChecked();
		
		// The two items swap their data, text and check state rather than moving the items
		// themselves, so each stays with its column id.
		item.setData(otherItem.getData());
		item.setText(otherItem.getText());
		item.setChecked(otherItem.getChecked());
		otherItem.setData(data);
		otherItem.setText(text);
		otherItem.setChecked(checked);
		
		// The selection follows the moved column, so repeated clicks keep moving the same column.
		columnList.setSelection(other);
		updateButtons();
	}
	
	protected void updateButtons() {
		int index = columnList.getSelectionIndex();
		upButton.setEnabled(index > 0);
		downButton.setEnabled(index != -1 && index < columnList.getItemCount() - 1);
		
		// at least one column stays visible
		boolean anyChecked = false;
		TableItem[] items = columnList.getItems();
		for(TableItem item : items)
			anyChecked |= item.getChecked();
		// getButton returns null until the button bar exists, hence the guard.
		Button okButton = getButton(IDialogConstants.OK_ID);
		if(okButton != null)
			okButton.setEnabled(anyChecked);
	}
	
	protected void okPressed() {
		String[] positions = columnProvider.getPositions();
		int[] widths = columnProvider.getWidths();
		boolean[] visibilities = columnProvider.getVisibilities();
		
		TableItem[] items = columnList.getItems();
		String[] newPositions = new String[items.length];
		int[] newWidths = new int[items.length];
		boolean[] newVisibilities = new boolean[items.length];
		for(int i = 0; i < items.length; i++) {
			newPositions[i] = (String) items[i].getData();
			newVisibilities[i] = items[i].getChecked();
			// the width stays with its column
			for(int j = 0; j < positions.length; j++) {
				if(newPositions[i].equals(positions[j]))
					newWidths[i] = widths[j];
			}
		}
		
		// Widths are not compared because they only follow the positions; when neither order nor
		// visibility changed, the provider is left untouched.
		dirty = !Arrays.equals(positions, newPositions) || !Arrays.equals(visibilities, newVisibilities);
		if(dirty) {
			columnProvider.setPositions(newPositions);
			columnProvider.setWidths(newWidths);
			columnProvider.setVisibilities(newVisibilities);
		}
		
		// Closes the dialog with the OK return code after the provider has been updated.
		super.okPressed();
	}
}
