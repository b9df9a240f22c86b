/*
 * Stand-in for org.eclipse.ui.internal.ide.application.IDEWorkbenchWindowAdvisor of the Eclipse 3.3 bundle
 * org.eclipse.ui.ide.application, which Maven Central does not serve: the window with its menus, cool bar,
 * perspective bar and status line, titled with the workspace folder.
 */
package org.eclipse.ui.internal.ide.application;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class IDEWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor
{
	public IDEWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer)
	{
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer)
	{
		return new WorkbenchActionBuilder(configurer);
	}

	public void preWindowOpen()
	{
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(1024, 768));
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		configurer.setShowPerspectiveBar(true);
		configurer.setShowProgressIndicator(true);
		configurer.setTitle(Platform.getInstanceLocation().getURL().getPath());
	}
}
