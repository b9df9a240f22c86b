/*
 * Stand-in for org.eclipse.swt.internal.win32.TOOLINFO of the Windows SWT fragment, which no GTK build of
 * SWT has. Only the members that the TableTooltipHelper copies use; a plain Java structure.
 */
package org.eclipse.swt.internal.win32;

/**
 * SWT takes sizeof from its native library, so it fits the platform; here it stays 44 on every
 * platform.
 */
public class TOOLINFO
{
	/** Size of the Win32 TOOLINFO structure (32-bit). */
	public static final int sizeof = 44;

	public int cbSize;
	public int uFlags;
	public int hwnd;
	public int uId;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int lpszText;
}
