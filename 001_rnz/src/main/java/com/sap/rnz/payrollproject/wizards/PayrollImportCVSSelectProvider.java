/*
 * A wizard page that lists the CVS repository locations known to the CVS plug-in in a
 * single-select table and lets the user add a new one. createControl builds the empty table and an
 * add button, and the page starts incomplete. fillRepositories loads rows only into an empty
 * table, while the add button always reloads them. Each row carries its ICVSRepositoryLocation as
 * item data, which PayrollImportCVSSelectRoot reads back through getSelection.
 */
package com.sap.rnz.payrollproject.wizards;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.ui.actions.NewRepositoryAction;

public class PayrollImportCVSSelectProvider extends WizardPage 
	implements SelectionListener
{
	private ISelection selection;
	private Table repositoryList;
	private Image image;
	/**
	 * Joined with File.separator, so on a '/' platform the icon path becomes
	 * icons/full/obj16/repository_rep.gif.
	 */
	private static final String IMG_PATH = "full" + File.separator + "obj16" + File.separator;

	public PayrollImportCVSSelectProvider(ISelection selection)
	{
		super("CVSRepositorySelection");
		setTitle("Select CVS Repository");
		setDescription("Please select CVS Repository you want to work with.");
		this.selection = selection;
	}

	public void createControl(Composite parent) 
	{
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		ImageDescriptor d = PayrollconfiguratorPlugin.imageDescriptorFromPlugin(
						"com.sap.rnz.payrollconfigurator",
						"icons/" + IMG_PATH + "repository_rep.gif");
		// If the icon cannot be found, image stays null and rows get no image.
		if (d != null)
			image = d.createImage();	
		container.setLayout(layout);
		
		GridData gd = new GridData(GridData.FILL_BOTH);

		repositoryList = new Table (container, SWT.SINGLE|SWT.V_SCROLL|SWT.BORDER);		
		repositoryList.setLayoutData(gd);
		
		TableColumn tableColumn = new TableColumn(repositoryList, SWT.CHECK);
		tableColumn.setText("Repository");
		
		Button addRepository = new Button(container, SWT.NONE);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		addRepository.setLayoutData(gd);
		addRepository.setText("Add new repository");
		addRepository.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{	
				NewRepositoryAction action = new NewRepositoryAction();
				// Runs the CVS new-repository action, then reloads the list whether or not a
				// location was added.
				action.run(null);
				fillRepositoriesInternal();
			}	
		});
		
		repositoryList.addSelectionListener(this);
		repositoryList.setHeaderVisible(false);

		setPageComplete(false);
		setControl(container);
	}
	
	private void fillRepositoriesInternal()
	{
		// Clearing first keeps repeated reloads from the add button from duplicating rows.
		repositoryList.removeAll();
		
		ICVSRepositoryLocation[] locs = CVSProviderPlugin.getPlugin().getKnownRepositories();
		
		if(locs == null)
		{
			// TODO error message
			return;
		}
		
		for(int i=0; i<locs.length; i++)
		{
			TableItem item = new TableItem(repositoryList, SWT.NONE);
			item.setText(0, locs[i].getLocation(true));
			// The location is kept as item data so the next page can cast it back to
			// ICVSRepositoryLocation.
			item.setData(locs[i]);
			item.setImage(image);
		}
		repositoryList.setItemCount(repositoryList.getItemCount());
		repositoryList.getColumn(0).pack();
	}
	
	public void fillRepositories()
	{
		// Only an empty table is loaded, so later calls keep the existing rows and selection.
		if(repositoryList.getItemCount()>0)
			return;

		fillRepositoriesInternal();
	}

	public TableItem getSelection()
	{
		TableItem[] items = repositoryList.getSelection();
		if(items!=null && items.length>0)
			return items[0];
		else
			return null;
	}

	public void widgetSelected(SelectionEvent e) {
		setPageComplete(getSelection()!=null);	
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
