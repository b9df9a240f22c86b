/*
 * Shows a tab folder of TableView pages, keyed by tab text, that all share one TableView.Input
 * holding the row filters, the header-line flag, the link mode and the current stack frame. A
 * selection in the debug view is followed down from launch, process, target or thread to a top
 * stack frame, which is stored in the shared input. Debug events refresh every page when a
 * SchemaLogThread suspends, and clear the frame when its target terminates. Toolbar and menu
 * actions change the shared input and then refresh the selected page or all pages. Both listeners
 * are registered in createPartControl and removed in dispose.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import com.sap.rnz.payroll.debugger.core.RnzStackFrame;
import com.sap.rnz.payroll.debugger.core.SchemaLogDebugTarget;
import com.sap.rnz.payroll.debugger.core.SchemaLogThread;
import com.sap.rnz.payroll.debugger.core.SchemaProcess;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

public class TablesView extends ViewPart {
	
	public static final String ID = "com.sap.rnz.payroll.debugger.plugin.views.TablesView"; //$NON-NLS-1$
	
	protected interface Property {

		String TableView = "TableView";
	}
	
	/**
	 * Maps view ID to TableView; getView(null) and the tab listeners look pages up by tab text, so
	 * a page is found only if its tab text equals the ID it was opened with.
	 */
	Map m_views = new HashMap();
	
	CTabFolder m_tabFolder;
	DebugListener m_debugListener;
	DebugViewListener m_debugViewListener;

    /**
     * One input object is passed to every page, so a change to it reaches all open tables; filter
     * actions refresh only the selected tab, and other tabs pick up the change when
     * ViewSelectionListener refreshes them on selection.
     */
    TableView.Input m_tableViewInput = new TableView.Input();
	
    IMenuManager aTableMenu;
	Action m_aAdded;
	Action m_aDeleted;
	Action m_aChanged;
	Action m_aHistory;
	Action m_aStackLink;
	Action m_aShowHeader;
	Action m_aCloseAll;
	
	Action m_aTableRestoreOrder;
	Action doubleClickAction;

	public void createPartControl(Composite parent) {
		m_tabFolder = new CTabFolder(parent, SWT.TOP|SWT.BORDER);	
		m_tabFolder.addCTabFolder2Listener(new CTabFolderListener());
		m_tabFolder.addSelectionListener(new ViewSelectionListener());
		
        m_debugListener = new DebugListener(); 
        DebugPlugin.getDefault().addDebugEventListener(m_debugListener);

		m_debugViewListener = new DebugViewListener();
		getSite().getPage().addSelectionListener(
				IDebugUIConstants.ID_DEBUG_VIEW, m_debugViewListener);
        ISelection selection = getSite().getPage().getSelection(
                IDebugUIConstants.ID_DEBUG_VIEW);
        // Seeds the view with whatever is already selected in the debug view, so a frame shows
        // even when no selection change follows.
        m_debugViewListener.selectionChanged(null, selection);

		// makeActions must run before hookContextMenu and contributeToActionBars, because those
		// add the action fields to menus and would otherwise add null.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
	}

	public void dispose() {
		DebugPlugin.getDefault().removeDebugEventListener(m_debugListener);
		getSite().getPage().removeSelectionListener(
				IDebugUIConstants.ID_DEBUG_VIEW, m_debugViewListener);
		super.dispose();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The popup is emptied and rebuilt by fillContextMenu each time it opens.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		
		Menu menu = menuMgr.createContextMenu(m_tabFolder);
		m_tabFolder.setMenu(menu);
		
		// aTableMenu is created here and later used by fillLocalPullDown, so this method must run
		// before contributeToActionBars.
		aTableMenu = new MenuManager("Table");
		aTableMenu.add(m_aTableRestoreOrder);
    }

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(aTableMenu);
		manager.add(new Separator());
		manager.add(m_aCloseAll);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(m_aCloseAll);
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(m_aAdded);
		manager.add(m_aDeleted);
		manager.add(m_aChanged);
		manager.add(new Separator());
		manager.add(m_aShowHeader);
		// m_aStackLink is created only in stack mode, and the same test here keeps a null action
		// out of the toolbar.
		if (DebuggerPlugin.isStackMode()) {
			manager.add(m_aStackLink);
		}
		manager.add(new Separator());
		manager.add(m_aCloseAll);
	}

	ImageRegistry m_imageRegistry = DebuggerPlugin.getDefault().getImageRegistry();
	
	private void makeActions() {
		
		// row filter flags: 1 = added, 2 = deleted, 4 = changed
		m_aAdded = new Action("Added", IAction.AS_CHECK_BOX) {
			public void run() {
				// Only the selected tab is refreshed; the other tabs see the new filter when they
				// are selected.
				m_tableViewInput.setFilter(1, isChecked());
		    	refresh();
			}
		};
		m_aAdded.setToolTipText("Show Only Added Rows");
		m_aAdded.setImageDescriptor(m_imageRegistry.getDescriptor("Add"));

		m_aDeleted = new Action("Deleted", IAction.AS_CHECK_BOX) {
			public void run() {
				m_tableViewInput.setFilter(2, isChecked());
		    	refresh();
			}
		};
		m_aDeleted.setToolTipText("Show Only Deleted Rows");
		m_aDeleted.setImageDescriptor(m_imageRegistry.getDescriptor("Delete"));

		m_aChanged = new Action("Changed", IAction.AS_CHECK_BOX) {
			public void run() {
				m_tableViewInput.setFilter(4, isChecked());
		    	refresh();
			}
		};
		m_aChanged.setToolTipText("Show Only Changed Rows");
		m_aChanged.setImageDescriptor(m_imageRegistry.getDescriptor("Change"));

		if (DebuggerPlugin.isStackMode()) {
			m_aStackLink = new Action("Link with Debug View", IAction.AS_CHECK_BOX) {
				public void run() {
					// 1 follows the debug view selection, 2 keeps the current context
					m_tableViewInput.context = isChecked() ? 1 : 2;
			    	// The context applies to every page, so all of them are refreshed.
			    	refreshAll();
				}
			};
			m_aStackLink.setToolTipText("Link with Debug View");
			m_aStackLink.setImageDescriptor(m_imageRegistry.getDescriptor("Link"));
		}

		m_aShowHeader = new Action("Show header line", IAction.AS_CHECK_BOX) {
			public void run() {
				m_tableViewInput.bHeaderLine = isChecked();
		    	refresh();
			}
		};
		m_aShowHeader.setToolTipText("Show header line");
		m_aShowHeader.setImageDescriptor(m_imageRegistry.getDescriptor("Table.Header"));

		m_aCloseAll = new Action("Close All") {
			public void run() {
				clear();
			}
		};
		m_aCloseAll.setToolTipText("Close All");
		m_aCloseAll.setImageDescriptor(m_imageRegistry.getDescriptor("Close.All"));

		m_aTableRestoreOrder = new Action ("Restore Original Order", IAction.AS_PUSH_BUTTON) {
			public void run() 
			{
				// Acts on the selected tab; with no tab selected nothing happens.
				TableView view = getView(null);
				if (view != null)
				{
					view.setColumnOrder(null);
				}
			}
		};

	}

	private void hookDoubleClickAction() {
	}

	public void setFocus() {
		m_tabFolder.setFocus();
	}
	
	/**
	 * A null ID means the selected tab; if no tab is selected, the ID stays null and the map
	 * lookup returns null.
	 */
	protected TableView getView(String viewID) {
		if (viewID == null) {
			CTabItem item = m_tabFolder.getSelection();
			if (item != null) {
				viewID = item.getText();
			}
		}
        return (TableView)m_views.get(viewID);
	}
	
	protected void addView(String viewID, TableView view) {
		m_views.put(viewID, view);
	}
	
	protected TableView removeView(String viewID) {
		return (TableView)m_views.remove(viewID);
	}
	
	public void clear() {
		// Keys are copied first because close removes entries from the map, and iterating the live
		// key set while removing would throw ConcurrentModificationException.
		Object[] names = m_views.keySet().toArray();
		for (int i=0; i<names.length; i++) {
			close((String)names[i]);
		}
	}
	
	/**
	 * Reuses an existing page for the ID; only a new page is created and given the shared input,
	 * and it is activated only when bActive is true.
	 */
	public TableView open(String viewID, boolean bActive) {
		TableView view = getView(viewID);
		if (view == null) {
			view = new TableView(viewID, m_tabFolder);
			view.setInput(m_tableViewInput);
			addView(viewID, view);
		}
		if (bActive) {
			view.activate();
		}
		return view;
	}
	
	public void close(String viewID) {
		// The entry is removed before the page is closed; an unknown or already closed ID does
		// nothing.
		TableView view = removeView(viewID);
		if (view == null) {
			return;
		}
		view.close();
	}
	
    public void refresh() {
    	TableView view = getView(null);
    	if (view == null) {
    		return;
    	}
    	view.refresh();
    }
    
    public void refreshAll() {
    	// Works on a snapshot of the pages, so the map is not iterated while refreshes run.
    	Object[] views = m_views.values().toArray();
    	for (int i=0; i<views.length; i++) {
    		((TableView)views[i]).refresh();
    	}
    }

    protected class CTabFolderListener implements CTabFolder2Listener {

		public void close(CTabFolderEvent event) {
			// A tab closed by the user is closed through the same path as the API, using the tab
			// text as the ID.
			TablesView.this.close(((CTabItem)event.item).getText());
		}

		public void minimize(CTabFolderEvent event) {
		}

		public void maximize(CTabFolderEvent event) {
		}

		public void restore(CTabFolderEvent event) {
		}

		public void showList(CTabFolderEvent event) {
		}
    }
    
    protected class ViewSelectionListener extends SelectionAdapter {

		public void widgetSelected(SelectionEvent e) {
	    	// Selection events without a tab item are ignored.
	    	if (!(e.item instanceof CTabItem)) {
	    		return;
	    	}
	    	CTabItem item = (CTabItem)e.item;
	    	TableView view = getView(item.getText());
	    	if (view != null) {
	    		view.refresh();
	    	}
		}
    }
    
    protected class DebugViewListener implements ISelectionListener {

		/**
		 * Every selected element ends in setCurrentFrame, so with several elements the last one
		 * that matches wins. Launch and process are tested separately, while target, thread and
		 * frame are exclusive.
		 */
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			if (!(selection instanceof IStructuredSelection)) {
				return;
			}
			IStructuredSelection ss = (IStructuredSelection)selection;
			Iterator it = ss.iterator(); 
			while (it.hasNext()) {
				Object object = it.next();

				if (object instanceof Launch) {
					setCurrentLaunch((Launch)object);
				}
				if (object instanceof SchemaProcess) {
					setCurrentProcess((SchemaProcess)object);
				}
				if (object instanceof SchemaLogDebugTarget) {
					setCurrentTarget((SchemaLogDebugTarget)object);
				} else if (object instanceof SchemaLogThread) {
					setCurrentThread((SchemaLogThread)object);
				} else if (object instanceof RnzStackFrame) {
					setCurrentFrame((RnzStackFrame)object);
				}
			}
		}
		
		void setCurrentLaunch(Launch launch) {
			if (launch == null) return;
			// A launch resolves to its debug target and then continues down the same chain.
			setCurrentTarget((SchemaLogDebugTarget)launch.getDebugTarget());
		}
		
		void setCurrentProcess(SchemaProcess process) {
			if (process == null) return;
			setCurrentTarget((SchemaLogDebugTarget)process.getLaunch().getDebugTarget());
		}
		
		void setCurrentTarget(SchemaLogDebugTarget target) {
			if (target == null) return;
			// Only the first thread of the target is followed.
			setCurrentThread((SchemaLogThread)target.getThreads()[0]);
		}
		
		void setCurrentThread(SchemaLogThread thread) {
			if (thread == null) return;
			// By the IThread contract, getTopStackFrame returns null when the thread has no
			// frames, which clears the stored frame.
			setCurrentFrame((RnzStackFrame)thread.getTopStackFrame());
		}
		
		void setCurrentFrame(RnzStackFrame frame) {
			// Comparing by identity avoids redundant refreshes. For example, selecting a thread
			// and then its top frame stores and refreshes only once.
			if (m_tableViewInput.frame != frame) {
				m_tableViewInput.frame = frame;
				refreshAll();
			}
		}
    }
    
    protected class DebugListener implements IDebugEventSetListener {

		public void handleDebugEvents(DebugEvent[] events) {
            for (int i = 0; i < events.length; i++) {
            	// Any SchemaLogThread suspend refreshes all pages, even when it is not the thread
            	// of the current frame.
            	if (events[i].getKind() == DebugEvent.SUSPEND) {
            		if (events[i].getSource() instanceof SchemaLogThread) {
            		    refreshAll();
            		}
            	} else if (events[i].getKind() == DebugEvent.TERMINATE) {
					// The frame is cleared only when the terminated target is the one the current
					// frame belongs to; the null check guards the getDebugTarget call.
					if ((events[i].getSource() instanceof SchemaLogDebugTarget)
							&& (m_tableViewInput.frame != null)
							&& (events[i].getSource() == m_tableViewInput.frame.getDebugTarget())) {
						m_tableViewInput.frame = null;
						refreshAll();
					}
            	}
            }
		}
    }
}
