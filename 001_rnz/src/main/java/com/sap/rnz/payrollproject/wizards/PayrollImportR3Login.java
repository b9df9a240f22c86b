/*
 * Manages a list of named R/3 logon profiles on a wizard page, lets the user create, delete, edit,
 * save and test them, and decides when the page is complete. Each profile is one index across six
 * parallel string arrays: name, login name, server, client, system number and language. The arrays
 * are kept in the plugin's dialog settings, and the password is not among the saved values.
 * createControl restores the arrays, builds a list on the left and an edit form on the right, then
 * shows the selected profile or creates a first one. List clicks, buttons and typing all end in
 * updateUIFromProfile and updateEnabledState, which fill the fields, enable the controls and set
 * page completion.
 */
package com.sap.rnz.payrollproject.wizards;

import com.sap.rnz.jco.ConnectionPool;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Registers itself as the modify listener of the connection fields and the password, so every
 * keystroke there re-runs the enablement and completion checks.
 */
public class PayrollImportR3Login
    extends WizardPage
    implements ModifyListener
{
	/**
	 * Name of the settings section that holds the six arrays and the selected index under the keys
	 * below.
	 */
	private static final String TAG_DIALOG_SECTION = "logon profiles";

	private static final String TAG_PROFILE_NAMES = "profile names";

	private static final String TAG_USERNAMES = "usernames";

	private static final String TAG_SERVER_NAMES = "systems";

	private static final String TAG_CLIENTS = "clients";

	private static final String TAG_SYS_NUMBERS = "system numbers";

	private static final String TAG_LANGUAGES = "languages";

	private static final String TAG_SELECTED = "selected";

	Composite mComposite;

	List profiles;

	Text profileName;

	Button newProfile;

	Button deleteProfile;

	Button checkConnection;

	Button saveProfile;

	Text username;

	Text password;

	Text serverName;

	Text client;

	Text sysnumber;

	Text lang;

	/**
	 * Parallel arrays: entry i of each belongs to profile i, so every add or delete must touch all
	 * six with the same index.
	 */
	String[] profileNames;

	String[] usernames;

	String[] serverNames;

	String[] clients;

	String[] sysnumbers;

	String[] languages;

	/**
	 * Index of the profile being edited in the parallel arrays, or -1 when there is none; it is
	 * kept equal to the list's selection.
	 */
	int selected = -1;

	/**
	 * Constructor for PayrollImportR3Login.
	 */
	public PayrollImportR3Login(ISelection selection)
	{
		super("R3LoginPage");
		setTitle("R/3 Login Parameters");
		setDescription("Please specify R/3 Login parameters");
	}

	/**
	 * Loads all or nothing: if the section is absent, any array is missing or empty, or the index
	 * is unreadable, every array is emptied and selected becomes -1.
	 */
	private void restoreStates()
	{
		IDialogSettings settings = this.getDialogSettings();
		if (settings == null)
		{
			resetStates();
			return;
		}
		// Restore dialog state
		IDialogSettings dialogSectionSettings = settings.getSection(TAG_DIALOG_SECTION);
		if (dialogSectionSettings == null)
		{
			resetStates();
			return;
		}
		profileNames = dialogSectionSettings.getArray(TAG_PROFILE_NAMES);
		if (!notEmpty(profileNames))
		{
			resetStates();
			return;
		}

		usernames = dialogSectionSettings.getArray(TAG_USERNAMES);
		if (!notEmpty(usernames))
		{
			resetStates();
			return;
		}

		serverNames = dialogSectionSettings.getArray(TAG_SERVER_NAMES);
		if (!notEmpty(serverNames))
		{
			resetStates();
			return;
		}

		clients = dialogSectionSettings.getArray(TAG_CLIENTS);
		if (!notEmpty(clients))
		{
			resetStates();
			return;
		}

		sysnumbers = dialogSectionSettings.getArray(TAG_SYS_NUMBERS);
		if (!notEmpty(sysnumbers))
		{
			resetStates();
			return;
		}

		languages = dialogSectionSettings.getArray(TAG_LANGUAGES);
		if (!notEmpty(languages))
		{
			resetStates();
			return;
		}

		try
		{
			// getInt throws NumberFormatException when the key is absent or not a number, which
			// falls back to the empty state.
			selected = dialogSectionSettings.getInt(TAG_SELECTED);
		}
		catch (NumberFormatException e)
		{
			resetStates();
			return;
		}

	}

	/**
	 * Writes the in-memory arrays back, creating the section on the first save; it is called after
	 * every add, delete and save so the settings track memory.
	 */
	private void saveStates()
	{
		IDialogSettings settings = getDialogSettings();
		if (settings == null)
		{
			return;
		}
		IDialogSettings dialogSectionSettings = settings.getSection(TAG_DIALOG_SECTION);
		if (dialogSectionSettings == null)
		{
			dialogSectionSettings = settings.addNewSection(TAG_DIALOG_SECTION);
		}
		dialogSectionSettings.put(TAG_PROFILE_NAMES, this.profileNames);
		dialogSectionSettings.put(TAG_USERNAMES, this.usernames);
		dialogSectionSettings.put(TAG_CLIENTS, this.clients);
		dialogSectionSettings.put(TAG_SYS_NUMBERS, this.sysnumbers);
		dialogSectionSettings.put(TAG_SERVER_NAMES, this.serverNames);
		dialogSectionSettings.put(TAG_LANGUAGES, this.languages);
		dialogSectionSettings.put(TAG_SELECTED, this.selected);
	}

	/**
	 * Empty arrays rather than null, so addToArray and the length checks in createControl work
	 * without null checks.
	 */
	private void resetStates()
	{
		this.profileNames = new String[] {};
		this.usernames = new String[] {};
		this.serverNames = new String[] {};
		this.clients = new String[] {};
		this.sysnumbers = new String[] {};
		this.languages = new String[] {};
		this.selected = -1;
	}

	/**
	 * Uses the plugin-wide settings instead of the wizard's own, so profiles are shared by every
	 * wizard that uses this page.
	 */
	@Override
	protected IDialogSettings getDialogSettings()
	{
		return PayrollconfiguratorPlugin.getDefault().getDialogSettings();
	}

	/**
	 * Creates the page.
	 * 
	 * @param parent
	 *            the parent control
	 */
	public void createControl(Composite parent)
	{
		mComposite = parent;
		// Must run before the widgets are filled at the end of this method, which read the
		// restored arrays.
		restoreStates();

		Composite composite = new Composite(parent, SWT.NULL);
		GridData data = null;

		data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		GridLayout layout = new GridLayout();
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		composite.setLayout(layout);


		Composite cLeft = new Composite(composite, SWT.NULL);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.grabExcessHorizontalSpace = true;
		cLeft.setLayoutData(data);
		cLeft.setLayout(new GridLayout());
		Label label = new Label(cLeft, SWT.NULL);
		label.setText("Profiles:");

		// SWT.SINGLE means getSelectionIndex names exactly one profile or returns -1.
		profiles = new List(cLeft, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.SINGLE);

		data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		profiles.setLayoutData(data);
		profiles.addSelectionListener(new SelectionAdapter()
		{

			public void widgetSelected(SelectionEvent e)
			{
				selectProfile();
			}

		});

		Composite cBottomLeft = new Composite(cLeft, SWT.NULL);
		cBottomLeft.setLayout(new GridLayout(2, true));
		cBottomLeft.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		newProfile = new Button(cBottomLeft, SWT.PUSH);
		newProfile.setText("New");
		data = new GridData(GridData.FILL_HORIZONTAL);
		newProfile.setLayoutData(data);
		newProfile.addSelectionListener(new SelectionAdapter()
		{

			public void widgetSelected(SelectionEvent e)
			{
				newProfile();
			}

		});
		deleteProfile = new Button(cBottomLeft, SWT.PUSH);
		deleteProfile.setText("Delete");
		data = new GridData(GridData.FILL_HORIZONTAL);
		deleteProfile.setLayoutData(data);
		deleteProfile.addSelectionListener(new SelectionAdapter()
		{

			public void widgetSelected(SelectionEvent e)
			{
				removeProfile();
			}

		});

		Composite cRight = new Composite(composite, SWT.NULL);
		data = new GridData(SWT.FILL, SWT.CENTER, true, true);
		data.grabExcessHorizontalSpace = true;
		cRight.setLayoutData(data);
		cRight.setLayout(new GridLayout());

		Composite cTopRight = new Composite(cRight, SWT.NULL);
		cTopRight.setLayout(new GridLayout(2, false));
		data = new GridData(GridData.FILL_BOTH);
		cTopRight.setLayoutData(data);

		// line 1
		label = new Label(cTopRight, SWT.NULL);
		label.setText("Profile name: ");


		profileName = new Text(cTopRight, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		profileName.setLayoutData(data);
		profileName.addModifyListener(new ModifyListener()
		{

			public void modifyText(ModifyEvent e)
			{
				updateEnabledState();
			}

		});

		Group group = new Group(cRight, SWT.SHADOW_ETCHED_IN);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.TOP;
		data.horizontalSpan = 6;
		group.setText("System: SAP R/3 connection parameters");
		group.setLayoutData(data);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		group.setLayout(gridLayout);

		label = new Label(group, SWT.NULL);
		label.setText("Server name:");
		serverName = new Text(group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);

		serverName.setLayoutData(data);
		serverName.addModifyListener(this);

		label = new Label(group, SWT.NULL);
		label.setText("Client:");
		client = new Text(group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		client.setLayoutData(data);
		client.addModifyListener(this);

		label = new Label(group, SWT.NULL);
		label.setText("System number:");
		sysnumber = new Text(group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);

		sysnumber.setLayoutData(data);
		sysnumber.addModifyListener(this);

		label = new Label(group, SWT.NULL);
		label.setText("Language:");
		lang = new Text(group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);

		lang.setLayoutData(data);
		lang.addModifyListener(this);

		label = new Label(group, SWT.NULL);
		label.setText("Login name:");
		username = new Text(group, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		username.setLayoutData(data);
		username.addModifyListener(this);

		label = new Label(group, SWT.NULL);
		label.setText("Password:");

		password = new Text(group, SWT.BORDER);
		// Masks the typed password.
		password.setEchoChar('*');
		password.addModifyListener(this);
		data = new GridData(GridData.FILL_HORIZONTAL);
		password.setLayoutData(data);

		// Put two buttons in this line.
		Composite compBottomRight = new Composite(cRight, SWT.NULL);
		compBottomRight.setLayout(new GridLayout(2, false));
		data = new GridData(GridData.FILL_HORIZONTAL);
		compBottomRight.setLayoutData(data);

		checkConnection = new Button(compBottomRight, SWT.PUSH);
		checkConnection.setText("Check Connection");
		data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END);
		checkConnection.setLayoutData(data);
		checkConnection.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				checkConnection();
			}
		});

		saveProfile = new Button(compBottomRight, SWT.PUSH);
		saveProfile.setText("Save Profile");
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		saveProfile.setLayoutData(data);
		saveProfile.addSelectionListener(new SelectionAdapter()
		{

			public void widgetSelected(SelectionEvent e)
			{
				// Passing true refreshes the list, so a renamed profile shows its new name; the
				// form fields are left as typed.
				saveProfile(true);
			}

		});

		setControl(composite);

		// With no saved profiles, one blank profile is created, so the page never opens with an
		// empty list.
		if (profileNames.length == 0)
		{
			newProfile();
		} else
		{
			updateUIFromProfile(true, true);
		}

	}

	/**
	 * Appends a blank entry to each array with a unique name, selects it, refreshes list and
	 * fields, and saves at once. Example: names ["New profile"] gives "New profile (1)" and
	 * selected 1.
	 */
	private void newProfile()
	{
		profileNames = addToArray(profileNames, getNewName("New profile"));
		usernames = addToArray(usernames, "");
		clients = addToArray(clients, "");
		serverNames = addToArray(serverNames, "");
		sysnumbers = addToArray(sysnumbers, "");
		languages = addToArray(languages, "");
		selected = profileNames.length - 1;
		updateUIFromProfile(true, true);
		saveStates();
		// The password is not part of a profile, so it is cleared by hand.
		this.password.setText("");
		this.serverName.setFocus();
	}

	/**
	 * Removes the entry at the list's selection from all six arrays. Selected stays at that index,
	 * or moves to the new last index. Example: deleting index 2 of 3 leaves selected 1. Deleting
	 * the only profile gives -1, and updateUIFromProfile then fails on the array access and clears
	 * the form.
	 */
	private void removeProfile()
	{
		int index = profiles.getSelectionIndex();
		if (index == -1 || selected == -1)
		{
			return;
		}
		profileNames = deleteFromArray(profileNames, index);
		usernames = deleteFromArray(usernames, index);
		clients = deleteFromArray(clients, index);
		serverNames = deleteFromArray(serverNames, index);
		sysnumbers = deleteFromArray(sysnumbers, index);
		languages = deleteFromArray(languages, index);
		{
			selected = index;
			if (selected >= profileNames.length)
			{
				selected = profileNames.length - 1;
			}
			updateUIFromProfile(true, true);
			saveStates();
		}
	}

	/**
	 * Copies the form text into the selected slot of each array, password excluded. Out-of-range
	 * indexes return without saving.
	 */
	protected void saveProfile(boolean updateUI)
	{
		try
		{
			if (selected == -1)
			{
				return;
			}
			if (selected >= this.profileNames.length)
			{
				return;
			}
			profileNames[selected] = profileName.getText();
			usernames[selected] = username.getText();
			clients[selected] = client.getText();
			serverNames[selected] = serverName.getText();
			sysnumbers[selected] = sysnumber.getText();
			languages[selected] = lang.getText();
			if (updateUI)
			{
				// Refreshes the list but not the fields, so the values just typed are not
				// overwritten by themselves.
				updateUIFromProfile(true, false);
			}
			saveStates();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Clicking the current item again does nothing. Otherwise the form is reloaded; the list is
	 * not rebuilt because it already shows the click. The password field is cleared and focused,
	 * since passwords are not stored per profile.
	 */
	private void selectProfile()
	{
		int index = profiles.getSelectionIndex();
		if (index == selected)
			return;
		selected = profiles.getSelectionIndex();
		updateUIFromProfile(false, true);
		password.setText("");
		password.setFocus();
	}

	/**
	 * Adds " (i)" with i counting from 1 until the name is unused. Example: with "X" and "X (1)"
	 * taken, the result is "X (2)".
	 */
	private String getNewName(String name)
	{
		String result = name;
		java.util.List list = Arrays.asList(this.profileNames);
		for (int i = 1; list.contains(result); i++)
		{
			result = name + " (" + i + ")";
		}
		return result;
	}

	/**
	 * Logs in with the current field values, the language upper-cased by getLang, then
	 * disconnects. Any Throwable, including errors raised inside the connection code, counts as a
	 * failure and shows the error dialog.
	 */
	private void checkConnection()
	{
		boolean result = false;
		try
		{
			ConnectionPool connection = new ConnectionPool();
			connection.login(getClient(), getUsername(), getPassword(), getLang(), getServerName(), getSysnumber());
			result = true;
			connection.disconnect();
		}
		catch (Throwable ex)
		{
			// Can be a variety of exceptions here in case R/3 is unreachable.
			result = false;
		}
		if (result)
		{
			MessageDialog.openInformation(getContainer().getShell(), "Connection Status",
					"Connection attempt is successfull!");
		} else
		{
			MessageDialog.openError(getContainer().getShell(), "Connection Status",
					"Cannot establish a connection with R/3 system!");
		}
	}

	/**
	 * Returns a new array one longer with the element at the end; the input array is not changed.
	 */
	private String[] addToArray(String[] array, String element)
	{
		String[] result = new String[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[result.length - 1] = element;
		return result;
	}

	/**
	 * Returns a copy without position index. Example: [a,b,c] with index 1 copies [a], then c,
	 * giving [a,c]. The index must be valid: an empty input would ask for a negative array size.
	 */
	private String[] deleteFromArray(String[] array, int index)
	{
		String[] result = new String[array.length - 1];
		if (result.length == 0)
		{
			return result;
		}
		System.arraycopy(array, 0, result, 0, index);
		// Removing the last element needs only the first copy.
		if (index == array.length - 1)
		{
			return result;
		}
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/**
	 * Rebuilds the list when updateList is set, always shows the profile name, and reloads the
	 * connection fields when updateFields is set. If selected is -1 or out of range, the array
	 * access throws and resetUI blanks the form. Setting field text fires the modify listeners, so
	 * updateEnabledState also runs for each field.
	 */
	private void updateUIFromProfile(boolean updateList, boolean updateFields)
	{
		try
		{
			if (updateList)
			{
				profiles.setItems(profileNames);
				profiles.select(selected);
			}

			profileName.setText(profileNames[selected]);
			if (updateFields)
			{
				username.setText(usernames[selected]);
				client.setText(clients[selected]);
				serverName.setText(serverNames[selected]);
				sysnumber.setText(sysnumbers[selected]);
				lang.setText(languages[selected]);
			}
			updateEnabledState();
		}
		catch (Exception ex)
		{
			resetUI();
		}
	}

	/**
	 * Deselecting the list makes updateEnabledState disable the whole form and mark the page
	 * incomplete.
	 */
	private void resetUI()
	{
		username.setText("");
		password.setText("");
		client.setText("");
		serverName.setText("");
		sysnumber.setText("");
		lang.setText("");
		profiles.deselectAll();
		profileName.setText("");
		updateEnabledState();
	}

	/**
	 * Keys everything to the list selection: with nothing selected, all fields and buttons are
	 * disabled. Saving needs a name that is not empty and not used by another profile. Example:
	 * names ["A","B"], selected 0, typing "B" finds index 1, which is not 0, so Save is disabled
	 * with an error. The page is complete only when saving is allowed and all six login fields are
	 * filled.
	 */
	private void updateEnabledState()
	{
		try
		{
			boolean enableFields = profiles.getSelectionIndex() != -1;
			profileName.setEnabled(enableFields);
			username.setEnabled(enableFields);
			password.setEnabled(enableFields);
			client.setEnabled(enableFields);
			sysnumber.setEnabled(enableFields);
			serverName.setEnabled(enableFields);
			lang.setEnabled(enableFields);

			deleteProfile.setEnabled(enableFields);
			if (!enableFields)
			{
				saveProfile.setEnabled(false);
				checkConnection.setEnabled(false);
				setPageComplete(false);
				return;
			}
			boolean saveEnabled = true;
			String name = this.profileName.getText();
			if (!notEmpty(name))
			{
				saveEnabled = false;
				if (profiles.getSelectionIndex() != -1)
				{
					this.setErrorMessage("Profile name cannot be empty.");
				}
			} else
			{
				java.util.List list = Arrays.asList(this.profileNames);
				int index = list.indexOf(name);
				if (index != -1 && index != selected)
				{
					saveEnabled = false;
					if (profiles.getSelectionIndex() != -1)
					{
						this.setErrorMessage("Profile name already existed.");
					}
				}
			}
			saveProfile.setEnabled(saveEnabled);
			if (saveEnabled)
			{
				// The error is cleared only when the name is valid, so a message from a bad name
				// stays until it is corrected.
				this.setErrorMessage(null);
			}
			// The password counts here, even though it is never stored with the profile.
			boolean connectCheckable = checkLogin();
			checkConnection.setEnabled(connectCheckable);

			this.setPageComplete(saveEnabled && connectCheckable);
		}
		catch (Exception ex)
		{
			// Any exception during the checks leaves the page incomplete rather than enabled.
			this.setPageComplete(false);
		}

	}

	/**
	 * Shared handler for the server, client, system number, language, login name and password
	 * fields.
	 */
	public void modifyText(ModifyEvent e)
	{
		updateEnabledState();
	}


	/**
	 * The getters read the live widget text, not the saved arrays, so they return unsaved edits
	 * too.
	 */
	public String getUsername()
	{
		return username.getText();
	}

	public String getPassword()
	{
		return password.getText();
	}

	public String getServerName()
	{
		return this.serverName.getText();
	}

	public String getClient()
	{
		return this.client.getText();
	}

	public String getSysnumber()
	{
		return this.sysnumber.getText();
	}

	public String getLang()
	{
		// Only the returned value is upper-cased; the field and the saved profile keep the text as
		// typed.
		return this.lang.getText().toUpperCase();
	}

	private boolean notEmpty(String text)
	{
		if (text != null && text.length() > 0)
		{
			return true;
		}
		return false;
	}

	private boolean notEmpty(String[] values)
	{
		if (values != null && values.length > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * True only when all six values have at least one character; their content is not checked
	 * otherwise.
	 */
	private boolean checkLogin()
	{
		if (notEmpty(getUsername()) && notEmpty(getPassword()) && notEmpty(getServerName())
				&& notEmpty(getSysnumber()) && notEmpty(getClient()) && notEmpty(getLang()))
		{
			return true;
		}
		return false;
	}
}
