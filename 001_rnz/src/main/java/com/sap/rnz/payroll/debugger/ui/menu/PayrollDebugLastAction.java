/*
 * Relaunches the most recent launch, tying the inherited behaviour to debug mode and the payroll
 * debugger launch group through two overrides.
 */
package com.sap.rnz.payroll.debugger.ui.menu;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.actions.DebugLastAction;

public class PayrollDebugLastAction extends DebugLastAction
{
    public String getMode()
    {
        return ILaunchManager.DEBUG_MODE;
    }

    public String getLaunchGroupId()
    {
        return "com.sap.rnz.payroll.debugger.launchGroup";
    }
}
