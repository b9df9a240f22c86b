/*
 * Turns a DiffTable input into the DiffRow array that the viewer shows, one element per diff row.
 * Any other input, or a table with no row list, gives null.
 */
package com.sap.rnz.payroll.debugger.plugin.views.tables;

import com.sap.rnz.payroll.log.diff.DiffRow;
import com.sap.rnz.payroll.log.diff.DiffTable;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TableTabContentProvider implements IStructuredContentProvider
{
    /**
     * The tab is passed in but not kept, because getElements works only from its input.
     */
    public TableTabContentProvider(TableTab tTable)
    {
    }

    public Object[] getElements(Object input)
    {
        if (!(input instanceof DiffTable))
        {
            return null;
        }
        
        DiffTable dTable = (DiffTable)input;
        List<DiffRow> list = dTable.getDiffRows();
        if (list==null)
        {
            return null;
        }
        return list.toArray(new DiffRow[0]);
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    public void dispose()
    {
    }
}
