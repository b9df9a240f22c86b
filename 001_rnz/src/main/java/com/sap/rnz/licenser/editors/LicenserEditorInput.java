package com.sap.rnz.licenser.editors;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.licenser.LicenserPlugin;
import com.sap.rnz.licenser.models.R3SystemList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PartInitException;

/**
 * The input of the licenser editor: the R/3 systems saved in the preference store
 * of the licenser plug-in. There is one licenser per workbench page, so all inputs
 * are equal (the action finds and activates an open licenser instead of a second one).
 */
public class LicenserEditorInput implements IEditorInput {

	private static final String PLUGIN_ID = "com.sap.rnz.licenser";
	
	private R3SystemList savedSystems;
	
	
	/**
	 * Reads the R/3 systems saved in the preference store.
	 * @throws PartInitException if the saved list cannot be read.
	 */
	public void readSavedSystems() throws PartInitException {
		
		try {
			savedSystems = R3SystemList.readSystemList();
		} catch (ToolsException ex) {
			throw new PartInitException(new Status(IStatus.ERROR, PLUGIN_ID, 0, "Cannot read the saved R/3 systems: " + ex.getMessage(), ex));
		}
	}
	
	
	/** @return the systems read by readSavedSystems(), null if they were not read */
	public R3SystemList getSavedSystems() {
		return savedSystems;
	}
	
	
	public boolean exists() {
		return false;
	}
	
	public ImageDescriptor getImageDescriptor() {
		return LicenserPlugin.imageDescriptorFromPlugin(PLUGIN_ID, "icons/licenser.gif");
	}
	
	public String getName() {
		return "Licenser";
	}
	
	public IPersistableElement getPersistable() {
		return null;
	}
	
	public String getToolTipText() {
		return "Licences of the payroll tools in R/3 systems";
	}
	
	public Object getAdapter(Class adapter) {
		return null;
	}
	
	public boolean equals(Object obj) {
		return obj instanceof LicenserEditorInput;
	}
	
	public int hashCode() {
		return LicenserEditorInput.class.hashCode();
	}
	
}
