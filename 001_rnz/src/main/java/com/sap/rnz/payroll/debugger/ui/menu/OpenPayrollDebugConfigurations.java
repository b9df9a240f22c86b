/*
 * Menu action that opens the launch configuration dialog for the payroll debugger launch group.
 */
package com.sap.rnz.payroll.debugger.ui.menu;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

public class OpenPayrollDebugConfigurations extends OpenLaunchDialogAction
{
    public OpenPayrollDebugConfigurations()
    {
        super("com.sap.rnz.payroll.debugger.launchGroup");
    }
}
