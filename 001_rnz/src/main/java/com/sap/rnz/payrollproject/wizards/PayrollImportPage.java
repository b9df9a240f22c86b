/*
 * Wizard page where the user picks a directory of exported payroll data and ticks the country
 * projects to import. Every change to the directory field, including the preset to the workspace
 * root, runs dialogChanged. dialogChanged checks the path, sets the page's error and completion
 * state, and refills a checkable table with each two-letter subfolder, reading a display name from
 * that folder's Country.java when it can. The wizard then calls getDirectoryName, getProjectList
 * and isAutoBuild to get the results.
 */
package com.sap.rnz.payrollproject.wizards;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.core.resources.ResourcesPlugin;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The "Import data from directory" for export payroll data into workspace.
 */

public class PayrollImportPage extends WizardPage {
	private Text directoryName;

	private Table projectList;

	private Button autoBuild;

	private ISelection selection;

	/**
	 * Constructor for PayrollImportPage.
	 * 
	 * @param selection
	 */
	public PayrollImportPage(ISelection selection) {
		super("PathSelection");
		setTitle("Select root workspace directory");
		setDescription("This wizard creates payroll projects, one per country.");
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Four columns hold the label, the text field spanning two columns, and Browse; the
		// checkbox and the table each span all four.
		layout.numColumns = 4;
		layout.verticalSpacing = 9;
		layout.makeColumnsEqualWidth = false;
		Label label = new Label(container, SWT.NULL);
		label.setText("&Exported payroll data:");

		directoryName = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalSpan = 2;
		directoryName.setLayoutData(gd);
		// The listener reruns validation and the table refill on every edit, so typing a path
		// rebuilds the list one keystroke at a time.
		directoryName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		Button button = new Button(container, SWT.PUSH);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		button.setLayoutData(gd);
		button.setText("Browse...");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
		});

		gd = new GridData();
		gd.horizontalSpan = 4;
		autoBuild = new Button(container, SWT.CHECK);
		autoBuild.setText("Workspace auto build");
		autoBuild.setLayoutData(gd);

		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalSpan = 4;
		projectList = new Table(container, SWT.MULTI | SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		projectList.setLayoutData(gd);
		TableColumn tableColumn = new TableColumn(projectList, SWT.NONE);
		tableColumn.setText("Name");
		tableColumn = new TableColumn(projectList, SWT.NONE);
		tableColumn.setText("Description");
		projectList.setHeaderVisible(true);

		// initialize has to run after projectList exists, because setText fires the modify
		// listener and dialogChanged clears and refills the table.
		initialize();
		dialogChanged();
		setControl(container);

		// These buttons are created after setControl, so they take the next grid cells below the
		// table.
		button = new Button(container, SWT.PUSH);
		button.setText("Select All");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				processProjects(1);
			}
		});

		button = new Button(container, SWT.PUSH);
		button.setText("Deselect all");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				processProjects(0);
			}
		});
	}

	/**
	 * An action of 1 checks every row; any other value unchecks every row.
	 */
	protected void processProjects(int action) {
		for (int i = 0; i < projectList.getItemCount(); i++) {
			TableItem item = projectList.getItem(i);
			item.setChecked(action == 1);
		}
	}

	/**
	 * Presets the directory field with the workspace root location.
	 */
	private void initialize() {
		// The field starts with the workspace root's file-system path in OS form, so the table
		// first lists country folders that sit directly in the workspace.
		directoryName.setText(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
	}

	/**
	 * Uses "Browse" dialog to select existing folder.
	 */

	private void handleBrowse() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setFilterPath(directoryName.getText());
		// open returns null on cancel, which leaves the field unchanged; otherwise setText fires
		// dialogChanged for the new folder.
		String outputPath = dialog.open();
		if (outputPath != null) {
			directoryName.setText(outputPath);
		}
	}

	/**
	 * Validates the chosen folder and lists its two-letter country project folders.
	 */

	private void dialogChanged() {
		// Clearing first means an invalid path leaves an empty table rather than rows left over
		// from the previous directory.
		projectList.removeAll();

		String container = getDirectoryName();

		if (container.length() == 0) {
			updateStatus("Folder name must be specified");
			return;
		}
		File f = new File(container);
		if (!f.exists()) {
			updateStatus("You must specifed existing folder");
		} else {
			if (!f.isDirectory()) {
				updateStatus("You must specifed existing folder, not file");
			} else {
				// The page is marked valid before listing, so it stays complete even when the
				// folder contains no country subfolders.
				updateStatus(null);
				// The TreeSet drops duplicates and sorts names, so folders DE and AT give rows AT
				// and then DE.
				Set set = new TreeSet();
				File[] dirs = f.listFiles();
				for (int i = 0; i < dirs.length; i++) {
					String projectName = dirs[i].getName();
					// Only directories whose name is exactly two characters count as country
					// projects; files and longer names are skipped.
					if (dirs[i].isDirectory() && projectName.length() == 2) {
						set.add(projectName);
					}
				}
				Iterator it = set.iterator();
				while (it.hasNext()) {
					String projectName = (String) it.next();
					TableItem item = new TableItem(projectList, SWT.NONE);
					// Column 1 holds the folder code and column 0 the name found below, and
					// getProjectList reads the columns in that order.
					item.setText(1, projectName);
					// The loop scans src.config/config/Country.java line by line for the first
					// String name = " and keeps the text up to the next quote, so String name =
					// "Germany"; gives Germany.
					try {
						BufferedReader in = new BufferedReader(new FileReader(container + File.separator + projectName
								+ File.separator + "src.config" + File.separator + "config" + File.separator
								+ "Country.java"));
						String info = in.readLine();
						while (info != null) {
							final String k = "String name = \"";
							int index = info.indexOf(k);
							if (index >= 0) {
								String description = info.substring(index + k.length());
								description = description.substring(0, description.indexOf('"'));
								item.setText(0, description);
								break;
							}
							info = in.readLine();
						}
						in.close();
					} catch (Throwable e) {
						item.setText(0, projectName);
					}
				}
				projectList.setItemCount(projectList.getItemCount());
				projectList.getColumn(0).pack();
				projectList.getColumn(1).pack();
			}
		}

	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message means the folder is valid, so the page is complete exactly when no error
		// is shown.
		setPageComplete(message == null);
	}

	public String getDirectoryName() {
		return directoryName.getText();
	}

	public List getProjectList() {
		List projects = new Vector();
		for (int i = 0; i < projectList.getItemCount(); i++) {
			TableItem item = projectList.getItem(i);
			if (item.getChecked()) {
				// Each checked row becomes name.code, so Germany and DE give Germany.DE; unchecked
				// rows are left out, and the list is empty if none are checked.
				projects.add(item.getText(0) + "." + item.getText(1));
			}
		}
		return projects;
	}

	public boolean isAutoBuild() {
		return autoBuild.getSelection();
	}
}
