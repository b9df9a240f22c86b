/*
 * Builds the initial layout of a payroll browsing perspective: a row of four browsing views above
 * the editor area, a left folder holding Javadoc and outline views, and a bottom folder of
 * property, problem, task and reference views. Every placement is relative to the editor area or a
 * view added earlier, so the order of the calls matters.
 */
package com.sap.rnz.payrollconfigurator.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PayrollBrowsingPerspectiveFactory implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.addActionSet("org.eclipse.ui.NavigateActionSet");
	
		// The projects view goes above the editor area, whose id is this string, and starts the
		// row that the next three views split in turn.
		layout.addView("com.sap.rnz.payrollconfigurator.views.browsing.ProjectsView", IPageLayout.TOP, 0.25f, "org.eclipse.ui.editorss");
		// Each of these calls splits the view added just before it, so that view must already be
		// in the layout.
		layout.addView("com.sap.rnz.payrollconfigurator.views.browsing.PackagesView", IPageLayout.RIGHT, 0.25f, "com.sap.rnz.payrollconfigurator.views.browsing.ProjectsView");
		layout.addView("com.sap.rnz.payrollconfigurator.views.browsing.TypesView", IPageLayout.RIGHT, (float) 0.33, "com.sap.rnz.payrollconfigurator.views.browsing.PackagesView");
		layout.addView("com.sap.rnz.payrollconfigurator.views.browsing.MembersView", IPageLayout.RIGHT, 0.5f, "com.sap.rnz.payrollconfigurator.views.browsing.TypesView");
		// A folder holds its views as tabs in one area instead of giving each view its own split.
		IFolderLayout left= layout.createFolder("left", IPageLayout.LEFT, 0.18f, "org.eclipse.ui.editorss"); //$NON-NLS-1$
		left.addView("org.eclipse.jdt.ui.JavadocView"); //$NON-NLS-1$
		left.addView(IPageLayout.ID_OUTLINE);
		
		// This folder is also split off the editor area, so it sits below the editor rather than
		// below the browsing row.
		IFolderLayout bottomfolder = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.75f, "org.eclipse.ui.editorss"); //$NON-NLS-1$
		bottomfolder.addView("org.eclipse.ui.views.PropertySheet");
		bottomfolder.addView("com.sap.rnz.payrollconfigurator.views.problems.PayrollProblemView");
		bottomfolder.addView("org.eclipse.ui.views.TaskList");
		bottomfolder.addView("com.sap.rnz.payrollconfigurator.views.ReferencesView");		
	}

}
