/*
 * Builds the player perspective, with the player view docked left of the editor area and the table
 * data view below it, sized by the 0.2 and 0.75 split ratios.
 */
package com.sap.rnz.payroll.player.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PlayerPerspective implements IPerspectiveFactory {

        public static final String ID = "com.sap.rnz.payroll.player.perspective.play";

        /**
         * @see IPerspectiveFactory#createInitialLayout
         */
        public void createInitialLayout(IPageLayout layout) {
                String editorArea = IPageLayout.ID_EDITOR_AREA;
                layout.addView(PlayerView.ID, IPageLayout.LEFT, 0.2f, editorArea);
                layout.addView("com.sap.rnz.payroll.player.ui.tables.PlayTableDataView", IPageLayout.BOTTOM, 0.75f, editorArea);
        }

}
