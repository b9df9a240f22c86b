/*
 * A form editor over a list of systems and their licenses. init takes the saved system list from
 * the editor input, addPages passes it to the overview page, and doSave writes the overview page's
 * list back. The dirty state lives in a flag here that other code sets through setDirtyFlag.
 */
package com.sap.rnz.licenser.editors;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.licenser.models.IR3SystemList;
import com.sap.rnz.licenser.models.R3SystemList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public class LicenserEditor extends FormEditor {

	private OverviewPage overviePage;
	private RequestLicenseKeyPage requestLicenseKeyPage;
	private boolean dirtyFlag;
	private R3SystemList savedSystems;
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		
		// Only this input type carries the saved systems, so any other input is refused before
		// super.init runs.
		if (!(input instanceof LicenserEditorInput)) {
			throw new PartInitException("Invalid Input: Must be LicenserEditorInput");
		}
		
		// Retrieve systems saved in saved workspace
		savedSystems = ((LicenserEditorInput)input).getSavedSystems();
		
		super.init(site, input);
	}
	
	
	/**
	 * Method called to mark the editor as dirty (need to save) or not dirty (no need to save).
	 */
	public void setDirtyFlag(boolean val) {

		dirtyFlag = val;
		// Firing PROP_DIRTY makes the workbench query isDirty again, so the editor's save state
		// follows the flag.
		firePropertyChange(PROP_DIRTY);
	}
	
	
	protected void addPages() {
		
		createOverviewPage();
	}
	
	public void doSave(IProgressMonitor monitor) {
		
		IR3SystemList systems = overviePage.getR3Systems();
		
		try {
			// The list saved is the overview page's, which is the same object as savedSystems when
			// one was supplied; on failure the error appears over the systems section's shell.
			R3SystemList.saveSystemList(systems);
		} catch (ToolsException ex) {
			MessageDialog.openError(overviePage.getSystemsSection().getSection().getShell(), "Error", ex.getMessage());
		}
		
	}
	
	public void doSaveAs() {}
	
	public boolean isSaveAsAllowed() {
		return false;
	}

	private void createOverviewPage() {

		try {
			overviePage = new OverviewPage(this, savedSystems);
			
			// addPage returns the tab index, which setPageText then uses to label the tab.
			int index = addPage(overviePage);
			setPageText(index, "Overview");

		} catch (PartInitException e) { }
	}
	
	
	private void createRequestLicenseKeyPage() {
		
		try {
			// Built the same way as the overview page, labelled through the index addPage returns.
			requestLicenseKeyPage = new RequestLicenseKeyPage(this);
			
			int index = addPage(requestLicenseKeyPage);
			setPageText(index, "Request License Key");
		} catch (PartInitException e) { }
	}
	
	
   /*
    * (non-Javadoc)
    * @see org.eclipse.ui.part.EditorPart#isDirty()
    */
	public boolean isDirty() {
		
		return dirtyFlag; 
	}
	
}
