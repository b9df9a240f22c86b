package com.sap.rnz.payroll.debugger.ui;

import org.eclipse.core.resources.IResource;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Tab group of the payroll log launch configurations: the log (PayrollLogMainTab), the source
 * lookup and the common tab.
 */
public class PayrollLogTabGroup extends AbstractLaunchConfigurationTabGroup
{
	/**
	 * The tabs appear in the dialog in the order of this array.
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode)
	{
		setTabs(new ILaunchConfigurationTab[] {
			new PayrollLogMainTab(),
			new SourceLookupTab(),
			new CommonTab()
		});
	}

	/**
	 * Returns the Java element of the current selection, or else of the active editor, in the
	 * active workbench page: the context a new launch configuration starts from.
	 *
	 * @return the Java element, or null if there is none
	 */
	public static IJavaElement getContext()
	{
		// The workbench has no active window off the UI thread or while no window is open, so both
		// the window and the page may be null; either way there is no context.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null)
			return null;

		ISelection selection = page.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty())
		{
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj instanceof IJavaElement)
				return (IJavaElement)obj;
			if (obj instanceof IResource)
			{
				// JavaCore.create gives null for a resource outside any Java element, so the
				// project of the resource is tried next.
				IJavaElement je = JavaCore.create((IResource)obj);
				if (je == null)
					je = JavaCore.create(((IResource)obj).getProject());
				if (je != null)
					return je;
			}
		}

		IEditorPart part = page.getActiveEditor();
		if (part != null)
		{
			IEditorInput input = part.getEditorInput();
			// An editor whose input does not adapt to a Java element yields null here.
			return (IJavaElement)input.getAdapter(IJavaElement.class);
		}
		return null;
	}
}
