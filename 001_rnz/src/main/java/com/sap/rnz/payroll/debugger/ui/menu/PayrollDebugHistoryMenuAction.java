/*
 * Drop-down menu action listing the launch history of the payroll debugger launch group.
 */
package com.sap.rnz.payroll.debugger.ui.menu;

import org.eclipse.debug.ui.actions.AbstractLaunchHistoryAction;

public class PayrollDebugHistoryMenuAction extends AbstractLaunchHistoryAction
{
    public PayrollDebugHistoryMenuAction()
    {
        super("com.sap.rnz.payroll.debugger.launchGroup");
    }
}
