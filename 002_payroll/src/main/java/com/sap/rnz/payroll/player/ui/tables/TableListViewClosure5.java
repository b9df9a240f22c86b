/*
 * A JFace menu action whose run makes its owning TableListView open the current selection.
 */
package com.sap.rnz.payroll.player.ui.tables;

import org.eclipse.jface.action.Action;

final class TableListViewClosure5 extends Action {
	final TableListView view;

	TableListViewClosure5(TableListView view, String text) {
		super(text);
		this.view = view;
	}

	@Override
	public void run() {
		view.openSelected();
	}
}
