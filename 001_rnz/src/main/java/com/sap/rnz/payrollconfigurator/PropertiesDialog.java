package com.sap.rnz.payrollconfigurator;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PropertiesDialog extends Dialog {
	/**
	 * The title of the dialog.
	 */
	protected String title;

	/**
	 * The message to display, or <code>null</code> if none.
	 */
	protected String message;

	/**
	 * Properties map.
	 */
	protected Map properties;

	/**
	 * Properties names.
	 */
	protected String[] entries;

	/**
	 * Properties labels.
	 */
	protected String[] labels;

	/**
	 * Hidden properties names.
	 */
	protected String[] hidden;

	/**
	 * Disabled for editing properties names.
	 */
	protected String[] disabled;

	/**
	 * Input validator, or <code>null</code> if none.
	 */
	protected IInputValidator validator;

	/**
	 * Ok button widget.
	 */
	protected Button okButton;

	/**
	 * Values entry fields.
	 */
	protected Text[] values;

	/**
	 * Error message widget.
	 */
	protected Text errorMessageText;

	/**
	 * Creates an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * 
	 * @param shell
	 *            the parent shell
	 * @param title
	 *            the dialog title
	 * @param properties
	 *            the properties map
	 * @param entries
	 *            properties names
	 * @param labels
	 *            the prompt list for the input fields
	 * @param disabled
	 *            disabled for editing properties names
	 * @param hidden
	 *            hidden properties names
	 * @param validator
	 *            an input validator, or <code>null</code> if none
	 */
	public PropertiesDialog(Shell shell, String title, Map properties, String[] entries, String[] labels, String[] disabled, String[] hidden, IInputValidator validator) {
		super(shell);
		this.title = title;
		this.properties = properties;
		this.entries = entries;
		this.labels = labels;
		this.disabled = disabled;
		this.hidden = hidden;
		this.validator = validator;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			if (values != null && values.length != 0) {
				for (int i = 0; i < values.length; i++) {
					if ((values[i]).getEditable()) {
						String name = entries[i];
						String value = (values[i]).getText();
						properties.put(name, value);
					}
				}
			}
		}
		super.buttonPressed(buttonId);
	}

	/*
	 * (non-Javadoc) Method declared on Window.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Create Ok button as the default button.
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

		// Create Cancel button.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

		// Focus the first empty editable field, else the last editable one.

		Text firstTextWithoutValue = null;
		for (int i = 0; values != null && i < values.length; i++)
			if (values[i].getEditable()) {
				firstTextWithoutValue = values[i];
				if (firstTextWithoutValue.getText() == null || firstTextWithoutValue.getText().length() == 0)
					break;
			}

		if (firstTextWithoutValue != null) {
			firstTextWithoutValue.setFocus();
			firstTextWithoutValue.selectAll();
		} else {
			okButton.setFocus();
		}
	}

	/**
	 * Returns whether the entry contains in the array.
	 * 
	 * @param entries
	 *            the array
	 * @param entry
	 *            the entry
	 * @return whether is contains
	 */
	protected static boolean isContains(String[] entries, String entry) {
		if (entries == null)
			return false;
		for (int i = 0; i < entries.length; i++)
			if (entries[i].equals(entry))
				return true;
		return false;
	}

	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);

		// create layout for this composite
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 3;
		topLayout.marginHeight = 10;
		topLayout.marginWidth = 10;
		composite.setLayout(topLayout);

		// create entry fields
		if (entries.length != 0 && properties != null) {
			values = new Text[entries.length];
			ModifyListener modifyListener = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validateInput();
				}
			};
			for (int i = 0; i < entries.length; i++) {
				String entry = entries[i];
				String name = labels != null ? labels[i] : entry;
				String value = (String) properties.get(entry);
				if (value == null)
					value = "";

				Label label = new Label(composite, SWT.WRAP);
				label.setText(name);
				GridData gd_label = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
				gd_label.horizontalSpan = 1;
				gd_label.horizontalIndent = 0;
				gd_label.widthHint = convertHorizontalDLUsToPixels(300) / topLayout.numColumns;
				label.setLayoutData(gd_label);
				label.setFont(parent.getFont());

				int flags = 0;
				if (isContains(disabled, entry))
					flags |= SWT.READ_ONLY;
				if (isContains(hidden, entry))
					flags |= SWT.PASSWORD;
				values[i] = new Text(composite, SWT.SINGLE | SWT.BORDER | flags);
				values[i].setText(value);
				GridData gd_text = new GridData(GridData.FILL_HORIZONTAL);
				gd_text.horizontalSpan = 2;
				gd_text.horizontalIndent = 0;
				values[i].setLayoutData(gd_text);

				values[i].addModifyListener(modifyListener);
			}
		}

		// Create error message text widget
		errorMessageText = new Text(composite, SWT.READ_ONLY);
		errorMessageText.setEnabled(false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = topLayout.numColumns;
		gd.widthHint = convertHorizontalDLUsToPixels(300);
		errorMessageText.setLayoutData(gd);
		errorMessageText.setBackground(errorMessageText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Returns the ok button.
	 * 
	 * @return the ok button
	 */
	protected Button getOkButton() {
		return okButton;
	}

	/**
	 * Returns the value of the property with the given name, or <code>null</code>.
	 * 
	 * @param name
	 *            the name of the property
	 * @return the value of the property
	 */
	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	/**
	 * Returns the validator.
	 * 
	 * @return the validator
	 */
	protected IInputValidator getValidator() {
		return validator;
	}

	/**
	 * Validates the input; this implementation accepts every input and
	 * clears the error message.
	 */
	protected void validateInput() {
		String errorMessage = null;

		setErrorMessage(errorMessage);
	}

	/**
	 * Sets or clears the error message. If not <code>null</code>, the OK button is disabled.
	 * 
	 * @param errorMessage
	 *            the error message
	 */
	public void setErrorMessage(String errorMessage) {
		errorMessageText.setText(errorMessage == null ? "" : errorMessage);
		okButton.setEnabled(errorMessage == null);
		errorMessageText.getParent().update();
	}
}
