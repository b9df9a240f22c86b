/*
 * Base for wage type valuation sections that show their entries in a two-column table tree: a
 * narrow blank first column and a second column with the decorated label and image. createViewer
 * builds the viewer and wires it to the shared editor. Selections set the editor's focus element
 * and put a diff explanation on the status line, and expanding or collapsing rows reflows the
 * form. The section is its own ICellModifier, and only column 1 gets a cell editor. Subclasses
 * supply getValue, canModify and modify, and replace the placeholder combo editor with real
 * choices.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.valuation;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.editors.wagetype.BaseSectionPart;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditorLabelDecorator;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.util.IPeriod;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableTreeViewer;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableTree;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class ClassSectionPart extends BaseSectionPart implements
		ICellModifier {

	/**
	 * Created only by createToolbar and released in dispose; null whenever no toolbar exists.
	 */
	protected ToolBarManager toolbarManager;
	/**
	 * Assigned in createViewer and shared with the label provider, so setConfigurations can switch
	 * diff marking without rebuilding the viewer.
	 */
	protected TableLabelDecorator labelDecorator;

	/**
	 * Maps the decorating label provider onto table columns: column 0 stays blank, and every other
	 * column index gets the element's decorated text and image.
	 */
	class TableLabelProvider extends WageTypeDecoratingLabelProvider implements
			ITableLabelProvider {
		public TableLabelProvider(WageTypeEditorLabelDecorator decorator) {
			super(new PayrollLabelProvider(), decorator);
		}

		/**
		 * Column 0 is the 21-pixel spacer built in createColumns, so it gets no image.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0)
				return null;
			return getImage(element);
		}

		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0)
				return "";
			return getText(element);
		}
	}

	public ClassSectionPart(FormPage page, Composite parent) {
		super(page, parent);
	}

	/**
	 * The manager's items are removed and its control disposed before the field is nulled, so a
	 * second dispose call skips this block.
	 */
	public void dispose() {
		if (toolbarManager != null) {
			toolbarManager.removeAll();
			toolbarManager.dispose();
			toolbarManager = null;
		}
		super.dispose();
	}

	/**
	 * Puts Expand and Collapse push buttons in the section title bar and paints the title bar
	 * white, with the toolbar background and foreground copied from it so they blend in.
	 */
	private void createToolbar() {
		Section section = getSection();
		section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault()
				.getColorManager().getColor(new RGB(255, 255, 255)));
		section
				.setTitleBarGradientBackground(PayrollconfiguratorPlugin
						.getDefault().getColorManager().getColor(
								new RGB(255, 255, 255)));
		toolbarManager = new ToolBarManager(SWT.FLAT);
		ToolBar toolbarControl = toolbarManager.createControl(section);
		toolbarControl.setBackground(section.getTitleBarBackground());
		toolbarControl.setForeground(section.getTitleBarForeground());
		// The toolbar control becomes the section's text client, which places it in the title bar
		// next to the "Averages"-style heading text.
		section.setTextClient(toolbarManager.getControl());
		IAction expandAll = new Action("Expand", IAction.AS_PUSH_BUTTON) {

			// The cast holds because createViewer returns a TableTreeViewer. Expanding all rows
			// changes the table height, so the form must reflow to show them.
			public void run() {
				((TableTreeViewer) viewer).expandAll();
				getManagedForm().reflow(true);
			}
		};
		expandAll.setToolTipText("Expand all");
		expandAll
				.setImageDescriptor(PayrollconfiguratorPlugin.EXPAND_ALL_ICON);
		toolbarManager.add(expandAll);

		IAction collapseAll = new Action("Collapse", IAction.AS_PUSH_BUTTON) {

			public void run() {
				((TableTreeViewer) viewer).collapseAll();
				getManagedForm().reflow(true);
			}
		};
		collapseAll.setToolTipText("Collapse all");
		collapseAll
				.setImageDescriptor(PayrollconfiguratorPlugin.COLLAPSE_ALL_ICON);
		toolbarManager.add(collapseAll);

		toolbarManager.update(true);
	}

	/**
	 * Two unnamed columns and a hidden header give the viewer the look of a plain tree with a
	 * leading spacer column.
	 */
	private void createColumns(Table table) {
		new TableColumn(table, SWT.NONE);
		new TableColumn(table, SWT.NONE);
		TableLayout tlayout = new TableLayout();
		// Fixed 21-pixel first column, matching the blank text and null image the label provider
		// returns for column 0.
		tlayout.addColumnData(new ColumnPixelData(21));
		// Weight 90 with a 300-pixel minimum and resizable, so the second column takes the
		// remaining width.
		tlayout.addColumnData(new ColumnWeightData(90, 300, true));
		table.setLayout(tlayout);
		table.setHeaderVisible(false);
	}

	/**
	 * Builds the single-selection, full-row TableTree, adapts it to the form toolkit and lets it
	 * fill horizontally. It then attaches the label and content providers, the listeners and the
	 * cell editing setup, and returns the viewer.
	 */
	protected StructuredViewer createViewer(Composite parent, FormToolkit toolkit) {
		// Create TableTree and TableTreeViewer
		int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.FLAT;
		TableTree tableTree = new TableTree(parent, style);
		toolkit.adapt(tableTree, true, false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		tableTree.setLayoutData(gd);
		createColumns(tableTree.getTable());
		
		TableTreeViewer viewer = new TableTreeViewer(tableTree);
		// The decorator is given the section's editor, which it needs to mark rows.
		labelDecorator = new TableLabelDecorator(editor);
		viewer.setLabelProvider(new TableLabelProvider(labelDecorator));
		viewer.setContentProvider(new PayrollContentProvider(false, true));
		// Post-selection events arrive after the selection has settled, so rapid keyboard moves do
		// not trigger work on every step.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				if (!(event.getSelection() instanceof IStructuredSelection))
					return;
				IStructuredSelection sel = (IStructuredSelection) event
						.getSelection();
				Object el = sel.getFirstElement();
				if (!(el instanceof PayrollTreeNode))
					return;

				// Any selected PayrollTreeNode updates the editor's focus element, even when the
				// event does not come from this section's viewer.
				editor.setFocusElement(((PayrollTreeNode) el).getValue());
				
				// Compares against the section's viewer field, not the local variable. Only
				// selections from that viewer update the status line.
				if (event.getSource() != ClassSectionPart.this.viewer)
					return;
				
				if (!(el instanceof IAdaptable))
					return;
				// Nodes that do not adapt to ILightWeightJavaElement leave the status line
				// unchanged.
				ILightWeightJavaElement element = (ILightWeightJavaElement) ((IAdaptable) el)
						.getAdapter(ILightWeightJavaElement.class);
				if (element == null)
					return;
				IStatusLineManager statusBar = editor.getEditorSite().getActionBars().getStatusLineManager();
				statusBar.setMessage(DiffUtils.getDiffExplanation(element, editor.getMainElement().getProject()));
			}
		});
		// Expanding or collapsing a single node changes the number of visible rows, so the form
		// layout is reflowed each time.
		viewer.addTreeListener(new ITreeViewerListener() {

			public void treeCollapsed(TreeExpansionEvent event) {
				getManagedForm().reflow(true);
			}

			public void treeExpanded(TreeExpansionEvent event) {
				getManagedForm().reflow(true);
			}
		});
		// Slot 0 stays null, so the spacer column cannot be edited. Slot 1 holds a combo with one
		// placeholder item until a subclass's canModify swaps in one with the real choices.
		CellEditor[] cellEditors = new CellEditor[2];
		cellEditors[1] = new ComboBoxCellEditor(viewer.getTableTree()
				.getTable(), new String[] { "dummy" }, SWT.FLAT);
		viewer.setCellEditors(cellEditors);
		
		// Property names are the column indexes as strings. Subclasses turn them back into indexes
		// with Integer.parseInt to reach the cell editor array, e.g. "1" selects cellEditors[1].
		viewer.setColumnProperties(new String[] { "0", "1" });
		viewer.setCellModifier(this);
		return viewer;
	}

	/**
	 * labelDecorator is assigned only in createViewer, so this must not run before the viewer has
	 * been created.
	 */
	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period, boolean showDiff) {
		super.setConfigurations(cfg, mCfg, period, showDiff);
		labelDecorator.setShowDiff(showDiff);
	}

}
