/*
 * Wizard page that lists the countries under a client folder in a CVS repository and lets the user
 * check which ones to import. fillCountryList checks the client's ".payrolldata" out into a temp
 * directory. A background thread then checks out each child folder's ".payrolldata", builds a
 * ClientEnvironment from that directory and fills the table. The worker thread may not touch SWT
 * widgets, so progress updates, table filling and page-complete changes go through syncExec.
 * getProjectList turns the checked rows into "name.code" strings, and the page counts as complete
 * only while at least one row is checked.
 */
package com.sap.rnz.payrollproject.wizards;

import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.util.FileUtils;
import com.sap.rnz.util.Logger;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VersionControlDriver;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;

public class PayrollImportCVSSelectCountry extends WizardPage 
	implements SelectionListener
{
	private ISelection selection;
	private Table projectList;
	private PayrollImportCVSSelectProvider provider;
	private PayrollImportCVSSelectRoot root;
	private Label progressInfo;
	private ProgressBar progress;
	private Composite parent;
	/**
	 * Public flag set from outside this class; while it is false, fillCountryList returns at once
	 * and the table is left untouched.
	 */
	public boolean isCurrentPage = false;
	
	public PayrollImportCVSSelectCountry(ISelection selection, PayrollImportCVSSelectRoot root)
	{
		super("CVSCountrySelection");
		setTitle("Select Countries");
		setDescription("Please select countries.");
		this.selection = selection;
		this.root = root;
		// fillCountryList later reads the repository location from this provider's current
		// selection.
		provider = root.getProvider();
	}

	public void createControl(Composite parent) 
	{
		this.parent = parent;
		
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Four columns: the table and both progress rows span all four, while each button takes
		// one cell.
		layout.numColumns = 4;
		layout.verticalSpacing = 9;
		layout.makeColumnsEqualWidth = false;
		
		//label
		Label label = new Label(container, SWT.NULL);
		label.setText("&Country list:");
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalSpan = 4;
		
		// SWT.CHECK gives each row a checkbox; the checked state, not the row selection, decides
		// what getProjectList returns.
		projectList = new Table(container, SWT.CHECK | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		projectList.setLayoutData(gd);
		TableColumn tableColumn = new TableColumn(projectList, SWT.NONE);
		tableColumn.setText("Name");
		tableColumn = new TableColumn(projectList, SWT.NONE);
		tableColumn.setText("Code");
		projectList.setHeaderVisible(true);
		// Checkbox toggles arrive as selection events, so widgetSelected recomputes page
		// completion after each one.
		projectList.addSelectionListener(this);
		
		Button button = new Button(container, SWT.PUSH);
		button.setText("Select All");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				processProjects(1);
			}
		});
		
		button = new Button(container, SWT.PUSH);
		button.setText("Deselect all");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				processProjects(0);
			}
		});
		
		//progress info
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 4;
		
		progressInfo = new Label(container, SWT.NULL);
		progressInfo.setText("Reading country list:");
		progressInfo.setLayoutData(gd);
		progressInfo.setVisible(false);
		
		//progress bar
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 4;
		
		progress = new ProgressBar(container, SWT.NULL);
		progress.setLayoutData(gd);
		progress.setVisible(false);
		
		setControl(container);
		// The page starts incomplete until a row is checked.
		setPageComplete(false);
	}
	
	/**
	 * An action of 1 checks every row and any other value unchecks them all. setChecked does not
	 * raise the table's selection event, so the page state is refreshed explicitly here.
	 */
	protected void processProjects(int action)
	{
		for(int i=0; i<projectList.getItemCount(); i++)
		{
			TableItem item = projectList.getItem(i);
			item.setChecked(action==1);
		}
		updateNextButton();
	}
	
	/**
	 * Each checked row becomes "country.code" in table order; a row "Germany"/"DE" yields
	 * "Germany.DE". The list is empty when nothing is checked.
	 */
	public List getProjectList()
	{
		List projects = new Vector();
		for(int i=0; i<projectList.getItemCount(); i++)
		{
			TableItem item = projectList.getItem(i);
			if(item.getChecked())
				projects.add(item.getText(0) + "." + item.getText(1));
		}
		return projects;
	}
	
	public static void performCVSCheckOut(String connectionString, String pathInCVS, String localPath) throws VersionControlException {
		performCVSCheckOut(connectionString, pathInCVS, localPath, false);
	} 

	public static void performCVSCheckOut(String connectionString, String pathInCVS, String localPath, boolean local) throws VersionControlException {
		// The last path segment becomes the checkout directory name and the rest becomes the work
		// dir: "/tmp/S1/100/.payrolldata" gives dir ".payrolldata" and path "/tmp/S1/100". A
		// localPath with no separator makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		new File(localPath).mkdirs();
		String dir = localPath.substring(localPath.lastIndexOf(File.separator)+1);
		String path = localPath.substring(0, localPath.lastIndexOf(File.separator));
		
	    VersionControlDriver vcd = new  VersionControlDriver("CVS");
	    VCRequest req = new VCRequest();
	    req.id = "reqid";
		VCFileDescriptor descr = new VCFileDescriptor();
		// The descriptor carries the repository path as filename and the target directory name as
		// data; the driver runs the checkout inside its work dir.
		descr.data = dir;
		descr.filename = pathInCVS;
		req.filelist.add(descr);
		req.command = "checkout";
		req.local = local;
		vcd.setWorkDir(path);
		vcd.setConnectionString(connectionString);
	    vcd.execute(req); 		
	}	
	
	/**
	 * The helpers below use syncExec, so the calling worker thread blocks until the UI thread has
	 * applied the change.
	 */
	private void setProgressMaximum(final int max)
	{
		progress.getDisplay().syncExec(new Runnable() {
			public void run() {
				progress.setMaximum(max);
			}
		});
	}
	
	private void setProgressSelection(final int i)
	{
		progress.getDisplay().syncExec(new Runnable() {
			public void run() {
				progress.setSelection(i);
			}
		});
	}
	
	private void setProgressVisible(final boolean visible)
	{
		progress.getDisplay().syncExec(new Runnable() {
			public void run() {
				progressInfo.setVisible(visible);
				progress.setVisible(visible);
			}
		});
	}
	
	/**
	 * Public so that code running off the UI thread can change page completion.
	 */
	public void setSyncPageComplete(final boolean complete)
	{
		progress.getDisplay().syncExec(new Runnable() {
			public void run() {
				setPageComplete(complete);
			}
		});
	}
	
	void populateProjects(final ClientEnvironment ce)
	{
		projectList.getDisplay().syncExec(new Runnable() {
			public void run() {
				// A null project list leaves the table empty; otherwise each project adds one row
				// holding its country name and code.
				String[] prjs = ce.getProjects();
				if (prjs == null)
					return;
				for(int i=0; i<prjs.length; i++)
				{
					ProjectEnvironment pe = ce.getProjectEnvironment(prjs[i]);
					TableItem ti = new TableItem(projectList, SWT.NONE);
					ti.setText(0, pe.getCountry());
					ti.setText(1, pe.getCountryCode());				
				}	
				projectList.setItemCount(projectList.getItemCount());
				// Columns are packed after filling so their widths fit the new text.
				projectList.getColumn(0).pack();
				projectList.getColumn(1).pack();
			}
		});
	}
		
	/**
	 * synchronized serializes calls only up to thread.start; the worker keeps running after this
	 * method returns.
	 */
	public synchronized void fillCountryList()
	{
		if(!isCurrentPage)
			return;

		String connectionString = PayrollImportWizard.retrieveLocation(((CVSRepositoryLocation)provider.getSelection().getData()).getLocation());
		// Rows are cleared before the checks below, so an early return leaves the table empty.
		projectList.removeAll();
		
		// The selected tree item must be a client node under a system node; otherwise nothing is
		// loaded.
		TreeItem item = root.getSelectedItem();
		if(item == null)
			return;
		
		String clientName = item.getText();
		TreeItem systemItem = item.getParentItem();
		if(systemItem == null)
			return;
		
		String systemName = systemItem.getText();
		
		String fullPath = root.getRoot();

		String tempDir = System.getProperty("java.io.tmpdir").toString();
		// Tmpdir "/tmp", system "S1" and client "100" give "/tmp/S1/100". The directory is deleted
		// and recreated so that earlier checkouts do not feed into the ClientEnvironment.
		final String pathForTempCheckout = tempDir + File.separator + systemName + File.separator + clientName;
		
		File f = new File(pathForTempCheckout);
		FileUtils.deleteDir(f);
		f.mkdirs();

		//	check out metadata for all projects
		ICVSResource[] res = null;
		ICVSRemoteFolder folder = (ICVSRemoteFolder) root.getSelectedItem().getData();
	
		try {
			// If CVS fails, the error is logged and the method returns before the progress widgets
			// are shown.
			res = folder.fetchChildren(null);
		}
		catch(CVSException e1) {
			res = null;
			Logger.getDefault().error(null, e1);
		}
	
		if(res == null)
			return;

		setProgressVisible(true);
		// The extra step covers the client metadata, which sets selection 1, and child i then sets
		// i+2; with 3 children, max is 4 and the final selection is 4.
		setProgressMaximum(res.length + 1);
		setProgressSelection(0);
		
		//	first retrieve metadata for the client
		try {
			String repClientMetaData = fullPath + "/" + ".payrolldata";  
			String pathClientMetaData = pathForTempCheckout + File.separator + ".payrolldata";
				
			performCVSCheckOut(connectionString, repClientMetaData, pathClientMetaData);	
			setProgressSelection(1);
		} catch (VersionControlException e) {
			// A failed client checkout is only logged, and the project checkouts still run.
			Logger.getDefault().error(null, e);
		}
		
		final ICVSResource[] res1 = res;
		
		// Runs off the UI thread, which is why every widget change below goes through the syncExec
		// helpers.
		Thread thread = new Thread() {
			@Override
			public void run() {
				//	retrieve only one level of projects
				//TODO error handling
				for(int i=0; i<res1.length; i++)
				{
					if(res1[i].isFolder()) 
					{
						String name = res1[i].getName();
							
						// The client's own ".payrolldata" folder was checked out above. Files are
						// not checked out but still advance the progress bar.
						if(name.equals(".payrolldata"))
							continue;
												
						String repProjectMetaData = fullPath + "/" + name + "/" + ".payrolldata";  
						String pathProjectMetaData = pathForTempCheckout + File.separator + name + File.separator + ".payrolldata";
						try {
							performCVSCheckOut(connectionString, repProjectMetaData, pathProjectMetaData);	
						}
						catch (VersionControlException e) {
							Logger.getDefault().error(null, e);
						}
					}
					setProgressSelection(i+2);
				}
			
				// The environment is built from whatever checkouts succeeded; failed ones were
				// only logged.
				ClientEnvironment ce = PayrollEnvironment.getClientEnvironment(pathForTempCheckout);
				populateProjects(ce);

				setProgressVisible(false);
			}
		};
		
		thread.start();
	}

	/**
	 * The page is complete if at least one row is checked.
	 */
	private void updateNextButton()
	{
		List l = getProjectList();
		if(l!=null && l.size()>0)
			setPageComplete(true);
		else
			setPageComplete(false);
	}

	public void widgetSelected(SelectionEvent e) {
			updateNextButton();
	}

	/**
	 * Default selection is ignored; checkbox changes are handled in widgetSelected.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}
}
