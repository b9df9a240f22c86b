/*
 * Wraps an operating-system process as an Eclipse debug process, adding nothing to the inherited
 * RuntimeProcess behaviour.
 */
package com.sap.rnz.payroll.debugger.core;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.RuntimeProcess;

public class SchemaProcess extends RuntimeProcess
{

	public SchemaProcess(ILaunch launch, Process process, String name, Map attributes)
	{
		super(launch, process, name, attributes);
	}
}
