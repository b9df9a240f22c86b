package com.sap.rnz.payrollconfigurator;

import org.eclipse.jdt.internal.ui.text.JavaColorManager;

/**
 * The colors of the payroll editors and views, by RGB or by key. The plug-in disposes them when it stops,
 * so they are not tied to the disposal of the display.
 */
public class PayrollColorManager extends JavaColorManager
{
	public PayrollColorManager()
	{
		super(false);
	}
}
