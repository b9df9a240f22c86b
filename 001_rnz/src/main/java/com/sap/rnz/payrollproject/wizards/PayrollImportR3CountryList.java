/*
 * Wizard page that lists payroll countries from a remote system so the user can select them.
 * fillCountryList reads connection details from the wizard's login page and logs a ConnectionPool
 * in. It requires a license check to pass before querying, then fills a checkable table with each
 * country's description and code sorted by description, and disconnects the pool. getProjectList
 * returns the checked rows as name.code strings. The class can also register or update a read-only
 * update-site bookmark in the Eclipse update model that carries the license's user and product
 * ids.
 */
package com.sap.rnz.payrollproject.wizards;

import com.sap.rnz.jco.ConnectionPool;
import com.sap.rnz.licensing.License;
import com.sap.rnz.licensing.LicenseVerifier;
import com.sap.rnz.licensing.R3LicFunctions;
import com.sap.rnz.payroll.access.R3Connection;
import com.sap.rnz.payroll.access.R3Functions;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.update.internal.ui.UpdateUI;
import org.eclipse.update.internal.ui.model.DiscoveryFolder;
import org.eclipse.update.internal.ui.model.SiteBookmark;
import org.eclipse.update.internal.ui.model.UpdateModel;

public class PayrollImportR3CountryList extends WizardPage {
	private Table projectList;
   
    private ISelection selection;
    
    /**
     * This field is shared by all instances; its children are added to the bookmark leaves when
     * getAllSiteBookmarks searches for the update site.
     */
    private static DiscoveryFolder discoveryFolder = new DiscoveryFolder();
    
    /**
     * The label is used both to find an existing bookmark and to name a new one.
     */
    private static String UPDATE_SITE_NAME = "Example Update Site";
    private static String UPDATE_SITE_URL = "http://updates.example/install";
    
	/**
	 * Constructor for PayrollImportR3CountryList.
	 * 
	 * @param selection
	 */
	public PayrollImportR3CountryList(ISelection selection) {
		super("R3CountryListSelection");
		setTitle("Select countries");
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
		layout.numColumns = 4;
		layout.verticalSpacing = 9;
		layout.makeColumnsEqualWidth = false;

		Label label = new Label(container, SWT.NULL);
		label.setText("&Country list:");

		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalSpan = 4;
		projectList = new Table(container, SWT.MULTI | SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		projectList.setLayoutData(gd);
		TableColumn tableColumn = new TableColumn(projectList, SWT.NONE);
		tableColumn.setText("Name");
		tableColumn = new TableColumn(projectList, SWT.NONE);
		tableColumn.setText("Code");
		projectList.setHeaderVisible(true);

		Button button = new Button(container, SWT.PUSH);
		button.setText("&Select All");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				processProjects(1);
			}
		});

		button = new Button(container, SWT.PUSH);
		button.setText("&Deselect All");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				processProjects(0);
			}
		});
		
		setControl(container);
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

	public List getProjectList() {
		List projects = new Vector();
		for (int i = 0; i < projectList.getItemCount(); i++) {
			TableItem item = projectList.getItem(i);
			if (item.getChecked()) {
				// Germany with code DE gives Germany.DE; only checked rows are returned.
				projects.add(item.getText(0) + "." + item.getText(1));
			}
		}
		return projects;
	}
	
	private License checkLicense(ConnectionPool pool) throws Exception {
		// The licenses for the product id are fetched over the already logged-in pool, with null
		// passed as the third argument.
		List<License> list = R3LicFunctions.getLicense(pool, "com.sap.rnz.ice.payroll", null);
		Date maxExpDate = null;
		int itemIndex = 0;

		// with several licenses, use the one expiring last
		if (list.size() > 1) {
			int count = 0;
			for (License lic : list) {
				Date expDate = lic.getExpDate();
				// Because after is strict, ties keep the earlier index, so expiries d1 < d2 = d3
				// select index 1.
				if (maxExpDate == null || expDate.after(maxExpDate)) {
					itemIndex = count;
					maxExpDate = expDate;
				}
				count++;
			}
		}

		// With a single license index 0 is used directly; an empty list makes get(0) throw, and
		// fillCountryList shows that exception's message.
		License lic = list.get(itemIndex);
		LicenseVerifier lv = new LicenseVerifier(lic.getProductId(), lic.getUserId(), lic.getLicenseKey(),
				lic.getCurrentDate());
		// The verifier is built from the chosen license's own fields, and any exception from
		// verify propagates to fillCountryList as a failed check.
		lic = lv.verify(true);

		return lic;
	}
	
	private SiteBookmark[] getAllSiteBookmarks() {
		UpdateModel model = UpdateUI.getDefault().getUpdateModel();
		Object[] bookmarks = model.getBookmarkLeafs();
		Object[] sitesToVisit = discoveryFolder.getChildren(discoveryFolder);
		// The array holds the bookmark leaves first and then the discovery folder's children,
		// sized to the sum of both counts.
		SiteBookmark[] all = new SiteBookmark[bookmarks.length + sitesToVisit.length];
		System.arraycopy(bookmarks, 0, all, 0, bookmarks.length);
		System.arraycopy(sitesToVisit, 0, all, bookmarks.length, sitesToVisit.length);
		return all;
	}
	
	private SiteBookmark getUpdateSite(String name) {
		SiteBookmark[] siteBookmarks = getAllSiteBookmarks();

		if (siteBookmarks == null)
			return null;

		for (int i = 0; i < siteBookmarks.length; ++i) {
			// The method returns the first bookmark whose label equals the name exactly, or null
			// when none matches.
			if (siteBookmarks[i].getLabel().equals(name)) {
				return siteBookmarks[i];
			}
		}

		return null;
	}

	private void addUpdateSite(License lic) {
		// Every exception is caught and ignored here, so the method never reports a failure to its
		// caller.
		try {
			// URLEncoder encodes the whole query as one value, including its = and & characters,
			// so userId=u&productId=p becomes userId%3Du%26productId%3Dp.
			String url = UPDATE_SITE_URL + "?"
					+ URLEncoder.encode("userId=" + lic.getUserId() + "&productId=" + lic.getProductId(), "UTF-8");

			SiteBookmark bookmark = getUpdateSite(UPDATE_SITE_NAME);
			UpdateModel model = UpdateUI.getDefault().getUpdateModel();

			// A missing bookmark is created and the bookmarks are saved; an existing one gets its
			// URL replaced and listeners are notified through fireObjectChanged instead.
			if (bookmark == null) {
				bookmark = new SiteBookmark(UPDATE_SITE_NAME, new URL(url), false);
				bookmark.setReadOnly(true);
				model.addBookmark(bookmark);
				model.saveBookmarks();
			} else {
				bookmark.setURL(new URL(url));
				bookmark.setReadOnly(true);
				UpdateUI.getDefault().getUpdateModel().fireObjectChanged(bookmark, null);
			}
			
		} catch (final MalformedURLException e) {
		} catch (final UnsupportedEncodingException e) {
		} catch (final Throwable e) {
		}
	}
	
	public void fillCountryList() throws Exception {
		// Clearing first means a failed login, license check or query leaves the table empty.
		projectList.removeAll();

		// The wizard must be a PayrollImportWizard whose login page is already filled in, since
		// its fields supply the pool name and login parameters.
		PayrollImportR3Login loginPage = ((PayrollImportWizard) getWizard()).getLoginPage();

		// The pool name joins server and client, so server s1 and client 100 give
		// WIZARD_POOLs1100.
		ConnectionPool pool = new ConnectionPool("WIZARD_POOL" + loginPage.getServerName() + loginPage.getClient());
		pool.login(loginPage.getClient(), loginPage.getUsername(), loginPage.getPassword(), loginPage.getLang(),
				loginPage.getServerName(), loginPage.getSysnumber());
		
		// A failing license check shows an error and returns before any country query; the
		// Exception branch also disconnects the pool.
		try{
			checkLicense(pool);
		} catch(Exception ex) {
			MessageDialog.openError(this.getContainer().getShell(), 
					"Error", ex.getMessage() + "  Please contact your system administrator.");
			pool.disconnect();
			return;
		} catch(Throwable t) {
			MessageDialog.openError(getContainer().getShell(), 
					"Unexpected Error", "Unexpected Error while checking the license: " + t.getMessage());
			return;
		}
		
		// From here the finally block disconnects the pool whether the query succeeds or throws,
		// and any exception propagates to the caller.
		R3Connection conn = new R3Connection(pool);
		try {
			// Descriptions are requested in language EN, whatever language was used to log in.
			R3Functions proxy = new R3Functions(conn, "EN");

			List countries = proxy.getCountryList();
			// Keying by description sorts rows alphabetically by name; if two codes share a
			// description, put keeps only the later code.
			TreeMap countriesSorted = new TreeMap();
			Iterator iter = countries.iterator();
			while (iter.hasNext()) {
				CountryDescr d = new CountryDescr();
				d.code = (String) iter.next();
				d.name = proxy.getCountryDescription(d.code);
				countriesSorted.put(d.name, d);
			}
			iter = countriesSorted.entrySet().iterator();
			while (iter.hasNext()) {
				CountryDescr country = (CountryDescr)((Map.Entry)iter.next()).getValue();
				TableItem item = new TableItem(projectList, SWT.NONE);
				item.setText(1, country.code);
				item.setText(0, country.name);
			}
			projectList.setItemCount(projectList.getItemCount());
			// Each column is packed after filling so that it fits its widest text.
			projectList.getColumn(0).pack();
			projectList.getColumn(1).pack();
		} finally {
			pool.disconnect();
		}
	}
}
