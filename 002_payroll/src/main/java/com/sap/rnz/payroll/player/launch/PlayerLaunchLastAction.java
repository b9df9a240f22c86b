/*
 * Relaunches the most recent payroll player launch by overriding the mode and group that the base
 * run-last action uses, so it always relaunches in run mode within that group.
 */
package com.sap.rnz.payroll.player.launch;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.actions.RunLastAction;

public class PlayerLaunchLastAction extends RunLastAction
{
	@Override
	public String getMode()
	{
		return ILaunchManager.RUN_MODE;
	}
	
	@Override
	public String getLaunchGroupId()
	{
		return "com.sap.rnz.payroll.player.launch";
	}
}
