/*
 * Gives a TabTable viewer the rows of a DiffTable input as an array. Any other input, or a table
 * whose row list is null, yields null.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.diff.DiffRow;
import com.sap.rnz.payroll.log.diff.DiffTable;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TabTableContentProvider implements IStructuredContentProvider {
  
	public TabTableContentProvider(TabTable aTable) {
		super();
	}

	public Object[] getElements(Object aObj) {
		if (!(aObj instanceof DiffTable)) {
			return null;
		}

		DiffTable dTable = (DiffTable) aObj;
		List<DiffRow> list = dTable.getDiffRows();
		if (list == null)
			return null;

		// The viewer gets a DiffRow array built from the current row list.
		return list.toArray(new DiffRow[0]);
	}
	
	public void dispose() {
	}

	public void inputChanged(Viewer aViewer, Object aOldInput, Object aNewInput) {
	}

}
