package com.sap.rnz.payrollconfigurator.actions;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Overrides JavaUI's OpenAction to additionally open the underlying file of a
 * single selected Java element through the plugin's editor.
 * 
 */
@SuppressWarnings("restriction")
public class OpenAction extends org.eclipse.jdt.ui.actions.OpenAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jdt.ui.actions.OpenAction#run(java.lang.Object[])
	 */
	public void run(Object[] elements) {
		if (elements != null && elements.length == 1
				&& elements[0] instanceof IJavaElement) {
			try {
				PayrollconfiguratorPlugin
						.openInEditor((IFile) ((IJavaElement) elements[0])
								.getUnderlyingResource());
			} catch (Exception ex) {
				PayrollconfiguratorPlugin.log(ex);
			}
		}
		super.run(elements);
	}

	public OpenAction(IWorkbenchSite site) {
		super(site);
	}

	/**
	 * Constructor for OpenAction.
	 */
	public OpenAction(JavaEditor editor) {
		super(editor);
	}

}
