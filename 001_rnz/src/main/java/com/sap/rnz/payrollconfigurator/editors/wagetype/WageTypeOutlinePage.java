/*
 * Provides the outline page for the wage type editor: a tree viewer over the editor's main
 * element, labelled by a decorating label provider and filled by a content provider whose property
 * changes refresh the tree. Toolbar actions collapse the tree, expand it, or switch the content
 * provider between layout 0 and layout 4, and each layout switch collapses the tree to two levels.
 * Selecting a node that adapts to a Java element moves the editor caret to the first text match of
 * its name and activates the references view. createControl must run first, because the other
 * methods use the viewer it assigns.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.views.ReferencesView;
import com.sap.rnz.util.Logger;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.actions.FindOccurrencesInFileAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/*
 * Represents the Outline view for the wage type editor.
 * */
class WageTypeOutlinePage extends ContentOutlinePage  {
	private TreeViewer viewer;
	private WageTypeDecoratingLabelProvider labelProvider;
	private WageTypeOutlineContentProvider contentProvider;
	private WageTypeEditor editor;
	private FindOccurrencesInFileAction findOccurrencesInFileAction;

	private Action collapseAction;
	private Action expandAllAction;
	private Action groupByTypesAction;
	private Action groupByPeriodsAction;

/**
 * Constructor
 * 
 * @param editor The wage type editor
 */
public WageTypeOutlinePage(WageTypeEditor editor) {
	super();
	this.editor = editor;
}
@Override
public void dispose() {	
	super.dispose();
}
@Override
public void createControl(Composite parent) {

	super.createControl(parent);
	viewer = getTreeViewer();
	// Level 2 means the top-level nodes open with their direct children showing whenever input is
	// set.
	viewer.setAutoExpandLevel(2);

	labelProvider = new WageTypeDecoratingLabelProvider(
								new PayrollLabelProvider(),
								new WageTypeEditorLabelDecorator(getEditor()));

	contentProvider = new WageTypeOutlineContentProvider (this);
	contentProvider.setDiffFilterFlag(0);

	// The content provider may fire after the page's widget is gone, so the refresh is skipped
	// once the control is disposed.
	contentProvider.addPropertyListener(new IPropertyListener() {
			
		public void propertyChanged(Object source, int propId) {
			// refresh view
			Control ctrl = viewer.getControl();
			if (ctrl != null && !ctrl.isDisposed()) {
				viewer.refresh();
			}	
		}
	});
	viewer.setContentProvider(contentProvider);
	viewer.setLabelProvider(labelProvider);
	
	// Input is set only after both providers are attached, because setting it makes the viewer ask
	// the content provider for elements.
	viewer.setInput(editor.getMainElement());

	scrollToTop();

	findOccurrencesInFileAction = new FindOccurrencesInFileAction(editor.getTextEditor());
	
	collapseAction = new Action("Collapse") { //$NON-NLS-1$
			@Override
			public void run(){
				collapse();
			}
		};
	collapseAction.setImageDescriptor(PayrollconfiguratorPlugin.COLLAPSE_ALL_ICON2);
	collapseAction.setToolTipText("Collapse to second level"); //$NON-NLS-1$

	expandAllAction = new Action("Expand All") { //$NON-NLS-1$
			@Override
			public void run(){
				expandAll();
			}
		};
	expandAllAction.setImageDescriptor(PayrollconfiguratorPlugin.EXPAND_ALL_ICON2);
	expandAllAction.setToolTipText("Expand all"); //$NON-NLS-1$

	groupByTypesAction = new Action("Group by Types", Action.AS_RADIO_BUTTON) { //$NON-NLS-1$
			@Override
			public void run(){
				// layout 0: grouped by types
				changeLayout(0);
			}
		};
	groupByTypesAction.setImageDescriptor(PayrollconfiguratorPlugin.HIERARCHICAL_LIST_ICON);
	groupByTypesAction.setToolTipText("Group by types"); //$NON-NLS-1$
	groupByTypesAction.setChecked(true);
	
	groupByPeriodsAction = new Action("Group by Periods", Action.AS_RADIO_BUTTON) { //$NON-NLS-1$
			@Override
			public void run(){
				// layout 4: grouped by periods
				changeLayout(4);
			}
		};
	groupByPeriodsAction.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
	groupByPeriodsAction.setToolTipText("Group by periods"); //$NON-NLS-1$
			
	IToolBarManager tbm = getSite().getActionBars().getToolBarManager();
	tbm.add(collapseAction);
	tbm.add(expandAllAction);
	tbm.add(new Separator());
	tbm.add(groupByTypesAction);
	tbm.add(groupByPeriodsAction);
}
/**
 * Changes the outline view layout 
 * 
 * @param layout The new layout
 */
private void changeLayout(int layout) {
	// Choosing the layout already in use does nothing, so clicking the checked radio action again
	// keeps the current expansion.
	if (contentProvider.getLayout() != layout) {
		contentProvider.setLayout(layout);
		refresh();
	}
}
/**
 * Collapses the outline view 
 */
public void collapse() {
	Tree tree = viewer.getTree();
	if (tree == null || tree.isDisposed()) return;
	
	// Painting is off while the tree is collapsed and re-expanded, so the user sees only the final
	// state, and it must be turned back on at the end.
	tree.setRedraw(false);
	viewer.collapseAll();
	// Collapsing everything and then expanding to level 2 leaves each top-level node open with
	// only its direct children showing.
	viewer.expandToLevel(2);
	scrollToTop();
	tree.setRedraw(true);
}
/**
 * Expands the outline view 
 */
public void expandAll() {
	Tree tree = viewer.getTree();
	if (tree == null || tree.isDisposed()) return;
	
	tree.setRedraw(false);
	viewer.expandAll();
	scrollToTop();
	tree.setRedraw(true);
}
/**
 * Refreshes the outline view 
 */
public void refresh() {
	// Resets the tree's expansion to two levels and scrolls to the top.
	collapse();
}
/**
 * Scrolls the outline view to the top
 */
public void scrollToTop() {
	Tree tree = viewer.getTree();
	// An empty tree has no first item to reveal, so the method returns early.
	if (tree == null || tree.getItemCount() == 0) return;

	TreeItem item = tree.getItem(0);
	if (item != null) tree.showItem(item);
}
/**
 * Gets the viewer
 * 
 * @return The viewer
 */
public TreeViewer getViewer() {
	return viewer;
}
/**
 * Gets the wage type editor
 * 
 * @return The wage type editor
 */
public WageTypeEditor getEditor() {
	return editor;
}
/*
 * (non-Javadoc)
 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
 */
@Override
public void selectionChanged(SelectionChangedEvent event) {
	super.selectionChanged(event);

	ISelection selection= event.getSelection();
	// Only a non-empty structured selection is handled, and only its first element is used.
	if (selection.isEmpty() || !(selection instanceof IStructuredSelection)) return;
	
	Object element = ((IStructuredSelection)selection).getFirstElement();
	if (!(element instanceof IAdaptable)) return;
	
	// Highlight element in the editor
	try {
		IJavaElement jel = (IJavaElement)((IAdaptable)element).getAdapter(IJavaElement.class);
		if (jel == null) return;
		
		String jelName = jel.getElementName();
		String fileSrc = editor.getCompilationUnit().getSource();
		// indexOf returns the first place the name appears anywhere in the source, so an earlier
		// match such as a comment wins; -1 means no match and the caret stays where it is.
		int offset = fileSrc.indexOf(jelName);
		// A length of 0 moves the caret to the match without selecting any text.
		if (offset >= 0)
			editor.selectAndReveal(offset, 0);
		
		// findView returns null when the references view is not open, and the cast then gives
		// null, which ends the method.
		IViewPart part = PayrollconfiguratorPlugin.getActivePage().findView("com.sap.rnz.payrollconfigurator.views.ReferencesView"); //$NON-NLS-1$
		ReferencesView refView = (ReferencesView)part;
		if (refView == null) return;

		refView.setPinned(false);
		
		PayrollconfiguratorPlugin.getActivePage().activate(refView);
	} catch(JavaModelException ex) {
		// getSource can throw JavaModelException, which is logged, and the selection change still
		// takes effect in the outline.
		Logger.getDefault().error(null, ex);
	}
}
}
