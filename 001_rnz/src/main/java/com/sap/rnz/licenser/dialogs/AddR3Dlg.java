/*
 * A dialog that gathers the seven connection fields of an R/3 system, prefilled from the system
 * being edited or, for a new one, with language "EN". Pressing OK runs saveSystem. It requires
 * every field but the password to be non-blank after trimming. It refuses a description held by
 * another system, and refuses a new system once the list is full. When all checks pass it stores a
 * new R3System under the description, after first removing the edited system's old entry. Any
 * refusal shows an error box and leaves the dialog open; success closes it with RET_SYS_ADDED or
 * RET_SYS_MODIFIED.
 */
package com.sap.rnz.licenser.dialogs;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.licenser.models.IR3System;
import com.sap.rnz.licenser.models.IR3SystemList;
import com.sap.rnz.licenser.models.R3System;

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

/**
 * Adds an R/3 system to the list, or changes one (the list is keyed by the description).
 */
public class AddR3Dlg extends Dialog {
	
	/**
	 * Kept so the error boxes of saveSystem open over the caller's shell.
	 */
	private Shell shell;
	private IR3SystemList r3Systems;
	/**
	 * Null means the dialog adds a system; this choice decides the title, the prefill and which
	 * return code a successful OK gives.
	 */
	private IR3System editedSystem;
	private Text txtDescription, txtHost, txtSysnumber, txtClient, txtUser, txtPassword, txtLanguage;
	
	/**
	 * Return codes that differ from OK and CANCEL, so the caller can tell an added system from a
	 * changed one.
	 */
	public static int RET_SYS_ADDED = 1000;
	public static int RET_SYS_MODIFIED = 1001;
	
	// The preference store keeps this many systems (see R3SystemList)
	private static final int MAX_NUM_SYS = 25;
	
	
	/**
	 * @param sh      the parent shell
	 * @param systems the list the system is added to or changed in
	 * @param sys     the system to change, null to add a new one
	 */
	public AddR3Dlg(Shell sh, IR3SystemList systems, IR3System sys) {
		
		super(sh);
		shell = sh;
		r3Systems = systems;
		editedSystem = sys;
	}
	
	
	/** Sets the dialog's title. */
	protected void configureShell(Shell shell) {
		
		super.configureShell(shell);
		if (editedSystem == null) {
			shell.setText("Add R/3 System");
		} else {
			shell.setText("Edit R/3 System");
		}
	}
	
	
	/**
	 * The two-column grid pairs each label with its text field, because createField adds them one
	 * after the other.
	 */
	protected Control createDialogArea(Composite parent) {
		
		Composite composite= (Composite) super.createDialogArea(parent);
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 10;
		composite.setLayout(gridLayout);
		
		txtDescription = createField(composite, "Description:", SWT.BORDER);
		txtHost = createField(composite, "Host:", SWT.BORDER);
		txtSysnumber = createField(composite, "System Number:", SWT.BORDER);
		txtClient = createField(composite, "Client:", SWT.BORDER);
		txtUser = createField(composite, "User:", SWT.BORDER);
		txtPassword = createField(composite, "Password:", SWT.BORDER | SWT.PASSWORD);
		txtLanguage = createField(composite, "Language:", SWT.BORDER);
		
		// Editing shows the system's current values; a new system starts with only the language
		// filled in.
		if (editedSystem != null) {
			txtDescription.setText(editedSystem.getDescription());
			txtHost.setText(editedSystem.getHost());
			txtSysnumber.setText(editedSystem.getSysnumber());
			txtClient.setText(editedSystem.getClient());
			txtUser.setText(editedSystem.getUser());
			txtPassword.setText(editedSystem.getPassword());
			txtLanguage.setText(editedSystem.getLanguage());
		} else {
			txtLanguage.setText("EN");
		}
		
		return composite;
	}
	
	
	/**
	 * The label must be created before the text so that it takes the left column of its row; the
	 * width hint of 200 gives every field the same width.
	 */
	private Text createField(Composite composite, String text, int style) {
		
		Label label = new Label(composite, SWT.NONE);
		label.setText(text);
		
		Text txt = new Text(composite, style);
		
		GridData data = new GridData();
		data.widthHint = 200;
		txt.setLayoutData(data);
		
		return txt;
	}
	
	
	protected void createButtonsForButtonBar(Composite parent) {
		
		// create OK and Cancel buttons
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		// The dialog area is built before the button bar, so txtDescription already exists here.
		txtDescription.setFocus();
	}
	
	
	protected void buttonPressed(int buttonId) {
		
		if (buttonId == IDialogConstants.OK_ID) {
			
			// CANCEL from saveSystem means the entries were refused and an error was shown; the
			// dialog stays open for correction.
			int result = saveSystem();
			if (result != CANCEL) {
				setReturnCode(result);
				close();
			}

		} else if (buttonId == IDialogConstants.CANCEL_ID) {
			
			setReturnCode(CANCEL);
			close();
		}
	}
	
	
	/** @return RET_SYS_ADDED or RET_SYS_MODIFIED, CANCEL when the entries were refused */
	private int saveSystem() {
		
		String descr = txtDescription.getText().trim();
		String host = txtHost.getText().trim();
		String sysnumber = txtSysnumber.getText().trim();
		String client = txtClient.getText().trim();
		String user = txtUser.getText().trim();
		// The password is neither trimmed nor checked below, so it may be empty.
		String pwd = txtPassword.getText();
		String lang = txtLanguage.getText().trim();
		
		if (descr.length() == 0 || host.length() == 0 || sysnumber.length() == 0
				|| client.length() == 0 || user.length() == 0 || lang.length() == 0) { // Validate entries
			
			MessageDialog.openError(shell, "Error", "Please enter description, host, system number, client, user and language");
			return CANCEL;
		}
		
		try {
			
			// The comparison is by identity, so an edited system may keep its own description
			// while no other system's description may be taken.
			IR3System existing = r3Systems.getSystem(descr);
			if (existing != null && existing != editedSystem) {
				
				MessageDialog.openError(shell, "Error", "An R/3 system with the description \"" + descr + "\" exists already");
				return CANCEL;
			}
			
			// The limit applies only when adding, because an edit replaces an entry and does not
			// add one.
			if (editedSystem == null && r3Systems.getCount() >= MAX_NUM_SYS) {
				
				MessageDialog.openError(shell, "Error", "No more than " + MAX_NUM_SYS + " R/3 systems can be kept");
				return CANCEL;
			}
			
			// The old entry goes first because the description (the key) may have changed;
			// otherwise the old key would stay next to the new one.
			if (editedSystem != null) {
				r3Systems.removeSystem(editedSystem.getDescription());
			}
			r3Systems.addSystem(descr, new R3System(descr, host, sysnumber, client, user, pwd, lang));
			
		} catch (ToolsException ex) {
			
			MessageDialog.openError(shell, "Error", ex.getMessage());
			return CANCEL;
		}
		
		return editedSystem == null ? RET_SYS_ADDED : RET_SYS_MODIFIED;
	}
}
