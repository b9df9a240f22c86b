/*
 * Abstract workbench view that lists table names in a single-column viewer with a search box and a
 * toolbar checkbox for "referenced only". setTableNames feeds in the full list and the names
 * referenced in the current node. The viewer filters on both, shows referenced names in bold, and
 * fires a plugin property change with a subclass-chosen id when a name is opened. The checkbox
 * state is loaded from a per-class preference store when the part is created and flushed back on
 * dispose, so createPartControl must run before any other method here.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.player.PlayerPlugin;
import com.sap.rnz.payroll.player.ui.BaseViewPart;
import com.sap.rnz.rcp.preferences.IPersistentPreference;
import com.sap.rnz.rcp.preferences.PrefUtil;
import com.sap.rnz.rcp.util.ActionUtil;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.Utilities;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.progress.WorkbenchJob;

public abstract class TableListView extends BaseViewPart implements IPersistentPreference {
	public static final String ID = "com.sap.rnz.payroll.player.ui.tables.TableListView";

	protected TableViewer viewer;
	/**
	 * tables is the viewer input; tablesInNode is the referenced subset that drives the bold font
	 * and the referenced-only filter. Both are replaced only through setTableNames and stay null
	 * until it is first called.
	 */
	protected String[] tables, tablesInNode;

	/**
	 * Created in createPartControl, so load, save and flush cannot run before the part exists.
	 */
	protected IPreferenceStore prefStore;

	/**
	 * Trimmed, upper-cased search text; null until the first keystroke, and any value
	 * Utilities.isEmpty reports as empty lets every name through.
	 */
	protected String filterString;
	/**
	 * Mirrors the toolbar checkbox and is persisted under REFERENCED_ONLY.
	 */
	protected boolean referencedOnly;

	protected static final String REFERENCED_ONLY = "filter.referenced.only";

	// === Actions ===

	protected Action aShowReferenced;

	// === Internal Classes ===

	class TableContentProvider extends ArrayContentProvider {
		@Override
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
			super.inputChanged(viewer, oldInput, newInput);
		}
	}

	class ListLabelProvider extends LabelProvider {
		@Override
		public String getText(Object element) {
			return ((String) element).toUpperCase();
		}
	}

	// Tables referenced in the current node are shown in bold
	class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider, ITableFontProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return ((String) element).toUpperCase();
		}

		/**
		 * The match is exact and case-sensitive on the raw element, not on the upper-cased label:
		 * "pcl1" is bold only if tablesInNode holds "pcl1", not "PCL1".
		 */
		public Font getFont(Object element, int columnIndex) {
			if (element instanceof String && tablesInNode != null) {
				final String text = (String) element;
				if (Arrays.asList(tablesInNode).contains(text)) {
					return JFaceResources.getFontRegistry().getBold("");
				}
				return null;
			} else {
				return null;
			}
		}
	}

	/**
	 * Refreshes labels on the UI thread, so a change to tablesInNode alone still re-applies the
	 * bold fonts.
	 */
	class UpdateViewerJob extends WorkbenchJob {

		public UpdateViewerJob() {
			super("Payroll Table List UI Update");
			setPriority(SHORT);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// The view may be closed between scheduling and running, so a disposed table ends the
			// job quietly.
			if (viewer.getTable() == null || viewer.getTable().isDisposed()) {
				return Status.OK_STATUS;
			}
			monitor.beginTask("Table.List.UI.Refresh",
					IProgressMonitor.UNKNOWN);
			// Redraw is suspended so the full relabel repaints once instead of row by row.
			viewer.getTable().setRedraw(false);
			viewer.refresh(true);
			viewer.getTable().setRedraw(true);
			monitor.done();
			return Status.OK_STATUS;
		}
	}

	// === Persistent Listview ===

	protected UpdateViewerJob updateViewerJob;

	public TableListView() {

	}

	@Override
	public void dispose() {
		// Writing the checkbox state on every close is what lets load restore it next time.
		flush();
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);

		// Scoped by the concrete subclass name, so each subclass keeps its own referenced-only
		// setting.
		prefStore = new ScopedPreferenceStore(new InstanceScope(), getClass()
				.getName());

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final Text searchBox = new Text(composite, SWT.SINGLE);
		searchBox.setBackground(searchBox.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));
		searchBox.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Every edit re-runs the filter through onFilterStringChanged.
		searchBox.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				onFilterStringChanged(e);
			}
		});

		// Single selection means an open event carries at most one table name.
		viewer = new TableViewer(composite, SWT.SINGLE);
		viewer.getTable().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new TableLabelProvider());
		viewer.addFilter(new ListFilter());
		viewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				onOpenSelection(event);
			}
		});

		// Must precede filterToUi, which sets the checked state of aShowReferenced.
		createActions();

		// init prefs
		load();
		// load has already read referencedOnly, so this only syncs the checkbox; the viewer has no
		// input yet.
		filterToUi();

		// setTableNames schedules this job, so it must not be called before createPartControl
		// finishes.
		updateViewerJob = new UpdateViewerJob();
	}

	/**
	 * Adds one check-box action to the view toolbar; running it copies the checked state into the
	 * filter.
	 */
	protected void createActions() {
		// Referenced Only
		aShowReferenced = ActionUtil.setupAction(new Action(
				"Only Show Referenced Tables", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				uiToFilter();
			}
		}, PlayerPlugin.getDefault().getImageRegistry(),
				"Referenced.Table", null, "Only show referenced tables");

		final IToolBarManager manager = getViewSite().getActionBars()
				.getToolBarManager();
		manager.add(aShowReferenced);
	}

	// listView shouldn't know anything about tab,only response to open action
	// store tables name in an array
	protected void setTableNames(String[] tables, String[] tablesInNode) {
		// deepEquals treats two nulls as equal and is order-sensitive, so ["A","B"] replacing
		// ["B","A"] counts as a change and resets the input.
		final boolean tablesChanged = !Arrays.deepEquals(tables, this.tables);
		final boolean tablesInNodeChanged = !Arrays.deepEquals(tablesInNode,
				this.tablesInNode);
		if (!(tablesChanged || tablesInNodeChanged)) {
			return;
		}
		this.tables = tables;
		this.tablesInNode = tablesInNode;
		// The input is reset only when the full list changed; when only tablesInNode changed, the
		// scheduled job's label refresh updates the bold fonts.
		if (tablesChanged) {
			viewer.setInput(this.tables);
		}

		updateViewerJob.schedule();
	}

	protected void uiToFilter() {
		referencedOnly = aShowReferenced.isChecked();
		// refresh(false) re-runs the filter without relabeling.
		viewer.refresh(false);
	}

	protected void filterToUi() {
		aShowReferenced.setChecked(referencedOnly);
	}

	protected void onFilterStringChanged(ModifyEvent e) {
		// Upper-casing here and in ListFilter makes the search case-insensitive: " pc " becomes
		// "PC" and matches "pcl1".
		final String text = ((Text) e.getSource()).getText().trim()
				.toUpperCase();
		// Edits that normalize to the same text, such as an added trailing space, skip the
		// refresh.
		if (!text.equals(filterString)) {
			filterString = text;
			viewer.refresh(false);
		}
	}

	protected void onOpenSelection(OpenEvent event) {
		final ISelection sel = event.getSelection();
		// Empty or non-structured selections are ignored.
		if (sel.isEmpty() || !(sel instanceof IStructuredSelection)) {
			return;
		}
		// Only the first element is used, which is all a single-selection viewer can hold.
		final Object element = ((IStructuredSelection) sel).getFirstElement();

		// open input node
		open((String) element);
	}

	/**
	 * Subclasses choose the property name, so the same list can route opens to different
	 * listeners.
	 */
	protected abstract String getTableOpenEventId();

	/**
	 * The plugin fires a property change with this view as source and the table name as both the
	 * old and the new value.
	 */
	protected void open(String tableName) {
		PlayerPlugin.getDefault().firePropertyChange(this,
				getTableOpenEventId(), tableName, tableName);
	}

	@Override
	public void setFocus() {
		this.viewer.getTable().setFocus();
	}

	public IPreferenceStore getPreferenceStore() {
		return prefStore;
	}

	// === Persistent View ===

	public void load() {
		// reset registers false as the default first, so getBoolean returns false when nothing was
		// stored.
		reset();
		referencedOnly = prefStore.getBoolean(REFERENCED_ONLY);
	}

	public void reset() {
		referencedOnly = false;
		prefStore.setDefault(REFERENCED_ONLY, false);
	}

	/**
	 * Only updates the store; flush also persists it through PrefUtil.
	 */
	public void save() {
		prefStore.setValue(REFERENCED_ONLY, referencedOnly);
	}

	public void flush() {
		save();
		try {
			PrefUtil.savePreferenceStore(prefStore);
		} catch (IOException e) {
			Logger.getDefault()
					.warning("Cannot save view's preferences", //$NON-NLS-1$
							e);
		}
	}

	// === Filter ===

	class ListFilter extends ViewerFilter {
		/**
		 * A name passes when it contains the search text, and, with referencedOnly on, also
		 * appears exactly in tablesInNode.
		 */
		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			if (!(element instanceof String)) {
				return false;
			}
			final String text = (String) element;

			boolean matched = false;
			// A blank search matches every name.
			if (Utilities.isEmpty(filterString, true)) {
				matched = true;
			} else {
				matched = text.toUpperCase().contains(filterString);
			}

			// Example: with search "PC" and tablesInNode ["pcl2"], "pcl1" matches the text but is
			// dropped; "pcl2" is kept.
			if (referencedOnly) {
				if (matched && Arrays.asList(tablesInNode).contains(text)) {
					return true;
				} else {
					return false;
				}
			}
			return matched;
		}
	}
}
