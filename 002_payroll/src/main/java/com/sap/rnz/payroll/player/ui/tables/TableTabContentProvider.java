/*
 * Supplies a JFace structured viewer with the rows of a DiffTable input, and makes the owning
 * TableTab refresh whenever that input is replaced.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.diff.DiffRow;
import com.sap.rnz.payroll.log.diff.DiffTable;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TableTabContentProvider implements IStructuredContentProvider {
	private TableTab tab;

	public TableTabContentProvider(TableTab tab) {
		this.tab = tab;
	}

	public Object[] getElements(Object inputElement) {
		// DiffTable
		if (!(inputElement instanceof DiffTable)) {
			return null;
		}
		DiffTable dTable = (DiffTable) inputElement;
		List<DiffRow> list = dTable.getDiffRows();
		if (list == null) {
			return null;
		}
		return list.toArray(new DiffRow[] {});
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		tab.refresh(true);
	}

}
