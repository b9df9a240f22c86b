/*
 * CTable shown as one tab of a CTabFolder, titled with the table id and fed a DiffTable as input.
 * Content and column providers and a preference store keyed by the id are attached at
 * construction. It listens for DiffTable diff-flag changes and swaps the tab icon between "Table"
 * and "Table.Warning". invalidate clears the diff data and disables the table, and open re-enables
 * it; close also disposes the tab item.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.payroll.player.PlayerPlugin;
import com.sap.rnz.rcp.ctable.CTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class TableTab extends CTable implements PropertyChangeListener {
	private CTabItem tabItem;
	private ImageRegistry imageRegistry;

	/**
	 * Throws IllegalArgumentException when id or tabFolder is null.
	 */
	public TableTab(String id, CTabFolder tabFolder) {
		super(tabFolder, SWT.HIDE_SELECTION | SWT.V_SCROLL
				| SWT.H_SCROLL);

		if (id == null || tabFolder == null) {
			throw new IllegalArgumentException();
		}

		this.id = id;
		imageRegistry = PlayerPlugin.getDefault().getImageRegistry();

		// The tab item is created with this table as its control, so selecting the tab shows it.
		tabItem = new CTabItem(tabFolder, SWT.NONE);
		tabItem.setText(id);
		tabItem.setControl(getTable());
		tabItem.setImage(imageRegistry.get("Table"));

		// setup content provider, column provider and preference store
		setContentProvider(new TableTabContentProvider(this));
		setColumnProvider(new TableTabColumnProvider(this));
		// The store name combines the class name and the id, so each table keeps its own settings.
		setPreferenceStore(new ScopedPreferenceStore(new InstanceScope(),
				getClass().getName() + "." + id));
	}

	// === Public API ===

	@Override
	public void open() {
		// Re-enables a table that invalidate disabled.
		Table table = getTable();
		if (table != null && !table.isDisposed()) {
			table.setEnabled(true);
		}

		// initialize headerTooltips, default + with tablename
		columnProvider.updateHeaderTooltips();

		super.open();
	}

	@Override
	public void close() {
		// The guard keeps repeated close calls from disposing the tab item twice.
		super.close();

		if (tabItem == null || tabItem.isDisposed()) {
			return;
		}
		tabItem.dispose();
	}

	public void activate() {
		// Brings this tab to the front of its folder before refreshing.
		tabItem.getParent().setSelection(tabItem);
		refresh();
	}

	public void invalidate() {
		// Rows and the diff flag are cleared only when the input is a DiffTable; the table is
		// disabled in either case.
		DiffTable dTable = getDiffTable();
		if (dTable != null) {
			dTable.clear();
			dTable.setHasDiff(false);
			refresh();
		}
		getTable().setEnabled(false);
	}

	public void refresh() {
		refresh(false);
	}

	// === Overridden Base Class Methods ===

	@Override
	protected void setupTable(Table table) {
		super.setupTable(table);

		// With setRemoveAllWhenShown, the menu is emptied and rebuilt with the column action each
		// time it opens.
		final MenuManager manager = new MenuManager("#PopupMenu");
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(getColumnAction());
			}
		});

		final Menu menu = manager.createContextMenu(table);
		table.setMenu(menu);
	}

	public void propertyChange(PropertyChangeEvent event) {
		// Ignores events from other sources or other properties; the new value must be a Boolean
		// for the cast below.
		if (!(event.getSource() instanceof DiffTable)) {
			return;
		}

		if (!event.getPropertyName().equals(DiffTable.PROPERTY_DIFF)) {
			return;
		}
		boolean hasDiff = (Boolean) event.getNewValue();
		if (hasDiff) {
			tabItem.setImage(imageRegistry.get("Table.Warning"));
		} else {
			tabItem.setImage(imageRegistry.get("Table"));
		}
	}

	public DiffTable getDiffTable() {
		// Returns null when there is no input or the input is not a DiffTable.
		Object input = getInput();
		if (!(input instanceof DiffTable)) {
			return null;
		}
		return (DiffTable) input;
	}

	public CTabItem getTabItem() {
		return tabItem;
	}

	public Map<String, String> getColumnNameMapping() {
		// Built once and cached; LinkedHashMap keeps the default column order, mapping id "COL1"
		// with header "Header" to "Header (COL1)".
		if (columnNameMapping == null) {
			columnNameMapping = new LinkedHashMap<String, String>();
			final String[] columnIds = columnProvider.getDefaultPositions();
			for (int i = 0; i < columnIds.length; i++) {
				final String columnId = columnIds[i];
				final String name = columnProvider.getHeaderText(columnId)
						+ " (" + columnId + ")";
				columnNameMapping.put(columnId, name);
			}
		}
		return columnNameMapping;
	}
}
