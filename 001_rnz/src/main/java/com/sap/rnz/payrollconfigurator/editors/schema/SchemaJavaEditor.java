/*
 * A read-only Java editor for schema files. doSetInput resolves the file into a Schema element and
 * stores it as the main element. createPartControl then builds a coloured title banner above the
 * inherited Java text area and narrows the visible text to the schema's main method. Setting a
 * main element moves the focus to it and refreshes the banner title. getAdapter hands out one
 * lazily created SchemaOutlinePage, which reads the main element and compilation unit back through
 * the IEditor methods.
 */
package com.sap.rnz.payrollconfigurator.editors.schema;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.actions.OpenAction;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.editors.OverviewHoverManager;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.schema.Schema;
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

public class SchemaJavaEditor extends CompilationUnitEditor implements
		IEditor {

	/**
	 * The currently focused element; setFocusElement resets it to mainElement when given anything
	 * that is not an ILightWeightJavaElement.
	 */
	private ILightWeightJavaElement focusElement;
	private IPayrollElement mainElement;
	/**
	 * Caches plugin images keyed by plugin id plus path; dispose releases every cached value, so
	 * images from createImageFromPlugin must not be used after this editor is disposed.
	 */
	private Hashtable images = new Hashtable();
	private FormToolkit toolkit;
	/**
	 * Created on the first outline adapter request and reused afterwards.
	 */
	private SchemaOutlinePage outlinePage;
	/**
	 * The composite given to createPartControl; it supplies the display for the shared fonts and
	 * is the hover manager's parent.
	 */
	private Composite parent;
	@SuppressWarnings("unused")
	private Action commitToR3, compareToR3;
	private CLabel label1, label2;
	/**
	 * Static, so the first editor to build a banner creates each font and every later instance
	 * reuses it.
	 */
	private static Font label1Font, label2Font;

	public SchemaJavaEditor() {
		setSourceViewerConfiguration(new SchemaSourceViewerConfiguration(this));

	}
	
	/**
	 * Banner gradient colours: LABEL_BGCOLOR fades into LABEL_BGCOLOR2 for locations 1 and 2 and
	 * into LABEL_BGCOLOR3 otherwise; LABEL_BGCOLOR2 to LABEL_BGCOLOR3 is the warning label's
	 * gradient.
	 */
	private static final RGB LABEL_BGCOLOR = new RGB(122, 114, 213);
	private static final RGB LABEL_BGCOLOR2 = new RGB(208, 206, 240);
	private static final RGB LABEL_BGCOLOR3 = new RGB(255, 255, 255);

	/**
	 * Loads the image on the first request for a path and returns that same Image on later
	 * requests, so callers share one instance per path, owned by this editor.
	 */
	public Image createImageFromPlugin(String path) {
		String key = PayrollconfiguratorPlugin.getPluginId() + path;
		if (images.containsKey(key))
			return (Image) images.get(key);
		Image img = PayrollconfiguratorPlugin.getImage(path);
		images.put(key, img);
		return img;
	}
	
	public Composite getParent() {
		return parent;
	}

	public void dispose() {
		Iterator iter = images.values().iterator();
		while (iter.hasNext()) {
			Image img = (Image) iter.next();
			img.dispose();
		}
		// toolkit is only created in createPartControl, so it is null if the editor never built
		// its controls.
		if (toolkit != null) {
			toolkit.dispose();
		}
		super.dispose();
	}

	public void setMainElement(IPayrollElement el) {
		mainElement = el;
		firePropertyChange(513);
		// When el is an ILightWeightJavaElement it equals mainElement, so setFocusElement pushes
		// no selection; otherwise its fallback branch selects it.
		setFocusElement(mainElement);
		// The title refresh is handed to executeUI; refreshTitle does nothing until createOverview
		// has created label1.
		PayrollconfiguratorPlugin.executeUI(new Runnable() {
			public void run() {
				refreshTitle();
			}
		});
	}

	public ICompilationUnit getCompilationUnit() {
		// Throws NullPointerException if called before doSetInput has set a main element.
		return getMainElement().getCompilationUnit();
	}

	public IPayrollElement getMainElement() {
		return mainElement;
	}

	public CompilationUnitEditor getTextEditor() {
		// The editor serves as its own text editor; the outline page uses it for selectAndReveal
		// and find-occurrences.
		return this;
	}

	public IElement getFocusElement() {
		return focusElement;
	}

	/**
	 * Any argument that is not an ILightWeightJavaElement, null included, falls back to
	 * mainElement and is always pushed as the site selection. An ILightWeightJavaElement is pushed
	 * only when it differs from mainElement.
	 */
	public void setFocusElement(Object element) {
		if (element instanceof ILightWeightJavaElement) {
			focusElement = (ILightWeightJavaElement) element;
			if (focusElement != mainElement) {
				StructuredSelection selection = new StructuredSelection(
						focusElement);
				getSite().getSelectionProvider().setSelection(selection);
			}
		} else {
			focusElement = mainElement;
			StructuredSelection selection = new StructuredSelection(
					focusElement);
			getSite().getSelectionProvider().setSelection(selection);
		}
	}

	protected void setPreferenceStore(IPreferenceStore store) {
		super.setPreferenceStore(store);
		// Reinstalled after the superclass stores the new preference store, so the schema viewer
		// configuration stays in place.
		setSourceViewerConfiguration(new SchemaSourceViewerConfiguration(this));
	}

	/**
	 * super.doSetInput runs first; only file-backed input is then accepted, and the file must
	 * resolve to a Schema. Any failure in lookup, casting or the type check is logged and rethrown
	 * as PartInitException.
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		IFileEditorInput fei;
		if (input instanceof IFileEditorInput) {
			fei = (IFileEditorInput) input;
		} else {
			throw new PartInitException(
					"Invalid Input: Must be IFileEditorInput");
		}

		ILightWeightJavaElement el;
		try {
			el = (ILightWeightJavaElement) ElementFactory.getElement(fei
					.getFile());
			// instanceof already rejects null; throwing here routes the failure into the shared
			// catch below.
			if (el == null || !(el instanceof Schema)) {
				throw new Exception("Invalid file");
			}
			setMainElement((IPayrollElement) el);

		} catch (Exception e) {
			Logger.getDefault().debug(null, e);
			throw new PartInitException("Failed to create object", e);
		}
	}

	/**
	 * Builds the banner section. label1 shows the schema name, a gradient chosen by resource
	 * location, an optional country flag and a hover, and locations 1 and 2 also get a red warning
	 * label. Requires toolkit and parent from createPartControl and mainElement from doSetInput.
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
		Color bgColor = body.getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND);
		body.setBackground(bgColor);

		// The resource location decides both the banner gradient and whether the warning label is
		// added.
		int location = getMainElement()
				.getResourceEnvironment().getResourceLocation();
		label1 = new CLabel(body, SWT.LEFT);
		toolkit.adapt(label1);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.TOP;
		label1.setLayoutData(data);

		// locations 1 and 2 are shared schemas and get the warning banner below
		if (location == 2 || location == 1) {
			// A single stop at 100 with vertical set to true spreads the two colours from top to
			// bottom over the label's full height.
			label1.setBackground(new Color[] {
					PayrollconfiguratorPlugin.getDefault().getColorManager()
							.getColor(LABEL_BGCOLOR),
					PayrollconfiguratorPlugin.getDefault().getColorManager()
							.getColor(LABEL_BGCOLOR2) }, new int[] { 100 }, true);
		} else {
			label1.setBackground(new Color[] {
					PayrollconfiguratorPlugin.getDefault().getColorManager()
							.getColor(LABEL_BGCOLOR),
					PayrollconfiguratorPlugin.getDefault().getColorManager()
							.getColor(LABEL_BGCOLOR3) }, new int[] { 100 },
					true);
		}
		// The flag is looked up as the lowercased country code plus .png in the plugin's country
		// graphics folder, so code DE maps to de.png; when no descriptor or image results, label1
		// stays without an image.
		if (getMainElement().getCountryCode() != null) {
			Image img = null;
			ImageDescriptor imgDescr = AbstractUIPlugin
					.imageDescriptorFromPlugin(
							"com.sap.rnz.payrollconfigurator", "/graphics/country/"
									+ getMainElement()
											.getCountryCode().toLowerCase()
									+ ".png");
			if (imgDescr != null) {
				img = imgDescr.createImage();
			}
			if (img != null) {
				label1.setImage(img);
			}
		}
		
		if (label1Font == null)
			label1Font = new Font(parent.getDisplay(), "Arial", 14, SWT.ITALIC);
		if (label1Font != null)
			label1.setFont(label1Font);
		
		label1.setForeground(label1.getDisplay().getSystemColor(
				SWT.COLOR_WHITE));


		if (location == 2 || location == 1) {

			label2 = new CLabel(body, SWT.CENTER);
			toolkit.adapt(label2);
			data = new GridData(GridData.FILL_HORIZONTAL);
			label2.setLayoutData(data);
			label2.setBackground(new Color[] {
					PayrollconfiguratorPlugin.getDefault().getColorManager()
							.getColor(LABEL_BGCOLOR2),
					PayrollconfiguratorPlugin.getDefault().getColorManager()
							.getColor(LABEL_BGCOLOR3) }, new int[] { 100 },
					true);
			label2.setForeground(label2.getDisplay().getSystemColor(
					SWT.COLOR_RED));
			if (label2Font == null)
				label2Font = new Font(parent.getDisplay(), "Arial", 10,
						SWT.BOLD);
			if (label2Font != null)
				label2.setFont(label2Font);

			label2.setText("WARNING: This schema is shared among all countries");
		}

		// The hover is installed only on the name label.
		OverviewHoverManager hoverManager = new OverviewHoverManager(parent,
				mainElement);

		hoverManager.install(label1);
		section.setClient(body);

		// setMainElement's refresh may have run before label1 existed, so the name is set here as
		// well.
		refreshTitle();
		return section;
	}

	void refreshTitle() {
		// Ampersands are doubled so the label shows them literally rather than as mnemonic
		// markers; for example, "A&B" is set as "A&&B".
		if (label1 != null && getMainElement() != null) {
			String name = getMainElement().getName()
					.replace("&", "&&");
			label1.setText(name);
		}
	}

	/**
	 * Lays the banner out above the Java editor area in a single-column grid with no margins. If
	 * building the banner throws, only the plain editor is created and the rest of this method is
	 * skipped.
	 */
	public void createPartControl(Composite composite) {
		this.parent = composite;
		toolkit = new FormToolkit(composite.getDisplay());

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		try {
			Control title = createOverview(composite);

			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.verticalAlignment = SWT.TOP;
			title.setLayoutData(data);
		} catch (Exception e) {
			super.createPartControl(composite);
			PayrollconfiguratorPlugin.log(e);
			return;
		}
		
		// Forces the folding provider preference in the Java plugin's own store, not an
		// editor-local one, to this plugin's provider before the viewer is created.
		String foldingProvider = JavaPlugin.getDefault().getPreferenceStore().getString("editor_folding_provider");
		if(!foldingProvider.equals("com.sap.rnz.payrollconfigurator.editors.FoldingProvider")){
			JavaPlugin.getDefault().getPreferenceStore().setDefault("editor_folding_provider", "com.sap.rnz.payrollconfigurator.editors.FoldingProvider");
			JavaPlugin.getDefault().getPreferenceStore().setValue("editor_folding_provider", "com.sap.rnz.payrollconfigurator.editors.FoldingProvider");
		}
		
		// Turns off the semantic highlightings in the same store before the superclass builds the
		// viewer.
		disableSemanticHighlightings();
		super.createPartControl(composite);
		
		// Index 0 is the banner section added first, so index 1 is the control added by
		// super.createPartControl; this indexing depends on that order.
		Control[] children = composite.getChildren();
		children[1].setLayoutData(new GridData(GridData.FILL_BOTH));
		
		try {
			// Limits the visible text to the source range of the schema's main method, with
			// showSegments switched on in the Java store; a JavaModelException is only logged.
			IMethod method = ((Schema)mainElement).getMainMethod();
			JavaPlugin.getDefault().getPreferenceStore().setValue("org.eclipse.jdt.ui.editor.showSegments", true);
			showHighlightRangeOnly(true);
			ISourceRange range = method.getSourceRange();
			setHighlightRange(range.getOffset(), range.getLength(), true);
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		}
	}
	
	/**
	 * Sets the enabled key of each semantic highlighting the Java plugin registers to false.
	 */
	private void disableSemanticHighlightings(){
		SemanticHighlighting[] highlightings = SemanticHighlightings.getSemanticHighlightings();
		IPreferenceStore store= JavaPlugin.getDefault().getPreferenceStore();
		for(int i=0; i<highlightings.length;i++){
			String enabledKey= SemanticHighlightings.getEnabledPreferenceKey(highlightings[i]);
			store.setValue(enabledKey, false);
		}
	}

	public Object getAdapter(Class required) {
		if (IContentOutlinePage.class.equals(required)) {
			if (outlinePage == null) {
				outlinePage = new SchemaOutlinePage(this);
			}
			return outlinePage;
		} else {
			return super.getAdapter(required);
		}
	}
	
	/**
	 * Fills only the store passed in: colours are RGB defaults, and each _bold or _italic key is a
	 * style flag for the colour key of the same name.
	 */
	public static void initializeDefaultPreferences(IPreferenceStore store) {
		PreferenceConverter.setDefault(store,
				"SchemaEditor.Color.FunctionCommon",
				new RGB(64, 0, 128));
		PreferenceConverter.setDefault(store,
				"SchemaEditor.Color.FunctionInternational",
				new RGB(64, 0, 128));
		store.setDefault("SchemaEditor.Color.FunctionInternational_italic", true);		
		PreferenceConverter.setDefault(store,
				"SchemaEditor.Color.FunctionCountry", new RGB(64, 0, 128));
		store.setDefault("SchemaEditor.Color.FunctionCountry_bold", true);		
		PreferenceConverter.setDefault(store,
				"SchemaEditor.Color.FunctionProcessingClass", new RGB(128, 128,
						64));
		store.setDefault("SchemaEditor.Color.FunctionProcessingClass_italic", true);
		PreferenceConverter.setDefault(store, "SchemaEditor.Color.FunctionRule",
				new RGB(128, 64, 0));
		store
				.setDefault(
						"SchemaEditor.Color.FunctionSchema_italic",
						true);
		PreferenceConverter.setDefault(store,
				"SchemaEditor.Color.FunctionSchema", new RGB(128, 64, 0));
		store
				.setDefault(
						"SchemaEditor.Color.FunctionSchema_bold",
						true);
	}
	
	protected void createActions() {
		super.createActions();
		
		// Registered under the OpenEditor id after the inherited actions, so it replaces any
		// inherited action with that id.
		setAction("OpenEditor", new OpenAction(this));
    }
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);
		menu.dispose();
	}

}
