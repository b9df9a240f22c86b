/*
 * Adds native Win32 tooltips to the column headers of an SWT table, one tool per column keyed by
 * the column's hash code. The constructor finds the table's header control and creates a tooltip
 * window parented to it. addColumns() registers a tool over each header item's rectangle, with the
 * text stored under Property.Tip on the column, and attaches a listener that moves the tool
 * whenever the column is moved or resized. removeColumns() deletes the same tools and listeners,
 * so it should run while the columns addColumns() saw still exist.
 */
package com.sap.rnz.payroll.debugger.ui;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.RECT;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.internal.win32.TOOLINFO;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class TableTooltipHelper 
{
    public interface Property
    {
        /**
         * Key under which a column's tooltip text is stored with setData(); addColumns() casts
         * that value to String.
         */
        String Tip = "rnz.table.column.tip";
    }
    
    public static final int TTM_GETTOOLINFO = OS.WM_USER + (OS.IsUnicode ? 53 : 8);

    /* Custom Window Messages */
    public static final int TTM_NEWTOOLRECT = OS.WM_USER + (OS.IsUnicode ? 52 : 6);

    public static final int TTM_SETMAXTIPWIDTH = OS.WM_USER + 24;

    Table table;
    int handle, header;
    
    ControlListener columnListener;
    
    public TableTooltipHelper(Table table)
    {
        this.table = table;
        // The list view's header is its own window; tools are attached to it so that tips follow
        // the header cells, not the rows.
        header = OS.SendMessage (table.handle, OS.LVM_GETHEADER, 0, 0);
        /* Create the tool tip window. */
        
        handle = OS.CreateWindowEx(
            0, 
            new TCHAR(0, OS.TOOLTIPS_CLASS, true), 
            null, 
            OS.TTS_ALWAYSTIP, 
            OS.CW_USEDEFAULT, 
            0, 
            OS.CW_USEDEFAULT, 
            0, 
            header, 
            0, 
            OS.GetModuleHandle (null), 
            null);
        
        // Setting a maximum tip width lets the tooltip control wrap long tip text over several
        // lines.
        OS.SendMessage(handle, TTM_SETMAXTIPWIDTH, 0, 0x7fff);
        
        columnListener = new ControlListener()
        {
            public void controlMoved(ControlEvent e)
            {
                updateColumnPosition((TableColumn)e.getSource());
            }
            
            public void controlResized(ControlEvent e)
            {
                updateColumnPosition((TableColumn)e.getSource());
            }
        };
    }
    
    public void addItem(int id, String text, int left, int top, int right, int bottom)
    {
        TOOLINFO lpti = new TOOLINFO();
        lpti.cbSize = TOOLINFO.sizeof;
        // TTF_SUBCLASS makes the tooltip subclass the header window and watch its mouse messages
        // itself, so no events need relaying.
        lpti.uFlags = OS.TTF_SUBCLASS;
        lpti.hwnd = header;
        lpti.uId = id;
        lpti.left = left;
        lpti.top = top;
        lpti.right = right;
        lpti.bottom = bottom;
        lpti.lpszText = getLPSTR(text);
        OS.SendMessage(handle, OS.TTM_ADDTOOL, 0, lpti);
        // SendMessage is synchronous, so the text buffer is released only after the add message
        // has been handled.
        freeLPSTR(lpti.lpszText);
    }
    
    public void removeItem(int id)
    {
        TOOLINFO lpti = new TOOLINFO();
        lpti.cbSize = TOOLINFO.sizeof;
        // A tool is identified by its owner window and id, so these two fields are enough to
        // delete it.
        lpti.uId = id;
        lpti.hwnd = header;
        OS.SendMessage(handle, OS.TTM_DELTOOL, 0, lpti);
    }
    
    public void updateItemPosition(int id, int left, int top, int right, int bottom)
    {
        TOOLINFO lpti = new TOOLINFO();
        lpti.cbSize = TOOLINFO.sizeof;
        lpti.hwnd = header;
        lpti.uId = id;
        lpti.left = left;
        lpti.top = top;
        lpti.right = right;
        lpti.bottom = bottom;
        OS.SendMessage(handle, TTM_NEWTOOLRECT, 0, lpti);        
    }
    
    protected void updateColumnPosition(TableColumn column)
    {
        RECT rect = new RECT();
        // The header rectangle is looked up by the column's current index, which changes when
        // columns are reordered; a zero reply leaves the tool where it was.
        if (OS.SendMessage(header, OS.HDM_GETITEMRECT, table.indexOf(column), rect) != 0)
        {
            updateItemPosition(column.hashCode(), rect.left, rect.top, rect.right, rect.bottom);
        }
    }
    
    public void addColumns()
    {
        int count = table.getColumnCount();
        for(int i = 0; i < count; i++)
        {
            TableColumn column = table.getColumn(i);
            RECT rect = new RECT();
            if (OS.SendMessage(header, OS.HDM_GETITEMRECT, i, rect) != 0)
            {
                addItem(
                    column.hashCode(), 
                    (String)column.getData(TableTooltipHelper.Property.Tip), 
                    rect.left, 
                    rect.top, 
                    rect.right, 
                    rect.bottom);
                // The listener goes only on columns whose tool was added, so moves and resizes
                // always refer to an existing tool.
                column.addControlListener(columnListener);
            }
        }
    }
    
    public void removeColumns()
    {
        int count = table.getColumnCount();
        for(int i = 0; i < count; i++)
        {
            TableColumn column = table.getColumn(i);
            removeItem(column.hashCode());
            column.removeControlListener(columnListener);
        }
    }

    static protected int getLPSTR(String text) 
    {
        // The extra char stays zero and ends the string; "Total" becomes 6 chars, or 12 bytes, at
        // two bytes per UTF-16 char.
        char[] chars = new char[text.length() + 1];
        text.getChars(0, text.length(), chars, 0);
        int byteCount = (chars.length * 2);
        int lpstr = OS.HeapAlloc(OS.GetProcessHeap(), OS.HEAP_ZERO_MEMORY, byteCount);
        OS.MoveMemory(lpstr, chars, byteCount);
        return lpstr;
    }
    
    static protected void freeLPSTR(int text) 
    {
        if (text != 0)
            OS.HeapFree(OS.GetProcessHeap(), 0, text);
    }    
}
