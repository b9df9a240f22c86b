package com.sap.rnz.payroll.player.launch;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Tabs of the Play launch configuration: the log source and the common settings.
 */
public class PlayLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
{
	public void createTabs(ILaunchConfigurationDialog dialog, String mode)
	{
		setTabs(new ILaunchConfigurationTab[] { new PlayConfigurationTab(), new CommonTab() });
	}
	
	/**
	 * Returns the Java element the user works on: the first element of the
	 * selection of the active page, or else the input of the active editor.
	 * 
	 * @return the Java element, null if there is none
	 */
	public static IJavaElement getContext()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null)
			return null;
		IWorkbenchPage page = window.getActivePage();
		if (page == null)
			return null;
		
		ISelection selection = page.getSelection();
		if (selection instanceof IStructuredSelection && !selection.isEmpty())
		{
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IJavaElement)
				return (IJavaElement) element;
			if (element instanceof IAdaptable)
			{
				IJavaElement je = (IJavaElement) ((IAdaptable) element).getAdapter(IJavaElement.class);
				if (je != null)
					return je;
			}
		}
		
		IEditorPart editor = page.getActiveEditor();
		if (editor != null)
		{
			IEditorInput input = editor.getEditorInput();
			return (IJavaElement) input.getAdapter(IJavaElement.class);
		}
		return null;
	}
}
