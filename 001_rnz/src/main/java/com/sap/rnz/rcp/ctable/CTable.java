/*
 * Wraps a JFace TableViewer, tying together a column provider (also used as the label provider), a
 * content provider, a sorter and viewer filters. open() runs once per open state: it initialises
 * those parts, loads their stored settings, creates the columns and listens for header clicks.
 * close() undoes the listeners, flushes settings and clears the columns. Disposing the table also
 * flushes. The Arrange, Sorting and Filter actions open lazily created dialogs, and accepted
 * changes are applied through a refresh queued on the display thread. save, load, reset and flush
 * reach only the parts that implement IPersistentPreference.
 */
package com.sap.rnz.rcp.ctable;

import com.sap.rnz.rcp.RcpPlugin;
import com.sap.rnz.rcp.ctable.dialogs.ColumnDialog;
import com.sap.rnz.rcp.ctable.dialogs.FilterDialog;
import com.sap.rnz.rcp.ctable.dialogs.SortingDialog;
import com.sap.rnz.rcp.ctable.filters.CFilter;
import com.sap.rnz.rcp.ctable.filters.PersistentCFilter;
import com.sap.rnz.rcp.ctable.providers.ColumnProvider;
import com.sap.rnz.rcp.ctable.sorters.CSorter;
import com.sap.rnz.rcp.preferences.IPersistentPreference;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class CTable implements IPersistentPreference {
	
	/**
	 * One shared listener instance, so that unsubscribeToHeaderEvents removes exactly the object
	 * that subscribeToHeaderEvents added.
	 */
	protected SelectionListener headerListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			doHeaderSelected(e);
		}
	};
	
	protected Composite parent;
	protected String id;
	
	protected TableViewer viewer;
	protected IStructuredContentProvider contentProvider;
	protected ColumnProvider columnProvider;
	protected CSorter sorter;
	protected CFilter defFilter;
	protected IPreferenceStore prefStore;
	protected Map<String, String> columnNameMapping;
	
	protected Action columnAction;
	protected Action sortingAction;
	protected Action defFilterAction;
	
	protected ColumnDialog columnDlg;
	protected SortingDialog sortingDlg;
	protected FilterDialog defFilterDlg;
	
	/**
	 * Set to true only at the end of open() and back to false by close(); it makes repeated open
	 * or close calls no-ops.
	 */
	protected boolean openned;
	
	public CTable(Composite parent) {
		this(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
	}
	
	/**
	 * The viewer exists from construction, but columns, listeners and stored settings appear only
	 * after open().
	 */
	public CTable(Composite parent, int style) {
		this.viewer = new TableViewer(parent, style);
		this.parent = parent;
		
		this.openned = false;
	}
	
	/**
	 * Wraps an existing table; its parent supplies the shell used by the dialogs and the display
	 * used for queued refreshes.
	 */
	public CTable(Table table) {
		this.viewer = new TableViewer(table);
		this.parent = table.getParent();
		
		this.openned = false;
	}
	
	/**
	 * Called from the dispose listener that setupTable adds, so disposing the table flushes the
	 * column, sorter and filter settings.
	 */
	public void dispose() {
		flush();
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Skips null parts; it runs before load() in open(), so each part is initialised before its
	 * stored state is read.
	 */
	protected void init() {
		if(columnProvider != null)
			columnProvider.init();
		
		if(sorter != null)
			sorter.init();
		
		if(defFilter != null)
			defFilter.init();
	}
	
	/**
	 * The order matters: columns must exist before subscribeToHeaderEvents, because that method
	 * only walks the columns present at the time it is called.
	 */
	public void open() {
		if(isOpenned())
			return;
		
		init();
		
		load();
		
		setupTable(viewer.getTable());
		
		subscribeToHeaderEvents();
		
		openned = true;
	}
	
	public void close() {
		close(false);
	}
	
	/**
	 * If the table is already gone, only the flag is cleared, because listeners, flushing and
	 * column removal all need live widgets; disposeColumns is passed through to clearColumns.
	 */
	public void close(boolean disposeColumns) {
		if(!isOpenned())
			return;
		
		if(getTable() == null || getTable().isDisposed()) {
			openned = false;
			return;
		}
		
		unsubscribeToHeaderEvents();
		
		flush();
		
		if(columnProvider != null) {
			columnProvider.clearColumns(disposeColumns);
		}
		
		openned = false;
	}
	
	/**
	 * Calls columnProvider unconditionally, so a column provider must be set before open().
	 */
	protected void setupTable(Table table) {
		if(table == null || table.isDisposed())
			return;
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		columnProvider.createColumns();
		
		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
	
	}
	
	/**
	 * Attaches the shared header listener to every current column; a table with no columns is left
	 * untouched.
	 */
	protected void subscribeToHeaderEvents() {
		Table table = getTable();
		if(table.getColumnCount() == 0)
			return;
		
		TableColumn[] columns = table.getColumns();
		for(TableColumn column : columns) {
			column.addSelectionListener(headerListener);
		}
	}
	
	protected void unsubscribeToHeaderEvents() {
		Table table = getTable();
		if(table.getColumnCount() == 0)
			return;
		
		TableColumn[] columns = table.getColumns();
		for(TableColumn column : columns) {
			column.removeSelectionListener(headerListener);
		}
	}
	
	public ColumnProvider getColumnProvider() {
		return columnProvider;
	}
	
	/**
	 * The column provider also serves as the viewer's label provider.
	 */
	public void setColumnProvider(ColumnProvider colProvider) {
		this.columnProvider = colProvider;
		viewer.setLabelProvider(colProvider);
	}
	
	public IStructuredContentProvider getContentProvider() {
		return contentProvider;
	}
	
	public void setContentProvider(IStructuredContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		viewer.setContentProvider(contentProvider);
	}
	
	public CSorter getSorter() {
		return sorter;
	}
	
	/**
	 * Also installs the sorter on the viewer, so priority changes made by doHeaderSelected take
	 * effect on the next refresh.
	 */
	public void setSorter(CSorter sorter) {
		this.sorter = sorter;
		viewer.setSorter(sorter);
	}
	
	/**
	 * Enabling builds a persistent filter that starts disabled, does not filter on limit and has a
	 * limit of 100. Disabling removes it from the viewer and nulls it, which makes
	 * doDefaultFilterAction a no-op.
	 */
	public void enableDefaultFilter(boolean enabled) {
		if(enabled) {
			defFilter = new PersistentCFilter(this) {
				protected boolean initDefaultEnabled() { return false; }
				protected boolean initDefaultFilterOnLimit() { return false; }
				protected int initDefaultLimit() { return 100; }
			};
			// prevent duplicates
			if(!Arrays.asList(viewer.getFilters()).contains(defFilter)) {
				viewer.addFilter(defFilter);
			}
		} else {
			if(defFilter != null)
				viewer.removeFilter(defFilter);
			defFilter = null;
		}
	}
	
	public void addFilter(ViewerFilter filter) {
		viewer.addFilter(filter);
	}
	
	public void removeFilter(ViewerFilter filter) {
		viewer.removeFilter(filter);
	}
	
	public ViewerFilter[] getFilters() {
		return viewer.getFilters();
	}
	
	public void resetFilters() {
		viewer.resetFilters();
	}
	
	public Object getInput() {
		return viewer.getInput();
	}
	
	public void setInput(Object input) {
		viewer.setInput(input);
	}
	
	public TableViewer getViewer() {
		return viewer;
	}
	
	public Table getTable() {
		return viewer.getTable();
	}
	
	/**
	 * Created on first request and then returned each time, so every menu or toolbar shares one
	 * Action.
	 */
	public Action getColumnAction() {
		if(columnAction == null) {
			columnAction = new Action("Arrange Columns...", RcpPlugin.COLUMN_ICON) {
				public void run() {
					doColumnAction();
				}
			};
			columnAction.setToolTipText("Arrange columns");
		}
		return columnAction;
	}
	
	public Action getSortingAction() {
		if(sortingAction == null) {
			sortingAction = new Action("Sorting...", RcpPlugin.SORTER_ICON) {
				public void run() {
					doSortingAction();
				}
			};
			sortingAction.setToolTipText("Sort table");
		}
		return sortingAction;
	}
	
	public Action getDefaultFilterAction() {
		if(defFilterAction == null) {
			defFilterAction = new Action("Filter...", RcpPlugin.FILTER_ICON) {
				public void run() {
					doDefaultFilterAction();
				}
			};
			defFilterAction.setToolTipText("Filter table data");
		}
		return defFilterAction;
	}
	
	/**
	 * The columns are rebuilt only when the dialog returns OK and reports changes. The rebuild is
	 * queued with asyncExec and hides the table while it runs. Listeners are removed before the
	 * old columns are disposed and re-added to the new ones. Labels are refreshed because the
	 * column set has changed.
	 */
	public void doColumnAction() {
		if(columnProvider == null)
			return;
		
		columnDlg = getColumnDialog();
		columnDlg.setColumnProvider(columnProvider);
		
		if(columnDlg.open() == Dialog.OK && columnDlg.isDirty()) {
			parent.getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					Table table = viewer.getTable();
					if(table == null || table.isDisposed())
						return;
					
					table.setVisible(false);
					
					unsubscribeToHeaderEvents();
					columnProvider.clearColumns(true);
					columnProvider.createColumns();
					subscribeToHeaderEvents();
					
					viewer.refresh(true);
					table.setVisible(true);
				}
			});
		}
	}

	/**
	 * refresh(false) re-sorts without updating labels, since only the order has changed.
	 */
	public void doSortingAction() {
		if(sorter == null)
			return;
		
		sortingDlg = getSortingDialog();
		sortingDlg.setSorter(sorter);
		
		if(sortingDlg.open() == Dialog.OK && sortingDlg.isDirty()) {
			refresh(false);
		}
	}

	/**
	 * Like sorting, an accepted and changed filter only needs a refresh without label updates.
	 */
	public void doDefaultFilterAction() {
		if(defFilter == null)
			return;
		
		defFilterDlg = getDefaultFilterDialog();
		defFilterDlg.setFilter(defFilter);
		
		if(defFilterDlg.open() == Dialog.OK && defFilterDlg.isDirty()) {
			refresh(false);
		}
	}

	/**
	 * Clicking the column that already has top priority reverses its direction; any other column
	 * becomes the top priority. For example, with top priority "name", a click on name toggles its
	 * order, while a click on "date" makes date the top priority. Columns without an id are
	 * ignored.
	 */
	public void doHeaderSelected(SelectionEvent e) {
		if(sorter == null)
			return;
		
		String columnId = columnProvider.getColumnId((TableColumn) e.widget);
		if(columnId == null)
			return;
		
		if(sorter.getTopPriority().equals(columnId)) {
			sorter.reverseTopPriority();
		} else {
			sorter.setTopPriority(columnId);
		}
		
		refresh(false);
	}
	
	/**
	 * Built once; the column-name mapping is attached only at creation.
	 */
	public ColumnDialog getColumnDialog() {
		if(columnDlg == null) {
			columnDlg = new ColumnDialog(parent.getShell());
			columnDlg.setColumnNameMapping(getColumnNameMapping());
		}
		return columnDlg;
	}
	
	public SortingDialog getSortingDialog() {
		if(sortingDlg == null) {
			sortingDlg = new SortingDialog(parent.getShell());
			sortingDlg.setColumnNameMapping(getColumnNameMapping());
		}
		return sortingDlg;
	}
	
	public FilterDialog getDefaultFilterDialog() {
		if(defFilterDlg == null)
			defFilterDlg = new FilterDialog(parent.getShell());
		return defFilterDlg;
	}
	
	/**
	 * Built on first call from the provider's default column order; the LinkedHashMap keeps that
	 * order, and later calls return the cached map.
	 */
	public Map<String, String> getColumnNameMapping() {
		if(columnNameMapping == null) {
			columnNameMapping = new LinkedHashMap<String, String>();
			
			String[] columnIds = columnProvider.getDefaultPositions();
			for(int i = 0; i < columnIds.length; i++) {
				String columnId = columnIds[i];
				String name = columnProvider.getHeaderText(columnId);
				columnNameMapping.put(columnId, name);
			}
		}
		
		return columnNameMapping;
	}
	
	public boolean isOpenned() {
		return openned;
	}
	
	/**
	 * The refresh is queued on the display thread. It checks for disposal again because the table
	 * may be gone by the time the runnable runs. Redraw is switched off during the viewer refresh
	 * and switched back on afterwards.
	 */
	public void refresh(final boolean updateLabels) {
		parent.getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				Table table = getTable();
				if(table == null || table.isDisposed())
					return;
				
				table.setRedraw(false);
				viewer.refresh(updateLabels);
				table.setRedraw(true);
			}
		});
	}
	
	public IPreferenceStore getPreferenceStore() {
		return prefStore;
	}
	
	public void setPreferenceStore(IPreferenceStore prefStore) {
		this.prefStore = prefStore;
	}
	
	/**
	 * Covers every filter installed on the viewer at call time, including the default filter;
	 * parts that do not implement IPersistentPreference are skipped.
	 */
	public void save() {
		save(columnProvider);
		save(sorter);
		
		ViewerFilter[] filters = viewer.getFilters();
		for(ViewerFilter filter : filters) {
			save(filter);
		}
	}
	
	/**
	 * Reaches only filters already added to the viewer, so filters added after open() are not
	 * loaded here.
	 */
	public void load() {
		load(columnProvider);
		load(sorter);
		
		ViewerFilter[] filters = viewer.getFilters();
		for(ViewerFilter filter : filters) {
			load(filter);
		}
	}
	
	public void reset() {
		reset(columnProvider);
		reset(sorter);
		
		ViewerFilter[] filters = viewer.getFilters();
		for(ViewerFilter filter : filters) {
			reset(filter);
		}
	}
	
	public void flush() {
		flush(columnProvider);
		flush(sorter);
		
		ViewerFilter[] filters = viewer.getFilters();
		for(ViewerFilter filter : filters) {
			flush(filter);
		}
	}
	
	/**
	 * A null part fails the instanceof test, so missing providers, sorters or filters are silently
	 * skipped; the three helpers below share this rule.
	 */
	protected void flush(Object control) {
		if(!(control instanceof IPersistentPreference))
			return;
		((IPersistentPreference)control).flush();
	}
	
	protected void save(Object control) {
		if(!(control instanceof IPersistentPreference))
			return;
		((IPersistentPreference)control).save();
	}
	
	protected void load(Object control) {
		if(!(control instanceof IPersistentPreference))
			return;
		((IPersistentPreference)control).load();
	}
	
	protected void reset(Object control) {
		if(!(control instanceof IPersistentPreference))
			return;
		((IPersistentPreference)control).reset();
	}
}
