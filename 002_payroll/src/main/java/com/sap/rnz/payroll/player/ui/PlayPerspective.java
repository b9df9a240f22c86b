/*
 * Lays out the play perspective as three views placed around the editor area, with no views of its
 * own beyond these.
 */
package com.sap.rnz.payroll.player.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PlayPerspective implements IPerspectiveFactory {

	public static final String ID = "com.sap.rnz.payroll.player.perspective.play";

	public PlayPerspective() {
	}

	public void createInitialLayout(IPageLayout layout) {
		// The ratio is the share kept by the upper or left side, so the player view takes the left
		// 20%.
		layout.addView("com.sap.rnz.payroll.player.ui.PlayerView",
				IPageLayout.LEFT, 0.2f, "org.eclipse.ui.editorss");
		layout.addView("com.sap.rnz.payroll.player.ui.tables.PlayTableDataView",
				IPageLayout.BOTTOM, 0.7f, "org.eclipse.ui.editorss");
		// This one splits the data view's area rather than the editor's, so its reference must
		// already have been added above.
		layout.addView("com.sap.rnz.payroll.player.ui.tables.PlayTableListView",
				IPageLayout.LEFT, 0.15f, "com.sap.rnz.payroll.player.ui.tables.PlayTableDataView");
	}

}
