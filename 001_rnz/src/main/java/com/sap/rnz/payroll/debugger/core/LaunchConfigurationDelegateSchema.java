/*
 * Eclipse launch delegate that runs each launch on a new SchemaLogRunner, passing a working copy
 * of the configuration, the launch and the monitor, and reports one unit of progress when the run
 * returns.
 */
package com.sap.rnz.payroll.debugger.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/**
 * 
 * launch configuration delegateSchema 
 * 
 */

public class LaunchConfigurationDelegateSchema implements ILaunchConfigurationDelegate {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		try {
			monitor.beginTask("", 1);

			SchemaLogRunner runner = new SchemaLogRunner();			
			runner.run(configuration.getWorkingCopy(), launch, monitor);

			monitor.worked(1);			
		} catch (CoreException e) {
			// On failure worked is skipped, and the monitor is marked canceled before the
			// CoreException reaches the caller.
			monitor.setCanceled(true);
			throw e;
		}
	}
}
