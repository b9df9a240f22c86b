package com.sap.rnz.payroll.debugger.plugin.views;

import org.eclipse.search.internal.ui.util.ExtendedDialogWindow;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog with a page area and action buttons, on the search dialog's window
 * (org.eclipse.search.internal.ui.util.ExtendedDialogWindow, a jface Dialog): subclasses create the
 * page area (createPageArea), add action buttons (createActionButton) and handle them in
 * performAction(int); the dialog closes when performAction returns true.
 */
@SuppressWarnings("restriction")
public abstract class RnzExtendedDialog extends ExtendedDialogWindow
{
	public RnzExtendedDialog(Shell shell)
	{
		super(shell);
	}
}
