/*
 * Eclipse UI plug-in activator for the payroll debugger that keeps one shared instance and several
 * lazily built, process-wide caches. A static initializer loads plugin.properties from the bundle
 * root, so the data is in place before the constructor reads the stack-mode flag from it.
 * Accessors for the resource bundle, the color manager and the table name and key lookups build
 * their data on first call inside synchronized static methods and then reuse it. The class also
 * registers its icons under string keys and turns payroll-log DOM elements into display labels.
 */
package com.sap.rnz.payroll.debugger.plugin;

import com.sap.rnz.payroll.debugger.core.variables.TableValue;
import com.sap.rnz.payrollproject.PluginLogListener;
import com.sap.rnz.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jdt.ui.text.IColorManagerExtension;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

public class DebuggerPlugin extends AbstractUIPlugin {
	
	public static final String ID = "com.sap.rnz.payroll.debugger";
	public static final String FILE_EXTENTION = ".pld";

	/**
	 * Set by the constructor when the framework creates the plug-in; getDefault returns null until
	 * then.
	 */
	private static DebuggerPlugin m_instance;
	
	/**
	 * Null when plugin.properties is absent or failed to load, in which case getProperty returns
	 * null for every key.
	 */
	private static Properties m_properties;
	private static ResourceBundle m_resourceBundle;
	private static IColorManager m_colorManager;
	
	/**
	 * Table name mapped to a LinkedHashMap of its key column names, built once by getTableKeys.
	 */
	private static Map m_tablesKeys;
	/**
	 * Flat map of "table.column" keys to full column names, built once by getTableColumnFullName.
	 */
	private static Map m_tablesNames;
	
	/**
	 * Becomes true when the Debug.StackMode key exists in plugin.properties at all, whatever its
	 * value, so even "false" turns it on.
	 */
	private static boolean m_bStackMode = false;
	
	public interface Constants {
		String ID_DEBUG_LAUNCH_GROUP = "com.sap.rnz.payroll.debugger.launchGroup";
	}

	static {
		// Runs at class load, before any constructor, and only once; an exception here is logged
		// and m_properties stays null.
		try {
			m_properties = getPropertiesFromFile("plugin.properties");
		} catch (Exception e) {
			Logger.getDefault().error(null, e);
		}
	}
	
	public DebuggerPlugin() {
		super();
		// The listener is added on every construction of the plug-in.
		Logger.getDefault().addListener(PluginLogListener.getInstance());
		m_instance = this;
		// Only the presence of the key is tested, not its value.
		if(getProperty(Property.StackMode) != null) {
			m_bStackMode = true;
		}
	}
	
	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static DebuggerPlugin getDefault() {
		return m_instance;
	}
	
	public static boolean isStackMode() {
		return m_bStackMode;
	}

	/**
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = getResourceBundle();
		try {
			// Falls back to the key itself when there is no bundle or no entry for the key.
			return (bundle != null) ? bundle.getString(key) : key;
		} 
		catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public synchronized static ResourceBundle getResourceBundle() {
		if (m_resourceBundle == null) {
			// Cached after the first successful lookup, so later calls skip the search.
			m_resourceBundle = ResourceBundle.getBundle("com.sap.rnz.payroll.debugger");
		}
		return m_resourceBundle;
	}
	
	public synchronized static IColorManager getColorManager() {
		if(m_colorManager == null) {
			// Reuses the color manager of the JDT Java text tools, so colors bound here live in
			// that shared manager.
			m_colorManager = JavaPlugin.getDefault().getJavaTextTools().getColorManager();
			
			if(m_colorManager != null) {
				// On first creation, binds "currentLineColor" to the light blue RGB(232,242,254)
				// if no color exists under that name yet; the cast relies on the manager
				// implementing IColorManagerExtension.
				Color color = m_colorManager.getColor("currentLineColor");
				if(color == null) {
					((IColorManagerExtension)m_colorManager).bindColor("currentLineColor",
							new RGB(232,242,254));
				}
			}
		}
		return m_colorManager;
	}

	public static Color getDefaultColor(String colorKey) {
		Color color = getColorManager().getColor(colorKey);
		// When the key has no color yet, its default RGB is read from the JDT preference store,
		// bound under the same key, and then fetched again so a Color object is returned.
		if (color == null && m_colorManager instanceof IColorManagerExtension) {
			RGB rgb = PreferenceConverter.getDefaultColor(PreferenceConstants.getPreferenceStore(), colorKey);
			((IColorManagerExtension) m_colorManager).bindColor(colorKey, rgb);
			color = m_colorManager.getColor(colorKey);
		}
		return color;
	}

	/**
	 * Get the plugin's ID
	 */
	public static String getUniqueIdentifier() {
		return ID;
	}
	
	public interface Property {
		String StackMode = "Debug.StackMode";
	}

	
	/**
	 * Returns null both when the properties were never loaded and when the key is absent.
	 */
	public String getProperty(String key) {
		if (m_properties == null) {
			return null;
		}
		return m_properties.getProperty(key);
	}

	public Properties getProperties() {
		return m_properties;
	}
	
	public static Properties getPropertiesFromFile(String filePath) throws IOException {
		Properties properties = null;
		// The path is resolved relative to the root of this plug-in's bundle; a missing entry
		// yields null rather than an exception.
		URL url = find(filePath);
		if (url == null) {
			return null;
		}
		// An IOException from opening or reading the stream propagates to the caller, as the
		// signature declares.
		InputStream is = url.openStream();
		if (is != null) {
			properties = new Properties();
			properties.load(is);
		}
		return properties;
	}

	public static URL find(String entry) {
		// Looks the bundle up by the plug-in ID and asks it for the entry at the given path.
		return Platform.getBundle(DebuggerPlugin.getUniqueIdentifier()).getEntry(entry);
	}
	
	/**
	 * Keys for the image registry; initializeImageRegistry binds each one to an icon file.
	 */
	public interface ISharedImages {
		
		String OpenDocument = "Open.Document";
		
		String Filter =	"Filter";
		String AZSort =	"AZSort";
		String Information = "Information";
	
		String Table = "Table";
		String TableDisabled = "Table.Disabled";
		String TableWarning = "Table.Warning";
		String TablesView = "TablesView";
		String TableHeader = "Table.Header";
		String DisabledTableHeader = "Disabled.Table.Header";
		String Add = "Add";
		String DisabledAdd = "Disabled.Add";
		String Delete =	"Delete";
		String DisabledDelete =	"Disabled.Delete";
		String Change = "Change";
		String DisabledChange = "Disabled.Change";
		String NoChange = "No.Change";
		String DisabledNoChange = "Disabled.No.Change";
		
		String History = "History";
		String Link = "Link";
		String CloseAll =  "Close.All";
		
		String Search = "Search";
		
		String Period = "Period";
		String Schema =	"Schema";
		String Function = "Function";
		String Rule = "Rule";
		String Operation = "Operation";
		String Wagetype	= "WageType";
		
		String FilterOp	= "Filter.Op";
		
		String DiffCreated = "Diff.Created";
		String DiffDeleted = "Diff.Deleted";
		String DiffChanged = "Diff.Changed";
		
		String HierachyExpand = "H.Expand";
		String HierachyCollapse = "H.Collapse";
		
	}
		
	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse.jface.resource.ImageRegistry)
	 */
	protected void initializeImageRegistry(ImageRegistry registry) {
		
		// Each key is bound to a GIF under icons/, and the disabled variants to a file of the same
		// name under icons/disabled/; the framework calls this the first time the image registry
		// is requested.
		registry.put(ISharedImages.OpenDocument,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/open_log.gif"));
		
		registry.put(ISharedImages.Filter,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/filter.gif"));

		registry.put(ISharedImages.AZSort,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/az_sort.gif"));

		registry.put(ISharedImages.Information,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/info.gif"));

		registry.put(ISharedImages.Table,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/table1.gif"));

		registry.put(ISharedImages.TableDisabled,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/table0.gif"));

		registry.put(ISharedImages.TableWarning,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/table11.gif"));

		registry.put(ISharedImages.TablesView,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/view.gif"));
		
		registry.put(ISharedImages.TableHeader,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/table_header.gif"));

		registry.put(ISharedImages.DisabledTableHeader,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/disabled/table_header.gif"));
		
		registry.put(ISharedImages.Add,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/add.gif"));

		registry.put(ISharedImages.DisabledAdd,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/disabled/add.gif"));

		registry.put(ISharedImages.Delete,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/remove.gif"));

		registry.put(ISharedImages.DisabledDelete,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/disabled/remove.gif"));

		registry.put(ISharedImages.Change,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/change.gif"));

		registry.put(ISharedImages.DisabledChange,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/disabled/change.gif"));

		registry.put(ISharedImages.NoChange,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/nochange.gif"));

		registry.put(ISharedImages.DisabledNoChange,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/disabled/nochange.gif"));
		
		registry.put(ISharedImages.History,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/history.gif"));

		registry.put(ISharedImages.Link,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/sync.gif"));
		
		registry.put(ISharedImages.CloseAll,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/removeall.gif"));
		
		registry.put(ISharedImages.Search,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/search.gif"));
		
		registry.put(ISharedImages.Period,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/period.gif"));

		registry.put(ISharedImages.Schema,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/schema.gif"));

		registry.put(ISharedImages.Function,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/function.gif"));

		registry.put(ISharedImages.Rule,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/rule.gif"));

		registry.put(ISharedImages.Operation,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/operation.gif"));

		registry.put(ISharedImages.Wagetype,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/wagetype.gif"));
		
		registry.put(ISharedImages.FilterOp,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/filter_op.gif"));

		// These three paths use an upper-case extension, and the entry path must match the stored
		// file name.
		registry.put(ISharedImages.DiffCreated,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/diff_add.GIF"));
		
		registry.put(ISharedImages.DiffDeleted,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/diff_delete.GIF"));

		registry.put(ISharedImages.DiffChanged,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/diff_change.GIF"));
		
		registry.put(ISharedImages.HierachyExpand,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/h_expand.gif"));

		registry.put(ISharedImages.HierachyCollapse,
				imageDescriptorFromPlugin(DebuggerPlugin.ID,
						"icons/h_collapse.gif"));
		
	}

	/**
	 * Builds the lookup key as table plus "." plus column, so ("T1", "C2") looks up "T1.C2";
	 * returns null when no entry exists.
	 */
	public static synchronized String getTableColumnFullName(String tableName, String columnName) {
		
		if(m_tablesNames == null) {

			// The map is created before loading, so a failed load leaves it empty and later calls
			// return null without retrying.
			m_tablesNames = new HashMap();
			
			try {
				Properties properties = getPropertiesFromFile("tables.names.properties");
				if(properties != null) {
					m_tablesNames.putAll(properties);
				}
			}
			catch(Exception ex) {
				Logger.getDefault().error(null, ex);
			}
		}
		
		return (String)m_tablesNames.get(tableName + "." + columnName);
	}

	/**
	 * Returns the cached column map itself, not a copy, or null for a table absent from
	 * tables.properties.
	 */
	public static synchronized Map getTableKeys(String tableName) {
		
		if(m_tablesKeys == null) {
			m_tablesKeys = new HashMap();
			
			try {
				Properties properties = getPropertiesFromFile("tables.properties");
				if(properties != null) {
					// For a line T=A,B, table T maps to an ordered map {A="", B=""}.
					Iterator it = properties.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
						// value is a comma separated list of key columns
						List columns = TableValue.getTokens((String)entry.getValue(), ",");
						// A table whose value holds no tokens gets no entry, so getTableKeys
						// returns null for it.
						if(columns.size() == 0) {
							continue;
						}

						// LinkedHashMap keeps the columns in the order they appear in the file,
						// and a column named twice is stored only once.
						Map columnsInfo = new LinkedHashMap();
						
						Iterator it2 = columns.iterator();
						while(it2.hasNext()) {
							columnsInfo.put(it2.next(), "");
						}
						
						m_tablesKeys.put(entry.getKey(), columnsInfo);
					}
				}
			}
			catch(Exception ex) {
				Logger.getDefault().error(null, ex);
			}
		}
		
		return (Map)m_tablesKeys.get(tableName);
	}
	
	/**
	 * Builds a one-line label whose form depends on the element's tag name.
	 */
	public static String getNodeName(Element domNode) {
		
		String nodeElementName = domNode.getTagName();
		StringBuffer nodeName = new StringBuffer();
		
		// Period labels are "(id) description", so id 3 with description Jan gives "(3) Jan".
		if(nodeElementName.equals("Period")) {
			nodeName.append("(");
			nodeName.append(domNode.getAttribute("id"));
			nodeName.append(") ");
			nodeName.append(domNode.getAttribute("description"));
		}
		else if(nodeElementName.equals("Function")) {
			
			nodeName.append(domNode.getAttribute("name"));
			
			boolean bParam = false;
			
			// Scans attributes param1 to param4, skipping empty ones; DOM getAttribute returns an
			// empty string for an absent attribute.
			for(int i=0;i < 4;i++) {
				
				String paramVal = domNode.getAttribute("param" + (i+1));
				if(paramVal == null || paramVal.length() == 0) {
					continue;
				}
				
				// An opening parenthesis goes before the first non-empty parameter and a comma
				// before each later one, so name F with param1 A, param2 empty and param3 C gives
				// "F(A,C)".
				if(!bParam) {
					nodeName.append("(");
				}
				
				if(bParam) {
					nodeName.append(",");
				}
				
				nodeName.append(paramVal);
				bParam = true;
			}
			
			// With no non-empty parameters the label is the bare name, without parentheses.
			if(bParam) {
				nodeName.append(")");
			}
		}	
		else if(nodeElementName.equals("Period") || 
				nodeElementName.equals("Schema") ||
				nodeElementName.equals("Rule") ||
				nodeElementName.equals("Operation") ||
				nodeElementName.equals("WageType")) {
			// These element types show only their name attribute.
			nodeName.append(domNode.getAttribute("name"));
		}
		else if(nodeElementName.equals("input") || 
				nodeElementName.equals("output")) {

			// An input element of type X gives "X (input) ", with a trailing space.
			nodeName.append(domNode.getAttribute("type"));
			nodeName.append(" (");
			nodeName.append(nodeElementName);
			nodeName.append(") ");
		}
		else {
			// Any other tag gives the tag and its name attribute, such as "Node abc", or "Node "
			// when the name is absent.
			nodeName.append(nodeElementName + " " + domNode.getAttribute("name"));
		}

		return nodeName.toString();
	}
	
}
