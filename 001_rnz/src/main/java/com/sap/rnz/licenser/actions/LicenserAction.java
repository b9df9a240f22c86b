/*
 * Opens the licenser editor from a workbench window action, reusing one that is already open; init
 * stores the window that run later reads, so init must come first.
 */
package com.sap.rnz.licenser.actions;

import com.sap.rnz.licenser.editors.LicenserEditorInput;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class LicenserAction implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;

	public void run(IAction action) {
		
		try {
			LicenserEditorInput lei = new LicenserEditorInput();
			// The fresh input is filled with the saved systems before the lookup, so a newly
			// opened editor starts from them.
			lei.readSavedSystems();
			
			// findEditor looks for an open editor whose input equals this one; a match is
			// activated instead of opening a second editor.
			IEditorPart editor = window.getActivePage().findEditor(lei);
	
			if (editor != null) {
				
				window.getActivePage().activate(editor);
				
			} else {
				
				IDE.openEditor(window.getActivePage(), lei, "com.sap.rnz.licenser.editors.LicenserEditor");
			}
			
		} catch (PartInitException e) {}
	}

	public void selectionChanged(IAction action, ISelection selection) {}

	public void dispose() {}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
}
