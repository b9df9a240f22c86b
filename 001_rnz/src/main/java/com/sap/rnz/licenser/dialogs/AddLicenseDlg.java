/*
 * A modal dialog that takes one license key for a given system, verifies it and installs it on
 * that system. buttonPressed sends OK through installNewLicense and closes only when that returns
 * true, so after any error the dialog stays open with the typed key intact. On success the return
 * code is RET_OK rather than the usual OK id, and callers compare against that value.
 */
package com.sap.rnz.licenser.dialogs;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.licenser.models.IR3System;
import com.sap.rnz.licensing.License;
import com.sap.rnz.licensing.LicenseVerifier;
import com.sap.rnz.licensing.LicensingException;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AddLicenseDlg extends Dialog {
	
	private Shell shell;
	private Text txtLicense;
	private IR3System selectedSystem;
		
	/**
	 * Return code set only after a successful install; LicensesSection tests open() against this
	 * value, not IDialogConstants.OK_ID.
	 */
	public static int RET_OK = 1000;
	

	public AddLicenseDlg(Shell sh, IR3System sys) {
		
		super(sh);
		// Kept as the parent for the error popups shown by installNewLicense.
		shell = sh;
		selectedSystem = sys;
	}
	
	
	/** Sets the dialog's title. */
	protected void configureShell(Shell shell) {
		
		super.configureShell(shell);
	    shell.setText("Install New License");
	}
	
	
	protected Control createDialogArea(Composite parent) {
		
		// The inherited dialog area gets a two-column grid: the label goes in the first column and
		// the key field in the second.
		Composite composite= (Composite) super.createDialogArea(parent);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 10;
		composite.setLayout(gridLayout);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("License Key:");
		
		GridData data = new GridData();
		data.widthHint = 75;
		label.setLayoutData(data);
		
		txtLicense = new Text(composite, SWT.BORDER);
		
		data = new GridData();
		data.widthHint = 300;
		txtLicense.setLayoutData(data);
			
		return composite;
	}
	
	
	protected void createButtonsForButtonBar(Composite parent) {
		
		// create OK and Cancel buttons
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		// Focus moves to the key field once the buttons exist, so the user can type at once.
		txtLicense.setFocus();
	}
	
	
	protected void buttonPressed(int buttonId) {
		
		if (buttonId == IDialogConstants.OK_ID) {
			
			if (installNewLicense()) {
				// Setting the code before close makes open() return RET_OK to the caller.
				setReturnCode(RET_OK);
				close();
			}

		} else if (buttonId == IDialogConstants.CANCEL_ID) {
			
			close();
		}
	}
	
	
	private boolean installNewLicense() {
		
		// Surrounding whitespace is trimmed, so a key made only of spaces counts as empty.
		String newLic = txtLicense.getText().trim();
		
		if (newLic.length() == 0) { // Validate license entered
			
			MessageDialog.openError(shell, "Error", "Please enter new license key");
			return false;
		}
		
		if (selectedSystem == null) { // Validate Selected System
			
			MessageDialog.openError(shell, "Unexpected Error", "Selected system is null");
			return false;
		}
		
		// Validate License
		License lic = null;
		// The verified license supplies the product and user IDs; the trimmed key text itself is
		// what gets installed.
		LicenseVerifier lv = new LicenseVerifier(null, null, newLic, new Date());
		try {
			lic = lv.verify(true);
		} catch (LicensingException ex) {
			MessageDialog.openError(shell, "Error", ex.getMessage());
			return false;
		}
		
		// Attempt to install the license
		try {

			selectedSystem.installLicense(lic.getProductId(), lic.getUserId(), newLic);

		} catch (ToolsException ex) {
			
			MessageDialog.openError(shell, "Error", ex.getMessage());
			return false;
			
		} catch (Throwable t) {
			
			// Any other failure is reported as unexpected and also keeps the dialog open.
			MessageDialog.openError(shell, "Unexpected Error", t.getMessage());
			return false;
		}

		return true;
	}
}
