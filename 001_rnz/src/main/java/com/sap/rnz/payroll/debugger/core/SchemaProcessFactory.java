/*
 * Supplies SchemaProcess instances when the Eclipse debug framework calls this factory to wrap a
 * started process for a launch.
 */
package com.sap.rnz.payroll.debugger.core;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

public class SchemaProcessFactory implements IProcessFactory{

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.IProcessFactory#newProcess(org.eclipse.debug.core.ILaunch, java.lang.Process, java.lang.String, java.util.Map)
	 */
	public IProcess newProcess(ILaunch launch, Process process, String label,
			Map attributes) {
		// Passes each argument through unchanged, so the label and attributes reach RuntimeProcess
		// exactly as given.
		return new SchemaProcess(launch,process,label,attributes);
	}

}
