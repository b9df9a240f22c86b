package com.sap.rnz.rcp;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the rich client plug-in (tables with column, sorting and filter dialogs).
 */
public class RcpPlugin extends AbstractUIPlugin
{
	// The plug-in ID
	public static final String PLUGIN_ID = "com.sap.rnz.rcp";

	public static final ImageDescriptor COLUMN_ICON = imageDescriptorFromPlugin(PLUGIN_ID, "icons/columns.gif");

	public static final ImageDescriptor SORTER_ICON = imageDescriptorFromPlugin(PLUGIN_ID, "icons/sorter.gif");

	public static final ImageDescriptor FILTER_ICON = imageDescriptorFromPlugin(PLUGIN_ID, "icons/filter.gif");
}
