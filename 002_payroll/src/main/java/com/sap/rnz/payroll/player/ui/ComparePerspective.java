/*
 * Builds the compare perspective's initial workbench layout by placing four views around the
 * editor area, each positioned relative to the editor area or to a view added before it.
 */
package com.sap.rnz.payroll.player.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ComparePerspective implements IPerspectiveFactory {
	
	public static final String ID = "com.sap.rnz.payroll.player.perspective.compare";

	public void createInitialLayout(IPageLayout layout) {
		layout.addView(CompareMainView.ID, IPageLayout.TOP, 0.50f, IPageLayout.ID_EDITOR_AREA);
		layout.addView("com.sap.rnz.payroll.player.ui.CompareDependantView", IPageLayout.RIGHT, 0.50f, CompareMainView.ID);
		
		layout.addView("com.sap.rnz.payroll.player.ui.tables.CompareTableDataView", IPageLayout.BOTTOM, 0.45f, IPageLayout.ID_EDITOR_AREA);
		// Anchored on the table data view, so it is added after that view.
		layout.addView("com.sap.rnz.payroll.player.ui.tables.CompareTableListView", IPageLayout.LEFT, 0.15f, "com.sap.rnz.payroll.player.ui.tables.CompareTableDataView");
	}
}
