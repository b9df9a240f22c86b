/*
 * Registers a workbench preference page for the wage type editor that shows an empty area and is
 * backed by the workbench plugin's shared preference store.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class WageTypeEditorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
    public WageTypeEditorPreferencePage() {
    }

    protected Control createContents(Composite parent) {
        // An empty composite, so the page shows no fields of its own.
        return new Composite(parent, SWT.NONE);
    }

    protected IPreferenceStore doGetPreferenceStore() {
		// Values stored here share the workbench's own store.
		return WorkbenchPlugin.getDefault().getPreferenceStore();
    }

    public void init(IWorkbench workbench) {
    }
}
