/*
 * Shows payroll log tables as tabs in a bottom-aligned tab folder, each tab holding a TabPanel fed
 * by a DiffTable that compares a previous and a current LogTable. Subclasses implement
 * open(String, boolean); the protected four-argument open reuses or creates the tab through
 * createTabItem and the cached DiffTable through getDiffTable. tabMap and diffMap are both keyed
 * by tab name and are kept in step: removeTabItem and closeAll drop entries from both. Check-box
 * toolbar actions mirror a TablesFilter stored in an instance-scope preference store, and each
 * toggle saves it and refreshes the selected tab. Plugin property changes open a named table,
 * gated by the current perspective.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.payroll.player.PlayerPlugin;
import com.sap.rnz.payroll.player.ui.BaseViewPart;
import com.sap.rnz.rcp.util.ActionUtil;
import com.sap.rnz.util.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * Listens for plugin property changes from the end of createPartControl until dispose.
 */
public abstract class	TableDataView2 extends	BaseViewPart
										implements	IPropertyChangeListener
{
	public static final String	ID		= "com.sap.rnz.payroll.player.ui.tables.TableDataView2";

	/**
	 * Activates the TabPanel of a newly selected tab. It ignores events whose item is not a
	 * CTabItem, and tabs whose control is null or disposed.
	 */
	private	class	TabSelectionListener	extends	SelectionAdapter
	{
		TabSelectionListener()
		{
		}

		public void widgetSelected(SelectionEvent e)
		{
			if (!(e.item	instanceof	CTabItem))
				return;

			CTabItem		tabItem		= (CTabItem)e.item;
			// The cast relies on every tab control being a TabPanel, which createTabItem ensures
			// through createTabPanel.
			TabPanel		tabPanel	= (TabPanel)tabItem.getControl();

			if (tabPanel	!=	null	&&	!tabPanel.isDisposed())
				tabPanel.activate();
		}
	}

	/**
	 * Maps a tab's text to its tab item. Names typed in open() are upper-cased first. get() and
	 * uiToFilter read it; uiToFilter refreshes only when the map is non-empty.
	 */
	protected	Map<String,	CTabItem>	tabMap	= new	HashMap<String,	CTabItem>();
		/**
		 * Caches one DiffTable per tab name, so reopening a table reuses the same instance instead
		 * of building a new one.
		 */
		protected	Map<String,	DiffTable>	diffMap	= new	HashMap<String,	DiffTable>();

	protected	CTabFolder				tabFolder;
	protected	Action						aOpen, aAdded, aDeleted, aChanged, aUnchanged, aHeaderLine, aClose, aCloseAll;
	/**
	 * One filter instance is shared by every tab table, so a single toggle affects all open tabs.
	 */
	protected	TablesFilter			filter;

	protected	ImageRegistry			imageRegistry;

	public		TableDataView2()
	{
		imageRegistry			= PlayerPlugin.getDefault().getImageRegistry();
	}

	public	void	dispose()
	{
		// The filter is created in makeActions, so dispose relies on createPartControl having run
		// first.
		filter.flush();

		PlayerPlugin.getDefault().removePropertyChangeListener(this);

		super.dispose();
	}

	/**
	 * The order matters here. The tab folder must exist before hookContextMenu attaches a menu to
	 * it. makeActions must run before contributeToActionBars adds the action fields to the
	 * toolbar. The listener is registered last, so propertyChange can only open tabs once the
	 * actions and filter exist.
	 */
	public void createPartControl(Composite	parent)
	{
		super.createPartControl(parent);

		GridLayout	layout		= new	GridLayout();
		layout.marginHeight		= 0;
		layout.marginWidth		= 0;
		layout.verticalSpacing	= 0;
		parent.setLayout(layout);

		createTabFolder(parent);

		createBottomBar(parent);

		makeActions();
		hookContextMenu();
		contributeToActionBars();

		PlayerPlugin.getDefault().addPropertyChangeListener(this);
	}

	protected	void	createTabFolder(Composite	parent)
	{
		tabFolder				= new	CTabFolder(	parent,	SWT.BOTTOM	|	SWT.BORDER);
		GridData	gd			= new	GridData(	SWT.FILL,	SWT.FILL, true,	true);
		tabFolder.setLayoutData(gd);

		tabFolder.addSelectionListener(new	TabSelectionListener());
	}

	protected	void	createBottomBar(Composite	parent)
	{
		Composite	composite	= new	Composite(parent,	SWT.NONE);
		composite.setLayout(new	RowLayout());
		// The legend bar aligns right and takes no extra space, leaving the rest to the tab folder
		// above it.
		GridData	gd			= new	GridData(	GridData.END,	GridData.CENTER,	false,	false);
		composite.setLayoutData(gd);

		CLabel		lbl			= new	CLabel(	composite,	SWT.NONE);
		lbl.setText("Legend: ");

		CLabel		lbgHeader	= new	CLabel(	composite,	SWT.SHADOW_OUT);
		lbgHeader.setBackground(PlayerPlugin.getColorManager().getColor(TableTabColumnProvider.HEADERLINE_BGCOLOR));
		// Each colour swatch is 20 pixels wide and keeps its default height (-1); the colours
		// match the row and cell colours named in TableTabColumnProvider.
		RowData		rd			= new	RowData(20,	-1);
		lbgHeader.setLayoutData(rd);
		CLabel		ltHeader	= new	CLabel(	composite,	SWT.NONE);
		ltHeader.setText("Header Line");

		CLabel		lbgAdded	= new	CLabel(	composite,	SWT.SHADOW_OUT);
		lbgAdded.setBackground(PlayerPlugin.getColorManager().getColor(TableTabColumnProvider.ADDED_ROW_BGCOLOR));
		rd						= new	RowData(20,	-1);
		lbgAdded.setLayoutData(rd);
		CLabel		ltAdded		= new	CLabel(	composite,	SWT.NONE);
		ltAdded.setText("Added Row");

		CLabel		lbgDeleted	= new	CLabel(	composite,	SWT.SHADOW_OUT);
		lbgDeleted.setBackground(PlayerPlugin.getColorManager().getColor(TableTabColumnProvider.DELETED_ROW_BGCOLOR));
		rd						= new	RowData(20,	-1);
		lbgDeleted.setLayoutData(rd);
		CLabel		ltDeleted		= new	CLabel(	composite,	SWT.NONE);
		ltDeleted.setText("Deleted Row");

		CLabel		lbgChangedRow	= new	CLabel(	composite,	SWT.SHADOW_OUT);
		lbgChangedRow.setBackground(PlayerPlugin.getColorManager().getColor(TableTabColumnProvider.CHANGED_ROW_BGCOLOR));
		rd						= new	RowData(20,	-1);
		lbgChangedRow.setLayoutData(rd);
		CLabel		ltChangedRow	= new	CLabel(	composite,	SWT.NONE);
		ltChangedRow.setText("Changed Row");

		CLabel		lbgChangedValue	= new	CLabel(	composite,	SWT.SHADOW_OUT);
		lbgChangedValue.setBackground(PlayerPlugin.getColorManager().getColor(TableTabColumnProvider.CHANGED_CELL_BGCOLOR));
		rd						= new	RowData(20,	-1);
		lbgChangedValue.setLayoutData(rd);
		CLabel		ltChangedValiue	= new	CLabel(	composite,	SWT.NONE);
		ltChangedValiue.setText("Changed Cell");
	}

	protected	void		hookContextMenu()
	{
		// The menu is set on the folder itself, so it applies to whichever tab is selected.
		Menu			menu	= getContextMenuManager().createContextMenu(tabFolder);
		tabFolder.setMenu(menu);
	}

	protected	void		contributeToActionBars()
	{
		IActionBars		bars	= getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	protected	void		fillContextMenu(IMenuManager	manager)
	{
		manager.add(aClose);
		manager.add(aCloseAll);
	}

	protected	void		fillLocalToolBar(IToolBarManager	manager)
	{
		manager.add(aOpen);
		manager.add(new	Separator());
		manager.add(aAdded);
		manager.add(aDeleted);
		manager.add(aChanged);
		manager.add(aUnchanged);
		manager.add(aHeaderLine);
		manager.add(new	Separator());
		manager.add(aClose);
		manager.add(aCloseAll);
	}

	protected	void		makeActions()
	{
		aOpen				=	ActionUtil.setupAction(
															new	Action("Open Tables")
															{
																public void run()
																{
																	open();
																}
															},
															imageRegistry,	"Open",
															"Disabled.Open",
															"Open tables"
															);

		// All five check-box actions call uiToFilter, which reads every checked state at once
		// rather than only the toggled one.
		aAdded				=	ActionUtil.setupAction(
															new	Action("Added",	IAction.AS_CHECK_BOX)
															{
																 public	void	run()
																 {
																	 uiToFilter();
																 }
															},
															imageRegistry,	"Created",	"Disabled.Created",	"Show added rows"
															);

		aDeleted			= 	ActionUtil.setupAction(
															new	Action("Deleted",	IAction.AS_CHECK_BOX)
															{
																 public	void	run()
																 {
																	 uiToFilter();
																 }
															},
															imageRegistry,	"Deleted",	"Disabled.Deleted",	"Show deleted rows"
															);

		aChanged				= ActionUtil.setupAction(
															new	Action("Changed",	IAction.AS_CHECK_BOX)
															{
																 public	void	run()
																 {
																	 uiToFilter();
																 }
															},
															imageRegistry,	"Modified",
															"Disabled.Modified",
															"Show changed rows"
															);

		aUnchanged		=	ActionUtil.setupAction(
															new	Action("Unchanged",	IAction.AS_CHECK_BOX)
															{
																 public	void	run()
																 {
																	 uiToFilter();
																 }
															},
															imageRegistry,	"Unchanged",
															"Disabled.Unchanged",
															"Show unchanged rows"
															);

		aHeaderLine		=	ActionUtil.setupAction(
															new	Action("Header Line",	IAction.AS_CHECK_BOX)
															{
																 public	void	run()
																 {
																	 uiToFilter();
																 }
															},
															imageRegistry,	"Table.Header",
															"Disabled.Table.Header",
															"Show header line"
															);

		aClose				=	ActionUtil.setupAction(
															new	Action("Close")	{
																public void run()
																{
																	close();
																}
															},
															imageRegistry,	"Close",
															"Disabled.Close",
															"Close"
															);

		aCloseAll			=	ActionUtil.setupAction(
															new	Action("Close All")
															{
																public void run()
																{
																	closeAll();
																}
															},
															imageRegistry,	"Close.All",
															"Disabled.Close.All",
															"Close all tabs"
															);

		// Preferences are scoped by the concrete subclass name from getClass(), so each subclass
		// keeps its own filter settings. load followed by filterToUi sets the initial check
		// states, and this only works because the actions were created above.
		filter						= new	TablesFilter();
		filter.setPreferenceStore(new	ScopedPreferenceStore(new InstanceScope(), getClass().getName()));
		filter.load();
		filterToUi();
	}

	/**
	 * Copies all five check states into the filter and saves them. refresh(false) redraws only the
	 * selected tab; other tabs share the filter but are not refreshed here.
	 */
	protected	void	uiToFilter()
	{
		filter.setShowAdded(aAdded.isChecked());
		filter.setShowDeleted(aDeleted.isChecked());
		filter.setShowChanged(aChanged.isChecked());
		filter.setShowUnchanged(aUnchanged.isChecked());
		filter.setShowHeaderLine(aHeaderLine.isChecked());
		filter.save();

		if (tabMap.size()	!=	0)
			refresh(false);
	}

	protected	void	filterToUi()
	{
		aAdded.setChecked(filter.isShowAdded());
		aDeleted.setChecked(filter.isShowDeleted());
		aChanged.setChecked(filter.isShowChanged());
		aUnchanged.setChecked(filter.isShowUnchanged());
		aHeaderLine.setChecked(filter.isShowHeaderLine());
	}

	/**
	 * A null name means the selected tab, looked up by its text. The method returns null when
	 * nothing is selected or the name is not in tabMap.
	 */
	public	CTabItem	get(String	tabName)
	{
		if (tabName	==	null)
		{
			CTabItem	tabItem		= tabFolder.getSelection();

			if (tabItem	!=	null	&&	!tabItem.isDisposed())
				tabName						= tabItem.getText();
		}

		return tabMap.get(tabName);
	}

	/**
	 * For example, input " it, ot ,wpbp" becomes "IT, OT ,WPBP". It is split on commas and each
	 * segment trimmed to IT, OT and WPBP, and only WPBP, the last, is activated. Empty segments
	 * are skipped, so if the final segment is empty no tab is activated.
	 */
	protected	void	open()
	{
		InputDialog	dlg			= new	InputDialog(getSite().getShell(),	"Open Tables",	"Please enter table name(s), e.g. IT, OT, WPBP",	"",	null);

		if (dlg.open()	==	Window.OK)
		{
			String	tabName	= dlg.getValue();

			if (tabName	==	null)
				return;

			// Upper-casing makes tab names, and therefore the map keys, independent of the case
			// typed.
			tabName	= tabName.toUpperCase().trim();

			if (tabName.length() == 0)
				return;

			if (tabName.indexOf(",") !=   -1){
				String[]	names	= Utilities.getSegments(tabName,	",");
				for (int	i	=	0; i < names.length;	i++) {
					tabName	= names[i].trim();
					if (tabName.length() !=	0) {
						if (i	== names.length	- 1)
							open(tabName,	true);
						else
							open(tabName,	false);
					}
				}

				return;
			}

			open(tabName,	true);
		}
	}

	/**
	 * Implemented by subclasses; updateAll and propertyChange call it with existing or incoming
	 * table names.
	 */
	public		abstract	void	open(String	tabName,	boolean	activate);
	
	/**
	 * Reuses an existing tab of the same name and points its cached DiffTable at the new log
	 * tables. The tab icon shows a warning when the diff reports differences. The panel is given
	 * the DiffTable and is activated only on request.
	 */
	protected	void	open(String	tabName,
														 LogTable	prevLogTable,	LogTable	curLogTable,
														 boolean	activate)
	{
		DiffTable	dTable		= getDiffTable(tabName,	prevLogTable,	curLogTable);
		CTabItem		tabItem		= createTabItem(tabName);
		if (dTable.isHasDiff())
		{
			tabItem.setImage(imageRegistry.get("Table.Warning"));
		}
		else
		{
			tabItem.setImage(imageRegistry.get("Table"));
		}
		TabPanel		tabPanel	= (TabPanel)tabItem.getControl();
		tabPanel.setDataSource(dTable);
		if (activate)
			tabPanel.activate();
	}

	/**
	 * Removes only the selected tab; nothing happens when no tab is selected.
	 */
	protected	void	close()
	{
		CTabItem		tabItem		= tabFolder.getSelection();
		if (tabItem	==	null	||	tabItem.isDisposed())
			return;

		removeTabItem(tabItem);
	}

	/**
	 * The loop walks indices from the last down to zero, so removing item i never shifts the items
	 * still to be removed. Redraw is switched off during the loop and restored on both the cancel
	 * path and normal completion. A cancelled run keeps the tabs it already removed.
	 */
	public	void	closeAll()
	{
		if (tabFolder	==	null	||	tabFolder.isDisposed())
			return;

		Job	job	= new	WorkbenchJob("Closing all tables")
		{
			public IStatus runInUIThread(IProgressMonitor	monitor)
			{
				int	count		= tabFolder.getItemCount();
				monitor.beginTask("TableDataView.CloseAll",	count);

				tabFolder.setRedraw(false);

				for (int	i	=	count	-	1; i >=	0; i--)
				{
					if (monitor.isCanceled())
					{
						tabFolder.setRedraw(true);
						return	Status.CANCEL_STATUS;
					}

					CTabItem		tabItem		= tabFolder.getItem(i);
					removeTabItem(tabItem);
					monitor.worked(1);
				}

				tabFolder.setRedraw(true);

				// removeTabItem already dropped each tab's entries; these clears remove anything
				// left over, but only when the job was not cancelled.
				tabMap.clear();
				diffMap.clear();

				monitor.done();

				return	Status.OK_STATUS;
			}
		};

		job.schedule();
	}

	/**
	 * Runs asynchronously through UpdateAllJob on the UI thread.
	 */
	public	void	updateAll()
	{
		Job	job	= new	UpdateAllJob(this,	"Updating all openned tables");

		job.schedule();
	}

	/**
	 * Returns the existing tab when the name is already known. A new tab's text is the name, which
	 * removeTabItem later uses to remove the map entries.
	 */
	protected	CTabItem		createTabItem(String	tabName)
	{
		CTabItem		tabItem		= get(tabName);
		if (tabItem	!=	null)
			return	tabItem;

		tabItem						= new	CTabItem(tabFolder,	SWT.NONE);
		tabItem.setText(tabName);
		tabItem.setControl(createTabPanel(tabItem));

		tabMap.put(tabName,	tabItem);

		return	tabItem;
	}

	protected	TabPanel	createTabPanel(CTabItem	tabItem)
	{
		TabPanel		tabPanel	= new	TabPanel(tabFolder,	tabItem,	SWT.NONE);
		tabPanel.getTabTable().addFilter(filter);
		return	tabPanel;
	}

	/**
	 * The map entries are removed by the tab's text before dispose, since a disposed SWT widget
	 * can no longer be queried.
	 */
	protected	void	removeTabItem(CTabItem	tabItem)
	{
		TabPanel		tabPanel	= (TabPanel)tabItem.getControl();
		tabPanel.getTabTable().close();
		tabMap.remove(tabItem.getText());
		diffMap.remove(tabItem.getText());
		tabItem.dispose();
	}

	/**
	 * setup() runs on every call, so even a cached DiffTable is recomputed from the latest pair of
	 * log tables.
	 */
	protected	DiffTable		getDiffTable(String		tabName,	LogTable	prevLogTable,	LogTable	curLogTable)
	{
		DiffTable	dTable		= diffMap.get(tabName);

		if (dTable	==	null)
		{
			dTable					= new	DiffTable();
			diffMap.put(tabName,	dTable);
		}

		dTable.setPrevLogTable(prevLogTable);
		dTable.setCurLogTable(curLogTable);
		dTable.setup();

		return	dTable;
	}

	/**
	 *	Refreshes the panel of the currently selected tab.
	 */
	public	void	refresh(boolean	updateLabels)
	{
		CTabItem		tabItem		= get(null);
		if (tabItem	==	null	||	tabItem.isDisposed())
			return;

		TabPanel		tabPanel	= (TabPanel)tabItem.getControl();
		tabPanel.refresh(updateLabels);
	}

	/**
	 * In the play perspective only "Play.Table.Open" opens a table, and in the compare perspective
	 * only "Compare.Table.Open". For any other perspective id every property passes through. The
	 * new value is cast to String and used as the table name; null or empty values are ignored.
	 */
	public void propertyChange(PropertyChangeEvent	event)
	{
		String	id						= getPerspectiveId();
		String	prop					= event.getProperty();

		if	(
					(	"com.sap.rnz.payroll.player.perspective.play".equals(id)	&&
						!"Play.Table.Open".equals(prop))
					||
					(	"com.sap.rnz.payroll.player.perspective.compare".equals(id)	&&
						!"Compare.Table.Open".equals(prop))
				)
			return;

		String	tableName				= (String)event.getNewValue();
		if	(tableName	==	null	||	tableName.length()	==	0)
			return;

		open(tableName,	true);
	}

	/**
	 *	Re-opens every open table tab and activates the selected one again.
	 */
	static final class	UpdateAllJob	extends	WorkbenchJob
	{
		/**
		 * Holds the view whose tabMap the job walks and whose open it calls.
		 */
		final	TableDataView2	view;

		UpdateAllJob(TableDataView2	view,	String	name)
		{
			super(name);
			this.view	= view;
		}

		/**
		 * Calls open without activation for each known tab name, then activates the selected tab
		 * once at the end. Cancellation stops the loop and returns before any tab is activated.
		 */
		public IStatus runInUIThread(IProgressMonitor	monitor)
		{
			// keySet returns a view backed by tabMap, not a copy.
			Set<String>	names	= view.tabMap.keySet();

			monitor.beginTask("TableDataView.UpdateAll",	names.size());

			for (String	name	:	names)
			{
				if (monitor.isCanceled())
					return	Status.CANCEL_STATUS;

				view.open(name,	false);

				monitor.worked(1);
			}

			CTabItem		tabItem		= view.get(null);

			if (tabItem	!=	null	&&	!tabItem.isDisposed())
			{
				TabPanel	tabPanel	= (TabPanel)tabItem.getControl();
				tabPanel.activate();
			}

			monitor.done();

			return	Status.OK_STATUS;
		}
	}
}
