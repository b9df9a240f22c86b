/*
 * Stand-in for org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor of the Eclipse 3.3 bundle
 * org.eclipse.ui.ide.application, which Maven Central does not serve: saves and restores the workbench,
 * registers the resource adapters and the IDE images, opens the Resource perspective first and saves
 * the workspace on shutdown.
 */
package org.eclipse.ui.internal.ide.application;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.IDEInternalWorkbenchImages;
import org.eclipse.ui.internal.ide.model.WorkbenchAdapterBuilder;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class IDEWorkbenchAdvisor extends WorkbenchAdvisor
{
	/** The perspective opened in a new workbench window. */
	public static final String RESOURCE_PERSPECTIVE_ID = "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$

	private static final String IDE_BUNDLE = "org.eclipse.ui.ide"; //$NON-NLS-1$

	public void initialize(IWorkbenchConfigurer configurer)
	{
		configurer.setSaveAndRestore(true);
		WorkbenchAdapterBuilder.registerAdapters();
		declareImage(IDE.SharedImages.IMG_OBJ_PROJECT, "icons/full/obj16/prj_obj.gif"); //$NON-NLS-1$
		declareImage(IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED, "icons/full/obj16/cprj_obj.gif"); //$NON-NLS-1$
		declareImage(IDE.SharedImages.IMG_OPEN_MARKER, "icons/full/elcl16/gotoobj_tsk.gif"); //$NON-NLS-1$
		declareImage(IDE.SharedImages.IMG_OBJS_TASK_TSK, "icons/full/obj16/taskmrk_tsk.gif"); //$NON-NLS-1$
		declareImage(IDE.SharedImages.IMG_OBJS_BKMRK_TSK, "icons/full/obj16/bkmrk_tsk.gif"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_OBJS_ERROR_PATH, "icons/full/obj16/error_tsk.gif"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_OBJS_WARNING_PATH, "icons/full/obj16/warn_tsk.gif"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_OBJS_INFO_PATH, "icons/full/obj16/info_tsk.gif"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_ETOOL_PROBLEM_CATEGORY, "icons/full/etool16/problem_category.gif"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_WIZBAN_NEWPRJ_WIZ, "icons/full/wizban/newprj_wiz.png"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_WIZBAN_NEWFOLDER_WIZ, "icons/full/wizban/newfolder_wiz.png"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_WIZBAN_NEWFILE_WIZ, "icons/full/wizban/newfile_wiz.png"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_WIZBAN_IMPORTDIR_WIZ, "icons/full/wizban/importdir_wiz.png"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_WIZBAN_IMPORTZIP_WIZ, "icons/full/wizban/importzip_wiz.png"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_WIZBAN_EXPORTDIR_WIZ, "icons/full/wizban/exportdir_wiz.png"); //$NON-NLS-1$
		declareImage(IDEInternalWorkbenchImages.IMG_WIZBAN_EXPORTZIP_WIZ, "icons/full/wizban/exportzip_wiz.png"); //$NON-NLS-1$
	}

	private void declareImage(String symbolicName, String path)
	{
		ImageDescriptor desc = AbstractUIPlugin.imageDescriptorFromPlugin(IDE_BUNDLE, path);
		if (desc != null)
			getWorkbenchConfigurer().declareImage(symbolicName, desc, true);
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		return new IDEWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId()
	{
		return RESOURCE_PERSPECTIVE_ID;
	}

	/** The workspace root is the input of new workbench pages, as in the IDE. */
	public IAdaptable getDefaultPageInput()
	{
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public void postShutdown()
	{
		try
		{
			ResourcesPlugin.getWorkspace().save(true, null);
		}
		catch (CoreException e)
		{
			Platform.getLog(Platform.getBundle("org.eclipse.ui.ide.application")).log(e.getStatus()); //$NON-NLS-1$
		}
	}
}
