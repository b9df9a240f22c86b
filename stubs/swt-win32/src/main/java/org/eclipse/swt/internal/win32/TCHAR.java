/*
 * Stand-in for org.eclipse.swt.internal.win32.TCHAR of the Windows SWT fragment, which no GTK build of SWT
 * has. Only the constructor that the TableTooltipHelper copies use; it keeps the characters in Java.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR
{
	public char[] chars;

	public TCHAR(int codePage, String string, boolean terminate)
	{
		int length = string.length();
		chars = new char[terminate ? length + 1 : length];
		string.getChars(0, length, chars, 0);
	}
}
