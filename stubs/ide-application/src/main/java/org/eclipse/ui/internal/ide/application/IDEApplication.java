/*
 * Stand-in for org.eclipse.ui.internal.ide.application.IDEApplication of the Eclipse 3.3 bundle
 * org.eclipse.ui.ide.application, which Maven Central does not serve. It runs the workbench on the
 * workspace given with -data; unlike the real one it does not prompt for a workspace.
 */
package org.eclipse.ui.internal.ide.application;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The IDE application (id org.eclipse.ui.ide.workbench): creates the display and runs the workbench.
 */
public class IDEApplication implements IApplication
{
	public Object start(IApplicationContext context) throws Exception
	{
		Location instanceLoc = Platform.getInstanceLocation();
		if (instanceLoc == null || !instanceLoc.isSet())
		{
			System.err.println("No workspace: start with -data <workspace folder>");
			return EXIT_OK;
		}
		if (!instanceLoc.lock())
		{
			System.err.println("The workspace " + instanceLoc.getURL() + " is in use by another Eclipse");
			return EXIT_OK;
		}

		Display display = PlatformUI.createDisplay();
		try
		{
			int returnCode = PlatformUI.createAndRunWorkbench(display, new IDEWorkbenchAdvisor());
			return returnCode == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		}
		finally
		{
			display.dispose();
			instanceLoc.release();
		}
	}

	public void stop()
	{
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable()
		{
			public void run()
			{
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
