/*
 * A form section listing the licenses installed on one selected system, with Install and
 * Un-install buttons and a matching context menu. The selected system is set only through
 * updateLicensesTable, which also retitles the section and replaces the table input. Every install
 * or uninstall path ends by calling it with a freshly fetched list. Buttons and menu items both
 * depend on whether a system is selected and whether a table row is selected.
 */
package com.sap.rnz.licenser.editors;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.licenser.dialogs.AddLicenseDlg;
import com.sap.rnz.licenser.models.IR3System;
import com.sap.rnz.licenser.models.LicenseList;
import com.sap.rnz.licenser.viewers.LicensesContentProvider;
import com.sap.rnz.licenser.viewers.LicensesLabelProvider;
import com.sap.rnz.licensing.License;

import java.util.List;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class LicensesSection extends SectionPart {

	private Shell shell;
	private LicenserEditor editor;
	private Table licTable;
	private TableViewer licTableViewer;
	private Button btnInstall;
	private Button btnUninstall;
	private Action createAction;
	private Action deleteAction;
	private Action cancelAction;
	/**
	 * Null until updateLicensesTable gets a system; while null, both actions return at once and
	 * the buttons stay disabled.
	 */
	private IR3System selectedSystem;
	
	
	/**
	 * Constructs a new section that goes in the specified page.
	 * 
	 * @param page    the form page containing this section 
	 * @param parent  the parent composite
	 */
	public LicensesSection(FormPage page, Composite parent) {
		
		super(parent, page.getEditor().getToolkit(), ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		initialize(page.getManagedForm());
		
		editor = (LicenserEditor)page.getEditor();
		createContent(getSection(), editor.getToolkit());
		// The shell is read only after the content exists; it is the parent for the dialogs the
		// handlers open.
		shell = getSection().getShell();
	}

	
	protected void createContent(Section section, FormToolkit toolkit) {

		section.setText("SAP Licenses");
		
		Composite mainComposite = toolkit.createComposite (section);
		GridLayout layout = new GridLayout();
		// Three columns: the table container spans two and the button column takes the third.
		layout.numColumns = 3;
		layout.horizontalSpacing = 10;
		mainComposite.setLayout(layout);
		
		Composite tabComposite = toolkit.createComposite(mainComposite);		
		layout = new GridLayout();
	    layout.numColumns = 1;
	    layout.marginHeight = 2;
	    layout.marginWidth = 2;
	    tabComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
	    tabComposite.setLayoutData(data);
	    // Draws the toolkit's borders around children of tabComposite, here the table.
	    toolkit.paintBordersFor(tabComposite);
	    
		// SWT.SINGLE permits one selected row, and unInstallLicense reads only the first selected
		// item.
		licTable = toolkit.createTable(tabComposite, SWT.FULL_SELECTION | SWT.SINGLE);
		licTable.setLinesVisible(true);
		licTable.setHeaderVisible (true);
		data = new GridData(GridData.FILL_BOTH);
		licTable.setLayoutData(data);
		
		TableLayout tlayout = new TableLayout();
		TableColumn col = new TableColumn(licTable, SWT.NONE);
		col.setText ("Product ID");
		// Product ID gets half of the weight and the other two columns a quarter each, with
		// minimum widths of 150, 100 and 100 pixels.
		tlayout.addColumnData(new ColumnWeightData(50, 150));
		
		col = new TableColumn(licTable, SWT.NONE);
		col.setText ("User ID");
		tlayout.addColumnData(new ColumnWeightData(25, 100));
		
		col = new TableColumn(licTable, SWT.NONE);
		col.setText ("Expiration Date");
		tlayout.addColumnData(new ColumnWeightData(25, 100));
		
		licTable.setLayout(tlayout);
		
		licTableViewer = new TableViewer(licTable);
		licTableViewer.setContentProvider(new LicensesContentProvider());
		licTableViewer.setLabelProvider(new LicensesLabelProvider());
		// Starts with an empty list so the viewer has an input before any system is chosen.
		licTableViewer.setInput(new LicenseList(new Vector<License>()));
		
		Composite btnComposite = toolkit.createComposite(mainComposite);		
		data = new GridData();
		data.verticalAlignment = SWT.TOP;
		data.horizontalSpan = 1;
		btnComposite.setLayoutData(data);
		
		FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		fillLayout.spacing = 5;
		btnComposite.setLayout(fillLayout);
		
		btnInstall = toolkit.createButton(btnComposite, "Install", SWT.PUSH);
		btnUninstall = toolkit.createButton(btnComposite, "Un-install", SWT.PUSH);
		
		// No system is selected yet, so this leaves both buttons disabled.
		enableButtons();
		
		createListeners();
		
		createContextMenu();
		
		section.setClient (mainComposite);
	}
	
	
	private void createListeners() {
		
		btnInstall.addSelectionListener(new SelectionAdapter () {
			
			public void widgetSelected (SelectionEvent e) {
				
				installLicense();
				enableButtons();
			} 
		});
		
		btnUninstall.addSelectionListener(new SelectionAdapter () {
			
			public void widgetSelected (SelectionEvent e) {
				
				unInstallLicense();
				enableButtons();
			} 
		});
		
		// Clicking in the table re-checks Un-install against the current row selection.
		licTable.addMouseListener(new MouseAdapter() {

			public void mouseDown(MouseEvent e) {

				enableButtons();
			}
		});
	}
	
	
	/**
	 * Both buttons are disabled first and then re-enabled by rule: a selected system enables
	 * Install, and a selected row as well enables Un-install; with a system but no row, only
	 * Install is enabled.
	 */
	private void enableButtons() {
		
		btnInstall.setEnabled(false);
		btnUninstall.setEnabled(false);
		
		if (selectedSystem != null) {
			
			btnInstall.setEnabled(true);
			
			if (licTable.getSelectionCount() > 0) { // Some license table rows are selected
				btnUninstall.setEnabled(true);
			}
		}
	}
	
	
	private void createContextMenu() {

		MenuManager manager = new MenuManager();
		Menu menu = manager.createContextMenu(licTable);
		licTable.setMenu(menu);
		
		createAction = new Action() {
			
			public void run() {
				
				installLicense();
				enableButtons();
			}
		};
		
		createAction.setText("Install New License");
		
		deleteAction = new Action() {
			
			public void run() {
				
				unInstallLicense();
				enableButtons();
			}
		};
		
		deleteAction.setText("Un-install License");
		
		// Cancel changes nothing but the buttons; choosing it just dismisses the menu.
		cancelAction = new Action() {
			
			public void run() {
				
				enableButtons();
			}
		};
		
		cancelAction.setText("Cancel");

		// The menu is emptied before each showing, so the listener below rebuilds it from the
		// current state every time.
		manager.setRemoveAllWhenShown(true);
		
		manager.addMenuListener(new IMenuListener() {
			
			public void menuAboutToShow(IMenuManager manager) {

				// With no system selected nothing is added and the menu stays empty.
				if (selectedSystem != null) {
					
					manager.add(createAction);
					
					if (licTable.getSelectionCount() > 0) { // Some license table rows are selected
					
						manager.add(deleteAction);
					}
					
					manager.add(new Separator());

					manager.add(cancelAction);
				}
			}
		});
	}
	
	
	private void installLicense() {
		
		List<License> installedLicenses = null; 
		
		if (selectedSystem == null) { // Validate Selected System
			
			return;
		}
		
		// The dialog does the verification and the install; this method only refreshes the table
		// afterward.
		AddLicenseDlg addLicDlg = new AddLicenseDlg(shell, selectedSystem);
		int result = addLicDlg.open();
		
		// A cancelled dialog returns a different code, and the table is left untouched.
		if (result == AddLicenseDlg.RET_OK) {
			
			// Retrieve installed licenses for the system
			try {
				
				installedLicenses = selectedSystem.getInstalledLicenses();
				
			} catch (ToolsException ex) {
				
				MessageDialog.openError(shell, "Error", ex.getMessage());
				
			} catch (Throwable t) {
				
				MessageDialog.openError(shell, "Unexpected Error", "Unexpected Error: " + t.getMessage());
			}

			// If the fetch failed, the list is still null and the table is emptied, while the same
			// system stays selected.
			updateLicensesTable(installedLicenses, selectedSystem);
		}
	}
	
	
	private void unInstallLicense() {
		
		List<License> installedLicenses = null; 
		
		if (selectedSystem == null) { // Validate Selected System
			
			return;
		}
		
		// Column 0 holds the product ID and column 1 the user ID, which are the two values passed
		// to unInstallLicense.
		TableItem selected = licTable.getSelection()[0];
		
		// Attempt to un-install the license
		try {
			
			selectedSystem.unInstallLicense(selected.getText(0), selected.getText(1));
			
			// Retrieve installed licenses for the system
			installedLicenses = selectedSystem.getInstalledLicenses();
			
		} catch (ToolsException ex) {
			
			MessageDialog.openError(shell, "Error", ex.getMessage());
			
		} catch (Throwable t) {
			
			MessageDialog.openError(shell, "Unexpected Error", "Unexpected Error: " + t.getMessage());
		}

		// Runs after a failure too; a null list then shows an empty table.
		updateLicensesTable(installedLicenses, selectedSystem);
	}
	
	
	/**
	 * 
	 * @param licenses List of licenses to display
	 * 
	 */
	public void updateLicensesTable(List<License> licenses, IR3System selSys) {
		
		// The new system is stored before enableButtons, so the buttons reflect it; a null system
		// disables both.
		selectedSystem = selSys;
		enableButtons();
		
		if (selSys != null) {
			getSection().setText("SAP Licenses for " + selSys.getDescription());
		} else {
			getSection().setText("SAP Licenses");
		}
		
		// Laid out again after the title changes, so the longer text gets its space.
		getSection().layout();
		
		// A null list is swapped for an empty LicenseList, so the viewer always holds a
		// LicenseList input.
		if (licenses == null) {
			licTableViewer.setInput(new LicenseList(new Vector<License>()));
		} else {
			licTableViewer.setInput(new LicenseList(licenses));
		}
	}
	
	
	public void refresh() {
		
		super.refresh();
		// reflow(false) recomputes the form layout without flushing cached sizes.
		this.getManagedForm().getForm().reflow(false);
	}	
	
}
