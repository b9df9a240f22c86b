/*
 * Wizard page that collects an output directory and a workspace auto-build choice. The text field
 * starts with the workspace root location, and the Browse button writes the chosen directory back
 * into it. Each edit runs dialogChanged, which sets the page-complete flag, while isPageComplete
 * reports false whenever the field is empty. The getters read the live widgets, so they work only
 * after createControl has run.
 */
package com.sap.rnz.payrollproject.wizards;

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
import org.eclipse.swt.widgets.Text;

public class PayrollImportR3DestinationPage extends WizardPage {
	private Text directoryName;

    /**
     * Stored by the constructor but not read anywhere in this class.
     */
    private ISelection selection;
    
    private Button autoBuild;
    
	/**
	 * Constructor for PayrollImportR3DestinationPage.
	 * 
	 * @param selection
	 */
	public PayrollImportR3DestinationPage(ISelection selection) {
		super("R3DestinationDirectory");
		this.selection = selection;
		setTitle("Select output directory");
		setDescription("Select directory where all source code files will be placed.");
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Four columns: the label, the text field spanning two, and the Browse button; the
		// checkbox spans all four on its own row.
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
		directoryName.setText(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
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

		setControl(container);
		// The page starts incomplete, then dialogChanged marks it complete if the prefilled
		// workspace path is non-empty.
		setPageComplete(false);
		dialogChanged();
	}

	/**
	 * Uses a directory dialog to choose the output directory.
	 */

	private void handleBrowse() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		// Opens the dialog at whatever path the field currently holds.
		dialog.setFilterPath(directoryName.getText());
		String outputPath = dialog.open();
		// A null result means the dialog was cancelled, so the field keeps its text. Setting new
		// text fires the modify listener, which re-checks completeness.
		if (outputPath != null) {
			directoryName.setText(outputPath);
		}
	}

	/**
	 * Marks the page complete once a directory name is entered.
	 */

	private void dialogChanged() {
		String text = directoryName.getText();
		// This only ever sets the flag to true and never clears it; isPageComplete covers the
		// empty case.
		if (text != null && text.length()>0){
			setPageComplete(true);
		}
	}

	@Override
	public boolean isPageComplete(){
		String text = directoryName.getText();
		// Clearing the field returns false here even though the stored flag may still be true.
		if (text != null && text.length()==0){
			return false;
		}
		return super.isPageComplete();
	}
	
	public boolean isAutoBuild() {
		return autoBuild.getSelection();
	}

	public String getDestinationDir() {
		return directoryName.getText();
	}
}
