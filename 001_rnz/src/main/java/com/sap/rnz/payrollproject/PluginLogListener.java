package com.sap.rnz.payrollproject;

import com.sap.rnz.util.ILogger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Writes the entries of the payroll tools' logger to the Eclipse error log (of the payroll
 * configurator plug-in), once for all the plug-ins that register it.
 */
public class PluginLogListener implements ILogger.IListener
{
	public static final String PLUGIN_ID = "com.sap.rnz.payrollconfigurator";

	private static PluginLogListener instance;

	public static synchronized PluginLogListener getInstance()
	{
		if (instance == null)
			instance = new PluginLogListener();
		return instance;
	}

	private PluginLogListener()
	{
	}

	public void onEntry(ILogger.IEntry entry)
	{
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		if (bundle == null)
			return;
		ILog log = Platform.getLog(bundle);
		String message = entry.getMessage();
		Throwable exception = entry.getException();
		if (message == null)
			message = exception != null ? String.valueOf(exception.getMessage()) : ""; //$NON-NLS-1$
		log.log(new Status(toStatusSeverity(entry.getSeverity()), PLUGIN_ID, IStatus.OK, message, exception));
	}

	/**
	 * Maps a logger severity onto the status severity: fatal and error entries are errors, warnings
	 * warnings, and the config, info and debug entries information.
	 */
	static int toStatusSeverity(int severity)
	{
		if (severity <= ILogger.Severity.ERROR)
			return IStatus.ERROR;
		if (severity <= ILogger.Severity.WARNING)
			return IStatus.WARNING;
		return IStatus.INFO;
	}
}
