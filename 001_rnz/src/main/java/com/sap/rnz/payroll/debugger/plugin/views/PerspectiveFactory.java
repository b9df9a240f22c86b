/*
 * Perspective factory that adds nothing to the initial page layout.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveFactory implements IPerspectiveFactory {

	public PerspectiveFactory()
	{
	}

	public void createInitialLayout(IPageLayout layout) {
	}
	
}
