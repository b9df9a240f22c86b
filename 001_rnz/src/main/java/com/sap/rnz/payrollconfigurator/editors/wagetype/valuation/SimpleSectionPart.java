/*
 * Shows payroll elements in a single-column table inside a form section and reacts to what the
 * user does with its rows. createViewer builds the table and gives it a decorating label provider,
 * a content provider and two listeners. Opening a row opens the element, or the wage type it
 * belongs to, in an editor. Selecting a row backed by a tree node moves the editor's focus to that
 * node's value. setConfigurations passes the diff flag on to the decorator that createViewer
 * created.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.valuation;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.wagetype.BaseSectionPart;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.wagetype.AverageBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;
import com.sap.rnz.util.IPeriod;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SimpleSectionPart extends BaseSectionPart {

	/**
	 * Assigned in createViewer. setConfigurations dereferences it, so it depends on createViewer
	 * having run first.
	 */
	protected TableLabelDecorator labelDecorator;

	/**
	 * Turns the first selected row into an element to open. A tree node is unwrapped to its value,
	 * and a Java element is looked up through ElementFactory. A valuation or average base is
	 * replaced by the wage type it belongs to.
	 */
	class DependenciesOpenListener implements IOpenListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.IOpenListener#open(org.eclipse.jface.viewers.OpenEvent)
		 */
		public void open(OpenEvent event) {
			if (event.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				Object firstEl = sel.getFirstElement();
				try {
					IElement el = null;
					if (firstEl instanceof PayrollTreeNode) {
						firstEl = ((PayrollTreeNode) firstEl).getValue();
					}
					if (firstEl instanceof IElement) {
						el = (IElement) firstEl;
					} else if (firstEl instanceof IJavaElement) {
						el = ElementFactory.getElement((IJavaElement) firstEl);
					}
					// These checks run one after the other, so opening a base opens its wage type
					// instead of the base itself.
					if (el instanceof ValuationBase) {
						el = ((ValuationBase) el).getWageType();
					}
					if (el instanceof AverageBase) {
						el = ((AverageBase) el).getWageType();
					}
					// A row that resolves to nothing is ignored. The cast throws for an element
					// that is not an IPayrollElement; the catch logs that, like any other failure,
					// instead of passing it on.
					if (el != null) {
						PayrollconfiguratorPlugin.openInEditor((IPayrollElement) el);
					}
				} catch (Exception e) {
					PayrollconfiguratorPlugin.log(e);
				}
			}
		}

	}

	public SimpleSectionPart(FormPage page, Composite parent) {
		super(page, parent);
	}

	/**
	 * Adds one column with weight 100 and a minimum width of 300 pixels, so it takes the full
	 * table width, and hides the headers. createViewer calls this before wrapping the table, so an
	 * override can set up other columns.
	 */
	protected void createColumns(Table table) {
		new TableColumn(table, SWT.NULL);
		TableLayout tlayout = new TableLayout();
		tlayout.addColumnData(new ColumnWeightData(100, 300));
		table.setLayout(tlayout);
		table.setHeaderVisible(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.rnz.payrollconfigurator.editors.wagetype.BaseSectionPart#createViewer(org.eclipse.swt.widgets.Composite,
	 * org.eclipse.ui.forms.widgets.FormToolkit)
	 */
	protected StructuredViewer createViewer(Composite parent, FormToolkit toolkit) {
		// SWT.SINGLE allows only one selected row, which matches both listeners reading only the
		// first selected element.
		Table table = new Table(parent, SWT.SINGLE);
		table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createColumns(table);
		toolkit.adapt(table, false, false);
		TableViewer viewer = new TableViewer(table);
		// Stored in a field so that setConfigurations can later switch its diff display.
		labelDecorator = new TableLabelDecorator(editor);
		viewer.setLabelProvider(new WageTypeDecoratingLabelProvider(new PayrollLabelProvider(), labelDecorator));
		viewer.setContentProvider(new PayrollContentProvider(false, true));
		viewer.addOpenListener(new DependenciesOpenListener());
		// Post-selection events come after the selection has settled. Only rows backed by a
		// PayrollTreeNode change the editor's focus element; other rows leave it as it is.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection sel = (IStructuredSelection) event.getSelection();
					if (sel.getFirstElement() instanceof PayrollTreeNode) {
						editor.setFocusElement(((PayrollTreeNode) sel.getFirstElement()).getValue());
					}
				}
			}
		});
		toolkit.adapt(viewer.getControl(), true, false);
		return viewer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.rnz.payrollconfigurator.editors.wagetype.BaseSectionPart#setConfigurations(com.sap.rnz.payrollconfigurator.model.IConfiguration,
	 * com.sap.rnz.payrollconfigurator.model.IConfiguration, com.sap.rnz.util.IPeriod, boolean)
	 */
	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period, boolean showDiff) {
		super.setConfigurations(cfg, mCfg, period, showDiff);
		// The decorator gets the same showDiff flag that was just passed to the superclass.
		labelDecorator.setShowDiff(showDiff);
	}

}
