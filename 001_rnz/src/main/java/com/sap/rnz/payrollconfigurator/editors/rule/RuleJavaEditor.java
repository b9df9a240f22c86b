/*
 * Shows a payroll rule file in a read-only Java editor, with a colored banner above the text and
 * the visible text narrowed to the rule's main method. doSetInput turns the opened file into a
 * Rule through ElementFactory and stores it as the main element, which also resets the focus
 * element and queues a title refresh on the UI thread. createPartControl then builds the banner
 * through createOverview, forces the plugin folding provider, switches off JDT semantic
 * highlighting and lets the superclass build the text viewer. Images cached by
 * createImageFromPlugin and the form toolkit are released in dispose.
 */
package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.actions.OpenAction;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.editors.OverviewHoverManager;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.rule.Rule;
import com.sap.rnz.util.Logger;

import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jdt.internal.ui.javaeditor.SemanticHighlighting;
import org.eclipse.jdt.internal.ui.javaeditor.SemanticHighlightings;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class RuleJavaEditor extends CompilationUnitEditor implements IEditor {

	/**
	 * Element currently in focus; setFocusElement falls back to mainElement whenever it gets
	 * something that is not an ILightWeightJavaElement.
	 */
	private ILightWeightJavaElement focusElement;
	private IPayrollElement mainElement;
	/**
	 * Cache keyed by plugin id plus path, filled by createImageFromPlugin; dispose disposes every
	 * value, so callers must not dispose these images themselves.
	 */
	private Hashtable images = new Hashtable();
	/**
	 * Created in createPartControl before createOverview runs, which relies on it for the section,
	 * body and labels.
	 */
	private FormToolkit toolkit;
	private RuleOutlinePage outlinePage;
	/**
	 * Composite given to createPartControl; createOverview uses its display for the shared fonts
	 * and passes it to the hover manager.
	 */
	private Composite parent;
	private Action commitToR3;
	private Action compareToR3;
	private CLabel label1;
	private CLabel label2;
	/**
	 * Created on the first createOverview call and then reused by every instance of this editor;
	 * dispose does not release them.
	 */
	private static Font label1Font;
	private static Font label2Font;
	private static final RGB LABEL_BGCOLOR = new RGB(122, 114, 213);
	private static final RGB LABEL_BGCOLOR2 = new RGB(208, 206, 240);
	private static final RGB LABEL_BGCOLOR3 = new RGB(255, 255, 255);

	public RuleJavaEditor() {
		super();
		// setPreferenceStore installs the same kind of configuration again after the superclass
		// call, so the rule configuration is the one left in place.
		this.setSourceViewerConfiguration(new RuleSourceViewerConfiguration(this));
	}

	/**
	 * A second call with the same path returns the same cached Image instance instead of loading
	 * it again.
	 */
	public Image createImageFromPlugin(String path) {
		String key = PayrollconfiguratorPlugin.getPluginId() + path;
		if (images.containsKey(key))
			return (Image) images.get(key);

		Image img = PayrollconfiguratorPlugin.getImage(path);
		images.put(key, img);

		return img;
	}

	public Composite getParent(){
		return parent;
	}

	/**
	 * Cached images and the toolkit are released before super.dispose tears down the rest of the
	 * editor.
	 */
	public void dispose() {
		//
		// Dispose all images
		//
		for (Iterator iter = images.values().iterator(); iter.hasNext();) {
			Image img = (Image) iter.next();
			img.dispose();
		}

		if (this.toolkit != null) {
			this.toolkit.dispose();
		}

		super.dispose();
	}

	/**
	 * Focus is reset to the new main element. The title refresh goes through executeUI because it
	 * touches label1, and it does nothing while label1 does not exist yet.
	 */
	public void setMainElement(IPayrollElement el) {
		this.mainElement = el;

		firePropertyChange(513);
		this.setFocusElement(this.mainElement);

		Runnable r = new Runnable() {
			public void run() {
				refreshTitle();
			}
		};
		PayrollconfiguratorPlugin.executeUI(r);
	}

	/**
	 * Needs doSetInput to have run: before that getMainElement returns null and this call throws
	 * NullPointerException.
	 */
	public ICompilationUnit getCompilationUnit() {
		return getMainElement().getCompilationUnit();
	}

	public IPayrollElement getMainElement() {
		return this.mainElement;
	}
	public CompilationUnitEditor getTextEditor(){
		return this;
	}
	public IElement getFocusElement() {
		return this.focusElement;
	}

	/**
	 * A selection is pushed only when the focus differs from the main element. Example: passing
	 * null sets the focus to mainElement and selects it.
	 */
	public void setFocusElement(Object element) {
		if (element instanceof ILightWeightJavaElement) {
			this.focusElement = (ILightWeightJavaElement) element;
			if (this.focusElement != this.mainElement) {
				StructuredSelection selection = new StructuredSelection(this.focusElement);
				this.getSite().getSelectionProvider().setSelection(selection);
			}
		} else // Set to connected main element
		{
			this.focusElement = this.mainElement;
			StructuredSelection selection = new StructuredSelection(this.focusElement);
			this.getSite().getSelectionProvider().setSelection(selection);
		}
	}

	
	

	protected void setPreferenceStore(IPreferenceStore store) {
		super.setPreferenceStore(store);

		setSourceViewerConfiguration(new RuleSourceViewerConfiguration(this));
	}

	

	/**
	 * The superclass handles the input first. A non-file input fails right away with
	 * PartInitException. Any failure in the lookup, including a cast error or a non-Rule element,
	 * is logged at debug level and rethrown wrapped in PartInitException.
	 */
	public void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);

		if (!(input instanceof IFileEditorInput))
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");

		try {
			ILightWeightJavaElement el = (ILightWeightJavaElement) ElementFactory.getElement(((IFileEditorInput) input).getFile());

			if (el == null || !(el instanceof Rule)) {
				throw new Exception("Invalid file");
			}

			this.setMainElement((IPayrollElement) el);
		} catch (Exception e) {
			Logger.getDefault().debug(null, e);
			throw new PartInitException("Failed to create object", e);
		}
	}

	/**
	 * Builds the banner section: label1 holds the rule name, country flag and a gradient, and
	 * label2 holds a warning for locations 1 and 2. Any exception here is caught by
	 * createPartControl.
	 */
	Control createOverview(Composite parentComposite) {
		Section section = toolkit.createSection(parentComposite, 4160);

		Composite body = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 11;

		body.setLayout(layout);

		body.setBackground(body.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		int location = getMainElement().getResourceEnvironment().getResourceLocation();
		

		this.label1 = new CLabel(body, SWT.LEFT);
		toolkit.adapt(this.label1);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.TOP;

		this.label1.setLayoutData(data);
				
		
		// For locations 1 and 2 the gradient fades into the second color instead of white,
		// matching the top of label2 below it.
		if (location == 2 || location == 1) {
			label1.setBackground(new Color[] { 
					PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LABEL_BGCOLOR), 
					PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LABEL_BGCOLOR2) }, new int[] { 100 }, true);
		} else {
			label1.setBackground(new Color[] { 
					PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LABEL_BGCOLOR), 
					PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LABEL_BGCOLOR3) }, new int[] { 100 }, true);
		}

		if (this.getMainElement().getCountryCode() != null) {
			Image img = null;

			// Path comes from the lowercased country code. Example: code "DE" gives
			// "/graphics/country/de.png". A missing file leaves the label without an image.
			ImageDescriptor imgDescr = AbstractUIPlugin.imageDescriptorFromPlugin("com.sap.rnz.payrollconfigurator", "/graphics/country/"
					+ this.getMainElement().getCountryCode().toLowerCase() + ".png");
			if (imgDescr != null) {
				img = imgDescr.createImage();
			}

			if (img != null) {
				label1.setImage(img);
			}
		}

		if (label1Font == null) {
			label1Font = new Font(parent.getDisplay(), "Arial", 14, SWT.ITALIC);
		}
		if (label1Font != null) {
			label1.setFont(label1Font);
		}

		label1.setForeground(label1.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		// label2 will be used only if the rule is imported or shared
		if (location == 2 || location == 1) {
			this.label2 = new CLabel(body, SWT.CENTER);
			toolkit.adapt(this.label2);
	
			data = new GridData(GridData.FILL_HORIZONTAL);
			this.label2.setLayoutData(data);
	
			
			// if this file is shared, apply a different color settings
			label2.setBackground(new Color[] { 					
					PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LABEL_BGCOLOR2), 
					PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LABEL_BGCOLOR3) }, new int[] { 100 }, true);
	
			label2.setForeground(label2.getDisplay().getSystemColor(SWT.COLOR_RED));
			if (label2Font == null) {
				label2Font = new Font(parent.getDisplay(), "Arial", 10, SWT.BOLD);
			}
			if (label2Font != null) {
				label2.setFont(label2Font);
			}
	
			label2.setText("WARNING: This rule is shared among all countries");
		}
		
		// Hover is installed on label1 only, not on the warning label.
		OverviewHoverManager hoverManager = new OverviewHoverManager(parent, mainElement);
		hoverManager.install(label1);

		
		section.setClient(body);
		
		// Needed here because the refresh queued by setMainElement in doSetInput ran before label1
		// existed.
		refreshTitle();
		return section;
	}

	void refreshTitle() {
		if (this.label1 != null && this.getMainElement() != null) {
			String name = this.getMainElement().getName();
			// CLabel reads a single ampersand as a mnemonic marker, so it is doubled. Example:
			// "A&B" becomes "A&&B" and shows as "A&B".
			name = name.replace("&", "&&");
			this.label1.setText(name);
		}
	}

	/**
	 * Order matters: the banner is created first so that it becomes child 0 of the composite,
	 * ahead of the viewer built by the superclass.
	 */
	public void createPartControl(Composite composite) {
		parent = composite;
		
		toolkit = new FormToolkit(composite.getDisplay());

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		Control title;
		try {
			title = this.createOverview(composite);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.verticalAlignment = SWT.TOP;
			title.setLayoutData(data);
		} catch (Exception e) {
			// If the banner fails, the editor falls back to a plain viewer and skips the folding,
			// highlighting and range setup below.
			super.createPartControl(composite);

			PayrollconfiguratorPlugin.log(e);
			return;
		}

		// Writes to JDT's shared preference store, both default and value, so the folding provider
		// also changes for other Java editors.
		String foldingProvider = JavaPlugin.getDefault().getPreferenceStore().getString("editor_folding_provider");

		if (!foldingProvider.equals("com.sap.rnz.payrollconfigurator.editors.FoldingProvider")) {
			JavaPlugin.getDefault().getPreferenceStore().setDefault("editor_folding_provider",
					"com.sap.rnz.payrollconfigurator.editors.FoldingProvider");
			JavaPlugin.getDefault().getPreferenceStore().setValue("editor_folding_provider",
					"com.sap.rnz.payrollconfigurator.editors.FoldingProvider");
		}

		// Done before the superclass builds the viewer, so the viewer is created with these
		// preferences already off.
		disableSemanticHighlightings();

		super.createPartControl(composite);
		Control[] children = composite.getChildren();
		// Child 0 is the banner section and child 1 is the control added by
		// super.createPartControl. It gets FILL_BOTH so it takes the remaining space.
		children[1].setLayoutData(new GridData(GridData.FILL_BOTH));

		try {
			// The cast holds because doSetInput accepts only Rule elements. Only the main method's
			// source range stays visible. A JavaModelException is logged and the range setup stops
			// at that point.
			IMethod method = ((Rule) getMainElement()).getMainMethod();

			JavaPlugin.getDefault().getPreferenceStore().setValue("org.eclipse.jdt.ui.editor.showSegments", true);
			this.showHighlightRangeOnly(true);

			ISourceRange range = method.getSourceRange();
			this.setHighlightRange(range.getOffset(), range.getLength(), true);
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		}
	}

	/**
	 * Every semantic highlighting known to JDT is disabled through its enabled key in JDT's global
	 * store.
	 */
	private void disableSemanticHighlightings() {
		SemanticHighlighting[] highlightings = SemanticHighlightings.getSemanticHighlightings();

		IPreferenceStore store = JavaPlugin.getDefault().getPreferenceStore();
		for (int i = 0; i < highlightings.length; i++) {
			String enabledKey = SemanticHighlightings.getEnabledPreferenceKey(highlightings[i]);
			store.setValue(enabledKey, false);
		}
	}
		
	/**
	 * The outline page is created on first request and the same instance is returned afterwards.
	 */
	public Object getAdapter(Class required) {
		if (IContentOutlinePage.class.equals(required)) {
			if (outlinePage == null)
				outlinePage = new RuleOutlinePage(this);
			return outlinePage;
		}

		return super.getAdapter(required);
	}

	
	/**
	 * Sets color defaults for each operation category. Style flags go under the same key with an
	 * "_italic" or "_bold" suffix.
	 */
	public static void initializeDefaultPreferences(IPreferenceStore store) {
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationCommon", new RGB(0x40, 0x00, 0x80));
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationInternational", new RGB(0x40, 0x00, 0x80));
		store.setDefault("RuleJavaEditor.Color.OperationInternational" + "_italic", true);
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationCountry", new RGB(0x40, 0x00, 0x80));
		store.setDefault("RuleJavaEditor.Color.OperationCountry" + "_bold", true);
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationTable", new RGB(0x80, 0x80, 0xFF));
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationTimeMgt", new RGB(0x80, 0x80, 0xFF));
		store.setDefault("RuleJavaEditor.Color.OperationTimeMgt" + "_italic", true);
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationWagetype", new RGB(0x80, 0x80, 0x40));
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationProcessingClass", new RGB(0x80, 0x80, 0x40));
		store.setDefault("RuleJavaEditor.Color.OperationProcessingClass" + "_italic", true);
		PreferenceConverter.setDefault(store, "RuleJavaEditor.Color.OperationRule", new RGB(0x80, 0x40, 0x00));
		store.setDefault("RuleJavaEditor.Color.OperationRule" + "_italic", true);
	}

	
	protected void createActions() {
		super.createActions();

		// Added after the superclass actions, so the "OpenEditor" id maps to OpenAction.
		setAction("OpenEditor", new OpenAction(this));
	}

	public boolean isEditable() {
		// Always false, so the rule text cannot be edited here.
		return false;
	}

	public void editorContextMenuAboutToShow(IMenuManager menu) {
		// The superclass fills the context menu first, and then the menu manager is disposed.
		super.editorContextMenuAboutToShow(menu);

		menu.dispose();
	}

}
