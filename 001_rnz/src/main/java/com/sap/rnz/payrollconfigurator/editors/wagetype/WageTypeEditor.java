package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.wagetype.Characteristic;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.PeriodUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.part.MultiPageSelectionProvider;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Form editor of a wage type: an overview page with the valuations,
 * characteristics and FI/CO postings of the wage type, and a page with its
 * Java source. Changes of the source (typed, or made by the Add... actions
 * through the Java model) are shown in the overview when they are reconciled.
 */
public class WageTypeEditor extends FormEditor implements IEditor {

	/** Property fired when the main element changed or was reloaded. */
	static final int PROP_MAIN_ELEMENT = 513;

	/** Preference: the page the editor opens with (the last one shown). */
	private static final String LAST_PAGE = "WageTypeEditor.LastPage"; //$NON-NLS-1$

	private IPayrollElement mainElement;
	private ILightWeightJavaElement focusElement;
	private CompilationUnitEditor textEditor;
	private WageTypeOutlinePage outlinePage;

	private IElementChangedListener javaListener = new IElementChangedListener() {
		public void elementChanged(ElementChangedEvent event) {
			if (mainElement == null || !affects(event.getDelta(), getCompilationUnit())) {
				return;
			}
			PayrollconfiguratorPlugin.executeUI(new Runnable() {
				public void run() {
					reload();
				}
			});
		}
	};

	public static void initializeDefaultPreferences(IPreferenceStore store) {
		store.setDefault(LAST_PAGE, 0);
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof IFileEditorInput)) {
			throw new PartInitException("Invalid Input: Must be IFileEditorInput");
		}
		IElement el = ElementFactory.getElement(((IFileEditorInput) input).getFile());
		if (!(el instanceof WageType)) {
			throw new PartInitException("Invalid file: " + input.getName() + " is no wage type");
		}
		super.init(site, input);
		setPartName(input.getName());
		mainElement = (WageType) el;
		focusElement = mainElement;
		JavaCore.addElementChangedListener(javaListener, ElementChangedEvent.POST_CHANGE | ElementChangedEvent.POST_RECONCILE);
	}

	protected void addPages() {
		try {
			addPage(new OverviewPage(this));
			textEditor = new CompilationUnitEditor();
			int index = addPage(textEditor, getEditorInput());
			setPageText(index, "Java Source");
		} catch (PartInitException e) {
			PayrollconfiguratorPlugin.log(e);
		}
		int lastPage = PayrollconfiguratorPlugin.getDefault().getPreferenceStore().getInt(LAST_PAGE);
		if (lastPage > 0 && lastPage < getPageCount()) {
			setActivePage(lastPage);
		}
	}

	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		PayrollconfiguratorPlugin.getDefault().getPreferenceStore().setValue(LAST_PAGE, newPageIndex);
	}

	public void dispose() {
		JavaCore.removeElementChangedListener(javaListener);
		super.dispose();
	}

	public void doSave(IProgressMonitor monitor) {
		if (textEditor != null) {
			textEditor.doSave(monitor);
		}
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public Object getAdapter(Class adapter) {
		if (IContentOutlinePage.class.equals(adapter)) {
			if (outlinePage == null) {
				outlinePage = new WageTypeOutlinePage(this);
			}
			return outlinePage;
		}
		return super.getAdapter(adapter);
	}

	public IPayrollElement getMainElement() {
		return mainElement;
	}

	/**
	 * Sets the wage type shown (or the same one after its current configuration
	 * changed) and tells the sections.
	 */
	public void setMainElement(WageType wageType) {
		mainElement = wageType;
		firePropertyChange(PROP_MAIN_ELEMENT);
		setFocusElement(mainElement);
	}

	public ICompilationUnit getCompilationUnit() {
		return mainElement != null ? mainElement.getCompilationUnit() : null;
	}

	public JavaEditor getTextEditor() {
		return textEditor;
	}

	public ISourceViewer getSourceViewer() {
		return textEditor != null ? textEditor.getViewer() : null;
	}

	/**
	 * @return whether the wage type source can be changed (it is not read-only)
	 */
	public boolean isEditable() {
		return textEditor != null && textEditor.isEditable();
	}

	/**
	 * Selects and reveals the given range of the source.
	 */
	public void selectAndReveal(int offset, int length) {
		if (textEditor != null && offset >= 0) {
			textEditor.selectAndReveal(offset, length);
		}
	}

	public IElement getFocusElement() {
		return focusElement;
	}

	/**
	 * Makes the given element (an element of the wage type) the focus and
	 * passes it on as the selection of the editor; anything else brings back
	 * the wage type itself.
	 */
	public void setFocusElement(Object element) {
		if (element instanceof ILightWeightJavaElement) {
			focusElement = (ILightWeightJavaElement) element;
		} else {
			focusElement = mainElement;
		}
		if (focusElement == null || getSite() == null) {
			return;
		}
		ISelectionProvider provider = getSite().getSelectionProvider();
		if (provider instanceof MultiPageSelectionProvider) {
			((MultiPageSelectionProvider) provider).fireSelectionChanged(new SelectionChangedEvent(provider,
					new StructuredSelection(focusElement)));
		}
	}

	/**
	 * @return the periods over which none of the configurations (valuations,
	 *         characteristics, FI/CO postings) of the wage type and of its
	 *         model in the main project changes, in date order
	 */
	public Collection getFactorizedPeriods() {
		if (!(mainElement instanceof WageType)) {
			return null;
		}
		WageType wt = (WageType) mainElement;
		List sets = new ArrayList();
		sets.add(wt.getConfigs());
		sets.add(wt.getCharacteristics());
		sets.add(wt.getFIPostings());
		WageType model = (WageType) wt.getModel();
		if (model != null && model != wt) {
			sets.add(model.getConfigs());
			sets.add(model.getCharacteristics());
			sets.add(model.getFIPostings());
		}
		Collection<IPeriod> periods = PeriodUtils.factorize((Collection[]) sets.toArray(new Collection[sets.size()]));
		return periods;
	}

	/**
	 * Reads the wage type again from its (changed) source, keeping the
	 * configurations that were current when they still exist.
	 */
	void reload() {
		if (!(mainElement instanceof WageType)) {
			return;
		}
		WageType wt = (WageType) mainElement;
		String[] types = { WagetypeValuations.CONFIGURATION_TYPE, Characteristic.CONFIGURATION_TYPE, FIPosting.CONFIGURATION_TYPE };
		String[] current = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			IConfiguration cfg = wt.getCurrentConfig(types[i]);
			current[i] = cfg != null ? cfg.getId() : null;
		}
		wt.refresh();
		for (int i = 0; i < types.length; i++) {
			if (current[i] != null && wt.getConfiguration(current[i]) != null) {
				wt.setCurrentConfig(current[i]);
			}
		}
		setMainElement(wt);
	}

	/**
	 * @return whether the delta (or one of its children) is a change of the
	 *         given compilation unit
	 */
	static boolean affects(IJavaElementDelta delta, ICompilationUnit cu) {
		if (delta == null || cu == null) {
			return false;
		}
		if (delta.getElement() instanceof ICompilationUnit) {
			ICompilationUnit changed = (ICompilationUnit) delta.getElement();
			return changed.getPrimary().equals(cu.getPrimary());
		}
		IJavaElementDelta[] children = delta.getAffectedChildren();
		for (int i = 0; i < children.length; i++) {
			if (affects(children[i], cu)) {
				return true;
			}
		}
		return false;
	}
}
