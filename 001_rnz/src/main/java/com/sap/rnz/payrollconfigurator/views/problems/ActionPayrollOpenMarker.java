/*
 * Opens the resource behind a single selected marker in a markers view through the plugin's own
 * editor rather than the inherited open behaviour. If opening throws, it shows an error dialog
 * instead.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.markers.internal.ActionOpenMarker;
import org.eclipse.ui.views.markers.internal.ConcreteMarker;
import org.eclipse.ui.views.markers.internal.MarkerMessages;

public class ActionPayrollOpenMarker extends ActionOpenMarker {

	public ActionPayrollOpenMarker(IWorkbenchPart part, ISelectionProvider provider) {
		super(part, provider);
	}

	public void run() {
		IStructuredSelection sel = getStructuredSelection();
		// A null selection, or anything other than exactly one selected element, does nothing.
		if (sel != null && sel.size() == 1) {
			Object o = sel.getFirstElement();
			if (!(o instanceof ConcreteMarker)) {
				return;
			}

			IMarker marker = ((ConcreteMarker) o).getMarker();

			try {
				// we always use our own editor
				PayrollconfiguratorPlugin.openInEditor(marker);

			} catch (Exception e) {
				// The dialog uses the standard open-marker error title, and the exception's
				// message becomes its text.
				MessageDialog.openError(super.part.getSite().getShell(), MarkerMessages.OpenMarker_errorTitle,
						e.getMessage());
			}
		} else {
			return;
		}
	}

}
