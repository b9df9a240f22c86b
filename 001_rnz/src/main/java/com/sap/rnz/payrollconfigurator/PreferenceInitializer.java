package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payrollconfigurator.editors.rule.RuleJavaEditor;
import com.sap.rnz.payrollconfigurator.editors.schema.SchemaJavaEditor;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;

import java.util.Iterator;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.internal.ui.IInternalDebugUIConstants;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = PayrollconfiguratorPlugin.getDefault().getPreferenceStore();


		// True until the deferred block below finishes once; it is cleared at the end of that
		// block.
		store.setDefault("initialize", true);
		
		RuleJavaEditor.initializeDefaultPreferences(store);
		SchemaJavaEditor.initializeDefaultPreferences(store);
		WageTypeEditor.initializeDefaultPreferences(store);
		
		PreferenceConverter.setDefault(store,"MainProject.Color",new RGB(192,255,192));
        // Defers the one-time workbench settings to the UI thread, after this method returns.
        Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Local store shadows the outer one; it is reassigned to other plugins' stores
				// below.
				IPreferenceStore store = PayrollconfiguratorPlugin.getDefault().getPreferenceStore();
				// Current line highlight color: a default is not stored, so it is set on each start
				PreferenceConverter.setDefault(JavaPlugin.getDefault().getPreferenceStore(), "currentLineColor", new RGB(200, 200, 255));		// Make it light blue
				// Skip when the "initialize" flag is switched off.
				if (!store.getBoolean("initialize")) {
					return;
				}
				
				/* *************************************************************
				 * Set options in Project Explorer (Navigator)
				 */
				// Set "Open on single-click"
				store = WorkbenchPlugin.getDefault().getPreferenceStore();
				// setValue overwrites the user's current choice; setDefault also makes it the
				// restore value.
				boolean openOnSingleClick = true;
				store.setValue("OPEN_ON_SINGLE_CLICK", openOnSingleClick);
				store.setDefault("OPEN_ON_SINGLE_CLICK", openOnSingleClick);

				/* *************************************************************
				 * Set options in Text Editor (all text editors)
				 */
				// Set QuickDiff
				store = EditorsPlugin.getDefault().getPreferenceStore();
				// 1) Set the QuickDiff provider
				store.setValue("quickdiff.defaultProvider", "com.sap.rnz.payrollconfigurator.compare.MainProjectQuickdiffProvider");
				// 2) Show QuickDiff
				store.setValue("quickdiff.quickDiff", true);
				// 3) Compare at Character level
				store.setValue("quickdiff.characterMode", true);

				// Set Quickdiff annotations in overview ruler
				MarkerAnnotationPreferences markerAnnotationPreferences = new MarkerAnnotationPreferences(); 
				// Only the three QuickDiff annotation types get shown in the overview ruler;
				// others keep their settings. The store is still the editors' store here.
				Iterator e = markerAnnotationPreferences.getAnnotationPreferences().iterator();
				while (e.hasNext()) {
					AnnotationPreference info = (AnnotationPreference) e.next();
					if (info.getAnnotationType().equals("org.eclipse.ui.workbench.texteditor.quickdiffChange") 
							|| info.getAnnotationType().equals("org.eclipse.ui.workbench.texteditor.quickdiffAddition") 
							|| info.getAnnotationType().equals("org.eclipse.ui.workbench.texteditor.quickdiffDeletion")
							) {
						store.setValue(info.getOverviewRulerPreferenceKey(), true);
					}
				}

				/* *************************************************************
				 * Set options in Debug
				 */
				// Don't build before launching
				store= DebugUIPlugin.getDefault().getPreferenceStore();
				store.setValue(IDebugUIConstants.PREF_BUILD_BEFORE_LAUNCH, false);
				
				// Always switch perspective on launch
				store.setValue(IInternalDebugUIConstants.PREF_SWITCH_TO_PERSPECTIVE, "always");
				// Always switch perspective on suspend
				store.setValue(IInternalDebugUIConstants.PREF_SWITCH_PERSPECTIVE_ON_SUSPEND, "always");

				/* *************************************************************
				 * Set options in Java Editor
				 */
				store = JavaPlugin.getDefault().getPreferenceStore();
				// Enable hyperlinks with Ctrl as modifier
				store.setValue("hyperlinksEnabled", true);
				// The preference holds the modifier's name as a string, not the SWT bit mask.
				store.setValue("hyperlinkKeyModifier", Action.findModifierString(SWT.CTRL));

				// Show line number in vertical rule
				store.setValue("lineNumberRuler", true);

				// Show line number in vertical rule
				store.setValue("lineNumberRuler", true);

				// Turn OFF following errors or warnings
				Preferences pref = JavaCore.getJavaCore().getPluginPreferences();
				// These are JDT compiler problem settings, kept in JavaCore's preferences rather
				// than the Java UI store.
				pref.setValue(JavaCore.COMPILER_PB_UNUSED_IMPORT, JavaCore.IGNORE);
				pref.setValue(JavaCore.COMPILER_PB_UNUSED_LOCAL, JavaCore.IGNORE);
				pref.setValue(JavaCore.COMPILER_PB_UNUSED_PRIVATE_MEMBER, JavaCore.IGNORE);
				pref.setValue(JavaCore.COMPILER_PB_STATIC_ACCESS_RECEIVER, JavaCore.IGNORE);
				pref.setValue(JavaCore.COMPILER_PB_MISSING_SERIAL_VERSION, JavaCore.IGNORE);

				store = PayrollconfiguratorPlugin.getDefault().getPreferenceStore();
				// Cleared last, so if any step above throws, the flag stays true and the whole
				// block runs again on the next start.
				store.setValue("initialize", false);
			}
		});

	}

}
