/*
 * Stand-in for org.eclipse.team.internal.ccvs.ui.actions.NewRepositoryAction of Eclipse's CVS UI
 * plug-in (org.eclipse.team.cvs.ui), which is not served for Eclipse 3.3. Only the members that
 * the import wizard's CVS pages call: instead of Eclipse's new location wizard, a dialog asks for
 * the CVS root as the cvs program takes it after -d; the cvs program then lists the repository
 * (so it must answer) before the location is added to the known repositories.
 */
package org.eclipse.team.internal.ccvs.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;

public class NewRepositoryAction {

	private static final String TITLE = "Add CVS Repository";

	public void run(IAction action) {
		Shell shell = Display.getCurrent() == null ? null : Display.getCurrent().getActiveShell();
		InputDialog dialog = new InputDialog(shell, TITLE,
				"Repository location, as given to cvs -d\n(:pserver:user@host:/cvsroot, :ext:user@host:/cvsroot or :local:/path):",
				"", new IInputValidator() {
					public String isValid(String newText) {
						String text = newText.trim();
						if (text.length() == 0)
							return "Enter the location of a CVS repository.";
						if (text.indexOf(' ') != -1 || text.indexOf('\t') != -1)
							return "A location has no blanks.";
						return null;
					}
				});
		if (dialog.open() != Window.OK)
			return;

		CVSRepositoryLocation location = new CVSRepositoryLocation(dialog.getValue().trim());
		try {
			// let the cvs program check that the repository answers
			location.getRemoteFolder("/", null).fetchChildren(null);
		} catch (CVSException e) {
			MessageDialog.openError(shell, TITLE, e.getMessage());
			return;
		}
		CVSProviderPlugin.getPlugin().addRepository(location);
	}
}
