package com.sap.rnz.payroll.debugger.ui.menu;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.actions.RelaunchLastAction;

public class PayrollDebugLastAction extends RelaunchLastAction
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
