/*
 * Builds the collapsible Wage Type Valuations section of the wage type editor and keeps its
 * subsections in step with a chosen configuration or period. createContent lays out a
 * configuration-diff section across two columns, a processing class section on the left, and the
 * evaluation class, cumulation, average and valuation sections on the right. It registers each of
 * them with the managed form. A toolbar dropdown lists the wage type's valuation configurations
 * and, after a separator, its recorded diffs; doAction applies the chosen entry to the wage type
 * and to every subsection. A property listener on the editor and on DiffUtils refills the
 * dropdown, and dispose removes that listener again.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.valuation;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.editors.wagetype.ConfigurationDiffSection;
import com.sap.rnz.payrollconfigurator.editors.wagetype.IPeriodsDropDownListener;
import com.sap.rnz.payrollconfigurator.editors.wagetype.PeriodsDropDown;
import com.sap.rnz.payrollconfigurator.editors.wagetype.PeriodsDropDownActionItem;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Period;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class WageTypeValuations extends SectionPart implements IPeriodsDropDownListener {

	protected FormPage page;
	protected WageTypeEditor editor;
	protected ToolBarManager toolbarManager;
	protected ConfigurationDiffSection confDiffSection;
	protected ProcessingClassSection processingClasses;
	protected EvaluationClassSection evaluationClasses;
	protected CumulationSection cumulations;
	protected AverageSection averages;
	protected ValuationSection valuations;
	/**
	 * The period dropdown. It is null before createToolBar runs and after dispose, and
	 * fillPeriodDropdown checks for both.
	 */
	protected PeriodsDropDown dn;
	/**
	 * Registered with both the editor and DiffUtils in createContent. dispose removes it from
	 * both.
	 */
	protected IPropertyListener propertyListener;
	
	public WageTypeValuations(FormPage page, Composite parent) {
		// TWISTIE and EXPANDED make the section collapsible and open at first.
		super(parent, page.getEditor().getToolkit(), Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED);
		initialize(page.getManagedForm());
		// page and editor must be assigned before createContent, because it reads both. The first
		// dropdown fill, reached through createToolBar, already needs the editor's main element.
		this.page = page;
		this.editor = (WageTypeEditor) page.getEditor();
		createContent();
	}

	/**
	 * Detaches the property listener from the editor and DiffUtils so their later events no longer
	 * refill the dropdown. It then releases and nulls the toolbar and dropdown, which makes any
	 * later fillPeriodDropdown call return at once.
	 */
	public void dispose() {
		super.dispose();
		editor.removePropertyListener(propertyListener);
		DiffUtils.removePropertyListener(propertyListener);
		if (toolbarManager != null) {
			toolbarManager.removeAll();
			toolbarManager.dispose();
			toolbarManager = null;
		}
		if (dn != null) {
			dn.dispose();
			dn = null;
		}
	}

	protected void createContent() {
		Section section = getSection();
		FormToolkit toolkit = editor.getToolkit();
		section.setText("Wage Type Valuations");
		FormColors colors = toolkit.getColors();
		colors.initializeSectionToolBarColors();
		Composite body = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		// Two equal columns: the diff section spans both, and the left and right composites take
		// one column each.
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		body.setLayout(layout);
		confDiffSection = new ConfigurationDiffSection(page, body, WagetypeValuations.class
				.getSimpleName());
		page.getManagedForm().addPart(confDiffSection);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		data.verticalAlignment = SWT.TOP;
		data.horizontalIndent = 5;
		confDiffSection.getSection().setLayoutData(data);

		Composite left = toolkit.createComposite(body);
		layout = new GridLayout();
		left.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.TOP;
		left.setLayoutData(data);
		Composite right = toolkit.createComposite(body);
		layout = new GridLayout();
		right.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.TOP;
		right.setLayoutData(data);

		// Each subsection is added to the managed form so the form manages it along with this
		// part. doAction later updates the same fields.
		processingClasses = new ProcessingClassSection(page, left);
		page.getManagedForm().addPart(processingClasses);
		processingClasses.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		evaluationClasses = new EvaluationClassSection(page, right);
		page.getManagedForm().addPart(evaluationClasses);
		evaluationClasses.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		cumulations = new CumulationSection(page, right);
		page.getManagedForm().addPart(cumulations);
		cumulations.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		averages = new AverageSection(page, right);
		page.getManagedForm().addPart(averages);
		averages.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		valuations = new ValuationSection(page, right);
		page.getManagedForm().addPart(valuations);
		valuations.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The toolbar is created only after every subsection exists, because its first fill
		// already selects an entry through doAction, which updates them all.
		section.setClient(body);
		createToolBar();
		propertyListener = new IPropertyListener() {

			public void propertyChanged(final Object source, final int propId) {
				// The refill runs inside a Runnable passed to executeUI. Property ids 1 and 2
				// trigger it from any source, and 513 only when the source is the editor; all
				// other events are ignored.
				PayrollconfiguratorPlugin.executeUI(new Runnable() {

					public void run() {
						// rebuild the period list when the configurations change
						if (propId == 1) {
							fillPeriodDropdown();
						} else if (propId == 2) {
							fillPeriodDropdown();
						} else if (source == editor && propId == 513) {
							fillPeriodDropdown();
						}
					}
				});
			}

		};
		DiffUtils.addPropertyListener(propertyListener);
		editor.addPropertyListener(propertyListener);
	}

	private void createToolBar() {
		Section section = getSection();
		toolbarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		ToolBar toolbarControl = toolbarManager.createControl(section);
		toolbarControl.setBackground(section.getTitleBarBackground());
		toolbarControl.setForeground(section.getTitleBarForeground());
		toolbarControl.setFont(section.getFont());
		// Places the toolbar in the section title bar, using the title bar's colours and the
		// section's font.
		section.setTextClient(this.toolbarManager.getControl());
		dn = new PeriodsDropDown();
		dn.addListener(this);
		toolbarManager.add(dn.getContributionItem());
		fillPeriodDropdown();
	}

	public void fillPeriodDropdown() {
		// Returns without doing anything before createToolBar has run or after dispose.
		if (dn == null || toolbarManager == null) {
			return;
		}
		WageType wageType = (WageType) editor.getMainElement();
		// The dropdown is rebuilt from scratch on every call.
		dn.clearItems();
		PeriodsDropDownActionItem defaultItem = null;
		for (Iterator iter = wageType.getConfigurations(WagetypeValuations.CONFIGURATION_TYPE).iterator(); iter.hasNext();) {
			IConfiguration cfg = (IConfiguration) iter.next();
			PeriodsDropDownActionItem item = dn.addItem(cfg.getName(), PayrollconfiguratorPlugin.DATES_ICON, cfg);
			// The entry equal to the wage type's current configuration of its type becomes the
			// default and sets the dropdown's icon and text.
			if (wageType.getCurrentConfig(cfg.getConfigurationType()).equals(cfg)) {
				dn.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
				dn.setText(cfg.getName());
				defaultItem = item;
			}
		}
		// Diff entries, which carry a Period in their data, are added after a separator only when
		// at least one diff exists. The diff type picks the entry's icon, and a type other than 1,
		// 2 or 3 adds no entry.
		List<DiffDescriptor> diffs = wageType.getDiffs(WagetypeValuations.CONFIGURATION_TYPE);
		if (diffs != null && diffs.size() > 0) {
			dn.addSeparator();
			for (DiffDescriptor diff : diffs) {
				Period period = (Period) diff.data;
				switch (diff.type) {				
				case 1: {
					dn.addItem(period.toString(), PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON, diff);
					break;
				}
				case 2: {
					dn.addItem(period.toString(), PayrollconfiguratorPlugin.DELETIONS_ONLY_ICON, diff);
					break;
				}
				case 3: {
					dn.addItem(period.toString(), PayrollconfiguratorPlugin.CHANGES_ONLY_ICON, diff);
					break;
				}
				}
			}
		}
		// Applies the default entry if there is one. Otherwise the loop applies only the first
		// item and stops; for example, three configurations with none current select the first.
		// With no items, nothing is applied.
		if (defaultItem != null) {
			doAction(defaultItem);
		} else {
			Collection<PeriodsDropDownActionItem> items = dn.getItems();
			if (items != null) {
				for (Iterator iterator = items.iterator(); iterator.hasNext();) {
					PeriodsDropDownActionItem di = (PeriodsDropDownActionItem) iterator.next();
					doAction(di);
					break;
				}
			}

		}
	}

	public void doAction(PeriodsDropDownActionItem item) {
		WageType wageType = (WageType) editor.getMainElement();
		IConfiguration cfg;
		IConfiguration mCfg = null;
		// A plain configuration entry shows that configuration alone. The model configuration is
		// cleared, and the subsections receive neither a model configuration nor a period.
		if (item.getData() instanceof IConfiguration) {
			cfg = (IConfiguration) item.getData();
			wageType.setCurrentConfig(cfg);
			wageType.removeModelConfig(WagetypeValuations.CONFIGURATION_TYPE);
			dn.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
			confDiffSection.setConfigurations(cfg);
			processingClasses.setConfigurations(cfg);
			evaluationClasses.setConfigurations(cfg);
			cumulations.setConfigurations(cfg);
			averages.setConfigurations(cfg);
			valuations.setConfigurations(cfg);
		} else if (item.getData() instanceof DiffDescriptor) {
			DiffDescriptor descriptor = (DiffDescriptor) item.getData();
			IPeriod period = (IPeriod) descriptor.data;
			// A diff entry looks up the configuration covering the period's start and end dates,
			// first in the wage type and then in its model. Either may be null, and that null is
			// passed on to the subsections.
			cfg = wageType.getConfiguration(WagetypeValuations.CONFIGURATION_TYPE, period.getStartDate(), period.getEndDate());
			if (cfg == null) {
				wageType.removeCurrentConfig(WagetypeValuations.CONFIGURATION_TYPE);
			} else {
				wageType.setCurrentConfig(cfg);
			}
			WageType modelWageType = ((WageType) wageType.getModel());
			if (modelWageType != null) {
				mCfg = modelWageType.getConfiguration(WagetypeValuations.CONFIGURATION_TYPE, period.getStartDate(), period.getEndDate());
			}
			// The dropdown icon shows the additions icon when there is no model configuration and
			// the changes icon when there is one.
			if (mCfg == null) {
				wageType.removeModelConfig(WagetypeValuations.CONFIGURATION_TYPE);
				dn.setImageDescriptor(PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON);
			} else {
				wageType.setModelConfig(mCfg);
				dn.setImageDescriptor(PayrollconfiguratorPlugin.CHANGES_ONLY_ICON);
			}
			confDiffSection.setConfigurations(cfg, mCfg);
			processingClasses.setConfigurations(cfg, mCfg, period);
			evaluationClasses.setConfigurations(cfg, mCfg, period);
			cumulations.setConfigurations(cfg, mCfg, period);
			averages.setConfigurations(cfg, mCfg, period);
			valuations.setConfigurations(cfg, mCfg, period);			
		}
		// The dropdown text follows the chosen entry. The toolbar, form and section are then
		// refreshed and laid out again so the new contents and sizes appear.
		dn.setText(item.getText());
		dn.invalidate();	
		toolbarManager.update(true);
		getManagedForm().reflow(true);
		getSection().layout(true);
	}

	
	
}
