/*
 * Adds native Win32 tooltips to the header cells of an SWT Table using SWT's internal OS bindings.
 * The constructor finds the table's header control and creates a tooltip window owned by it. Each
 * column whose HeaderTooltip data is non-empty becomes a tool, keyed by the header handle and the
 * column's hashCode, covering the header item's rectangle. A shared control listener sends the new
 * rectangle whenever that column moves or is resized. Removing a tooltip deletes the tool by the
 * same key.
 */
package com.sap.rnz.rcp.ctable;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.RECT;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.internal.win32.TOOLINFO;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

@SuppressWarnings("restriction")
public class TableTooltipHelper {
	
	public static final int TTM_GETTOOLINFO = OS.WM_USER + (OS.IsUnicode ? 53 : 8);
	public static final int TTM_NEWTOOLRECT = OS.WM_USER + (OS.IsUnicode ? 52 : 6);
	public static final int TTM_SETMAXTIPWIDTH = 0x418; 
	
	protected Table table;
	/**
	 * handle is the tooltip window; header is the table's header control, which both owns the
	 * tooltips and supplies the item rectangles.
	 */
	protected int handle;
	protected int header;
	
	/**
	 * One listener for all columns, so removeControlListener in removeTooltip detaches the same
	 * instance.
	 */
	protected ControlListener columnListener;
	
	public TableTooltipHelper(Table table) {
		this.table = table;
		
		header = OS.SendMessage(table.handle, OS.LVM_GETHEADER, 0, 0);
		handle = OS.CreateWindowEx(
				0, new TCHAR(0, "tooltips_class32", true), null, 
				OS.TTS_ALWAYSTIP,
				OS.CW_USEDEFAULT, 0, 
				OS.CW_USEDEFAULT, 0,
				header, 0, OS.GetModuleHandle(null), null);
		
		// set max width
		OS.SendMessage(handle, TTM_SETMAXTIPWIDTH, 0, 0x7FFF);
		
		columnListener = new ControlListener() {
			public void controlMoved(ControlEvent e) {
				updateColumnPosition((TableColumn) e.getSource());
			}
			public void controlResized(ControlEvent e) {
				updateColumnPosition((TableColumn) e.getSource());
			}
		};
	}
	
	public void addTooltips() {
		int count = table.getColumnCount();
		for(int i = 0; i < count; i++) {
			TableColumn column = table.getColumn(i);
			addTooltip(column);
		}
	}
	
	/**
	 * Nothing is added, and no listener is attached, when the column is disposed, not in this
	 * table, has no readable header rectangle, or has no tooltip text.
	 */
	public void addTooltip(TableColumn column) {
		if(column == null || column.isDisposed())
			return;
		
		int columnIndex = table.indexOf(column);
		if(columnIndex == -1)
			return;
		
		RECT rect = new RECT();
		if(OS.SendMessage(header, OS.HDM_GETITEMRECT, columnIndex, rect) != 0) {
			String text = (String)column.getData(TableProperties.HeaderTooltip);
			if(text == null || text.length() == 0)
				return;
			
			TOOLINFO lpti = new TOOLINFO();
			lpti.cbSize = TOOLINFO.sizeof;
			lpti.uFlags = OS.TTF_SUBCLASS;
			lpti.hwnd = header;
			// This id must match the hashCode that removeTooltip and updateColumnPosition use to
			// address the same tool.
			lpti.uId = column.hashCode();
			lpti.left = rect.left;
			lpti.top = rect.top;
			lpti.right = rect.right;
			lpti.bottom = rect.bottom;
			lpti.lpszText = getLPSTR(text);
			
			OS.SendMessage(handle, OS.TTM_ADDTOOL, 0, lpti);
			freeLPSTR(lpti.lpszText);
				
			column.addControlListener(columnListener);
		}
	}
	
	public void removeTooltips() {
		int count = table.getColumnCount();
		for(int i = 0; i < count; i++) {
			TableColumn column = table.getColumn(i);
			removeTooltip(column);
		}
	}
	
	/**
	 * Expects a non-null column, since it reads the column's hashCode without checking.
	 */
	public void removeTooltip(TableColumn column) {
		TOOLINFO lpti = new TOOLINFO();
		lpti.cbSize = TOOLINFO.sizeof;
		lpti.uId = column.hashCode();
		lpti.hwnd = header;
		
		OS.SendMessage(handle, OS.TTM_DELTOOL, 0, lpti);
		column.removeControlListener(columnListener);
	}

	public void updateTooltipPosition(int id, int left, int top, int right, int bottom) {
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
	
	/**
	 * Looks up the rectangle by the column's current index, so after a move the tool follows the
	 * column to its new place; if the header query returns zero, the tool is left unchanged.
	 */
	public void updateColumnPosition(TableColumn column) {
		RECT rect = new RECT();
		if(OS.SendMessage(header, OS.HDM_GETITEMRECT, table.indexOf(column), rect) != 0) {
			updateTooltipPosition(column.hashCode(), rect.left, rect.top, rect.right, rect.bottom);
		}
	}
	
	/**
	 * Copies the text into a zero-filled, null-terminated UTF-16 buffer on the process heap. For
	 * example, "Size" becomes 5 chars, which is 10 bytes, ending in a zero char. The caller frees
	 * it with freeLPSTR.
	 */
	protected static int getLPSTR(String text) {
		char[] chars = new char[text.length() + 1];
		text.getChars(0, text.length(), chars, 0);
		int lpstr = OS.HeapAlloc(OS.GetProcessHeap(), OS.HEAP_ZERO_MEMORY, chars.length * 2);
		OS.MoveMemory(lpstr, chars, chars.length * 2);
		return lpstr;
	}
	
	/**
	 * A zero pointer is ignored.
	 */
	protected static void freeLPSTR(int text) {
		if(text != 0)
			OS.HeapFree(OS.GetProcessHeap(), 0, text);
	}

}
