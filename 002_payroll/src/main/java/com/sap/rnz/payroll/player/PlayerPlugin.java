/*
 * Eclipse UI plug-in activator for the payroll player that keeps its single running instance in a
 * static field so other code can reach it through getDefault(). The constructor connects the
 * shared Logger to the plug-in log and installs a UI-aware R3 connection factory before the
 * platform calls start. The image registry is filled lazily with the plug-in's icons, and
 * difference overlay icons are later derived from those entries on request. Static helpers provide
 * localized strings, editor colors drawn from the Java text tools' color manager, and properties
 * files read from the bundle. A per-instance listener list gives a simple property-change
 * broadcast.
 */
package com.sap.rnz.payroll.player;

import com.sap.rnz.model.ElementDifference;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payrollconfigurator.project.R3ConnectionWithUI;
import com.sap.rnz.payrollproject.PluginLogListener;
import com.sap.rnz.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jdt.ui.text.IColorManagerExtension;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.internal.ide.misc.OverlayIcon;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class PlayerPlugin extends AbstractUIPlugin
{
	public interface Events
	{
		public static final String PlayTableOpen = "Play.Table.Open";
		public static final String CompareTableOpen = "Compare.Table.Open";
	}
	public interface Constants
	{
		public static final String ID_RUN_LAUNCH_GROUP = "com.sap.rnz.payroll.player.launch";
		/**
		 * Color key that getColorManager binds in the shared Java text color manager; prefixing it
		 * with the plug-in ID keeps it apart from the Java editor's own color keys.
		 */
		public static final String EDITOR_CURRENT_LINE_COLOR = ID + ".EDITOR_CURRENT_LINE_COLOR";
	}
	/**
	 * Symbolic Names for shared images
	 */
	public interface ISharedImages
	{
		/**
		 * Every constant in this interface is an image registry key that initializeImageRegistry
		 * maps to a GIF; a Disabled key pairs with the same file name under icons/disabled, while
		 * keys without a Disabled twin have only the enabled icon.
		 */
		public static final String OpenDocument = "Open.Document";
		public static final String Filter = "Filter";
		public static final String AZSort = "AZSort";
		public static final String Information = "Information";
		public static final String Table = "Table";
		public static final String TableWarning = "Table.Warning";
		public static final String TableHeader = "Table.Header";
		public static final String DisabledTableHeader = "Disabled.Table.Header";
		public static final String Input = "Input";
		public static final String DisabledInput = "Disabled.Input";
		public static final String Output = "Output";
		public static final String DisabledOutput = "Disabled.Output";
		public static final String Created = "Created";
		public static final String DisabledCreated = "Disabled.Created";
		public static final String Deleted = "Deleted";
		public static final String DisabledDeleted = "Disabled.Deleted";
		public static final String Modified = "Modified";
		public static final String DisabledModified = "Disabled.Modified";
		public static final String Unchanged = "Unchanged";
		public static final String DisabledUnchanged = "Disabled.Unchanged";
		public static final String Open = "Open";
		public static final String DisabledOpen = "Disabled.Open";
		public static final String Close = "Close";
		public static final String DisabledClose = "Disabled.Close";
		public static final String CloseAll = "Close.All";
		public static final String DisabledCloseAll = "Disabled.Close.All";
		public static final String History = "History";
		public static final String Link = "Link";
		public static final String Search = "Search";
		public static final String SelectAll = "Select.All";
		public static final String DisabledSelectAll = "Disabled.Select.All";
		public static final String DeselectAll = "Deselect.All";
		public static final String DisabledDeselectAll = "Disabled.Deselect.All";
		public static final String ReferencedTable = "Referenced.Table";
		public static final String Period = "Period";
		public static final String Schema = "Schema";
		public static final String Function = "Function";
		public static final String Rule = "Rule";
		public static final String Operation = "Operation";
		public static final String Wagetype = "WageType";
		public static final String Processing = "processing";
		public static final String FilterOp = "Filter.Op";
		public static final String OverlayCreated = "Overlay.Created";
		public static final String OverlayDeleted = "Overlay.Deleted";
		public static final String OverlayModified = "Overlay.Changed";
		public static final String HierachyExpand = "H.Expand";
		public static final String HierachyCollapse = "H.Collapse";
		public static final String Play = "Play";
		public static final String DisabledPlay = "Disabled.Play";
		public static final String Pause = "Pause";
		public static final String DisabledPause = "Disabled.Pause";
		public static final String Resume = "Resume";
		public static final String DisabledResume = "Disabled.Resume";
		public static final String Stop = "Stop";
		public static final String DisabledStop = "Disabled.Stop";
		public static final String StepInto = "Step.Into";
		public static final String DisabledStepInto = "Disabled.Step.Into";
		public static final String StepOver = "Step.Over";
		public static final String DisabledStepOver = "Disabled.Step.Over";
	}

	/**
	 * Plugin ID
	 */
	public static final String ID 					= "com.sap.rnz.payroll.player";
	/**
	 * View IDs are built by appending to ID, so ID_ExplorerView is
	 * "com.sap.rnz.payroll.player.ui.ExplorerView"; they must match the view IDs the workbench
	 * knows for these views.
	 */
	public static final String ID_ExplorerView 		= ID + ".ui.ExplorerView";
	public static final String ID_PlayerView 			= ID + ".ui.PlayerView";
	public static final String ID_CompareMainView 			= ID + ".ui.CompareMainView";
	public static final String ID_CompareDependantView 			= ID + ".ui.CompareDependantView";
	public static final String ID_PlayerTableListView = ID + ".ui.tables.PlayTableListView";
	public static final String ID_CompareTableListView = ID + ".ui.tables.CompareTableListView";
	public static final String ID_TableDataView = ID + ".ui.tables.TableDataView";
	public static final String ID_CompareTableDataView = ID + ".ui.tables.CompareTableDataView";
	public static final String ID_PlayTableDataView = ID + ".ui.tables.PlayTableDataView";

	//The shared instance.
	private static PlayerPlugin plugin;
	//Resource bundle.
	private static ResourceBundle m_resourceBundle;
	/**
	 * Filled on first call to getColorManager and then shared by every caller; it is the Java text
	 * tools' manager, so colors bound here live beside the Java editor's colors.
	 */
	private static IColorManager m_colorManager;
	/**
	 * Per-instance listeners, held in the order they were added; firePropertyChange calls them in
	 * that order.
	 */
	private List<IPropertyChangeListener> listeners = new ArrayList<IPropertyChangeListener>();
	
	/**
	 * The constructor.
	 */
	public PlayerPlugin()
	{
		super();
		// Set in the constructor rather than in start, so getDefault() already returns this
		// instance while the platform is still starting the bundle.
		plugin = this;
		// tie Logger with PluginLog
		Logger.getDefault().addListener(PluginLogListener.getInstance());
		// Installs the factory in the static environment, so R3 connections opened anywhere in the
		// payroll code after this point use the UI variant.
		PayrollEnvironment.setR3ConnectionFactory(new R3ConnectionWithUI.Factory());
	}

	/**
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception
	{
		// No plug-in specific start work; the image registry and resource bundle are both created
		// lazily on first use.
		super.start(context);		
	}

	/**
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception
	{
		super.stop(context);
		// After stop, getDefault() returns null, so callers that outlive the bundle must check for
		// that.
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 */
	public static PlayerPlugin getDefault()
	{
		return plugin;
	}	
	
	/**
	 * Initialize the image registry by registering image descriptors for all of the
	 * shared images of this plugin under their {@link ISharedImages} keys.
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#getImageRegistry()
	 */
	protected void initializeImageRegistry(ImageRegistry registry)
	{
		// Holds the same value as ID; every descriptor below resolves its path relative to the
		// root of that bundle.
		String pluginID = "com.sap.rnz.payroll.player";
		// AbstractUIPlugin calls this method once, the first time getImageRegistry() is used; only
		// descriptors are stored here, and each image is created when it is first fetched from the
		// registry.
		registry.put(ISharedImages.OpenDocument, imageDescriptorFromPlugin(pluginID, "icons/enabled/open_log.gif"));
		registry.put(ISharedImages.Filter, imageDescriptorFromPlugin(pluginID, "icons/enabled/filter.gif"));
		registry.put(ISharedImages.AZSort, imageDescriptorFromPlugin(pluginID, "icons/enabled/az_sort.gif"));
		registry.put(ISharedImages.Information, imageDescriptorFromPlugin(pluginID, "icons/enabled/info.gif"));
			
		registry.put(ISharedImages.Table, imageDescriptorFromPlugin(pluginID, "icons/enabled/table1.gif"));
		registry.put(ISharedImages.TableWarning, imageDescriptorFromPlugin(pluginID, "icons/enabled/table11.gif"));
		registry.put(ISharedImages.ReferencedTable, imageDescriptorFromPlugin(pluginID, "icons/enabled/table2.gif"));
		registry.put(ISharedImages.History, imageDescriptorFromPlugin(pluginID, "icons/enabled/history.gif"));
		registry.put(ISharedImages.Link, imageDescriptorFromPlugin(pluginID, "icons/enabled/sync.gif"));
		
		registry.put(ISharedImages.TableHeader, imageDescriptorFromPlugin(pluginID, "icons/enabled/table_header.gif"));
		registry.put(ISharedImages.DisabledTableHeader, imageDescriptorFromPlugin(pluginID, "icons/disabled/table_header.gif"));
		// Enabled and disabled forms of each action icon are put in pairs, one from icons/enabled
		// and one from icons/disabled, under matching keys.
		registry.put(ISharedImages.Created, imageDescriptorFromPlugin(pluginID, "icons/enabled/add.gif"));
		registry.put(ISharedImages.DisabledCreated, imageDescriptorFromPlugin(pluginID, "icons/disabled/add.gif"));
		registry.put(ISharedImages.Deleted, imageDescriptorFromPlugin(pluginID, "icons/enabled/remove.gif"));
		registry.put(ISharedImages.DisabledDeleted, imageDescriptorFromPlugin(pluginID, "icons/disabled/remove.gif"));
		registry.put(ISharedImages.Modified, imageDescriptorFromPlugin(pluginID, "icons/enabled/change.gif"));
		registry.put(ISharedImages.DisabledModified, imageDescriptorFromPlugin(pluginID, "icons/disabled/change.gif"));
		registry.put(ISharedImages.Unchanged, imageDescriptorFromPlugin(pluginID, "icons/enabled/nochange.gif"));
		registry.put(ISharedImages.DisabledUnchanged, imageDescriptorFromPlugin(pluginID, "icons/disabled/nochange.gif"));
		registry.put(ISharedImages.Open, imageDescriptorFromPlugin(pluginID, "icons/enabled/open.gif"));
		registry.put(ISharedImages.DisabledOpen, imageDescriptorFromPlugin(pluginID, "icons/disabled/open.gif"));
		registry.put(ISharedImages.Close, imageDescriptorFromPlugin(pluginID, "icons/enabled/removeone.gif"));
		registry.put(ISharedImages.DisabledClose, imageDescriptorFromPlugin(pluginID, "icons/disabled/removeone.gif"));
		registry.put(ISharedImages.CloseAll, imageDescriptorFromPlugin(pluginID, "icons/enabled/removeall.gif"));
		registry.put(ISharedImages.DisabledCloseAll, imageDescriptorFromPlugin(pluginID, "icons/disabled/removeall.gif"));
		registry.put(ISharedImages.SelectAll, imageDescriptorFromPlugin(pluginID, "icons/enabled/select_all.gif"));
		registry.put(ISharedImages.DisabledSelectAll, imageDescriptorFromPlugin(pluginID, "icons/disabled/select_all.gif"));
		registry.put(ISharedImages.DeselectAll, imageDescriptorFromPlugin(pluginID, "icons/enabled/deselect_all.gif"));
		registry.put(ISharedImages.DisabledDeselectAll, imageDescriptorFromPlugin(pluginID, "icons/disabled/deselect_all.gif"));
		
		registry.put(ISharedImages.Input, imageDescriptorFromPlugin(pluginID, "icons/enabled/input.gif"));
		registry.put(ISharedImages.DisabledInput, imageDescriptorFromPlugin(pluginID, "icons/disabled/input.gif"));
		registry.put(ISharedImages.Output, imageDescriptorFromPlugin(pluginID, "icons/enabled/output.gif"));
		registry.put(ISharedImages.DisabledOutput, imageDescriptorFromPlugin(pluginID, "icons/disabled/output.gif"));
		
		registry.put(ISharedImages.Period, imageDescriptorFromPlugin(pluginID, "icons/enabled/period.gif"));
		registry.put(ISharedImages.Schema, imageDescriptorFromPlugin(pluginID, "icons/enabled/schema.gif"));
		registry.put(ISharedImages.Function, imageDescriptorFromPlugin(pluginID, "icons/enabled/function.gif"));
		registry.put(ISharedImages.Rule, imageDescriptorFromPlugin(pluginID, "icons/enabled/rule.gif"));
		registry.put(ISharedImages.Operation, imageDescriptorFromPlugin(pluginID, "icons/enabled/operation.gif"));
		registry.put(ISharedImages.Wagetype, imageDescriptorFromPlugin(pluginID, "icons/enabled/wagetype.gif"));
		registry.put(ISharedImages.Processing, imageDescriptorFromPlugin(pluginID, "icons/enabled/processing.gif"));
		registry.put(ISharedImages.Search, imageDescriptorFromPlugin(pluginID, "icons/enabled/search.gif"));
		registry.put(ISharedImages.FilterOp, imageDescriptorFromPlugin(pluginID, "icons/enabled/filter_op.gif"));
		
		// The three overlay markers must be in the registry before
		// registerDifferenceOverlayImageDescriptors runs, because that method reads them back by
		// key instead of loading the files itself.
		registry.put(ISharedImages.OverlayCreated, imageDescriptorFromPlugin(pluginID, "icons/enabled/diff_add.GIF"));
		registry.put(ISharedImages.OverlayDeleted, imageDescriptorFromPlugin(pluginID, "icons/enabled/diff_delete.GIF"));
		registry.put(ISharedImages.OverlayModified, imageDescriptorFromPlugin(pluginID, "icons/enabled/diff_change.GIF"));
		
		registry.put(ISharedImages.HierachyExpand, imageDescriptorFromPlugin(pluginID, "icons/enabled/h_expand.gif"));
		registry.put(ISharedImages.HierachyCollapse, imageDescriptorFromPlugin(pluginID, "icons/enabled/h_collapse.gif"));
		
		// Player control icons; each enabled entry has a disabled twin so actions can show the
		// matching greyed icon.
		registry.put(ISharedImages.Play, imageDescriptorFromPlugin(pluginID, "icons/enabled/nav_go.gif"));
		registry.put(ISharedImages.DisabledPlay, imageDescriptorFromPlugin(pluginID, "icons/disabled/nav_go.gif"));
		registry.put(ISharedImages.Pause, imageDescriptorFromPlugin(pluginID, "icons/enabled/nav_pause.gif"));
		registry.put(ISharedImages.DisabledPause, imageDescriptorFromPlugin(pluginID, "icons/disabled/nav_pause.gif"));
		registry.put(ISharedImages.Resume, imageDescriptorFromPlugin(pluginID, "icons/enabled/nav_resume.gif"));
		registry.put(ISharedImages.DisabledResume, imageDescriptorFromPlugin(pluginID, "icons/disabled/nav_resume.gif"));
		registry.put(ISharedImages.Stop, imageDescriptorFromPlugin(pluginID, "icons/enabled/nav_stop.gif"));
		registry.put(ISharedImages.DisabledStop, imageDescriptorFromPlugin(pluginID, "icons/disabled/nav_stop.gif"));
		registry.put(ISharedImages.StepInto, imageDescriptorFromPlugin(pluginID, "icons/enabled/nav_stepinto.gif"));
		registry.put(ISharedImages.DisabledStepInto, imageDescriptorFromPlugin(pluginID, "icons/disabled/nav_stepinto.gif"));
		registry.put(ISharedImages.StepOver, imageDescriptorFromPlugin(pluginID, "icons/enabled/nav_stepover.gif"));
		registry.put(ISharedImages.DisabledStepOver, imageDescriptorFromPlugin(pluginID, "icons/disabled/nav_stepover.gif"));

	}
	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		// Same lookup as the registry setup, using the player bundle as the root for the relative
		// path, e.g. "icons/enabled/filter.gif".
		return AbstractUIPlugin.imageDescriptorFromPlugin("com.sap.rnz.payroll.player", path);
	}
	

	/**
	 * Registers the image descriptors of the difference image overlays for an existing base icon. The overlays
	 * are created on base of the overlays 'Overlay.Created', 'Overlay.Deleted', and 'Overlay.Changed'
	 * 
	 * @param baseIconKey the key of the base icon
	 */
	public void registerDifferenceOverlayImageDescriptors(String baseIconKey)
	{
		// Fetching the registry here also starts initializeImageRegistry on first use, which loads
		// the overlay markers read a few lines below.
		ImageRegistry ir = getImageRegistry();
		ImageDescriptor baseDescriptor = ir.getDescriptor(baseIconKey);
		
		// An unknown base key registers nothing and returns without error, so a caller cannot tell
		// whether the overlay variants now exist.
		if(baseDescriptor == null) 
			return;
		
		// The markers are ImageDescriptors despite the Key names; each kind always uses the same
		// slot, created in slot 0, deleted in 1 and modified in 2, so a combined icon shows each
		// marker where the single-kind icon shows it.
		ImageDescriptor addKey = ir.getDescriptor(PlayerPlugin.ISharedImages.OverlayCreated);
		ImageDescriptor removeKey = ir.getDescriptor(PlayerPlugin.ISharedImages.OverlayDeleted);
		ImageDescriptor changeKey = ir.getDescriptor(PlayerPlugin.ISharedImages.OverlayModified);
		
		// register overlay descriptors for added element differences
		ImageDescriptor[][] addDesc = new ImageDescriptor[4][];
		addDesc[0] = new ImageDescriptor[]{addKey};
		// Registry keys join a difference code string with the base key; for base "Table" the
		// added variant is stored under valueToString(1) + "Table", and callers must build the
		// same string to find it.
		registerOverlayImageDescriptor(ElementDifference.valueToString(1) + baseIconKey,
				baseDescriptor, addDesc);
		
		// register overlay descriptors for deleted element differences
		ImageDescriptor[][] removeDesc = new ImageDescriptor[5][];
		removeDesc[1] = new ImageDescriptor[]{removeKey};
		// Code 2 is the deleted-only variant, with the remove marker alone in slot 1.
		registerOverlayImageDescriptor(ElementDifference.valueToString(2) + baseIconKey,
				baseDescriptor, removeDesc);
		
		// register overlay descriptors for modified element differences
		ImageDescriptor[][] changeDesc = new ImageDescriptor[4][];
		changeDesc[2] = new ImageDescriptor[]{changeKey};
		// Code 4 is the modified-only variant, with the change marker alone in slot 2.
		registerOverlayImageDescriptor(ElementDifference.valueToString(4) + baseIconKey,
				baseDescriptor, changeDesc);
		
		// register overlay descriptors for created/deleted element differences
		ImageDescriptor[][] addRemoveDesc = new ImageDescriptor[4][];
		addRemoveDesc[0] = new ImageDescriptor[]{addKey};
		addRemoveDesc[1] = new ImageDescriptor[]{removeKey};
		// Combined codes are sums of the single ones: 3 = 1 + 2 carries the add and remove markers
		// in slots 0 and 1.
		registerOverlayImageDescriptor(
				ElementDifference.valueToString(3) + baseIconKey,
				baseDescriptor, addRemoveDesc);
		
		// register overlay descriptors for created/changed element differences 
		ImageDescriptor[][] addChangeDesc = new ImageDescriptor[4][];
		addChangeDesc[0] = new ImageDescriptor[]{addKey};
		addChangeDesc[2] = new ImageDescriptor[]{changeKey};
		// Code 5 = 1 + 4 pairs the add marker in slot 0 with the change marker in slot 2.
		registerOverlayImageDescriptor(
				ElementDifference.valueToString(5) + baseIconKey,
				baseDescriptor, addChangeDesc);
		
		// register overlay descriptors for all types of element differences
		ImageDescriptor[][] addRemoveChangeDesc = new ImageDescriptor[4][];
		addRemoveChangeDesc[0] = new ImageDescriptor[]{addKey};
		addRemoveChangeDesc[1] = new ImageDescriptor[]{removeKey};
		addRemoveChangeDesc[2] = new ImageDescriptor[]{changeKey};
		// Code 7 = 1 + 2 + 4 carries all three markers, one in each of slots 0 to 2.
		registerOverlayImageDescriptor(ElementDifference.valueToString(7) + baseIconKey, 
			baseDescriptor, addRemoveChangeDesc);
		
		// register overlay descriptors for deleted/modified elements
		ImageDescriptor[][] deleteChangeDesc = new ImageDescriptor[4][];
		deleteChangeDesc[1] = new ImageDescriptor[]{removeKey};
		deleteChangeDesc[2] = new ImageDescriptor[]{changeKey};
		// Code 6 = 2 + 4 pairs remove and change; with this call all seven nonzero combinations of
		// the three kinds get an icon, and none is stored for code 0.
		registerOverlayImageDescriptor(
				ElementDifference.valueToString(6) + baseIconKey,
				baseDescriptor, deleteChangeDesc);

	}
	/**
	 * Registers an image descriptor of an overlay icon for an existing base icon.
	 */
	public void registerOverlayImageDescriptor(String key, ImageDescriptor baseDescriptor, 
		ImageDescriptor[][] overlays)
	{		
		// Loads the base image's pixel data only to read its size, which sets the size of the
		// composed icon.
		ImageData baseData = baseDescriptor.getImageData();		
		ImageDescriptor decorator = new OverlayIcon(baseDescriptor, overlays, new Point(baseData.height, baseData.width));
		// JFace's ImageRegistry rejects a key that is already present, so each key, and therefore
		// each base key passed to registerDifferenceOverlayImageDescriptors, may be registered
		// only once per registry.
		getImageRegistry().put(key, decorator);		
	}
	/**
	 * Returns the bundle text for a key, or the key itself when no bundle exists or it lacks the
	 * key, so a missing translation shows the raw key instead of failing.
	 */
	public static String getResourceString(String key)
	{
		ResourceBundle bundle = PlayerPlugin.getResourceBundle();
		try
		{
			// getResourceBundle is called outside this try, so a MissingResourceException from
			// loading the bundle itself propagates to the caller; only a missing key is caught
			// below and returns the key.
			return bundle != null ? bundle.getString(key) : key;
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
	/**
	 * Loads the bundle named after the plug-in ID once and caches it; synchronized so two threads
	 * cannot both load it on first use.
	 */
	public static synchronized ResourceBundle getResourceBundle()
	{
		// If getBundle throws, the field stays null and the next call tries the load again.
		if (m_resourceBundle == null)
			m_resourceBundle = ResourceBundle.getBundle("com.sap.rnz.payroll.player");
		return m_resourceBundle;
	}
	/**
	 * Reuses the Java text tools' color manager instead of creating one, so colors follow the Java
	 * editor's manager; synchronized so the lazy setup and the color binding below happen once.
	 */
	public static synchronized IColorManager getColorManager()
	{
		if (m_colorManager == null)
		{
			m_colorManager = JavaPlugin.getDefault().getJavaTextTools().getColorManager();			
			// bind a default current line color if none is known yet
			if (m_colorManager != null)
			{
				Color color;
				color = m_colorManager.getColor(Constants.EDITOR_CURRENT_LINE_COLOR);
				// Binds a pale blue, RGB 200/200/255, only when nothing is bound yet, so a color
				// bound earlier under this key is kept.
				if (color == null)
					((IColorManagerExtension) m_colorManager).bindColor(Constants.EDITOR_CURRENT_LINE_COLOR, new RGB(200, 200, 255));
			}
		}
		return m_colorManager;
	}
	// binds the default color from the Java preference store if the color is not known yet
	public static Color getDefaultColor(String preferenceName)
	{
		// Goes through getColorManager so the manager and the current-line color are set up before
		// the lookup.
		Color color;
		color = getColorManager().getColor(preferenceName);
		// On a miss the default RGB for the name is read from the JDT UI preference store, bound,
		// and read again; the next call then finds it at the first lookup. A manager without the
		// extension interface leaves the miss as null.
		if (color == null && m_colorManager instanceof IColorManagerExtension)
		{
			IPreferenceStore store = PreferenceConstants.getPreferenceStore();
			RGB rgb = PreferenceConverter.getDefaultColor(store, preferenceName);
			((IColorManagerExtension) m_colorManager).bindColor(preferenceName, rgb);
			color = m_colorManager.getColor(preferenceName);
		}
		return color;
	}
	/**
	 * Reads a properties file stored in the player bundle, with fileName as a bundle-relative path
	 * such as "conf/x.properties"; returns null when the bundle has no such entry.
	 */
	public static Properties getPropertiesFromFile(String fileName) throws IOException
	{	   
		Properties props = null;
		URL url = Platform.getBundle(PlayerPlugin.ID).getEntry(fileName);
		if (url == null)
			return null;
		InputStream is = url.openStream();
		// The stream is closed only after a successful load; any read or parse error is thrown to
		// the caller as an IOException.
		if(is != null)
		{
			props = new Properties();
			props.load(is);
			is.close();
		}
		return props;
	}
	
	/**
	 * Builds a new PropertyChangeEvent for each listener, so one listener's handling of its event
	 * cannot affect what the next receives.
	 */
	public void firePropertyChange(Object source, String property, Object oldValue, Object newValue)
	{
		for (IPropertyChangeListener listener : listeners)
			listener.propertyChange(new PropertyChangeEvent(source, property, oldValue, newValue));
	}
	
	/**
	 * Duplicates are ignored, judged by equals, so a listener added twice is still notified only
	 * once per change.
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removePropertyChangeListener(IPropertyChangeListener listener)
	{
		listeners.remove(listener);
	}
}
