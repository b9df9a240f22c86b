/*
 * Supplies the columns, cell text, background colours and fonts for a TableTab, all taken from the
 * tab's current DiffTable. The default column order is the diff table's column ids, and a column
 * id or index is mapped back to that order to pick the row's value. Header lines are shaded yellow
 * and shown in italic. Other rows get a colour only when the diff table reports differences.
 * Added, deleted and changed rows get their own colours, and changed cells are marked red.
 */
package com.sap.rnz.payroll.debugger.plugin.views.tables;

import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.log.diff.DiffRow;
import com.sap.rnz.payroll.log.diff.DiffRow.DiffType;
import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.payroll.table.TableUtil;
import com.sap.rnz.rcp.ctable.providers.PersistentColumnProvider;
import com.sap.rnz.util.Utilities;

import java.util.Arrays;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class TableTabColumnProvider extends PersistentColumnProvider implements ITableColorProvider, IFontProvider
{
    public static final RGB HEADERLINE_BGCOLOR = new RGB(0xff,0xff,0x80);
    
    public static final RGB ADDED_ROW_BGCOLOR = new RGB(0xa6,0xca,0xf0);  // LIGHT BLUE
    public static final RGB DELETED_ROW_BGCOLOR = new RGB(0xd2,0xd2,0xd2);  // LIGHT GRAY
    public static final RGB CHANGED_ROW_BGCOLOR = new RGB(0xc8,0xc8,0xff);
    
    public static final RGB CHANGED_CELL_BGCOLOR = new RGB(0xff, 0x80, 0x80);
    
    private TableTab ldTable;
   
    /*-----------------------------------------------------------------------------------*
     * 
     * Methods
     * 
     *-----------------------------------------------------------------------------------*/
    public TableTabColumnProvider(TableTab ldTable)
    {
        super(ldTable);
        this.ldTable = ldTable;
    }

    /**
     * init runs before the inherited load because the default positions come from the tab's diff
     * table, which can be replaced between loads.
     */
    public void load()
    {
        init();
        super.load();
    }

    /**
     * With no diff table yet there are no columns, so the tab shows an empty table.
     */
    protected String[] initDefaultPositions()
    {
        DiffTable dTable = ldTable.getDiffTable();
        if (dTable==null)
        {
            return new String[] {};
        }
        return dTable.getColumnIds();
    }

    /**
     * Each default column is 90 wide, and there are as many widths as default positions.
     */
    protected int[] initDefaultWidths()
    {
        int count = getDefaultPositions().length;
        int[] widths = new int[count];
        Arrays.fill(widths, 90);
        return widths;
    }

    protected boolean[] initDefaultVisibilities()
    {
        // all columns are visible
        return null;
    }
   
    public Image getColumnImage(Object element, String columnId)
    {
        return null;
    }

    public String getColumnText(Object element, String columnId)
    {
        if (!(element instanceof DiffRow))
        {
            return null;
        }
        
        DiffRow dRow = (DiffRow)element;
        
        // A column id outside the default positions yields -1 and so no text.
        int position = columnIdToDefaultPosition(columnId);
        if (position==-1)
        {
            return null;
        }

        return dRow.getValue(position);
    }

    public Color getForeground(Object element, int columnIndex)
    {
        return null;
    }

    /**
     * Colour is chosen per cell. A header line is red where its position has changes and yellow
     * elsewhere, whether or not the table has a diff.
     */
    public Color getBackground(Object element, int columnIndex)
    {
        if (!(element instanceof DiffRow))
        {
            return null;
        }
        
        DiffRow dRow = (DiffRow)element;
        
        int position = columnIndexToDefaultPosition(columnIndex);
        if (position==-1)
        {
            return null;
        }
        
        if (dRow.isHeaderLine())
        {
            if (dRow.hasChanges(position))
            {
                return DebuggerPlugin.getColorManager().getColor(CHANGED_CELL_BGCOLOR);
            }
            
            return DebuggerPlugin.getColorManager().getColor(HEADERLINE_BGCOLOR);
        }
                
        DiffTable dTable = ldTable.getDiffTable();
        // When neither side differs, ordinary rows keep the default background.
        if (dTable==null || !dTable.isHasDiff())
        {
            return null;
        }
            
        DiffType diffType = dRow.getDiffType();
        switch (diffType)
        {    
            case Added:
            {
                return DebuggerPlugin.getColorManager().getColor(ADDED_ROW_BGCOLOR);
            }
            
            case Deleted:
            {
                return DebuggerPlugin.getColorManager().getColor(DELETED_ROW_BGCOLOR);
            }
            
            // In a changed row, only the cells whose position changed are red; the rest of the row
            // gets the lighter changed colour.
            case Changed:
            {
                if (dRow.hasChanges(position))
                {
                    return DebuggerPlugin.getColorManager().getColor(CHANGED_CELL_BGCOLOR);
                }
                return DebuggerPlugin.getColorManager().getColor(CHANGED_ROW_BGCOLOR);
            }
            
            default:
                return null;
        }
    }

    public Font getFont(Object element)
    {
        if (!(element instanceof DiffRow))
        {
            return null;
        }
        
        DiffRow dRow = (DiffRow)element;
        if (dRow.isHeaderLine())
        {
            // The italic variant comes from the JFace registry entry with an empty key.
            return JFaceResources.getFontRegistry().getItalic(""); //$NON-NLS-1$
        }
        else
        {
            return null;
        }
    }

    public String getHeaderText(String columnId)
    {
        // Runs the tab id through Utilities.getBefore with "(I)" and then "(O)". The result is the
        // table name that TableUtil uses to build the column's full name.
        String tableName = Utilities.getBefore(Utilities.getBefore(ldTable.getId(), "(I)", true), "(O)", true);
        return TableUtil.getColumnFullName(tableName, columnId);
    }

    public String getHeaderTooltip(String columnId)
    {
        return columnId;
    }
}
