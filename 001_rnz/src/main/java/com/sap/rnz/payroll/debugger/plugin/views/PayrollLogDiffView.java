/*
 * Shows two payroll log files side by side as trees, marks where their node structures differ, and
 * lists the input and output tables of a selected node as diff tabs underneath. Picking a file
 * through either button calls setInput with both button labels; that loads each file, takes its
 * first period and passes the two period roots to setInput(LogNode, LogNode). That method builds
 * one RangeDiffNode, which both tree viewers share as input, and each viewer's provider draws only
 * its own side. A tree selection is mapped to the paired node on the other side through the
 * difference's start offsets, and the pair's tables become tabs. A UI job builds those tabs over a
 * shared TablesFilter, whose five checkbox settings are kept in instance preferences. The right
 * tree's scroll bar drives both trees, a combo on the first tree item swaps in another period for
 * one side only, and a search walks each side depth first for the next node that matches the
 * dialog's criteria.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import com.sap.rnz.payroll.debugger.LogRangeComparator;
import com.sap.rnz.payroll.debugger.LogRangeComparator.FunctionNode;
import com.sap.rnz.payroll.debugger.LogRangeComparator.LogNode;
import com.sap.rnz.payroll.debugger.LogRangeComparator.NodeWithParameters;
import com.sap.rnz.payroll.debugger.LogRangeComparator.OperationNode;
import com.sap.rnz.payroll.debugger.LogRangeComparator.PeriodNode;
import com.sap.rnz.payroll.debugger.LogRangeComparator.RuleNode;
import com.sap.rnz.payroll.debugger.LogRangeComparator.WageTypeNode;
import com.sap.rnz.payroll.debugger.TableRangeComparator;
import com.sap.rnz.payroll.debugger.log.LogData;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterDialog;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterParameters;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterProcessor;
import com.sap.rnz.payroll.debugger.plugin.views.tables.TableTab;
import com.sap.rnz.payroll.debugger.plugin.views.tables.TableTabColumnProvider;
import com.sap.rnz.payroll.debugger.plugin.views.tables.TablesFilter;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.IRangeDiffInfo;
import com.sap.rnz.payrollconfigurator.compare.IRangeDiffNode;
import com.sap.rnz.payrollconfigurator.compare.RangeDiffContentAndLabelProvider;
import com.sap.rnz.payrollconfigurator.compare.RangeDiffInfo;
import com.sap.rnz.payrollconfigurator.compare.RangeDiffNode;
import com.sap.rnz.rcp.util.ActionUtil;
import com.sap.rnz.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * createPartControl must run before the other members are used: it creates the viewers, tree
 * editors, toolbar actions and table filter, and dispose, the listeners and the actions then reach
 * these fields with no null checks.
 */
public class PayrollLogDiffView extends ViewPart {
	
	public static final String ID_VIEW = "com.sap.rnz.payroll.debugger.plugin.views.PayrollLogDiffView";
	/**
	 * Index of the root node both in a LogRangeComparator (get(ROOT_NODE)) and in a diff node's
	 * side lists (getLeftInfo/getRightInfo(ROOT_NODE)), and where doSearch starts when there is no
	 * earlier match.
	 */
	public static final int ROOT_NODE = 0;
	/**
	 * Background for a tree item whose paired node on the other side differs while "Show Data
	 * Changes" is on, and for the unchanged cells of a changed table row.
	 */
	public static final RGB DATA_CHANGED_BGCOLOR = new RGB(200, 200, 255);
	/**
	 * Background for a single table cell whose value differs between the two rows of a pair.
	 */
	public static final RGB CELL_CHANGED_BGCOLOR = new RGB(255, 128, 128);
	/**
	 * The diff currently shown in both trees; it stays null until both files have loaded, and
	 * doSearch does nothing until then.
	 */
	private IRangeDiffNode ruleDiffNode;
	private TreeViewer leftViewer;
	private TreeViewer rightViewer;
	/**
	 * Each editor holds the period Combo laid over the first item of its tree;
	 * periodSelectionListener disposes it again on the next selection in either tree.
	 */
	private TreeEditor leftEditor;
	private TreeEditor rightEditor;
	private LogRangeComparator leftRoot;
	private LogRangeComparator rightRoot;
	/**
	 * The nodes currently compared. A period change on one side replaces only that side's node and
	 * passes the other one back in unchanged.
	 */
	private LogNode leftNode;
	private LogNode rightNode;
	private LogData leftPd;
	private LogData rightPd;
	/**
	 * The "period" entries of each file, in file order; createPeriodList adds them in this order,
	 * so a combo selection index is also an index into this array.
	 */
	private LogData.Entry[] leftPeriods;
	private LogData.Entry[] rightPeriods;
	/**
	 * Keyed by tab label, for example "NAME(I)" for an input table or "NAME(O)" for an output one;
	 * TabSelectionListener and getTableTab look tabs up by the CTabItem text, so labels and keys
	 * must stay identical.
	 */
	private Map<String, TableTab> tabMap = new HashMap<String, TableTab>();
	
	private SashForm horizontalDivider;
	private SashForm verticalDivider;
	private CTabFolder tabFolder;
	private Button openLogLeftBtn;
	private Button openLogRightBtn;
	/**
	 * Side indices given to the providers; the table provider also uses them as positions in its
	 * two-element row arrays.
	 */
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	private FilterParameters currentSearchParams;
	/**
	 * Set from the search dialog and read by each SearchLog that doSearch creates.
	 */
	private FilterParameters searchParams;
	/**
	 * Nodes each side's search starts from; confirming a new search clears them, so that search
	 * starts again at the roots.
	 */
	private LogNode lastMatchLeft;
	private LogNode lastMatchRight;
	private Action aAdded;
	private Action aDeleted;
	private Action aChanged;
	private Action aUnchanged;
	private Action aHeaderLine;
	/**
	 * One filter shared by every table tab; its settings are loaded from and saved to the
	 * preference store set in createTableActions.
	 */
	private TablesFilter filter;
	/**
	 * Last selection handled, so a selection that Utilities.equals reports as equal to it does not
	 * rebuild the tables.
	 */
	private IStructuredSelection prevSel;

	/**
	 * Writes the filter's pending settings to its preference store before the widgets go away.
	 */
	public void dispose() {
		filter.flush();
		super.dispose();
	}
	
	/**
	 * Runs on every item selection in either tree. It first disposes any open period combo on both
	 * sides, so at most one combo exists across the two trees, and then opens a new combo only
	 * when the first top-level item, the period root, was selected.
	 */
	SelectionListener periodSelectionListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			TreeItem item = (TreeItem)e.item;
			if (item == null) {
				return;
			}
			Tree tree = item.getParent();
			if (leftEditor.getEditor() != null) {
				leftEditor.getEditor().dispose();
			}
			if (rightEditor.getEditor() != null) {
				rightEditor.getEditor().dispose();
			}
			if (item.getParent().getItem(0).equals(item)) {
				Combo newEditor = null;
				TreeEditor editor = null;
				// The item's text is matched against the "(name) description" strings that
				// createPeriodList builds, so the current period is preselected when the texts
				// agree.
				String currentPeriod = item.getText();
				if (leftViewer.getTree() == tree) {
					editor = leftEditor;
					newEditor = createPeriodList(item.getParent(), currentPeriod, leftPeriods);
				} else {
					editor = rightEditor;
					newEditor = createPeriodList(item.getParent(), currentPeriod, rightPeriods);
				}
				newEditor.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						Combo src = (Combo)event.getSource();
						// The combo was created with the tree as its parent, so comparing that
						// parent with the left tree tells which side's period array and node to
						// replace.
						if (src.getParent() == leftViewer.getTree()) {
							LogRangeComparator per = new LogRangeComparator(((LogData.Period) leftPeriods[src.getSelectionIndex()]).getRoot());
							LogNode root = (LogNode)per.get(0);
							setInput(root, rightNode);
						} else {
							LogRangeComparator per = new LogRangeComparator(((LogData.Period) rightPeriods[src.getSelectionIndex()]).getRoot());
							LogNode root = (LogNode)per.get(0);
							setInput(leftNode, root);
						}
						// The combo is disposed only after setInput has rebuilt both trees from
						// the new period.
						src.dispose();
					}
				});
				editor.setEditor(newEditor, item);
			}
		}
	};


	/**
	 * The button's label doubles as the stored path: after a file is chosen, setInput reads both
	 * button labels, so a comparison is built from whatever the two buttons show at that moment.
	 * FileDialog.open returns the first selected path even though SWT.MULTI allows several.
	 */
	private void handleOpenLogFileButton(Button sourceButton) {
		FileDialog dialog = new FileDialog(getSite().getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setFilterExtensions(new String[] { "*.plz;*.log", "*.*" });
		dialog.setText("Select file to be compared");
		// Both the suggested file name and the starting folder point at the log.files folder under
		// the workspace root.
		dialog.setFileName(ResourcesPlugin.getWorkspace().getRoot().getLocation().toPortableString() + File.separator + "log.files");
		dialog.setFilterPath(ResourcesPlugin.getWorkspace().getRoot().getLocation().toPortableString() + File.separator + "log.files");
		String path = dialog.open();
		if (path != null) {
			sourceButton.setText(path);
		   setInput(openLogLeftBtn.getText(), openLogRightBtn.getText());
		}
	}
	
	/**
	 * Finds the node pair for a selected tree row and shows its tables. It hides the table pane
	 * for an empty selection, for change type 1, for a missing node or diff node, and when either
	 * node of the pair does not carry parameters.
	 */
	private void handleTreeSelection(IStructuredSelection sel, boolean isLeft) {
		if (Utilities.equals(prevSel, sel)) {
			return;
		}
		prevSel = sel;
		if (sel.isEmpty()) {
			setTableViewerInput(null, null);
			return;
		}
		IRangeDiffInfo diffInfo = (IRangeDiffInfo)sel.getFirstElement();
		if (diffInfo == null) {
			setTableViewerInput(null, null);
			return;
		}
		if (diffInfo.getChangeType() == 1) {
			setTableViewerInput(null, null);
			return;
		}
		LogNode node = (LogNode)diffInfo.getData();
		if (node == null) {
			setTableViewerInput(null, null);
			return;
		}
		IRangeDiffNode diffNode = diffInfo.getRangeDiffNode();
		if (diffNode == null) {
			setTableViewerInput(null, null);
			return;
		}
		LogNode left = null;
		LogNode right = null;
		// An index of -1 means the node belongs to the left side's list. The node's offset inside
		// the difference is then applied from the other side's start. Example: if the difference
		// starts at right index 5 and left index 10, a right node at index 6 has offset 1 and is
		// paired with left index 11.
		int idx = diffNode.getRight().indexOf(node);
		if (idx != -1) {
			right = node;
			int offset = idx - diffInfo.getDifference().rightStart();
			left = (LogNode)diffNode.getLeft().get(diffInfo.getDifference().leftStart() + offset);
		} else {
			left = node;
			int offset = diffNode.getLeft().indexOf(node) - diffInfo.getDifference().leftStart();
			right = (LogNode)diffNode.getRight().get(diffInfo.getDifference().rightStart() + offset);
		}
		if (left instanceof LogRangeComparator.NodeWithParameters &&
				right instanceof LogRangeComparator.NodeWithParameters) {
			setTableViewerInput((LogRangeComparator.NodeWithParameters)left,
					(LogRangeComparator.NodeWithParameters)right);
		} else {
			setTableViewerInput(null, null);
		}
	}

	/**
	 * Builds a vertical sash with the two tree panes, each a button above a tree, on top and the
	 * legend, the filter toolbar and the table tabs below. The left vertical scroll bar is hidden
	 * and disabled so that the right bar alone scrolls both trees.
	 */
	public void createPartControl(Composite parent) {
		verticalDivider = new SashForm(parent, SWT.VERTICAL);
		horizontalDivider = new SashForm(verticalDivider, SWT.HORIZONTAL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		Composite leftComposite = new Composite(horizontalDivider, SWT.NONE);
		leftComposite.setLayout(layout);
		leftComposite.setLayoutData(new GridData(GridData.FILL_BOTH));


		openLogLeftBtn = new Button(leftComposite, SWT.PUSH | SWT.LEFT);
		openLogLeftBtn.setText("Open log file...");
		openLogLeftBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		openLogLeftBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleOpenLogFileButton(openLogLeftBtn);
			}
		});

		leftViewer = createTreeViewer(leftComposite, LEFT);
		leftEditor = new TreeEditor(leftViewer.getTree());
		leftEditor.horizontalAlignment = SWT.LEFT;
		leftEditor.grabHorizontal = true;
		leftEditor.grabVertical = true;
		leftEditor.minimumWidth = 50;
		// The same period listener instance serves both trees; it works out the side from the tree
		// of the selected item.
		leftViewer.getTree().addSelectionListener(periodSelectionListener);
		// Post-selection events are used, so the table rebuild runs after the selection settles
		// rather than on each intermediate change.
		leftViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection)event.getSelection();
				handleTreeSelection(sel, true);
			}
		});
		leftViewer.getTree().getVerticalBar().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.detail == 0) {
					return;
				}
				syncScrolling();
			}
		});
		leftViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		ScrollBar lb = leftViewer.getTree().getVerticalBar();
		lb.setVisible(false);
		lb.setEnabled(false);
		Composite rightComposite = new Composite(horizontalDivider, SWT.NONE);
		rightComposite.setLayout(layout);
		rightComposite.setLayoutData(new GridData(GridData.FILL_BOTH));


		openLogRightBtn = new Button(rightComposite, SWT.PUSH | SWT.LEFT);
		openLogRightBtn.setText("Open log file...");
		openLogRightBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		openLogRightBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleOpenLogFileButton(openLogRightBtn);
			}
		});

		rightViewer = createTreeViewer(rightComposite, RIGHT);
		rightEditor = new TreeEditor(rightViewer.getTree());
		rightEditor.horizontalAlignment = SWT.LEFT;
		rightEditor.grabHorizontal = true;
		rightEditor.grabVertical = true;
		rightEditor.minimumWidth = 50;
		rightViewer.getTree().addSelectionListener(periodSelectionListener);
		rightViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection)event.getSelection();
				handleTreeSelection(sel, false);
			}
		});
		rightViewer.getTree().getVerticalBar().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.detail == 0) {
					return;
				}
				// Makes the left tree show the right tree's top item and copies the right bar's
				// position to the left bar, the same steps as syncScrolling.
				ScrollBar lb = leftViewer.getTree().getVerticalBar();
				ScrollBar rb = rightViewer.getTree().getVerticalBar();
				TreeItem item = rightViewer.getTree().getTopItem();
				leftViewer.getTree().setTopItem(item);
				lb.setSelection(rb.getSelection());
			}
		});
		rightViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		// The view toolbar actions read the viewers' label providers when they run, so they are
		// added after both viewers exist.
		createViewActions();

		Composite bottom = new Composite(verticalDivider, SWT.NONE);
		GridLayout gLayout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		bottom.setLayout(gLayout);
		createTopBar(bottom);
		createTabFolder(bottom);

		// At first the tree area is maximized, which hides the table pane until a node with tables
		// is selected.
		hideTablesBar();
	}

	/**
	 * Tabs sit at the bottom of the folder; selecting one activates its TableTab through the label
	 * lookup in tabMap.
	 */
	private void createTabFolder(Composite parent) {
		tabFolder = new CTabFolder(parent, SWT.BOTTOM | SWT.BORDER);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.addSelectionListener(new TabSelectionListener());
	}

	/**
	 * Ignores selections that are not CTabItems or whose label has no registered TableTab.
	 */
	class TabSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			if (!(e.item instanceof CTabItem)) {
				return;
			}
			CTabItem tabItem = (CTabItem)e.item;
			TableTab tab = getTableTab(tabItem.getText());
			if (tab == null) {
				return;
			}
			tab.activate();
		}
	}

	/**
	 * Adds two view toolbar actions. "Show Data Changes" flips the flag on both tree providers,
	 * and each provider fires a label change so its tree repaints. "Search log..." opens the
	 * filter dialog and searches only when the dialog returns 1025.
	 */
	private void createViewActions() {
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
		Action showChildrenChangesAction = new Action("Show Data Changes", Action.AS_CHECK_BOX) {
			public void run() {
				PayrollLogDiffTreeContentAndLabelProvider leftProv = (PayrollLogDiffTreeContentAndLabelProvider) leftViewer
						.getLabelProvider();
				PayrollLogDiffTreeContentAndLabelProvider rightProv = (PayrollLogDiffTreeContentAndLabelProvider) rightViewer
						.getLabelProvider();
				rightProv.setShowingChildrenChanges(!rightProv.isShowingChildrenChanges());
				leftProv.setShowingChildrenChanges(!leftProv.isShowingChildrenChanges());
			}
		};
		showChildrenChangesAction.setText("Show Data Changes");
		showChildrenChangesAction.setToolTipText("Show Data Changes");
		showChildrenChangesAction.setImageDescriptor(DebuggerPlugin.getDefault().getImageRegistry()
				.getDescriptor("Change"));
		toolbar.add(showChildrenChangesAction);


		Action searchAction = new Action("Search log...", Action.AS_PUSH_BUTTON) {
			public void run() {
				FilterDialog dlg = new FilterDialog(getSite().getShell(), "Search", currentSearchParams);
				int result = dlg.open();
				if (result == 1025) {
					// Clearing both earlier matches makes the new search start from each side's
					// root.
					lastMatchLeft = null;
					lastMatchRight = null;
					searchParams = dlg.getSearchParameters();
					doSearch();
				}
			}
		};
		searchAction.setToolTipText("Search log...");
		searchAction.setImageDescriptor(DebuggerPlugin.getDefault().getImageRegistry().getDescriptor("Search"));
		toolbar.add(searchAction);
	}

	/**
	 * A two-column bar: the colour legend takes the spare width on the left and the row-filter
	 * toolbar sits at the right end.
	 */
	private void createTopBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		createLegend(composite);
		createTableActions(composite);
	}

	/**
	 * Each of the five check actions calls uiToFilter, which copies all five states into the
	 * filter, saves it and refreshes the selected tab. The filter is created here and its stored
	 * settings are loaded before filterToUi sets the checkboxes, so the toolbar opens showing the
	 * last saved choices.
	 */
	private void createTableActions(Composite parent) {
		aAdded = ActionUtil.setupAction(new Action("Added", IAction.AS_CHECK_BOX) {
			public void run() {
				uiToFilter();
			}
		}, DebuggerPlugin.getDefault().getImageRegistry(), "Add",
				"Disabled.Add", "Show added rows");
		aDeleted = ActionUtil.setupAction(new Action("Deleted", IAction.AS_CHECK_BOX) {
			public void run() {
				uiToFilter();
			}
		}, DebuggerPlugin.getDefault().getImageRegistry(), "Delete",
				"Disabled.Delete", "Show deleted rows");
		aChanged = ActionUtil.setupAction(new Action("Changed", IAction.AS_CHECK_BOX) {
			public void run() {
				uiToFilter();
			}
		}, DebuggerPlugin.getDefault().getImageRegistry(), "Change",
				"Disabled.Change", "Show changed rows");
		aUnchanged = ActionUtil.setupAction(new Action("Unchanged", IAction.AS_CHECK_BOX) {
			public void run() {
				uiToFilter();
			}
		}, DebuggerPlugin.getDefault().getImageRegistry(), "No.Change",
				"Disabled.No.Change", "Show unchanged rows");
		aHeaderLine = ActionUtil.setupAction(new Action("Header Line", IAction.AS_CHECK_BOX) {
			public void run() {
				uiToFilter();
			}
		}, DebuggerPlugin.getDefault().getImageRegistry(), "Table.Header",
				"Disabled.Table.Header", "Show header line");
		ToolBarManager manager = new ToolBarManager(SWT.FLAT);
		manager.add(aAdded);
		manager.add(aDeleted);
		manager.add(aChanged);
		manager.add(aUnchanged);
		manager.add(aHeaderLine);
		ToolBar toolBar = manager.createControl(parent);
		toolBar.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));

		// initialize settings filter here
		filter = new TablesFilter();
		// Settings live in the instance scope under a node named after this class, so they outlive
		// the view and are shared by every instance of it.
		filter.setPreferenceStore(new ScopedPreferenceStore(new InstanceScope(), getClass().getName()));
		filter.load();
		filterToUi();
	}
	
	/**
	 * Each legend entry is a 20-pixel-wide coloured swatch followed by its caption, using the same
	 * colour constants as TableTabColumnProvider, so the legend matches the row and cell colours
	 * in the tabs.
	 */
	private void createLegend(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new RowLayout());
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
		composite.setLayoutData(gd);
		CLabel lbl = new CLabel(composite, SWT.NONE);
		lbl.setText("Legend: ");
		CLabel lbgHeader = new CLabel(composite, SWT.SHADOW_OUT);
		lbgHeader.setBackground(DebuggerPlugin.getColorManager().getColor(TableTabColumnProvider.HEADERLINE_BGCOLOR));
		RowData rd = new RowData(20, SWT.DEFAULT);
		lbgHeader.setLayoutData(rd);
		CLabel ltHeader = new CLabel(composite, SWT.NONE);
		ltHeader.setText("Header Line");
		CLabel lbgAdded = new CLabel(composite, SWT.SHADOW_OUT);
		lbgAdded.setBackground(DebuggerPlugin.getColorManager().getColor(TableTabColumnProvider.ADDED_ROW_BGCOLOR));
		rd = new RowData(20, SWT.DEFAULT);
		lbgAdded.setLayoutData(rd);
		CLabel ltAdded = new CLabel(composite, SWT.NONE);
		ltAdded.setText("Added Row");
		CLabel lbgDeleted = new CLabel(composite, SWT.SHADOW_OUT);
		lbgDeleted.setBackground(DebuggerPlugin.getColorManager().getColor(TableTabColumnProvider.DELETED_ROW_BGCOLOR));
		rd = new RowData(20, SWT.DEFAULT);
		lbgDeleted.setLayoutData(rd);
		CLabel ltDeleted = new CLabel(composite, SWT.NONE);
		ltDeleted.setText("Deleted Row");
		CLabel lbgChangedRow = new CLabel(composite, SWT.SHADOW_OUT);
		lbgChangedRow.setBackground(DebuggerPlugin.getColorManager()
				.getColor(TableTabColumnProvider.CHANGED_ROW_BGCOLOR));
		rd = new RowData(20, SWT.DEFAULT);
		lbgChangedRow.setLayoutData(rd);
		CLabel ltChangedRow = new CLabel(composite, SWT.NONE);
		ltChangedRow.setText("Changed Row");
		CLabel lbgChangedValue = new CLabel(composite, SWT.SHADOW_OUT);
		lbgChangedValue.setBackground(DebuggerPlugin.getColorManager().getColor(
				TableTabColumnProvider.CHANGED_CELL_BGCOLOR));
		rd = new RowData(20, SWT.DEFAULT);
		lbgChangedValue.setLayoutData(rd);
		CLabel ltChangedValiue = new CLabel(composite, SWT.NONE);
		ltChangedValiue.setText("Changed Cell");
	}

	/**
	 * A null name means the currently selected tab; the method returns null when no tab is
	 * selected, when the selected item is disposed, or when the label has no entry in tabMap.
	 */
	private TableTab getTableTab(String tabName) {
		if (tabName == null) {
			CTabItem tabItem = tabFolder.getSelection();
			if (tabItem == null || tabItem.isDisposed()) {
				return null;
			}
			tabName = tabItem.getText();
		}
		return tabMap.get(tabName);
	}

	/**
	 * Returns at once while no tab exists, which leaves the filter and its stored preferences as
	 * they were.
	 */
	private void uiToFilter() {
		if (tabMap.size() == 0) {
			return;
		}
		filter.setShowAdded(aAdded.isChecked());
		filter.setShowDeleted(aDeleted.isChecked());
		filter.setShowChanged(aChanged.isChecked());
		filter.setShowUnchanged(aUnchanged.isChecked());
		filter.setShowHeaderLine(aHeaderLine.isChecked());
		filter.save();
		TableTab tab = getTableTab(null);
		if (tab != null) {
			tab.refresh(false);
		}
	}

	private void filterToUi() {
		aAdded.setChecked(filter.isShowAdded());
		aDeleted.setChecked(filter.isShowDeleted());
		aChanged.setChecked(filter.isShowChanged());
		aUnchanged.setChecked(filter.isShowUnchanged());
		aHeaderLine.setChecked(filter.isShowHeaderLine());
	}

	/**
	 * Searches both sides from their last match, or from the root when there is none yet. A left
	 * match takes precedence: it is selected and remembered, and a right match found in the same
	 * call is then neither selected nor stored. A message box appears only when neither side
	 * matches.
	 */
	protected void doSearch() {
		if (ruleDiffNode == null) {
			return;
		}
		SearchLog search = new SearchLog(searchParams);
		if (lastMatchLeft == null) {
			lastMatchLeft = (LogNode) ruleDiffNode.getLeft().get(ROOT_NODE);
		}
		if (lastMatchRight == null) {
			lastMatchRight = (LogNode) ruleDiffNode.getRight().get(ROOT_NODE);
		}
		LogNode left = search.findNext(lastMatchLeft);
		LogNode right = search.findNext(lastMatchRight);
		if (left != null) {
			lastMatchLeft = left;
			leftViewer.setSelection(new StructuredSelection(left), true);
		} else if (right != null) {
			lastMatchRight = right;
         rightViewer.setSelection(new StructuredSelection(right), true);
		} else {
			MessageBox msg = new MessageBox(getViewSite().getShell(), SWT.ICON_INFORMATION);
			msg.setMessage("No messages matched your search criteria");
			msg.setText("Log Search");
			msg.open();
		}
	}

	/**
	 * Lists the periods as "(name) description" in array order. The counter always equals i, so
	 * the entry whose text equals the current item text is selected; when none matches, the combo
	 * starts with no selection.
	 */
	private Combo createPeriodList(Composite parent, String currentPeriod, LogData.Entry[] periods) {
		Combo list = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		int selection = 0;
		for (int i = 0; i < periods.length; i++) {
			String descr = "(" + periods[i].getName() + ") " + periods[i].getDescription();
			list.add(descr);
			if (currentPeriod.equals(descr)) {
				list.select(selection);
			}
			selection++;
		}
		return list;
	}

	/**
	 * Returns without touching the trees when a path is null or either file has no period entries.
	 * The left fields are assigned before the right file is checked, so after such a return leftPd
	 * and leftPeriods can already hold the new file.
	 */
	private void setInput(String leftFile, String rightFile) {
		if (leftFile == null) {
			return;
		}
		leftPd = new LogData(leftFile);
		leftPeriods = leftPd.getEntriesByType("period");
		if (leftPeriods.length == 0) {
			return;
		}
		if (rightFile == null) {
			return;
		}
		rightPd = new LogData(rightFile);
		rightPeriods = rightPd.getEntriesByType("period");
		if (rightPeriods.length == 0) {
			return;
		}
		try {
			// Only the first period of each file is compared at first; the other periods are
			// reached through the combo on the first tree item.
			leftRoot = new LogRangeComparator(((LogData.Period) leftPeriods[0]).getRoot());
			rightRoot = new LogRangeComparator(((LogData.Period) rightPeriods[0]).getRoot());
		} catch (RuntimeException e) {
			return;
		}
		LogNode root = (LogNode) leftRoot.get(ROOT_NODE);
		LogNode left = root;
		root = (LogNode) rightRoot.get(ROOT_NODE);
		LogNode right = root;
		setInput(left, right);
	}

	/**
	 * Picks the child types for each node level: schemas and then functions under a period, wage
	 * types under a function, rules under a wage type and operations under a rule. Any other node
	 * type gets null.
	 */
	private List getChildren(LogNode node) {
		List res = null;
		if (node instanceof PeriodNode) {
			res = node.getChildrenByType("Schema");
			res.addAll(node.getChildrenByType("Function"));
		} else if (node instanceof FunctionNode) {
			res = node.getChildrenByType("WageType");
		} else if (node instanceof WageTypeNode) {
			res = node.getChildrenByType("Rule");
		} else if (node instanceof RuleNode) {
			res = node.getChildrenByType("Operation");
		}  
		return res;
	}

	/**
	 * Records both nodes and builds one RangeDiffNode from a comparator for each side. Both
	 * viewers get the same diff node as input, and each provider reads its own side of it. Both
	 * scroll bars return to the top, and the table pane is hidden because the old selection no
	 * longer applies.
	 */
	private void setInput(LogNode left, LogNode right) {
		leftNode = left;
		rightNode = right;
		List leftList = getChildren(leftNode);
		leftList.add(0, leftNode);
		List rightList = getChildren(rightNode);
		rightList.add(0, rightNode);
		ruleDiffNode = new RangeDiffNode(new LogRangeComparator(leftNode, false),
				new LogRangeComparator(rightNode, false));
		if (ruleDiffNode.getRanges() != null) {
			leftViewer.setInput(ruleDiffNode);
			rightViewer.setInput(ruleDiffNode);
			ScrollBar lb = leftViewer.getTree().getVerticalBar();
			lb.setSelection(0);
			ScrollBar rb = rightViewer.getTree().getVerticalBar();
			rb.setSelection(0);
		}
		hideTablesBar();
	}


	/**
	 * Reuses the tab registered under the same label, so a table that appears again keeps its tab.
	 * Otherwise it builds the item, its composite and a TableTab wired to the shared filter, and
	 * registers the tab under the label.
	 */
	private TableTab createTab(String tabName) {
		TableTab tab = tabMap.get(tabName);
		if (tab == null) {
			CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
			tabItem.setText(tabName);
			Composite composite = new Composite(tabFolder, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			composite.setLayout(layout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			tabItem.setControl(composite);
			tab = new TableTab(tabFolder, tabItem);
			tab.addFilter(filter);
			tab.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			tabMap.put(tabName, tab);
		}
		return tab;
	}

	/**
	 * A tab whose item is already disposed is left in tabMap unchanged.
	 */
	private void removeTab(String tabName) {
		TableTab tab = tabMap.get(tabName);
		if (tab != null && tab.getTabItem() != null) {
			if (tab.getTabItem().isDisposed()) {
				return;
			}
			tab.close();
			tab.getTabItem().dispose();
			tabMap.remove(tabName);
		}
	}

	/**
	 * Runs in the UI thread as a WorkbenchJob. Its tab list holds every left table plus each right
	 * table that has no left table of the same name and type. Example: left holds T1 input and T2
	 * output, right holds T1 input and T3 input; this gives T1(I), T2(O) and T3(I), where T3 has
	 * no left table and so gets the warning icon. Afterwards any tab not produced in this run is
	 * removed, and the first tab is activated.
	 */
	private void createTabs(final List leftTables, final List rightTables) {
		WorkbenchJob job = new WorkbenchJob("Creating tabs") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// -1 is IProgressMonitor.UNKNOWN, so the progress shown has no fixed amount of
				// work.
				monitor.beginTask("PayrollLogDiffView.CreatTabs", -1);
				Set<String> used = new HashSet<String>();
				List tables = new ArrayList(leftTables);
				for (Object table : rightTables) {
					if (findTable(leftTables, (LogTable) table) == null) {
						tables.add(table);
					}
				}
				for (int i = 0; i < tables.size(); i++) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					LogTable table = (LogTable) tables.get(i);
					LogTable leftTable = findTable(leftTables, table);
					LogTable rightTable = findTable(rightTables, table);
					String tabName = table.getName();
					if (table.getType().equals("input")) {
						tabName = tabName + "(I)";
					} else {
						tabName = tabName + "(O)";
					}
					TableTab tab = createTab(tabName);
					tab.setDiffTable(leftTable, rightTable);
					// The plain table icon appears only when the left table exists and equals the
					// right one; all other tabs get the warning icon.
					if (leftTable == null || !leftTable.equals(rightTable)) {
						tab.getTabItem().setImage(DebuggerPlugin.getDefault().getImageRegistry().get("Table.Warning"));
					} else {
						tab.getTabItem().setImage(DebuggerPlugin.getDefault().getImageRegistry().get("Table"));
					}
					used.add(tabName);
					monitor.worked(1);
				}
				// getItems returns a copy taken before any removal, so disposing items inside the
				// loop leaves the array intact; entries already disposed are skipped.
				CTabItem[] tabItems = tabFolder.getItems();
				if (tabItems == null) {
					monitor.done();
					return Status.OK_STATUS;
				}
				int count = tabItems.length;
				for (int i = count - 1; i >= 0; i--) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					CTabItem tabItem = tabItems[i];
					if (tabItem == null || tabItem.isDisposed()) {
						continue;
					}
					String tabName = tabItem.getText();
					if (used.contains(tabName)) {
						continue;
					}
					removeTab(tabItem.getText());
					monitor.worked(1);
				}
				// CTabFolder.getItem(0) throws IllegalArgumentException when the folder has no
				// tabs left; the catch below absorbs that case and any failure while activating.
				try {
					CTabItem tabItem = tabFolder.getItem(0);
					if (tabItem == null || tabItem.isDisposed()) {
						monitor.done();
						return Status.OK_STATUS;
					}
					TableTab tab = tabMap.get(tabItem.getText());
					if (tab == null) {
						monitor.done();
						return Status.OK_STATUS;
					}
					tab.activate();
				} catch (Throwable e) {
					// nothing to do
				}
				monitor.done();
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	// the table of the same name and kind (input/output) in tables, or null
	private static LogTable findTable(List tables, LogTable table) {
		for (Object other : tables) {
			if (((LogTable) other).getName().equals(table.getName()) && ((LogTable) other).getType().equals(table.getType())) {
				return (LogTable) other;
			}
		}
		return null;
	}

	// a node's input then output tables, in a new list
	private static List getTables(LogRangeComparator.NodeWithParameters node) {
		List tables = new ArrayList();
		if (node.getInput() != null) {
			tables.addAll(node.getInput());
		}
		if (node.getOutput() != null) {
			tables.addAll(node.getOutput());
		}
		return tables;
	}

	/**
	 * Builds a path such as "F => W => N" for the status line. It starts with the node's name and
	 * prepends each ancestor's name, stopping before the topmost ancestor. Example: with period P,
	 * function F, wage type W and node N, the loop adds W and then F and stops at P, whose parent
	 * is null. The node is expected to have a parent.
	 */
	private void updateStatusBar(LogRangeComparator.NodeWithParameters node) {
		StringBuilder bc = new StringBuilder();
		bc.insert(0, node.getName());
		LogNode logNode = node.getParent();
		while (logNode.getParent() != null) {
			bc.insert(0, logNode.getName() + " => ");
			logNode = logNode.getParent();
		}
		IStatusLineManager statusBar = getViewSite().getActionBars().getStatusLineManager();
		statusBar.setMessage(bc.toString());
	}

	/**
	 * Hides the pane when either side lacks a node or neither side has a table. Otherwise the pane
	 * is shown at once while the tabs are filled by a job that runs later, and the status line
	 * shows the left node's path.
	 */
	private void setTableViewerInput(LogRangeComparator.NodeWithParameters leftNode,
			LogRangeComparator.NodeWithParameters rightNode) {
		if (leftNode == null || rightNode == null) {
			hideTablesBar();
			return;
		}
		List leftTables = getTables(leftNode);
		List rightTables = getTables(rightNode);
		if (leftTables.size() == 0 && rightTables.size() == 0) {
			hideTablesBar();
			return;
		}
		// createTabs only schedules its job, so the tabs may still hold the previous node's tables
		// when the pane appears.
		createTabs(leftTables, rightTables);
		updateStatusBar(leftNode);
		showTablesBar();
	}

	/**
	 * The right tree leads: the left tree is set to the right tree's top item, and the left bar
	 * takes the right bar's position.
	 */
	private void syncScrolling() {
		ScrollBar lb = leftViewer.getTree().getVerticalBar();
		ScrollBar rb = rightViewer.getTree().getVerticalBar();
		TreeItem item = rightViewer.getTree().getTopItem();
		leftViewer.getTree().setTopItem(item);
		lb.setSelection(rb.getSelection());
	}

	/**
	 * One provider object serves as both content and label provider for a side, so its
	 * showingChildrenChanges flag and its diff node apply to both roles. Every tree expands fully
	 * on input.
	 */
	private TreeViewer createTreeViewer(final Composite parent, int whichSide) {
		Tree tree = new Tree(parent, SWT.FULL_SELECTION);
		final TreeViewer viewer = new TreeViewer(tree);
		PayrollLogDiffTreeContentAndLabelProvider prov = new PayrollLogDiffTreeContentAndLabelProvider(whichSide);
		viewer.setContentProvider(prov);
		viewer.setLabelProvider(prov);

		viewer.setUseHashlookup(false);
		viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		viewer.getTree().addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}

			// Any click expands the whole tree with redraw switched off, so it repaints once, and
			// then realigns the left tree with the right one.
			public void mouseDown(MouseEvent e) {
				viewer.getTree().setRedraw(false);
				viewer.expandAll();
				viewer.getTree().setRedraw(true);
				syncScrolling();
			}

			public void mouseUp(MouseEvent e) {
			}
		});
		// suppress keyboard input on the tree
		viewer.getTree().addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				event.doit = false;
			}
		});

		return viewer;
	}

	/**
	 * Clearing the maximized control shows the table pane, which is then given 30 percent of the
	 * height against 70 for the trees.
	 */
	private void showTablesBar() {
		verticalDivider.setMaximizedControl(null);
		verticalDivider.setWeights(new int[] { 70, 30 });
	}

	private void hideTablesBar() {
		verticalDivider.setMaximizedControl(horizontalDivider);
	}

	public void setFocus() {
	}

	/**
	 * Draws one side of the shared RangeDiffNode. getElements stores that diff node in the
	 * inherited diffNode field, which getChildren and getBackground read later, so it must run
	 * before them.
	 */
	class PayrollLogDiffTreeContentAndLabelProvider extends RangeDiffContentAndLabelProvider implements
			ITreeContentProvider {
		int whichSide;
		boolean showingChildrenChanges = false;

		public PayrollLogDiffTreeContentAndLabelProvider(int side) {
			whichSide = side;
		}

		/**
		 * Returns only that side's root diff info, and an empty array for any other input.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof IRangeDiffNode) {
				diffNode = (IRangeDiffNode) inputElement;
				IRangeDiffInfo rootNode;
				if (whichSide == RIGHT) {
					rootNode = diffNode.getRightInfo(ROOT_NODE);
				} else {
					rootNode = diffNode.getLeftInfo(ROOT_NODE);
				}
				return new Object[] { rootNode };
			}
			return new Object[] {};
		}
		
		public String getText(Object inputElement) {
			Object element = inputElement;
			if (inputElement instanceof IRangeDiffInfo) {
				IRangeDiffInfo diff = (IRangeDiffInfo) inputElement;
				element = diff.getData();
			}
			if (element instanceof LogNode) {
				LogNode el = (LogNode) element;
				StringBuilder sb = new StringBuilder();
				// A node with an empty name shows its class name.
				sb.append(el.getName().length() > 0 ? el.getName() : el.getClass().getName());
				return sb.toString();
			}
			return super.getText(element);
		}

		/**
		 * Returns one empty RangeDiffInfo for each line that the parent's diff info reports as
		 * removed below it, followed by the parent's children in order, each wrapped in this
		 * side's diff info when there is one and left as a bare node otherwise. Example: 2 removed
		 * lines and 3 children give 5 elements, the first two empty.
		 */
		public Object[] getChildren(Object parentElement) {
			IRangeDiffInfo diff = null;
			if (parentElement instanceof IRangeDiffInfo) {
				diff = (IRangeDiffInfo) parentElement;
				parentElement = diff.getData();
			}
			ArrayList children = new ArrayList();
			if (parentElement instanceof LogNode) {
				LogNode node = (LogNode) parentElement;
				children.addAll(Arrays.asList(node.getChildren()));
			}
			ArrayList res = new ArrayList();
			if (diff != null) {
				int deletedLines = diff.getRemovedLinesBelow();
				for (int i = 0; i < deletedLines; i++) {
					res.add(new RangeDiffInfo());
				}
			}
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				LogNode node = (LogNode) iter.next();
				IRangeDiffInfo diffInfo;
				if (whichSide == RIGHT) {
					diffInfo = diffNode.getRightInfo(node);
				} else {
					diffInfo = diffNode.getLeftInfo(node);
				}
				if (diffInfo != null) {
					res.add(diffInfo);
				} else
					res.add(node);
			}
			return res.toArray();
		}

		/**
		 * Only bare LogNode elements report a parent; diff-info elements give null.
		 */
		public Object getParent(Object element) {
			if (element instanceof LogNode) {
				return ((LogNode) element).getParent();
			}
			return null;
		}

		/**
		 * Every element reports children, so each item shows an expander even when getChildren
		 * returns none.
		 */
		public boolean hasChildren(Object element) {
			return true;
		}
		
		/**
		 * While data changes are shown, an item of change type 0 is compared with its paired node
		 * on the other side, found with the same offset rule as in handleTreeSelection; when
		 * equals(other, true) reports a difference the item gets DATA_CHANGED_BGCOLOR. Example:
		 * with right start 4 and left start 7, a right node at index 5 is compared with left index
		 * 8.
		 */
		public Color getBackground(Object element) {
			if (!isShowingChildrenChanges()) {
				return super.getBackground(element);
			}
			if (element == null) {
				return super.getBackground(element);
			}
			if (element instanceof IRangeDiffInfo) {
				IRangeDiffInfo diffInfo = (IRangeDiffInfo) element;
				if (diffInfo.getData() == null) {
					return super.getBackground(element);
				}
				if (diffInfo.getChangeType() == 0) {
					LogNode node = (LogNode) diffInfo.getData();
					LogNode otherNode;
					if (whichSide == RIGHT) {
						int offset = diffNode.getRight().indexOf(node) - diffInfo.getDifference().rightStart();
						otherNode = (LogNode) diffNode.getLeft().get(diffInfo.getDifference().leftStart() + offset);
					} else {
						int offset = diffNode.getLeft().indexOf(node) - diffInfo.getDifference().leftStart();
						otherNode = (LogNode) diffNode.getRight().get(diffInfo.getDifference().rightStart() + offset);
					}
					if (node != null && otherNode != null && !node.equals(otherNode, true)) {
						return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(DATA_CHANGED_BGCOLOR);
					}
				}
			}
			return super.getBackground(element);
		}

		// JFace 3.3 asks a tree without columns for the colour of column 0
		public Color getBackground(Object element, int columnIndex) {
			return getBackground(element);
		}
		
		public boolean isShowingChildrenChanges() {
			return showingChildrenChanges;
		}

		/**
		 * Fires a label change only when the flag actually changes; the event makes the tree
		 * repaint, so the new backgrounds appear.
		 */
		public void setShowingChildrenChanges(boolean newVal) {
			if (showingChildrenChanges == newVal) {
				return;
			}
			showingChildrenChanges = newVal;
			fireLabelProviderChanged(new LabelProviderChangedEvent(this));
		}
	}

	/**
	 * Renders one side of a table diff whose rows are two-element arrays, with the left entry at
	 * LEFT and the right one at RIGHT.
	 */
	class PayrollLogDiffTableContentAndLabelProvider extends RangeDiffContentAndLabelProvider {
		int whichSide;
		boolean showingChildrenChanges = false;

		public PayrollLogDiffTableContentAndLabelProvider(int side) {
			whichSide = side;
		}

		/**
		 * For a row pair it returns this side's cell value for the column; a null cell shows as
		 * "null" because of the string concatenation. Other elements are passed to the superclass
		 * with the side number as the column index.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof Object[]) {
				element = ((Object[]) element)[whichSide];
				if (element instanceof IRangeDiffInfo) {
					element = ((IRangeDiffInfo) element).getData();
				}
				if (element instanceof TableRangeComparator.RowNode) {
					TableRangeComparator.RowNode node = (TableRangeComparator.RowNode) element;
					Object[] vals = node.getChildren();
					return vals[columnIndex] + "";
				}
			}
			if (element == null) {
				return null;
			}
			return super.getColumnText(element, whichSide);
		}

		/**
		 * For a row pair whose two rows differ, a column whose values differ gets
		 * CELL_CHANGED_BGCOLOR and the row's other columns get DATA_CHANGED_BGCOLOR. Example: [A,
		 * 1] against [A, 2] marks column 1 as the changed cell and column 0 as part of a changed
		 * row.
		 */
		public Color getBackground(Object element, int columnIndex) {
			if (element == null) {
				return super.getBackground(element, whichSide);
			}

			if (element instanceof Object[]) {
				Object[] diffs = (Object[]) element;
				// Both array entries are cast to IRangeDiffInfo, so row pairs must hold diff infos
				// rather than bare rows.
				IRangeDiffInfo diffInfo = (IRangeDiffInfo) diffs[whichSide];
				if (diffInfo.getData() == null) {
					return super.getBackground(diffInfo);
				}
				TableRangeComparator.RowNode leftRow = (TableRangeComparator.RowNode) ((IRangeDiffInfo) diffs[0]).getData();
				TableRangeComparator.RowNode rightRow = (TableRangeComparator.RowNode) ((IRangeDiffInfo) diffs[1]).getData();
				if (leftRow != null && rightRow != null && !leftRow.equals(rightRow)) {
					Object[] vals1 = leftRow.getChildren();
					Object[] vals2 = rightRow.getChildren();
					if (!vals1[columnIndex].equals(vals2[columnIndex])) {
						return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(CELL_CHANGED_BGCOLOR);
					}
					return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(DATA_CHANGED_BGCOLOR);
				}
			}
			return super.getBackground(element, whichSide);
		}
	}

	interface WageTypeColumn {
		public static final String ID = "LGART";
		public static final String RATE = "BETPE";
		public static final String NUMBER = "ANZHL";
		public static final String AMOUNT = "BETRG";
		public static final String RATE_CURRENCY = "RTE_CURR";
		public static final String AMOUNT_CURRENCY = "AMT_CURR";
	}

	/**
	 * Holds one search's criteria. The parameter type chooses what a node must match: type 1 tests
	 * function nodes, type 2 operation nodes and type 0 the wage-type tables of nodes that have
	 * parameters.
	 */
	class SearchLog {
		FilterParameters params;
		private Pattern matcher = null;
		double doubleValue;
		int compareOperator = 0;

		static final int EQ = 0;
		static final int GR = 1;
		static final int LS = 2;
		static final int GREQ = 3;
		static final int LSEQ = 4;
		static final int NE = 5;
		OpParser opParser = null;
		ProjectEnvironment projectEnvironment = null;
		private FilterProcessor filterProcessor = null;
		private String[] wageTypeTableNames;

		public SearchLog(FilterParameters params) {
			this.params = params;
			filterProcessor = new FilterProcessor(params);
			// The "WageTypes" property names the wage-type tables as a comma-separated list, split
			// here into single names.
			String text = DebuggerPlugin.getDefault().getProperty("WageTypeTables");
			wageTypeTableNames = Utilities.getSegments(text, ",");

		}

		/**
		 * Table names must match one of the configured names exactly; with no configured names no
		 * table matches.
		 */
		private boolean isWageTypeTable(LogTable table) {
			if (wageTypeTableNames == null) {
				return false;
			}
			for (int j = 0; j < wageTypeTableNames.length; j++) {
				if (table.getName().equals(wageTypeTableNames[j])) {
					return true;
				}
			}
			return false;
		}

		// a wage type table matches only if every row passes the filter
		private boolean matchWageType(LogTable table) {
			// Tables outside the configured list and empty tables never match.
			if (!isWageTypeTable(table)) {
				return false;
			}
			FilterParameters.WageType wtparams = (FilterParameters.WageType) params.getParameters();
			List rows = table.getRows();
			if (rows.size() == 0) {
				return false;
			}
			Iterator iter = rows.iterator();
			while (iter.hasNext()) {
				LogTable.Row item = (LogTable.Row) iter.next();
				WageTypeView.WageType wt = new WageTypeView.WageType(table, item);
				if (!filterProcessor.filterWageType(wt, wtparams)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Wraps the operation's XML node name and its "description" attribute in a
		 * WageTypeView.Operation for the filter processor.
		 */
		private boolean matchOperation(OperationNode item) {
			FilterParameters.Operation opparams = (FilterParameters.Operation) params.getParameters();
			WageTypeView.Operation operation = new WageTypeView.Operation(WageTypeView.XmlHelper.getNodeName(item.getNode()),
					item.getNode().getAttribute("description"));
			return filterProcessor.filterOperation(operation, opparams);
		}

		/**
		 * Wraps the function's XML node name and its "description" attribute in a
		 * WageTypeView.Function for the filter processor.
		 */
		private boolean matchFunction(FunctionNode item) {
			FilterParameters.Function fuparams = (FilterParameters.Function) params.getParameters();
			WageTypeView.Function function = new WageTypeView.Function(WageTypeView.XmlHelper.getNodeName(item.getNode()),
					item.getNode().getAttribute("description"));
			return filterProcessor.filterFunction(function, fuparams);
		}

		/**
		 * Tests the given node first and then searches its children in order, depth first,
		 * returning the first match in pre-order. With type 0, input tables are checked before
		 * output tables. Null parameters skip every test, so the walk finds nothing.
		 */
		public LogNode findNext(LogNode node) {
			if (params != null && params.getType() == 1 && node instanceof FunctionNode) {
				FunctionNode tnode = (FunctionNode) node;
				if (matchFunction(tnode)) {
					return node;
				}
			}
			if (params != null && params.getType() == 2 && node instanceof OperationNode) {
				OperationNode tnode = (OperationNode) node;
				if (matchOperation(tnode)) {
					return node;
				}
			}
			if (params != null && params.getType() == 0 && node instanceof NodeWithParameters) {
				NodeWithParameters tnode = (NodeWithParameters) node;
				List input = tnode.getInput();
				if (input != null && !input.isEmpty()) {
					Iterator iter = input.iterator();
					while (iter.hasNext()) {
						LogTable table = (LogTable) iter.next();
						if (matchWageType(table)) {
							return node;
						}
					}
				}
				List output = tnode.getOutput();
				if (output != null && !output.isEmpty()) {
					Iterator iter = output.iterator();
					while (iter.hasNext()) {
						LogTable table = (LogTable) iter.next();
						if (matchWageType(table)) {
							return node;
						}
					}
				}
			}
			// DFS search
			Object[] children = node.getChildren();
			for (int i = 0; i < children.length; i++) {
				LogNode res = findNext((LogNode) children[i]);
				if (res != null) {
					return res;
				}
			}
			return null; // no match found
		}
	}
}
