/*
 * Base for a collapsible form section in the wage type editor. The constructor builds the section,
 * registers it with the page's managed form and calls createContent, which puts a grid-layout body
 * in the section and asks the subclass for its viewer. refresh reloads that viewer from dataSource
 * while the part is stale. setConfigurations records the period that the inner label decorator
 * hands out.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.util.IPeriod;

import java.util.Collection;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class BaseSectionPart extends SectionPart {
	protected Collection dataSource;

	protected IPeriod period;

	protected Composite parent;

	protected FormPage page;

	protected StructuredViewer viewer;

	protected WageTypeEditor editor;

	/**
	 * Constructor
	 * 
	 * @param page
	 * @param parent
	 */
	public BaseSectionPart(final FormPage page, Composite parent) {
		// Default style is a twistie section that starts expanded.
		this(page, parent, ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
	}

	/**
	 * Constructor with style
	 * 
	 * @param page
	 * @param parent
	 * @param style
	 */
	public BaseSectionPart(final FormPage page, Composite parent, int style) {
		super(parent, page.getEditor().getToolkit(), style);
		initialize(page.getManagedForm());

		this.page = page;
		this.parent = parent;
		// The page's editor must be a WageTypeEditor, or this cast throws ClassCastException.
		editor = (WageTypeEditor) page.getEditor();
		// This runs before any subclass constructor body, so createViewer cannot rely on fields
		// the subclass sets in its own constructor.
		createContent();
	}

	protected void createContent() {

		Section section = getSection();
		FormToolkit toolkit = editor.getToolkit();
		Composite body = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		body.setLayout(layout);
		viewer = createViewer(body, toolkit);
		section.setClient(body);

	}

	protected abstract StructuredViewer createViewer(Composite parentComposite, FormToolkit toolkit);

	@SuppressWarnings("unchecked")
	public void refresh() {
		if (isStale()) {

			// The viewer is skipped when it is missing or its control is disposed, but
			// super.refresh still runs.
			if (!(viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed())) {
				// Redraw stays off while the input is cleared and replaced, then is turned back
				// on.
				viewer.getControl().setRedraw(false);
				if (viewer.getContentProvider() instanceof PayrollContentProvider) {
					((PayrollContentProvider) viewer.getContentProvider()).clearInput();
				}
				viewer.setInput(dataSource);
				viewer.getControl().setRedraw(true);
			}
		}
		super.refresh();

	}

	public void setConfigurations(IConfiguration cfg) {
		// The one configuration serves as the current configuration, the compared configuration
		// and the period, with no diff shown.
		setConfigurations(cfg, cfg, cfg, false);
	}

	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period) {
		setConfigurations(cfg, mCfg, period, true);
	}

	/**
	 * Only the period is stored here; the configurations and showDiff are not used.
	 */
	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period, boolean showDiff) {
		this.period = period;
	}

	protected class TableLabelDecorator extends WageTypeEditorLabelDecorator {

		public TableLabelDecorator(WageTypeEditor editor) {
			super(editor);
		}

		/**
		 * @see com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditorLabelDecorator#getPeriod(com.sap.rnz.payrollconfigurator.PayrollTreeNode)
		 */
		protected IPeriod getPeriod(PayrollTreeNode node) {
			// Every node gets the section's single period rather than its own.
			return BaseSectionPart.this.period;
		}

	}
}
