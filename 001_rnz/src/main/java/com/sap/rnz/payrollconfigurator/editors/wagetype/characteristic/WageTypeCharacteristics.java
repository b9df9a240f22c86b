/*
 * Shows one wage type's characteristic settings in a collapsible form section, with read-only
 * checkboxes and text fields grouped into five titled subsections. A periods drop-down in the
 * section toolbar lists the wage type's characteristic configurations, and after a separator its
 * diff entries. Choosing an entry (doAction) sets the wage type's current and model configuration,
 * then fills both the ConfigurationDiffSection and the fields. Each field carries a decoration
 * image from DiffUtils that marks how the current value compares with the model value. Property
 * events from DiffUtils and from the editor rebuild the drop-down, which in turn selects an entry
 * again.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.characteristic;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.editors.wagetype.ConfigurationDiffSection;
import com.sap.rnz.payrollconfigurator.editors.wagetype.IPeriodsDropDownListener;
import com.sap.rnz.payrollconfigurator.editors.wagetype.PeriodsDropDown;
import com.sap.rnz.payrollconfigurator.editors.wagetype.PeriodsDropDownActionItem;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.wagetype.Characteristic;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Period;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class WageTypeCharacteristics extends SectionPart implements
		IPeriodsDropDownListener {

	protected FormPage page;

	protected WageTypeEditor editor;

	protected ToolBarManager toolbarManager;

	/**
	 * Periods drop-down in the toolbar; dispose sets it to null, and fillPeriodDropdown then does
	 * nothing.
	 */
	protected PeriodsDropDown dn;

	/**
	 * Registered with both DiffUtils and the editor in createContent, and removed from both in
	 * dispose.
	 */
	protected IPropertyListener propertyListener;

	DecoratedButton deductionWT;
	DecoratedText minAmount;
	DecoratedText maxAmount;
	DecoratedButton addToTotal;
	DecoratedText icAmount;
	DecoratedText icNumber;
	DecoratedText tlBasicHours;
	DecoratedText nuUnit;
	DecoratedText nuMinNumber;
	DecoratedText nuMaxNumber;
	DecoratedText ivInderictEval;
	DecoratedText ivModuleVar;
	DecoratedText ivRedMethod;
	DecoratedText ivRoundingType;
	DecoratedText ivRoundingDiv;
	DecoratedButton ivRewritable;
	ConfigurationDiffSection confDiffSection;

	/**
	 * Client composites of the five subsections; setConfigurations lays out their parent sections
	 * again after their values change.
	 */
	Composite amtBody;
	Composite icBody;
	Composite tlBody;
	Composite nuBody;
	Composite ivBody;

	/**
	 * Base for a field row whose first grid cell is an image label, used to mark the field's diff
	 * state.
	 */
	private class DecoratedControl {
		Label decoration;

		DecoratedControl() {
			super();
		}

		/**
		 * Tolerates a missing decoration label, so a row with no label gets no image.
		 */
		public void setDecoration(Image img) {
			if (decoration != null)
				decoration.setImage(img);
		}

	};

	/**
	 * A read-only text row. With displayLabel false, no caption is made, labelText is unused, and
	 * the text spans the two columns that a caption and its text would take.
	 */
	private class DecoratedText extends DecoratedControl {
		Label label;
		Text text;
		boolean displayLabel;

		public DecoratedText(FormToolkit toolkit, Composite parent,
				String labelText) {
			this(toolkit, parent, labelText, true);
		}

		public DecoratedText(FormToolkit toolkit, Composite parent,
				String labelText, boolean displayLabel) {
			super();
			decoration = toolkit.createLabel(parent, "");
			this.displayLabel = displayLabel;
			if (displayLabel) {
				label = toolkit.createLabel(parent, labelText);
				text = toolkit.createText(parent, "");
			} else {
				GridData labelData = new GridData();
				labelData.horizontalSpan = 2;
				text = toolkit.createText(parent, "");
				text.setLayoutData(labelData);
			}
			text.setEditable(false);
		}
	};

	/**
	 * A disabled checkbox row: a decoration cell in column one and the checkbox spanning the other
	 * two columns of the three-column subsection grid.
	 */
	private class DecoratedButton extends DecoratedControl {
		Button button;

		public DecoratedButton(FormToolkit toolkit, Composite parent,
				String labelText) {
			super();
			GridData labelData = new GridData(GridData.FILL_HORIZONTAL);
			labelData.horizontalSpan = 1;
			decoration = toolkit.createLabel(parent, "");
			decoration.setLayoutData(labelData);

			labelData = new GridData(GridData.FILL_HORIZONTAL);
			labelData.horizontalSpan = 2;
			button = toolkit.createButton(parent, labelText, SWT.CHECK);
			button.setEnabled(false);
			button.setLayoutData(labelData);
		}

	};

	/**
	 * The super call reads the toolkit from the page because the editor field is not yet set. page
	 * and editor must be assigned before createContent, which uses the toolkit and, through
	 * createToolBar, fills the fields.
	 */
	public WageTypeCharacteristics(FormPage page, Composite parent) {
		super(parent, page.getEditor().getToolkit(), Section.TITLE_BAR
				| Section.EXPANDED | Section.TWISTIE);
		initialize(page.getManagedForm());
		this.page = page;
		this.editor = (WageTypeEditor) page.getEditor();
		createContent();
	}

	/**
	 * Removing the listener from both sources stops later property events from rebuilding a
	 * disposed drop-down. Nulling toolbarManager and dn makes any later fillPeriodDropdown call
	 * return at once.
	 */
	public void dispose() {
		super.dispose();
		DiffUtils.removePropertyListener(propertyListener);
		editor.removePropertyListener(propertyListener);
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

	/**
	 * Builds a titled, expanded, white-titled subsection and returns its client composite. The
	 * three columns hold decoration, caption and value, which the DecoratedText and
	 * DecoratedButton rows fill.
	 */
	private Composite createStandardSection(Composite parent, String name) {
		Section section = editor.getToolkit().createSection(parent,
				Section.EXPANDED | Section.TWISTIE);
		section.setData(new GridData(GridData.FILL_HORIZONTAL));
		section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault()
				.getColorManager().getColor(new RGB(255, 255, 255)));
		section.setTitleBarGradientBackground(PayrollconfiguratorPlugin
				.getDefault().getColorManager()
				.getColor(new RGB(255, 255, 255)));

		section.setText(name);
		Composite cmp = editor.getToolkit().createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginBottom = 10;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.numColumns = 3;
		cmp.setLayout(layout);
		section.setClient(cmp);
		return cmp;
	}

	/**
	 * Body has two equal columns: the diff section spans both, and the subsections sit in a left
	 * column (amount, input combination, time leveling) and a right column (number/unit, indirect
	 * valuation).
	 */
	protected void createContent() {
		Section section = getSection();
		FormToolkit toolkit = editor.getToolkit();
		GridLayout layout;

		section.setText("Wage Type Characteristics");
		FormColors colors = toolkit.getColors();
		colors.initializeSectionToolBarColors();
		Composite body = toolkit.createComposite(section);
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		body.setLayout(layout);

		confDiffSection = new ConfigurationDiffSection(this.page, body,
				Characteristic.class.getSimpleName());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.TOP;
		data.horizontalSpan = 2;
		data.horizontalIndent = 5;
		confDiffSection.getSection().setLayoutData(data);

		// Adding the diff section as a part of the managed form lets the form manage it along with
		// this part.
		this.page.getManagedForm().addPart(confDiffSection);

		Composite left = toolkit.createComposite(body);
		layout = new GridLayout();
		layout.marginLeft = 0;
		layout.marginRight = 0;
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

		amtBody = createStandardSection(left, "Amount");
		deductionWT = new DecoratedButton(toolkit, amtBody,
				"Deduction Wage Type");
		minAmount = new DecoratedText(toolkit, amtBody, "Minimum amount");
		maxAmount = new DecoratedText(toolkit, amtBody, "Maximum amount");
		addToTotal = new DecoratedButton(toolkit, amtBody, "Add To Total");

		icBody = createStandardSection(left, "Input combination");
		icAmount = new DecoratedText(toolkit, icBody, "Amount", false);
		icNumber = new DecoratedText(toolkit, icBody, "Number/unit", false);

		tlBody = createStandardSection(left, "Time Leveling and Time Sheet");
		tlBasicHours = new DecoratedText(toolkit, tlBody, "Basic Hours");

		nuBody = createStandardSection(right, "Number/unit");
		nuUnit = new DecoratedText(toolkit, nuBody, "Time unit/measure");
		nuMinNumber = new DecoratedText(toolkit, nuBody, "Minimum number");
		nuMaxNumber = new DecoratedText(toolkit, nuBody, "Maximum number");

		ivBody = createStandardSection(right, "Indirect valuation");
		ivInderictEval = new DecoratedText(toolkit, ivBody,
				"Indirect evaluation module");
		ivModuleVar = new DecoratedText(toolkit, ivBody, "Module variant");
		ivRedMethod = new DecoratedText(toolkit, ivBody, "Reduction method");
		ivRoundingType = new DecoratedText(toolkit, ivBody, "Rounding type");
		ivRoundingDiv = new DecoratedText(toolkit, ivBody, "Rounding divisor");
		ivRewritable = new DecoratedButton(toolkit, ivBody, "Rewritable");

		section.setClient(body);
		// Must come after every field and confDiffSection exist, because createToolBar fills the
		// drop-down, and that selects an entry and writes into them.
		createToolBar();

		// Property IDs 1 and 2 from any source, and 513 only when the editor is the source,
		// rebuild the drop-down. Each event runs through PayrollconfiguratorPlugin.executeUI.
		propertyListener = new IPropertyListener() {
			public void propertyChanged(final Object source, final int propId) {
				PayrollconfiguratorPlugin.executeUI(new Runnable() {
					public void run() {
						if (propId == 1)
							fillPeriodDropdown();
						else if (propId == 2)
							fillPeriodDropdown();
						else if (source == editor && propId == 513)
							fillPeriodDropdown();
					}
				});
			}
		};

		DiffUtils.addPropertyListener(propertyListener);
		editor.addPropertyListener(propertyListener);
	}

	/**
	 * toolbarManager is assigned before fillPeriodDropdown runs, because that method returns early
	 * while it is null.
	 */
	private void createToolBar() {
		Section section = getSection();
		toolbarManager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		ToolBar toolbarControl = toolbarManager.createControl(section);
		toolbarControl.setBackground(section.getTitleBarBackground());
		toolbarControl.setForeground(section.getTitleBarForeground());
		toolbarControl.setFont(section.getFont());
		section.setTextClient(toolbarManager.getControl());

		dn = new PeriodsDropDown();
		dn.addListener(this);
		toolbarManager.add(dn.getContributionItem());
		fillPeriodDropdown();
	}

	/*
	 * Flags passed to DiffUtils.getDiffImage: 0 equal, 1 only in the model
	 * configuration, 2 only in the current configuration, 3 changed.
	 */
	private int getDiffFlag(IConfiguration cfg, IConfiguration mCfg,
			String fieldName) {
		// Same reference, including both null, counts as equal. The one-argument setConfigurations
		// passes one object twice, so every field then gets flag 0.
		if (cfg == mCfg)
			return 0;
		if (cfg == null)
			return 1;
		if (mCfg == null)
			return 2;
		// getFieldDiff returning true means the field matches. For example, cfg set and mCfg null
		// gives 2, and the image for 2 is what DiffUtils returns for that flag.
		return (cfg.getFieldDiff(mCfg, fieldName)) ? 0 : 3;
	}

	private void setConfigurations(IConfiguration cfg) {
		this.setConfigurations(cfg, cfg);
	}

	/**
	 * If both are null, the method returns and the fields keep whatever the previous selection
	 * showed.
	 */
	private void setConfigurations(IConfiguration cfg, IConfiguration mCfg) {
		if (cfg == null && mCfg == null)
			return;

		// Values come from the current configuration when there is one, otherwise from the model.
		// The decorations below still compare the two.
		IConfiguration ch = (cfg != null) ? cfg : mCfg;

		// Checkbox values are cast to Boolean and text values to String. Numeric-looking fields go
		// through toString instead.
		deductionWT.button.setSelection((Boolean) ch.getValue("OP_INDICATOR"));
		maxAmount.text.setText((ch.getValue("MAX_AMOUNT")).toString());
		minAmount.text.setText((ch.getValue("MIN_AMOUNT")).toString());
		addToTotal.button
				.setSelection((Boolean) ch.getValue("ADD_TO_TOTAL_AMOUNT"));

		icAmount.text.setText((String) ch.getValue("INPUT_COMBINATION_AMOUNT"));
		icNumber.text
				.setText((String) ch.getValue("INPUT_COMBINATION_NUMBER"));
		tlBasicHours.text.setText((String) ch.getValue("BONUS_INDICATOR"));

		nuUnit.text.setText((String) ch.getValue("TIME_UNIT"));
		nuMinNumber.text
				.setText((ch.getValue("MIN_NUMBER_AMOUNT")).toString());
		nuMaxNumber.text
				.setText((ch.getValue("MAX_NUMBER_AMOUNT")).toString());

		ivInderictEval.text.setText((String) ch
				.getValue("INDIRECT_EVALUATION_MODULE"));
		ivModuleVar.text.setText((String) ch
				.getValue("MODULE_VARIANT_VALUATION"));
		ivRedMethod.text.setText((String) ch.getValue("REDUCTION_METHOD"));
		ivRoundingType.text.setText((String) ch.getValue("ROUND_TYPE"));
		ivRoundingDiv.text.setText((ch.getValue("ROUND_DIVISOR")).toString());
		ivRewritable.button.setSelection((Boolean) ch
				.getValue("OVERWRITE_BASIC_PAY"));

		deductionWT.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"OP_INDICATOR")));

		minAmount.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"MIN_AMOUNT")));

		maxAmount.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"MAX_AMOUNT")));

		addToTotal.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"ADD_TO_TOTAL_AMOUNT")));

		icAmount.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"INPUT_COMBINATION_AMOUNT")));

		icNumber.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"INPUT_COMBINATION_NUMBER")));

		tlBasicHours.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg,
				mCfg, "BONUS_INDICATOR")));

		nuUnit.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"TIME_UNIT")));

		nuMinNumber.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"MIN_NUMBER_AMOUNT")));

		nuMaxNumber.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"MAX_NUMBER_AMOUNT")));

		ivInderictEval.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg,
				mCfg, "INDIRECT_EVALUATION_MODULE")));

		ivModuleVar
				.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
						"MODULE_VARIANT_VALUATION")));

		ivRedMethod.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg, mCfg,
				"REDUCTION_METHOD")));

		ivRoundingType.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg,
				mCfg, "ROUND_TYPE")));

		ivRoundingDiv.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg,
				mCfg, "ROUND_DIVISOR")));

		ivRewritable.setDecoration(DiffUtils.getDiffImage(getDiffFlag(cfg,
				mCfg, "OVERWRITE_BASIC_PAY")));

		// Each call lays out a subsection again, so that changed text lengths and images are
		// measured anew.
		this.amtBody.getParent().layout(true);
		this.icBody.getParent().layout(true);
		this.tlBody.getParent().layout(true);
		this.nuBody.getParent().layout(true);
		this.ivBody.getParent().layout(true);
	}

	/**
	 * Rebuilds the drop-down from the wage type and then selects an entry, so each rebuild also
	 * refreshes the shown values.
	 */
	public void fillPeriodDropdown() {
		if (dn == null || toolbarManager == null)
			return;

		WageType wt = (WageType) editor.getMainElement();
		dn.clearItems();

		PeriodsDropDownActionItem defaultItem = null;
		Iterator iter = wt.getConfigurations(
				Characteristic.CONFIGURATION_TYPE).iterator();

		while (iter.hasNext()) {
			IConfiguration cfg = (IConfiguration) iter.next();
			PeriodsDropDownActionItem item = dn.addItem(cfg.getName(),
					PayrollconfiguratorPlugin.DATES_ICON, cfg);
			// Marks the entry equal to the wage type's current configuration as the default. If
			// more than one match, the last one wins.
			if (cfg.equals(wt.getCurrentConfig(cfg.getConfigurationType()))) {
				dn.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
				dn.setText(cfg.getName());
				defaultItem = item;
			}
		}

		// Diff entries follow a separator and carry the DiffDescriptor as data. Only types 1, 2
		// and 3 get an entry, each with its own icon; any other type is skipped.
		List<DiffDescriptor> diffs = wt.getDiffs(Characteristic.CONFIGURATION_TYPE);
		if (diffs != null && diffs.size() > 0) {
			dn.addSeparator();
			for (DiffDescriptor d : diffs) {
				Period p = (Period) d.data;
				switch (d.type) {
				case 1:
					dn.addItem(p.toString(),
							PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON, d);
					break;
				case 2:
					dn.addItem(p.toString(),
							PayrollconfiguratorPlugin.DELETIONS_ONLY_ICON, d);
					break;
				case 3:
					dn.addItem(p.toString(),
							PayrollconfiguratorPlugin.CHANGES_ONLY_ICON, d);
					break;
				}
			}
		}

		// Falls back to the first listed item when no configuration is current. With no items at
		// all, nothing is selected and the fields are left as they were.
		if (defaultItem != null) {
			this.doAction(defaultItem);
		} else {
			Collection<PeriodsDropDownActionItem> items = dn.getItems();
			if (items != null) {
				for (Iterator i = items.iterator(); i.hasNext();) {
					PeriodsDropDownActionItem item = (PeriodsDropDownActionItem) i
							.next();
					this.doAction(item);
					break;
				}
			}
		}
	}

	/**
	 * Reflows the whole form so that neighbouring parts move when this section collapses or
	 * expands.
	 */
	protected void expansionStateChanged(boolean expanded) {
		getManagedForm().getForm().reflow(true);
	}

	/**
	 * Called by fillPeriodDropdown for the default entry. The item's data decides the path: a
	 * configuration is shown alone, and a diff entry is shown against the model wage type for the
	 * same period.
	 */
	public void doAction(PeriodsDropDownActionItem item) {

		WageType wt = (WageType) editor.getMainElement();
		IConfiguration cfg = null;
		IConfiguration mCfg = null;

		// Selecting a plain configuration drops any model configuration. Comparing it with itself
		// makes every decoration flag 0.
		if (item.getData() instanceof IConfiguration) {
			cfg = (IConfiguration) item.getData();
			wt.setCurrentConfig(cfg);
			wt.removeModelConfig(Characteristic.CONFIGURATION_TYPE);
			dn.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
			confDiffSection.setConfigurations(cfg);
			setConfigurations(cfg);
			
		} else if (item.getData() instanceof DiffDescriptor) {
			// Looks up the configurations covering the diff's period, in this wage type and in its
			// model. When one side has none, the current or model configuration is removed rather
			// than left stale.
			DiffDescriptor dd = (DiffDescriptor) item.getData();
			IPeriod period = (IPeriod) dd.data;

			cfg = wt.getConfiguration(Characteristic.CONFIGURATION_TYPE, period
					.getStartDate(), period.getEndDate());
			if (cfg == null)
				wt.removeCurrentConfig(Characteristic.CONFIGURATION_TYPE);
			else
				wt.setCurrentConfig(cfg);

			WageType mWt = (WageType) wt.getModel();
			if (mWt != null)
				mCfg = mWt.getConfiguration(Characteristic.CONFIGURATION_TYPE,
						period.getStartDate(), period.getEndDate());
			// Example: a period that exists only in this wage type gives a cfg but a null mCfg.
			// The model configuration is removed, the additions-only icon is shown, and every
			// field's flag is 2.
			if (mCfg == null) {
				wt.removeModelConfig(Characteristic.CONFIGURATION_TYPE);
				dn
						.setImageDescriptor(PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON);
			} else {
				wt.setModelConfig(mCfg);
				dn.setImageDescriptor(PayrollconfiguratorPlugin.CHANGES_ONLY_ICON);
			}
			
			// If both lookups returned null, setConfigurations returns early and the fields keep
			// their previous values.
			confDiffSection.setConfigurations(cfg, mCfg);
			setConfigurations(cfg, mCfg);
		}

		// The drop-down label and icon change after the toolbar has been built, so it is
		// invalidated and the toolbar and form are updated for the new size.
		dn.setText(item.getText());
		dn.invalidate();
		toolbarManager.update(true);
		getManagedForm().reflow(true);
		getSection().layout(true);
	}
}
