package com.sap.rnz.licenser;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the licenser plug-in; its preference store keeps the list of R/3 systems.
 */
public class LicenserPlugin extends AbstractUIPlugin
{
	// The shared instance.
	private static LicenserPlugin plugin;

	/**
	 * The constructor.
	 */
	public LicenserPlugin()
	{
		plugin = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static LicenserPlugin getDefault()
	{
		return plugin;
	}
}
