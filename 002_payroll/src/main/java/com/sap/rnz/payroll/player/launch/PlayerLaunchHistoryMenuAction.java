/*
 * Menu variant of the payroll player history action, bound to the same launch group identifier
 * through the Eclipse base class.
 */
package com.sap.rnz.payroll.player.launch;

import org.eclipse.debug.ui.actions.AbstractLaunchHistoryAction;

public class PlayerLaunchHistoryMenuAction extends AbstractLaunchHistoryAction
{
	public PlayerLaunchHistoryMenuAction()
	{
		super( "com.sap.rnz.payroll.player.launch" );
	}
}
