/*
 * Stand-in for org.eclipse.swt.internal.win32.RECT of the Windows SWT fragment, which no GTK build of SWT
 * has. Only the members that the TableTooltipHelper copies use; a plain Java structure.
 */
package org.eclipse.swt.internal.win32;

/**
 * SWT's own RECT also carries a sizeof constant; this one has none.
 */
public class RECT
{
	public int left;
	public int top;
	public int right;
	public int bottom;
}
