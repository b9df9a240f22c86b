/*
 * Builds the editor section that lists the configured systems in a one-column table, with Add,
 * Edit, Delete, Check Connection and Read Licenses buttons and a context menu that offers the same
 * actions. The table viewer takes its rows from the parent page's system list, and each button or
 * menu item routes to one private handler. The handlers clear the sibling licenses section's table
 * before acting, then find the selected system by the text in its first column. Add, edit and
 * delete end with editor.doSave(null) so the list is persisted; the selection-dependent buttons
 * start disabled and are toggled by mouse clicks on the table.
 */
package com.sap.rnz.licenser.editors;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.licenser.dialogs.AddR3Dlg;
import com.sap.rnz.licenser.models.IR3System;
import com.sap.rnz.licenser.viewers.R3SystemContentProvider;
import com.sap.rnz.licenser.viewers.R3SystemLabelProvider;
import com.sap.rnz.licensing.License;

import java.util.List;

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
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class SystemsSection extends SectionPart {

	private LicenserEditor editor;
	private OverviewPage parentPage;
	private Shell shell;
	/**
	 * Add is always enabled; the other four buttons act on the selected row and are switched
	 * together by setButtons.
	 */
	private Button btnAdd, btnEdit, btnDelete, btnCheckConnection, btnGetLicenses;
	private Table sysTable;
	private TableViewer sysTableViewer;
	/**
	 * Created once in createContextMenu and re-added to the menu each time it is shown.
	 */
	private Action addAction, editAction, deleteAction, cancelAction, checkConnectionAction, getLicensesAction;

	public SystemsSection(FormPage page, Composite parent) {
		super(parent, page.getEditor().getToolkit(), Section.TITLE_BAR
				| Section.EXPANDED);
		// initialize registers this part with the page's managed form; refresh relies on
		// getManagedForm() returning that form.
		initialize(page.getManagedForm());

		editor = (LicenserEditor) page.getEditor();
		// Both casts require the page to be an OverviewPage inside a LicenserEditor, otherwise a
		// ClassCastException is thrown. They must run before createContent, which reads
		// parentPage.getR3Systems().
		parentPage = (OverviewPage) page;
		
		//set up the section.
		createContent(getSection(), editor.getToolkit());
		// The section's shell is the parent for every dialog and message box opened by the
		// handlers.
		shell = getSection().getShell();
	}
	
	protected void createContent(Section section, FormToolkit toolkit) {

		section.setText("R/3 Systems");
		Composite mainComposite = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		// Three columns: the table composite spans two and the button column takes the third, so
		// the buttons sit to the right of the table.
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
		toolkit.paintBordersFor(tabComposite);
				
		// SWT.SINGLE allows at most one selected row, so getSelectedSystem only needs element 0 of
		// the selection.
		sysTable = toolkit.createTable(tabComposite, SWT.SINGLE | SWT.FULL_SELECTION);
		data = new GridData(GridData.FILL_BOTH);
		sysTable.setLayoutData(data);
		TableLayout tlayout = new TableLayout();
		TableColumn col = new TableColumn(sysTable, SWT.NULL);
		col.setText("System");
		// A single column with weight 100 takes the whole table width.
		tlayout.addColumnData( new ColumnWeightData(100));
		sysTable.setLayout(tlayout);
		
		sysTableViewer = new TableViewer(sysTable);
		sysTableViewer.setContentProvider(new R3SystemContentProvider());
		sysTableViewer.setLabelProvider(new R3SystemLabelProvider());
		sysTableViewer.setInput(parentPage.getR3Systems());
				
		Composite btnComposite = toolkit.createComposite(mainComposite);
		data = new GridData();
		data.verticalAlignment = SWT.TOP;
		data.horizontalSpan = 1;
		btnComposite.setLayoutData(data);
		// The vertical FillLayout stacks the buttons and gives them equal size.
		final FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		fillLayout.spacing = 5;
		btnComposite.setLayout(fillLayout);

		btnAdd = toolkit.createButton(btnComposite, "Add", SWT.PUSH);
		btnEdit = toolkit.createButton(btnComposite, "Edit", SWT.PUSH);
		btnDelete = toolkit.createButton(btnComposite, "Delete", SWT.PUSH);
		btnCheckConnection = toolkit.createButton(btnComposite, "Check Connection", SWT.PUSH);
		btnGetLicenses = toolkit.createButton(btnComposite, "Read Licenses", SWT.PUSH);
		// Nothing is selected when the table is first built, so only Add starts enabled.
		setButtons(false);
		
		createListeners();
		createContextMenu();
		section.setClient(mainComposite);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// Recomputes the form layout after the section refreshes, passing false so cached sizes
		// are not flushed.
		this.getManagedForm().getForm().reflow(false);
	}

	private void createListeners() {
		btnAdd.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addSystem();
			}
		});
		btnEdit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editSystem();
			}
		});
		btnDelete.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteSystem();
			}
		});
		btnCheckConnection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				checkConnection();
			}
		});
		btnGetLicenses.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getLicenses();
			}
		});

		// Button enablement is updated only on mouse down, from the table's selection count at
		// that moment.
		sysTable.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if( sysTable.getSelectionCount() == 0 ) {
					setButtons(false);
				}
				else {
					setButtons(true);
				}
			}
		});
	
	}
	
	private void setButtons(boolean status) {
		btnEdit.setEnabled(status);
		btnDelete.setEnabled(status);
		btnCheckConnection.setEnabled(status);
		btnGetLicenses.setEnabled(status);
	}
	
	private void createContextMenu() {
		final MenuManager manager = new MenuManager();
		Menu menu = manager.createContextMenu(sysTable);
		sysTable.setMenu(menu);
		addAction = new Action() { public void run() { addSystem(); }};
		addAction.setText("Add");
		editAction = new Action() { public void run() { editSystem(); }};
		editAction.setText("Edit");
		deleteAction = new Action() { public void run() { deleteSystem(); }};
		deleteAction.setText("Delete");
		// Does nothing; choosing it just closes the menu.
		cancelAction = new Action() { public void run() { return; }};
		cancelAction.setText("Cancel");
		checkConnectionAction = new Action() { public void run() { checkConnection(); }};
		checkConnectionAction.setText("Check Connection");
		getLicensesAction = new Action() { public void run() { getLicenses(); }};
		getLicensesAction.setText("Read Licenses");
		
		// The menu is emptied before each showing, so the listener below rebuilds it to match the
		// current selection.
		manager.setRemoveAllWhenShown(true);
	
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(addAction);
				if (sysTable.getSelectionCount() > 0) {
					manager.add(editAction);
					manager.add(deleteAction);
					manager.add(new Separator());
					manager.add(checkConnectionAction);
					manager.add(getLicensesAction);				
				}
				manager.add(new Separator());
				manager.add(cancelAction);
	        }
		});

	}

	private void addSystem() {
		//First clear the licenses table.
		parentPage.getLicensesSection().updateLicensesTable(null, null);
		
		// A null system tells the dialog to create a new entry in the given list; the editor saves
		// only when it returns RET_SYS_ADDED.
		AddR3Dlg addR3Dlg = new AddR3Dlg(shell,parentPage.getR3Systems(), null);
		int result = addR3Dlg.open();
		if (result == AddR3Dlg.RET_SYS_ADDED) {
			editor.doSave(null);
		}
	}

	private void editSystem() {
		IR3System r3 = getSelectedSystem();
		if (r3 == null) {
			return;
		}

		//First clear the licenses table.
		parentPage.getLicensesSection().updateLicensesTable(null, null);
		// For R3System, connect reuses any open pool, so closing it here makes the next connect
		// log in with the edited settings.
		r3.disconnect();
	
		// The index is captured before the dialog opens so the edited row can be reselected
		// afterwards.
		int selIndex = sysTable.getSelectionIndex();
		AddR3Dlg addR3Dlg = new AddR3Dlg(shell,parentPage.getR3Systems(), r3);
		int result = addR3Dlg.open();
		
		//Set the selection back on the R/3 system being edited.
		if (result == AddR3Dlg.RET_SYS_MODIFIED) {
			sysTable.setSelection(selIndex);
			editor.doSave(null);
		}
	}
	
	private void deleteSystem() {
		
		IR3System r3 = getSelectedSystem();
		if (r3 == null) {
			return;
		}

		//First clear the licenses table.
		parentPage.getLicensesSection().updateLicensesTable(null, null);
		// The pool is closed before the entry is removed from the list.
		r3.disconnect();

		//We store the selection index before we remove the system.
		int selIndex = sysTable.getSelectionIndex();
		
		try {
			// Systems are keyed by description. On a ToolsException the method returns without
			// changing the selection or saving.
			parentPage.getR3Systems().removeSystem(r3.getDescription());
		} catch (ToolsException e) {
			return;
		}
		
		int numSystems = parentPage.getR3Systems().getCount();
		
		//There are still systems in the list.
		if (numSystems > selIndex) {
			sysTable.setSelection(selIndex);
		}
		else if (numSystems == selIndex) {
			if (numSystems > 0) {
				sysTable.setSelection(numSystems-1);
			}
			else {
				//There are no more systems left, so nothing can be selected.
				setButtons(false);
			}
		}
		
		//Do auto save so that the systems are saved in the preference store.
		editor.doSave(null);
	}
	
	private void checkConnection() {
		parentPage.getLicensesSection().updateLicensesTable(null, null);
		IR3System r3 = getSelectedSystem();
		if (r3 == null) {
			return;
		}

		try {
			// Disconnecting first forces a fresh login instead of reusing an open pool.
			r3.disconnect();
			r3.connect();
		}
		catch (ToolsException ex) {
			MessageDialog.openError(shell, 
				"Connection Status", ex.getMessage());
			return;
		}
		finally {
			// Runs on success and on failure, so the test leaves no connection open.
			r3.disconnect();
		}
		MessageDialog.openInformation(shell, 
			"Connection Status", "Connection attempt is successfull!");
}
	private void getLicenses() {
		List<License> installedLicenses=null;
		
		parentPage.getLicensesSection().updateLicensesTable(null, null);
		IR3System r3 = getSelectedSystem();
		if (r3 == null) {
			return;
		}

		try {
			// For R3System this connects if needed and leaves the pool open after reading.
			installedLicenses = r3.getInstalledLicenses();
		}
		catch (ToolsException ex) {
			MessageDialog.openError(shell, 
				"Error", ex.getMessage());
			return;
		}
		catch (Throwable t) {
			MessageDialog.openError(shell, 
				"Unexpected Error", "Unexpected Error: " + t.getMessage());
			return;
		}

		// On success the licenses section receives both the list and the system it came from.
		parentPage.getLicensesSection().updateLicensesTable(installedLicenses, r3);
	}

	//Helper routine to get the selected R/3 System.
	private IR3System getSelectedSystem() {
		IR3System r3 = null;
		
		if (sysTable.getSelectionCount() == 0) {
			return null;
		}
		TableItem selected = sysTable.getSelection()[0];
		if (selected == null) {
			return null;
		}
		try {
			r3 = parentPage.getR3Systems().getSystem(selected.getText(0));
		} catch (ToolsException e) {
			return null;
		}
		return r3;
	}

}
