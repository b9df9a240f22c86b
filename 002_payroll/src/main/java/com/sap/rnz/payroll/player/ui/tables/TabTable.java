/*
 * A CTable specialisation that shows a DiffTable inside a TabPanel, with content and column
 * providers built over itself and a preference store scoped to the panel's id. setupTable adds a
 * context menu that offers the column action. getDiffTable returns the input only when it is a
 * DiffTable, and getColumnNameMapping builds an ordered map of column display names once.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.rcp.ctable.CTable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class TabTable extends CTable {

	public TabTable(TabPanel parent) {
		super(parent, SWT.HIDE_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		
		// The id must be set before the store is created, since the store name appends it: for a
		// tab named "Pay" the qualifier is "com.sap.rnz.payroll.player.ui.tables.TabTable.Pay", so
		// panels with the same tab text share stored settings.
		this.id = parent.getId();
		this.setContentProvider(new TabTableContentProvider(this));
		this.setColumnProvider(new TabTableColumnProvider(this));
		
		this.setPreferenceStore(new ScopedPreferenceStore(
			new InstanceScope(),
			this.getClass().getName() + "." + id));
	}
	
	@Override
	protected void setupTable(Table t) {
		super.setupTable(t);
		
		// Add pop-up menu
		MenuManager manager = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, so the listener adds the column action again
		// each time without duplicating it.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(TabTable.this.getColumnAction());
			}
		});
		
		Menu menu = manager.createContextMenu(t);
		t.setMenu(menu);
	}
	
	public DiffTable getDiffTable() {
		Object input = this.getInput();
		// instanceof is false for null, so a missing input also returns null.
		if (!(input instanceof DiffTable)) {
			return null;
		}
		return (DiffTable)input;
	}
	
	/** Fill out columnNameMapping */
	public Map<String, String> getColumnNameMapping() {
		// Lazy initialization
		if (this.columnNameMapping == null) {
			// LinkedHashMap keeps the default column order; the map is built only once, so later
			// provider changes are not reflected. For example, a column "C1" with header "Amount"
			// maps to "Amount (C1)".
			this.columnNameMapping = new LinkedHashMap<String, String>();
			
			String[] columnIds = this.columnProvider.getDefaultPositions();
			for (int i = 0; i < columnIds.length; i++) {
				String columnId = columnIds[i];
				String name = columnProvider.getHeaderText(columnId) +
					" (" + columnId + ")";
				columnNameMapping.put(columnId, name);
			}
		}
		return this.columnNameMapping;
	}
}
