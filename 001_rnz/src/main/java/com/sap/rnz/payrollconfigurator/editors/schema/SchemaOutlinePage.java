/*
 * An outline page for the schema editor that shows the editor's main element as a fully expanded
 * tree. The tree refreshes whenever the content provider reports a property change. Selecting a
 * node that adapts to a Java element moves the editor caret to the first occurrence of that
 * element's name and brings the references view forward, unpinned. The editor must have its main
 * element set before createControl runs.
 */
package com.sap.rnz.payrollconfigurator.editors.schema;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.views.ReferencesView;
import com.sap.rnz.util.Logger;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.actions.FindOccurrencesInFileAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

class SchemaOutlinePage extends ContentOutlinePage {
	/**
	 * Supplies the tree input, the compilation unit text and the text editor used for revealing
	 * positions.
	 */
	private IEditor editor;
	private FindOccurrencesInFileAction findOccurrencesInFileAction;

	public void createControl(Composite parent) {
		super.createControl(parent);
		final TreeViewer viewer= getTreeViewer();
		viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		PayrollContentProvider contentProvider = new PayrollContentProvider();
		contentProvider.addPropertyListener(new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// Skips the refresh once the tree control is null or already disposed.
				Control ctrl = viewer.getControl();
				if (ctrl == null || ctrl.isDisposed())
					return;
				viewer.refresh();
			}
		});
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new PayrollDecoratingLabelProvider());
		viewer.setInput(editor.getMainElement());
		this.findOccurrencesInFileAction= new FindOccurrencesInFileAction(editor.getTextEditor());
	}

	public SchemaOutlinePage(IEditor schemaEditor) {
		super();
		editor = schemaEditor;		
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
      super.selectionChanged(event);

      IStructuredSelection sel= (IStructuredSelection)event.getSelection();     
      if (sel.isEmpty())
    	  return;
      IJavaElement je;
      String name;
      int offset;
      // Only the first selected element is handled.
      Object el = sel.toArray()[0];
      if (el instanceof IAdaptable) {
    	  try {    		  
    		je = (IJavaElement)((IAdaptable)el).getAdapter(IJavaElement.class);
    		if (je != null) {
    			 name = je.getElementName();      
    		     // The position comes from a plain text search for the name, so the first match
    		     // anywhere wins, even a name in an earlier comment; when the name is absent,
    		     // indexOf gives -1 and the caret stays put.
    		     offset = editor.getCompilationUnit().getSource().indexOf(name);
    		     if (offset >= 0)
    		    	 editor.getTextEditor().selectAndReveal(offset,0);
    		     
    		     // If the references view is open on the active page it is unpinned and activated;
    		     // when it is not open, findView returns null and this step does nothing.
    		     IViewPart refPart = PayrollconfiguratorPlugin.getActivePage().findView("com.sap.rnz.payrollconfigurator.views.ReferencesView");
    		     ReferencesView refView = (ReferencesView) refPart;
    		     if (refView != null) {
    		    	 refView.setPinned(false);
    		    	 PayrollconfiguratorPlugin.getActivePage().activate(refView);
    		     }
    		}
		} catch (JavaModelException e) {
			// A failure to read the source is logged, and the references view step is then
			// skipped.
			Logger.getDefault().error(null, e);
		}
      }
  }

}
