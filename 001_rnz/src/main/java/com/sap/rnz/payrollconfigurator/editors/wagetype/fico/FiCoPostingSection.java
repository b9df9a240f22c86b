/*
 * Shows a wage type's FI/CO posting configuration as a six-column table in a collapsible form
 * section, with a period drop-down in the section's title bar. The drop-down selects either one
 * dated configuration or one diff against the model wage type. fillPeriodDropdown builds the
 * drop-down items from the wage type's configurations and diff descriptors, then applies one item
 * through doAction. doAction sets the wage type's current and model configurations and passes them
 * to a ConfigurationDiffSection and to setConfigurations, which merges the postings into
 * dataSource and marks the section stale. A property listener on DiffUtils and the editor rebuilds
 * the drop-down, and dispose unregisters it from both.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.fico;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.editors.wagetype.BaseSectionPart;
import com.sap.rnz.payrollconfigurator.editors.wagetype.ConfigurationDiffSection;
import com.sap.rnz.payrollconfigurator.editors.wagetype.IPeriodsDropDownListener;
import com.sap.rnz.payrollconfigurator.editors.wagetype.PeriodsDropDown;
import com.sap.rnz.payrollconfigurator.editors.wagetype.PeriodsDropDownActionItem;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditorLabelDecorator;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.symbolicaccount.SymbolicAccount;
import com.sap.rnz.payrollconfigurator.model.wagetype.AverageBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.Posting;
import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Period;
import com.sap.rnz.util.Utilities;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class FiCoPostingSection extends BaseSectionPart implements
		IPeriodsDropDownListener {

	/**
	 * Handles open events on the table by resolving the first selected element to an IElement and
	 * opening it in an editor.
	 */
	class DependenciesOpenListener implements IOpenListener { 
		public void open(OpenEvent event) {
			 if(event.getSelection() instanceof IStructuredSelection){
				 IStructuredSelection sel = (IStructuredSelection)event.getSelection();
				 Object firstEl = sel.getFirstElement();
				 try{
					 IElement el = null;
					 if(firstEl instanceof PayrollTreeNode){
						 // Table rows are PayrollTreeNode wrappers, so the wrapped value is
						 // unwrapped before the type checks.
						 firstEl = ((PayrollTreeNode)firstEl).getValue();
					 }
					 if(firstEl instanceof IElement)
						 el = (IElement)firstEl;
					 else if(firstEl instanceof IJavaElement){
						 el = ElementFactory.getElement((IJavaElement)firstEl);
					 }
					 // A valuation or average base is replaced by its owning wage type, so the
					 // wage type is opened instead of the base.
					 if(el instanceof ValuationBase)
						 el = ((ValuationBase)el).getWageType();
					 if(el instanceof AverageBase)
						 el = ((AverageBase)el).getWageType();
					 
					 if(el != null)
						 PayrollconfiguratorPlugin.openInEditor((ILightWeightJavaElement)el);
				 }catch(Exception e){
					 PayrollconfiguratorPlugin.log(e);	 
				 } 
			 }
		}
	}

	/**
	 * Expects a SortedMap as input and returns its values in key order.
	 */
	class FIPostingContentProvider implements IStructuredContentProvider {
		@SuppressWarnings("unchecked")
		public Object[] getElements(Object inputElement) {
			return ((SortedMap)inputElement).values().toArray();
		}	
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	/**
	 * Adds diff flags to row images, but only for SymbolicAccount elements.
	 */
	class FIPostingLabelDecorator extends TableLabelDecorator{

		public FIPostingLabelDecorator(WageTypeEditor editor) {
			super(editor);
		}

		@Override
		protected Image decorateImageByDiff(Image image, Object element) throws DeviceResourceException {
			
			// The image is returned undecorated when diffs are switched off, when there is no
			// model wage type, or when the wage type is its own model.
			if(!showDiff) return image;
			WageType wt = (WageType)editor.getMainElement();
			WageType mWt = (WageType)wt.getModel();
			if(mWt == null || wt == mWt) return image;
			// Elements that are not accounts reach diffFlagToDecoratedImage with diff type 0.
			int diffType = 0;
			if(element instanceof SymbolicAccount){
				SymbolicAccount acc = (SymbolicAccount)element;
				// Walks up from the account's referenced Java element: its parent is the Posting,
				// and that posting's parent is the FIPosting configuration.
				IJavaElement javaElement = (IJavaElement)acc.getReferencedElement(); 
				Posting pst = (Posting)ElementFactory.getElement(javaElement.getParent());
				FIPosting fip = (FIPosting)ElementFactory.getElement(pst.getJavaElement().getParent());
				// The model configuration is fetched for the same start and end dates, so both
				// sides describe the same period.
				FIPosting mFip = (FIPosting)getModelConfig(FIPosting.CONFIGURATION_TYPE, fip.getStartDate(), fip.getEndDate());
				// The compare key is the posting's handle identifier followed by "^ACCOUNT"; a
				// posting with handle H is compared under "H^ACCOUNT".
				diffType = compareTypes(fip, mFip, new StringBuilder(String.valueOf(pst.getJavaElement().getHandleIdentifier())).append("^").append("ACCOUNT").toString()).type;
			}
			return diffFlagToDecoratedImage(image, diffType);
		}
	}

	class FIPostingLabelProvider extends WageTypeDecoratingLabelProvider implements ITableLabelProvider {

		public FIPostingLabelProvider(ILabelProvider provider, ILabelDecorator decorator) {
			super(provider, decorator);
		}

		/**
		 * Only the account column has an image. It is taken from the decorating provider for the
		 * ACCOUNT member, so diff flags show there.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if(columnIndex == 0){
				Posting fp = (Posting)((PayrollTreeNode)element).getValue();
				return super.getImage(fp.getMember("ACCOUNT"));
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Posting fp = (Posting) ((PayrollTreeNode)element).getValue();
			Object val;
			switch (columnIndex) {
			case 0:
				// ACCOUNT and SIGN fall back to an empty string when null. Columns 2 to 5 call
				// toString directly, so those values must be present.
				ILightWeightJavaElement el = fp.getMember("ACCOUNT");
				if(el != null)
					return el.getName();
				return "";
			case 1:
				val = fp.getValue("SIGN");
				return val != null?val.toString():"";
			case 2:
				return fp.getValue("SEQUENCE_NUMBER").toString();
			case 3:
				return fp.getValue("SPECIAL_POSTING").toString();
			case 4:
				return fp.getValue("IGNORE_C1_SPLITS").toString();
			case 5:
				return fp.getValue("EXPENDITURE_TYPE").toString();
			// Any index above 5 falls back to the provider's plain text for the node.
			default:
				return super.getText(element);
			}
		}		
	}

	/**
	 * Sorts rows numerically by SEQUENCE_NUMBER through the viewer category, so "10" comes after
	 * "9". The value must be a String holding a decimal integer.
	 */
	class FIPostingSorter extends ViewerSorter{	 
		public int category(Object element){ 
			Posting p = (Posting)((PayrollTreeNode)element).getValue();
			return Integer.parseInt((String)p.getValue("SEQUENCE_NUMBER"));
		} 
	}

	/**
	 * Created in createToolBar and nulled in dispose. fillPeriodDropdown tests this field and dn
	 * to detect a missing or torn-down toolbar.
	 */
	protected ToolBarManager toolbarManager;
	protected PeriodsDropDown dn;
	protected IPropertyListener propertyListener;
	/**
	 * Filled by createColumns and repacked on every refresh.
	 */
	protected TableColumn[] columns; 
	protected ConfigurationDiffSection confDiffSection;
	/**
	 * Shared by the viewer's label provider and setConfigurations, which switches its diff display
	 * on and off.
	 */
	protected WageTypeEditorLabelDecorator labelDecorator;

	public FiCoPostingSection(FormPage page, Composite parent){
		super(page, parent, Section.TITLE_BAR | Section.EXPANDED | Section.TWISTIE);
	}

	/**
	 * The listener is removed from both places where createContent registered it.
	 */
	public void dispose() {
		super.dispose();
		DiffUtils.removePropertyListener(propertyListener);
		editor.removePropertyListener(propertyListener);
		if(toolbarManager != null) {
			toolbarManager.removeAll();
			toolbarManager.dispose();
			toolbarManager = null;
		}
		if(dn != null){
			dn.dispose();
			dn = null;
		}
	}

	/**
	 * Order matters here. createToolBar runs fillPeriodDropdown and then doAction, which uses
	 * confDiffSection and the labelDecorator set in createViewer, so both must exist first.
	 */
	protected void createContent(){ 
		Section section = getSection();
		section.setText("FI/CO Postings"); 
		FormToolkit toolkit = editor.getToolkit(); 
		Composite body = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		body.setLayout(layout); 
		confDiffSection = new ConfigurationDiffSection(page, body, FIPosting.CONFIGURATION_TYPE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.GRAB_VERTICAL;
		page.getManagedForm().addPart(confDiffSection);
		confDiffSection.getSection().setLayoutData(data);			
		viewer = createViewer(body, toolkit);
		section.setClient(body);
		createToolBar();

		//handle changes to the editors' properties 
		propertyListener = new IPropertyListener() {
			// Runs on the UI thread through executeUI. Property ids 1 and 2 from any source, and
			// 513 only from this editor, rebuild the drop-down.
			public void propertyChanged(final Object source, final int propId) {
				PayrollconfiguratorPlugin.executeUI(new Runnable(){public void run(){
					if(propId == 1) {
						fillPeriodDropdown();
					}
					else if(propId == 2){
						fillPeriodDropdown();
					}
					else if(source == editor && propId == 513){ 
						fillPeriodDropdown();
					}					
				}});
			}
		}; 
		DiffUtils.addPropertyListener(propertyListener);
		editor.addPropertyListener(propertyListener);
	}	

	/**
	 * Column data is added to the table layout in the same order the columns are created, so
	 * layout entry i matches columns[i].
	 */
	private TableColumn createColumn(Table table, int style, String name, TableLayout tlayout, ColumnLayoutData data){
		TableColumn column = new TableColumn (table, style);
		column.setText(name); 
		tlayout.addColumnData(data);
		column.setResizable(true);
		column.setMoveable(true);
		return column;
	}
			
	
	
	private void createColumns(Table table){
		TableLayout tlayout = new TableLayout();

		columns = new TableColumn[6];
		// Weights are 3:1:1:1:1:1, so Account gets 3/8 of the width and each other column 1/8. The
		// column order matches the indices in getColumnText.
		columns[0] = createColumn(table, SWT.NONE, "Account", tlayout, new ColumnWeightData(3));
		columns[1] = createColumn(table, SWT.NONE, "+/-", tlayout, new ColumnWeightData(1));
		columns[2] = createColumn(table, SWT.NONE, "Seq.#", tlayout, new ColumnWeightData(1));
		columns[3] = createColumn(table, SWT.NONE, "SpecP", tlayout, new ColumnWeightData(1));
		columns[4] = createColumn(table, SWT.NONE, "IgnrC1", tlayout, new ColumnWeightData(1));
		columns[5] = createColumn(table, SWT.NONE, "ExpType", tlayout, new ColumnWeightData(1));
		
		table.setLayout(tlayout);
		table.setHeaderVisible(true);

	}

	protected StructuredViewer createViewer(Composite parent, FormToolkit toolkit) {
		FormColors colors = toolkit.getColors();
		colors.initializeSectionToolBarColors();
		Table table = toolkit.createTable(parent, SWT.FULL_SELECTION | SWT.BORDER);
		table.setForeground(colors.getForeground());
		table.setBackground(colors.getBackground());

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		table.setLayoutData(gd);

		createColumns(table);

		TableViewer viewer = new TableViewer(table);
		viewer.setSorter(new FIPostingSorter());
		viewer.setContentProvider(new PayrollContentProvider(false, true));	 	
		labelDecorator = new FIPostingLabelDecorator(editor);
		viewer.setLabelProvider(new FIPostingLabelProvider(new PayrollLabelProvider(), labelDecorator)); 
		viewer.addOpenListener(new DependenciesOpenListener());
		// When the first selected element is a Posting with an ACCOUNT member, the editor's focus
		// moves to that account.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener(){

			public void selectionChanged(SelectionChangedEvent event) {
				if(event.getSelection() instanceof IStructuredSelection){
					IStructuredSelection sel = (IStructuredSelection)event.getSelection();
					if(sel.getFirstElement() instanceof Posting){
						ILightWeightJavaElement ac = ((Posting)sel.getFirstElement()).getMember("ACCOUNT");
						if(ac != null) editor.setFocusElement(ac);
					}
				}
			}
		});

		// Applies the form look with focus tracking but without keyboard tracking.
		toolkit.adapt(viewer.getControl(), true, false);
		return viewer;
	}

	/**
	 * Places the toolbar in the section's title bar as its text client, copying the title bar's
	 * colours and font. It registers this section as the drop-down's listener.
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

		// Fills the drop-down at once, which also applies an initial selection.
		fillPeriodDropdown();	
	}

	/**
	 * Adds one item per posting configuration, then a separator and one item per diff of type 1, 2
	 * or 3. Other diff types are skipped. Example: configurations A and B with B current, plus one
	 * type-3 diff, give the items A, B, separator, diff, and B is applied.
	 */
	public void fillPeriodDropdown() {
		//if the gui is not initialized then cancel operation
		if(dn == null || toolbarManager == null) return;
		WageType wt = (WageType)editor.getMainElement();    
		dn.clearItems(); 
		PeriodsDropDownActionItem defaultItem = null;
		IConfiguration cfg;
		List<DiffDescriptor> diffs;
		PeriodsDropDownActionItem item;
		for(Iterator iter = wt.getConfigurations(FIPosting.CONFIGURATION_TYPE).iterator(); iter.hasNext();){
			cfg = (IConfiguration)iter.next();
			item = dn.addItem(cfg.getName(), PayrollconfiguratorPlugin.DATES_ICON, cfg);
			//compared with equals() rather than by object reference
			if(cfg.equals(wt.getCurrentConfig(cfg.getConfigurationType()))){ 
				dn.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
				dn.setText(cfg.getName());
				defaultItem = item;
			}
		}
		diffs = wt.getDiffs(FIPosting.CONFIGURATION_TYPE);
		// The separator is added only when there is at least one diff.
		if(diffs != null && diffs.size() > 0){
			dn.addSeparator();
			for(DiffDescriptor d : diffs){
				Period p = (Period)d.data;
				switch(d.type){
				case 1:
					dn.addItem(p.toString(), PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON, d);
					break;
				case 2:
					dn.addItem(p.toString(), PayrollconfiguratorPlugin.DELETIONS_ONLY_ICON, d);
					break;
				case 3:
					dn.addItem(p.toString(), PayrollconfiguratorPlugin.CHANGES_ONLY_ICON, d);
					break;
				default: 
				}
			}
		}
		if(defaultItem != null) 
			doAction(defaultItem);
		else{
			Collection<PeriodsDropDownActionItem> items = dn.getItems();
			if(items != null){
				//set the first item as default
				for(Iterator iterator = items.iterator(); iterator.hasNext(); ){
					item = (PeriodsDropDownActionItem)iterator.next();
					doAction(item);
					break; //after the set, break from the loop
				}
			}
		}
	}

	/**
	 * Reflows the form so the surrounding layout adapts when the twistie is toggled.
	 */
	protected void expansionStateChanged(boolean expanded) {
		getManagedForm().getForm().reflow(true);
	}

	/**
	 * Applies a drop-down item. A configuration item shows that configuration alone, and a diff
	 * item shows the current and model configurations for the diff's period.
	 */
	public void doAction(PeriodsDropDownActionItem item) {
		WageType wt = (WageType)editor.getMainElement();    
		IConfiguration cfg = null;
		IConfiguration mCfg = null;
		if(item.getData() instanceof IConfiguration){
			cfg = (IConfiguration)item.getData(); 
			wt.setCurrentConfig(cfg);
			// Clearing the model configuration means no model side is compared for a plain period.
			wt.removeModelConfig(FIPosting.CONFIGURATION_TYPE);
			dn.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
			confDiffSection.setConfigurations(cfg);
			setConfigurations(cfg);
		}
		else if(item.getData() instanceof DiffDescriptor){
			DiffDescriptor dd = (DiffDescriptor)item.getData();
			IPeriod period = (IPeriod)dd.data;
			// The current configuration is looked up by the period's dates. If it is missing, for
			// example when the period exists only in the model, the current configuration is
			// removed.
			cfg = wt.getConfiguration(FIPosting.CONFIGURATION_TYPE, period.getStartDate(), period.getEndDate());
			if(cfg == null) wt.removeCurrentConfig(FIPosting.CONFIGURATION_TYPE);
			else wt.setCurrentConfig(cfg);
			WageType mWt = (WageType)wt.getModel();
			if(mWt != null)
				mCfg = mWt.getConfiguration(FIPosting.CONFIGURATION_TYPE, period.getStartDate(), period.getEndDate());
			// Without a model configuration for the period the additions-only icon is shown;
			// otherwise the changes icon is shown.
			if(mCfg == null) {
				wt.removeModelConfig(FIPosting.CONFIGURATION_TYPE);
				dn.setImageDescriptor(PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON);
			}
			else{ 
				wt.setModelConfig(mCfg);
				dn.setImageDescriptor(PayrollconfiguratorPlugin.CHANGES_ONLY_ICON);
			}
			confDiffSection.setConfigurations(cfg, mCfg);
			setConfigurations(cfg, mCfg, period);
		}
		// The label and toolbar are updated and the form relaid out so the new selection and table
		// size take effect.
		dn.setText(item.getText());
		dn.invalidate();
		toolbarManager.update(true);
		getManagedForm().reflow(true);
		getSection().layout(true);
	}

	/**
	 * Picks the posting map to show: the model postings when only the model exists, the current
	 * postings when only the current one exists, and Utilities.leftJoinMaps of both when both
	 * exist.
	 */
	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, 
			IPeriod period, boolean showDiff) {
		super.setConfigurations(cfg, mCfg, period, showDiff); 
		labelDecorator.setShowDiff(showDiff);
		FIPosting fip = (FIPosting)cfg; 
		FIPosting mFip = (FIPosting)mCfg; 
		Map map = null;
		if(fip == null && mFip != null) 
			map = mFip.getPostings();
		else if(fip != null && mFip == null) 
			map = fip.getPostings();
		else if(fip != null && mFip != null) 
			map = Utilities.leftJoinMaps(fip.getPostings(), mFip.getPostings());
		// A null or empty map leaves dataSource null.
		if(map != null && map.size() > 0){
			dataSource = map.values();
		}
		else{ 
			dataSource = null;
		}
		 //make the section 'dirty' and make sure it is to be refreshed
		markStale();
	}
	/**
	 * After the base refresh, each column is packed to its content width, which overrides the
	 * initial weight-based widths.
	 */
	@Override
	public void refresh() {
		super.refresh(); 
		for(int i = 0; i < columns.length; i++) {
			columns[i].pack();
		}		
	}



}
