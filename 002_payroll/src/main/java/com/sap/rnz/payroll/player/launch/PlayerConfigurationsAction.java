/*
 * Opens the launch configurations dialog for the payroll player launch group by passing its group
 * identifier to the Eclipse base action.
 */
package com.sap.rnz.payroll.player.launch;

import org.eclipse.debug.ui.actions.OpenLaunchDialogAction;

public class PlayerConfigurationsAction extends OpenLaunchDialogAction
{
	public PlayerConfigurationsAction()
	{
		super( "com.sap.rnz.payroll.player.launch" );
	}
}
