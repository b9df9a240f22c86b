/*
 * Stand-in for org.eclipse.swt.internal.win32.OS of the Windows SWT fragment (org.eclipse.swt.win32.win32.x86),
 * which no GTK build of SWT has. Only the members that the two TableTooltipHelper copies
 * (com.sap.rnz.rcp.ctable, com.sap.rnz.payroll.debugger.ui) call. Nothing here is native: no window is
 * created, every message is answered with 0 and no memory is allocated, so the tables run on GTK
 * without native header tool tips.
 */
package org.eclipse.swt.internal.win32;

public class OS
{
	/* The constants keep their Win32 values. */
	public static final boolean IsUnicode = true;

	public static final int WM_USER = 0x400;
	public static final int CW_USEDEFAULT = 0x80000000;
	public static final int HEAP_ZERO_MEMORY = 0x8;
	public static final int LVM_GETHEADER = 0x101f;
	public static final int HDM_GETITEMRECT = 0x1207;
	public static final int TTS_ALWAYSTIP = 0x1;
	public static final int TTF_SUBCLASS = 0x10;
	public static final int TTM_ADDTOOL = IsUnicode ? 0x432 : 0x404;
	public static final int TTM_DELTOOL = IsUnicode ? 0x433 : 0x405;
	public static final String TOOLTIPS_CLASS = "tooltips_class32";

	/**
	 * No window handle exists: always 0.
	 * hWnd is a long because Widget.handle is a long in the 64-bit GTK SWT.
	 */
	public static int SendMessage(long hWnd, int Msg, int wParam, int lParam)
	{
		return 0;
	}

	/** No header item has a rectangle: always 0 (the callers then add no tool tip). */
	public static int SendMessage(long hWnd, int Msg, int wParam, RECT lParam)
	{
		return 0;
	}

	/** No tool tip window exists: always 0. */
	public static int SendMessage(long hWnd, int Msg, int wParam, TOOLINFO lParam)
	{
		return 0;
	}

	/** Creates no window: always 0 (no handle). */
	public static int CreateWindowEx(int dwExStyle, TCHAR lpClassName, TCHAR lpWindowName, int dwStyle,
			int X, int Y, int nWidth, int nHeight, int hWndParent, int hMenu, int hInstance, Object lpParam)
	{
		return 0;
	}

	public static int GetModuleHandle(TCHAR lpModuleName)
	{
		return 0;
	}

	public static int GetProcessHeap()
	{
		return 0;
	}

	/** Allocates nothing: always 0 (the callers free only non-zero pointers). */
	public static int HeapAlloc(int hHeap, int dwFlags, int dwBytes)
	{
		return 0;
	}

	public static boolean HeapFree(int hHeap, int dwFlags, int lpMem)
	{
		return false;
	}

	/** Copies nothing: there is no native memory. */
	public static void MoveMemory(int Destination, char[] Source, int Length)
	{
	}
}
