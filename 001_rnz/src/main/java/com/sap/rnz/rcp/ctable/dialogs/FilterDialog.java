/*
 * Lets the user edit a CFilter's enabled flag, its limit-on flag and its row limit through two
 * checkboxes and a text field, checking the limit as it is typed. setFilter must be called before
 * open, because createDialogArea reads the filter to fill the widgets. Every checkbox click or
 * text edit runs update, which enables the dependent controls and disables OK while an active
 * limit field holds no positive whole number. okPressed writes all three values back and records
 * in dirty whether any of them changed; open clears dirty each time.
 */
package com.sap.rnz.rcp.ctable.dialogs;

import com.sap.rnz.rcp.ctable.filters.CFilter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to switch a CTable's filter on and off and to limit the number of rows it shows.
 * OK applies the settings to the filter; isDirty() tells whether anything changed.
 */
public class FilterDialog extends Dialog {
	
	/**
	 * Read when the widgets are built and written on OK, so it must be non-null by the time open
	 * runs.
	 */
	protected CFilter filter;
	
	protected Button enabledButton;
	protected Button limitButton;
	protected Text limitText;
	protected Label messageLabel;
	
	/**
	 * Stays false after Cancel, because open cleared it and only okPressed sets it.
	 */
	protected boolean dirty;
	
	public FilterDialog(Shell parentShell) {
		super(parentShell);
	}
	
	public void setFilter(CFilter filter) {
		this.filter = filter;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public int open() {
		// Cleared here so that a later opening ended by Cancel does not report the change of an
		// earlier OK.
		dirty = false;
		return super.open();
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Filter");
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;
		
		// One listener serves both checkboxes, since each toggle can change which controls are
		// enabled.
		SelectionAdapter update = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		};
		
		enabledButton = new Button(composite, SWT.CHECK);
		enabledButton.setText("&Enable filter");
		enabledButton.setSelection(filter.isEnabled());
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		enabledButton.setLayoutData(gd);
		enabledButton.addSelectionListener(update);
		
		limitButton = new Button(composite, SWT.CHECK);
		limitButton.setText("&Limit visible items to:");
		limitButton.setSelection(filter.isFilterOnLimit());
		limitButton.addSelectionListener(update);
		
		limitText = new Text(composite, SWT.BORDER);
		limitText.setText(String.valueOf(filter.getLimit()));
		gd = new GridData();
		gd.widthHint = convertWidthInCharsToPixels(10);
		limitText.setLayoutData(gd);
		limitText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				update();
			}
		});
		
		messageLabel = new Label(composite, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		messageLabel.setLayoutData(gd);
		
		applyDialogFont(composite);
		return composite;
	}
	
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Called here rather than in createDialogArea because the OK button only exists once
		// super.createContents has built the button bar, so OK starts in the right state.
		update();
		return contents;
	}
	
	/**
	 * @return the limit typed in, or -1 if it is no positive number
	 */
	protected int getTypedLimit() {
		try {
			// Trimmed, so " 25 " gives 25; "0", "-3", "abc", "" and values beyond the int range
			// all give -1.
			int limit = Integer.parseInt(limitText.getText().trim());
			return limit > 0 ? limit : -1;
		} catch(NumberFormatException e) {
			return -1;
		}
	}
	
	protected void update() {
		limitButton.setEnabled(enabledButton.getSelection());
		limitText.setEnabled(enabledButton.getSelection() && limitButton.getSelection());
		
		// A disabled field counts as valid whatever it holds: unchecking Limit while the field
		// reads "abc" turns OK back on.
		boolean valid = !limitText.getEnabled() || getTypedLimit() != -1;
		messageLabel.setText(valid ? "" : "The limit must be a positive whole number.");
		Button okButton = getButton(IDialogConstants.OK_ID);
		// getButton returns null until the button bar is built.
		if(okButton != null)
			okButton.setEnabled(valid);
	}
	
	protected void okPressed() {
		boolean enabled = enabledButton.getSelection();
		boolean filterOnLimit = limitButton.getSelection();
		// An invalid text can only reach here from a disabled field; the old limit is then kept,
		// e.g. field "abc" with a stored limit of 100 keeps 100.
		int limit = getTypedLimit();
		if(limit == -1)
			limit = filter.getLimit();
		
		// Computed before the setters below, which overwrite the values it compares against.
		dirty = enabled != filter.isEnabled() || filterOnLimit != filter.isFilterOnLimit() || limit != filter.getLimit();
		filter.setEnabled(enabled);
		filter.setFilterOnLimit(filterOnLimit);
		filter.setLimit(limit);
		
		super.okPressed();
	}
}
