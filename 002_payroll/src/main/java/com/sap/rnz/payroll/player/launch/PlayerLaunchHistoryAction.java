/*
 * Shows the launch history of the payroll player launch group by passing its group identifier to
 * the Eclipse history action.
 */
package com.sap.rnz.payroll.player.launch;

import org.eclipse.debug.ui.actions.AbstractLaunchHistoryAction;

public class PlayerLaunchHistoryAction extends AbstractLaunchHistoryAction
{
	public PlayerLaunchHistoryAction()
	{
		super( "com.sap.rnz.payroll.player.launch" );
	}
}
