/*
 * Shows a wizard page with three radio buttons for choosing where payroll projects are imported
 * from, and keeps the choice in the owning PayrollImportWizard as an integer path code. When its
 * controls are built, the page reads the wizard's stored path to preselect a button. When the next
 * page is requested, it writes the current choice back before delegating. Codes are 0 for R/3, 1
 * for file system and 2 for CVS.
 */
package com.sap.rnz.payrollproject.wizards;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * The "Start" page of the payroll import wizard, where the import method is selected.
 */
public class PayrollImportStartPage
    extends WizardPage
{
	private ISelection selection;

	private Group group;

	private Button r3Button;

	private Button cvsButton;

	private Button fileSystemButton;

	/**
	 * Constructor for PayrollImportStartPage.
	 */
	public PayrollImportStartPage(ISelection selection)
	{
		super("Import Payroll Projects");
		setTitle("Select Import Method");
		setDescription("This wizard creates payroll projects, one per country.");
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent)
	{
		Composite containerP = new Composite(parent, SWT.NULL);

		GridLayout layoutP = new GridLayout();
		layoutP.numColumns = 1;
		containerP.setLayout(layoutP);

		Composite container = new Composite(containerP, SWT.NULL);

		GridLayout layout = new GridLayout();
		layoutP.numColumns = 1;
		container.setLayout(layout);

		GridData data;
		data = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(data);

		group = new Group(container, SWT.NONE);
		group.setText("System: SAP R/3 connection parameters");
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalAlignment = GridData.CENTER;
		data.verticalAlignment = GridData.CENTER;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		group.setLayoutData(data);
		GridLayout groupGridLayout = new GridLayout();
		groupGridLayout.numColumns = 1;
		group.setLayout(groupGridLayout);

		r3Button = new Button(group, SWT.RADIO);
		r3Button.setText("Import from R/3");

		cvsButton = new Button(group, SWT.RADIO);
		cvsButton.setText("Import from CVS");

		fileSystemButton = new Button(group, SWT.RADIO);
		fileSystemButton.setText("Import from file system");

		// Must run after the three buttons exist, because setSelection dereferences them.
		setSelection();

		setControl(containerP);
	}

	private void setSelection()
	{
		// The cast requires this page to belong to a PayrollImportWizard. A stored path outside 0
		// to 2 leaves every radio button unselected.
		int sel = ((PayrollImportWizard) getWizard()).getPath();
		switch (sel)
		{
		case 0:
			r3Button.setSelection(true);
			break;
		case 1:
			fileSystemButton.setSelection(true);
			break;
		case 2:
			cvsButton.setSelection(true);
			break;
		}
	}

	/**
	 * Maps the checked radio button back to the same codes setSelection reads. For example,
	 * "Import from file system" yields 1. It returns -1 when no button is checked.
	 */
	private int getSelection()
	{
		if (r3Button.getSelection())
		{
			return 0;
		} else if (fileSystemButton.getSelection())
		{
			return 1;
		} else if (cvsButton.getSelection())
		{
			return 2;
		}
		return -1;
	}

	@Override
	public IWizardPage getNextPage()
	{
		((PayrollImportWizard) getWizard()).setPath(getSelection());
		// The wizard's path is updated first, so anything reading it during the page lookup sees
		// the current radio choice.
		return super.getNextPage();
	}

	@Override
	public IWizardPage getPreviousPage()
	{
		return super.getPreviousPage();
	}
}
