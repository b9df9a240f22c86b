/*
 * Acts as the Eclipse UI plug-in activator for the payroll configurator and as a static hub that
 * the rest of the plug-in calls into. On start it registers the model element classes, finds the
 * icon folder, reads the bundled properties file to decide whether plain Java sources may be
 * shown, and subscribes a workspace listener that pushes file additions, changes and removals into
 * the matching project environment. The constructor stores the single instance in a static field,
 * and the static helpers reach through it to an access-ordered image cache, the active workbench
 * page and the show-Java flag. The openInEditor overloads send a file to the wage type, rule or
 * schema editor according to its resource type, or to a Java editor when the flag allows it.
 */
package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.constant.Constant;
import com.sap.rnz.payrollconfigurator.model.infotype.Configuration;
import com.sap.rnz.payrollconfigurator.model.infotype.InfoType;
import com.sap.rnz.payrollconfigurator.model.internal.JavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.internal.JavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.rule.Operation;
import com.sap.rnz.payrollconfigurator.model.rule.Rule;
import com.sap.rnz.payrollconfigurator.model.schema.Function;
import com.sap.rnz.payrollconfigurator.model.schema.Schema;
import com.sap.rnz.payrollconfigurator.model.symbolicaccount.SymbolicAccount;
import com.sap.rnz.payrollconfigurator.model.symbolicaccount.SymbolicAccountValue;
import com.sap.rnz.payrollconfigurator.model.table.Table;
import com.sap.rnz.payrollconfigurator.model.wagetype.AverageBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.Characteristic;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClass;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.Posting;
import com.sap.rnz.payrollconfigurator.model.wagetype.ProcessingClass;
import com.sap.rnz.payrollconfigurator.model.wagetype.ProcessingClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.payrollproject.PluginLogListener;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.internal.corext.dom.ASTNodes;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class PayrollconfiguratorPlugin extends AbstractUIPlugin
{
	// The plug-in ID
	public static final String PLUGIN_ID = "com.sap.rnz.payrollconfigurator";

	public static final String PRODUCT_ID = "com.sap.rnz.ice.payroll";

	public static final String ICONS_PATH = "icons/";

	public static final String PATH_ENABLED = ICONS_PATH + "enable/";

	/**
	 * These descriptors are built when the class loads, from the constant plug-in id and a
	 * bundle-relative path, so they do not depend on start having set ICON_BASE_URL.
	 */
	public static final ImageDescriptor R3_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "r3.gif");

	public static final ImageDescriptor PIN_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "pin.gif");

	public static final ImageDescriptor DATES_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "dates.gif");

	public static final ImageDescriptor R3_WRITE_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "r3_write.gif");

	public static final ImageDescriptor R3_COMPARE_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "r3_twowaycompare.gif");

	public static final ImageDescriptor ADD_WAGETYPE_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "addwagetype.gif");

	public static final ImageDescriptor GROUP_BY_COUNTRY_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "groupbycountry.gif");

	public static final ImageDescriptor GROUP_BY_SYSTEM_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "groupbysystem.gif");

	public static final ImageDescriptor CHANGES_ONLY_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "changes.gif");

	public static final ImageDescriptor ADDITIONS_ONLY_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "additions.gif");

	public static final ImageDescriptor DELETIONS_ONLY_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "deletions.gif");

	public static final ImageDescriptor COLLAPSE_ALL_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "collapseall.gif");

	public static final ImageDescriptor COLLAPSE_ALL_ICON2 = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "collapseall2.gif");

	public static final ImageDescriptor FLAT_LIST_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "flatLayout.gif");

	public static final ImageDescriptor HIERARCHICAL_LIST_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED
			+ "hierarchicalLayout.gif");

	public static final ImageDescriptor ADD_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "add.gif");

	public static final ImageDescriptor EDIT_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "edit.gif");

	public static final ImageDescriptor EXPAND_ALL_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "expandall.gif");

	public static final ImageDescriptor EXPAND_ALL_ICON2 = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "expandall2.gif");

	/**
	 * The icons in the 52 folder sit directly under ICONS_PATH rather than under the enable folder
	 * used above.
	 */
	public static final ImageDescriptor RULE_IMAGE_DESC_52 = imageDescriptorFromPlugin(getPluginId(), ICONS_PATH + "52/rule_obj.gif");

	public static final ImageDescriptor SCHEMA_IMAGE_DESC_52 = imageDescriptorFromPlugin(getPluginId(), ICONS_PATH + "52/schema_obj.gif");

	public static final ImageDescriptor WAGETYPE_IMAGE_DESC_52 = imageDescriptorFromPlugin(getPluginId(), ICONS_PATH + "52/wage_type_obj.gif");

	public static final ImageDescriptor FILTERS_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "filter.gif");

	public static final ImageDescriptor SHORTCUT_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "shortcut.gif");

	public static final ImageDescriptor EMPTY_ICON = imageDescriptorFromPlugin(getPluginId(), PATH_ENABLED + "empty.gif");

	public static final String ID_PAYROLL_BROWSING_PERSPECTIVE = "com.sap.rnz.payrollconfigurator.perspectives.PayrollBrowsingPerspective"; //$NON-NLS-N$

	public static final String ID_MEMBERS_VIEW = "com.sap.rnz.payrollconfigurator.views.browsing.MembersView"; //$NON-NLS-N$

	public static final String ID_PACKAGES_VIEW = "com.sap.rnz.payrollconfigurator.views.browsing.PackagesView"; //$NON-NLS-N$

	public static final String ID_PROJECTS_VIEW = "com.sap.rnz.payrollconfigurator.views.browsing.ProjectsView"; //$NON-NLS-N$

	public static final String ID_REFERENCES_VIEW = "com.sap.rnz.payrollconfigurator.views.ReferencesView"; //$NON-NLS-N$

	public static final String ID_TYPES_VIEW = "com.sap.rnz.payrollconfigurator.views.browsing.TypesView"; //$NON-NLS-N$

	public static final String ID_WAGETYPE_EDITOR = "com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor"; //$NON-NLS-N$

	public static final String ID_SCHEMA_EDITOR = "com.sap.rnz.payrollconfigurator.editors.schema.SchemaEditor"; //$NON-NLS-N$

	public static final String ID_RULE_EDITOR = "com.sap.rnz.payrollconfigurator.editors.rule.RuleEditor"; //$NON-NLS-N$

	public static final String ID_EDITOR_FOLDING_PROVIDER = "com.sap.rnz.payrollconfigurator.editors.FoldingProvider"; //$NON-NLS-N$

	public static final String ID_PROJECT_QUICKDIFF_PROVIDER = "com.sap.rnz.payrollconfigurator.compare.MainProjectQuickdiffProvider"; //$NON-NLS-N$

	public static final String PROPERTY_FILE = "payroll.properties"; //$NON-NLS-N$

	public static final String PROPERTY_GROUPS = "wagetype.groups"; //$NON-NLS-N$

	/**
	 * This key and the other keys that begin with a dot are suffixes rather than complete property
	 * keys.
	 */
	public static final String PROPERTY_ID_REGEX = ".id.regex"; //$NON-NLS-N$

	public static final String PROPERTY_NAME = ".name"; //$NON-NLS-N$

	public static final String PROPERTY_CACHE_SIZE = "cache.size"; //$NON-NLS-N$

	public static final String PROPERTY_COUNTRY_REGEX = ".country.regex"; //$NON-NLS-N$

	/**
	 * start reads this key, and any value other than "true" in any letter case leaves Java sources
	 * hidden.
	 */
	public static final String PROPERTY_SHOW_JAVA = "showJavaCode"; //$NON-NLS-N$

	public static final String PROPERTY_INITIALIZE = "initialize"; //$NON-NLS-N$

	public static final String PROPERTY_SENDTOSAP_TEMP_DIR = "sendtosap.temp.dir"; //$NON-NLS-N$

	public static final String PROPERTY_SENDTOSAP_SERVLET = "sendtosap.servlet"; //$NON-NLS-N$

	public static final String TEMPLATES_FOLDER = "templates/"; //$NON-NLS-N$

	public static void executeUI(Runnable runnable)
	{
		// Display.getCurrent is non-null only on a UI thread, so the runnable runs at once there;
		// any other thread queues it asynchronously and returns before it has run.
		if (Display.getCurrent() != null)
		{
			runnable.run();
		}
		else
		{
			Display display = getStandardDisplay();

			display.asyncExec(runnable);
		}
	}

	public static IWorkbenchPage getActivePage()
	{
		// Goes through the shared instance, so it needs the plug-in to be constructed and an
		// active workbench window to exist.
		return getDefault().internalGetActivePage();
	}

	public static Shell getActiveWorkbenchShell()
	{
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		// Returns null instead of throwing when no workbench window is active, for example while
		// the workbench is starting or shutting down.
		if (window != null)
			return window.getShell();
		return null;
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow()
	{
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	// The shared instance of PayrollconfiguratorPlugin.
	private static PayrollconfiguratorPlugin plugin;

	/**
	 * Returns the shared instance of PayrollconfiguratorPlugin.
	 */
	public static PayrollconfiguratorPlugin getDefault()
	{
		// Null until the constructor has run; the image helpers below check for this and return
		// null.
		return plugin;
	}

	public static final Image getImage(String path)
	{
		// Path keys and descriptor keys live side by side in one cache, so a path string and a
		// descriptor for the same file are cached as two separate images.
		return createImage(path, true);
	}

	public static final Image getImage(ImageDescriptor ig)
	{
		return createImage(ig, true);
	}

	public static final Image createImage(ImageDescriptor ig, boolean returnMissingImageOnError)
	{
		// Returns null before the plug-in instance exists, because the cache is an instance field.
		if (getDefault() == null)
			return null;

		Image img = getDefault().imageCache.get(ig);

		// An entry whose image was disposed, by cache eviction or elsewhere, is treated like a
		// miss and replaced with a newly created image under the same key.
		if (img == null || img.isDisposed())
		{
			// With returnMissingImageOnError set, the descriptor supplies a placeholder image
			// instead of null when the file cannot be loaded.
			img = ig.createImage(returnMissingImageOnError);

			getDefault().imageCache.put(ig, img);
		}

		return img;
	}

	public static final Image createImage(String path, boolean returnMissingImageOnError)
	{
		if (getDefault() == null)
			return null;

		Image img = getDefault().imageCache.get(path);

		if (img == null || img.isDisposed())
		{
			// createImageDescriptor returns null when ICON_BASE_URL is not yet set or the URL is
			// malformed, so this call relies on start having run first.
			img = createImageDescriptor(path).createImage(returnMissingImageOnError);

			getDefault().imageCache.put(path, img);
		}

		return img;
	}

	public static final Image createManagedImage(ResourceManager manager, ImageDescriptor desc, boolean withDefault)
	{
		if (getDefault() == null)
			return null;

		Image img = getDefault().imageCache.get(desc);

		// A live cached image is returned as it is, even if it came from createImage rather than
		// from the given manager.
		if (img != null && !img.isDisposed())
			return img;

		// createImageWithDefault falls back to a default image, while createImage throws
		// DeviceResourceException, which is turned into a null return with nothing cached.
		if (withDefault)
			img = manager.createImageWithDefault(desc);
		else
		{
			try
			{
				img = manager.createImage(desc);
			}
			catch (DeviceResourceException e)
			{
				return null;
			}
		}

		// The image is cached under the descriptor, so later getImage(ImageDescriptor) calls with
		// an equal descriptor get this same image.
		getDefault().imageCache.put(desc, img);
		return img;
	}

	private static final int IMAGE_CACHE_SIZE = 1000;

	// Access-ordered cache that disposes the least recently used image once it is full.
	Map<Object, Image> imageCache = Collections.synchronizedMap(new LinkedHashMap<Object, Image>(IMAGE_CACHE_SIZE + 1, 0.75F, true)
	{
		@Override
		public boolean removeEldestEntry(Map.Entry eldest)
		{
			// With access order set in the constructor, each get moves an entry to the end, so the
			// eldest entry is the least recently used one; once a put makes the size 1001, that
			// entry's image is disposed and the entry is dropped, leaving 1000.
			if (size() > IMAGE_CACHE_SIZE)
			{
				Image img = (Image) eldest.getValue();

				if (img != null && !img.isDisposed())
				{
					img.dispose();
				}

				return true;
			}

			return false;
		}
	});

	public static final ImageDescriptor createImageDescriptor(String path)
	{
		ImageDescriptor desc = null;
		try
		{
			// The path is resolved against the bundle's icons folder, so "enable/add.gif" names
			// icons/enable/add.gif inside the bundle.
			desc = ImageDescriptor.createFromURL(makeIconFileURL(path));
		}
		catch (MalformedURLException me)
		{
			// The failure is only printed, and the method then returns null.
			me.printStackTrace();
		}
		return desc;
	}

	/**
	 * Returns the image descriptor for the given icon file path relative to the plugin bundle
	 */
	public static ImageDescriptor getImageDescriptor(String imageFilePath)
	{
		return imageDescriptorFromPlugin(PayrollconfiguratorPlugin.getPluginId(), imageFilePath);
	}

	private static URL ICON_BASE_URL;

	private static URL makeIconFileURL(String iconPath) throws MalformedURLException
	{
		// ICON_BASE_URL is only assigned in start, so any icon path resolved before that fails
		// here and makes createImageDescriptor return null.
		if (ICON_BASE_URL == null)
			throw new MalformedURLException();

		return new URL(ICON_BASE_URL, iconPath);
	}

	/**
	 * Returns the bundle ID associated with the plugin
	 */
	public static String getPluginId()
	{
		return PayrollconfiguratorPlugin.PLUGIN_ID;
	}

	/**
	 * Returns the default standard display to be used It is equivalent to Display.getCurrent() except that it never returns null. If no current display is found,
	 * it creates the default display
	 */
	public static Display getStandardDisplay()
	{
		Display display;
		display = Display.getCurrent();
		if (display == null)
		{
			display = Display.getDefault();
		}
		return display;
	}

	public static IWorkspace getWorkspace()
	{
		return ResourcesPlugin.getWorkspace();
	}

	public static void log(IStatus status)
	{
	}

	public static void log(Throwable e)
	{
		// Logs with a null message, so the entry carries only the throwable.
		Logger.getDefault().error(null, e);
	}

	public static void logErrorMessage(String message)
	{
		log(new Status(IStatus.ERROR, getPluginId(), IStatus.ERROR, message, null));
	}

	public static void logException(Throwable e)
	{
		logException(e, null, null);
	}

	public static void logException(Throwable e, String title, String message)
	{
		// Only one level of InvocationTargetException is unwrapped, so the dialog shows the
		// exception thrown by the invoked code and not the reflective wrapper.
		if (e instanceof InvocationTargetException)
		{
			e = ((InvocationTargetException) e).getTargetException();
		}

		IStatus status = null;
		// A CoreException already carries a status, so its status is used as it is and the title
		// and message arguments do not affect it.
		if (e instanceof CoreException)
		{
			status = ((CoreException) e).getStatus();
		}
		else
		{
			// The message falls back from the argument to the exception's own message to its
			// toString; a NullPointerException with no message would end up shown as
			// "java.lang.NullPointerException".
			if (message == null)
			{
				message = e.getMessage();
			}
			if (message == null)
			{
				message = e.toString();
			}
			status = new Status(IStatus.ERROR, getPluginId(), IStatus.OK, message, e);
		}
		// The status goes to the log of the Eclipse resources plug-in rather than to this
		// plug-in's own log.
		ResourcesPlugin.getPlugin().getLog().log(status);

		Display display = getStandardDisplay();
		final IStatus fstatus = status;

		// The dialog is posted with asyncExec, so the method can be called from any thread and
		// returns before the dialog opens.
		display.asyncExec(new Runnable()
		{
			public void run()
			{
				ErrorDialog.openError(null, // no parent shell
						title, // window title
						null, // no special message
						fstatus);
			}
		});
	}

	public static IEditorPart openInEditor(IMarker marker) throws Exception
	{
		// The marker's resource is cast to IFile, so the marker must sit on a file.
		IFile file = (IFile) marker.getResource();

		IWorkbenchPage page = getActivePage();

		// An editor already open on the file is looked up first so that one of another kind can be
		// closed before the right editor is opened.
		IEditorPart editor = page.findEditor(new FileEditorInput(file));
		switch (ProjectEnvironment.getResourceTypeByPath(file.getFullPath().toOSString()))
		{
			case 0: // wage type
			{
				if (editor != null)
				{
					// An editor of the right kind is kept, and IDE.openEditor then brings that
					// same editor forward instead of opening a second one.
					if (!editor.getEditorSite().getId().equals(ID_WAGETYPE_EDITOR))
						page.closeEditor(editor, false);
				}

				editor = IDE.openEditor(page, file, ID_WAGETYPE_EDITOR);

				// Making this editor the file's default means later opens of the file from
				// ordinary workbench actions also pick it.
				IDE.setDefaultEditor(file, ID_WAGETYPE_EDITOR);
				break;
			}
			case 1: // rule
			{
				if (editor != null)
				{
					if (!editor.getEditorSite().getId().equals(ID_RULE_EDITOR))
						page.closeEditor(editor, false);
				}

				editor = IDE.openEditor(page, file, ID_RULE_EDITOR);

				IDE.setDefaultEditor(file, ID_RULE_EDITOR);
				break;
			}
			case 2: // schema
			{
				if (editor != null)
				{
					if (!editor.getEditorSite().getId().equals(ID_SCHEMA_EDITOR))
						page.closeEditor(editor, false);
				}

				editor = IDE.openEditor(page, file, ID_SCHEMA_EDITOR);

				IDE.setDefaultEditor(file, ID_SCHEMA_EDITOR);
				break;
			}
			default:
			{
				// Files of any other resource type are shown only when showJavaCode is enabled,
				// and then in whatever editor the workbench chooses for the marker; otherwise
				// nothing is opened and null is returned.
				if (getDefault().showJava())
					editor = IDE.openEditor(page, marker);
				else
					return null;// don't show anything
			}
		}

		if (marker != null)
			IDE.gotoMarker(editor, marker);

		return editor;
	}

	public static IEditorPart openInEditor(ILightWeightJavaElement element) throws Exception
	{
		if (element == null) 
			throw new NullPointerException("element cannot be null");
	
		IMarker marker = null;
		
		IFile file = (IFile) element.getCompilationUnit().getResource();
		
		try 
		{
			if (element.getReferencedElement() != null)
			{
				// A search marker is used only to carry the character range for gotoMarker at the
				// end; it is created only when the element refers to another element.
				marker = file.createMarker("org.eclipse.search.searchmarker");
				HashMap attributes = new HashMap(4);
				
				// Without a known offset, fall back to the name range of the Java member.
				int offset = element.getReferencedElementOffset();
				int length = element.getReferencedElementLength();
				// Offset and length both zero stand for an unknown position, and then the Java
				// member's name range is used instead; for example a name range at offset 120 of
				// length 8 gives charStart 120 and charEnd 128.
				if (offset == 0 && length == 0) 
				{
					IJavaElement je = element.getJavaElement();
					if (je instanceof IMember) 
					{
						try 
						{
							ISourceRange range = ((IMember)je).getNameRange();
							offset = range.getOffset();
							length = range.getLength();
						} 
						catch (JavaModelException e) 
						{
							// If the name range cannot be read, the zero offset and length stay,
							// so the marker spans nothing at the file start.
							Logger.getDefault().error(null, e);
						}
					}
				}
				
				attributes.put("charStart", new Integer(offset));
				attributes.put("charEnd", new Integer(offset + length));
				// The transient attribute keeps the marker from being saved with the workspace.
				attributes.put("transient", Boolean.TRUE);
		
				marker.setAttributes(attributes);
			} 
	 	}
		catch (CoreException e) 
		{
			// A failure to create or fill the marker only drops the positioning; the file is still
			// opened below.
			marker = null;
		}
		
		IWorkbenchPage page = getActivePage();

		IEditorPart editor = page.findEditor(new FileEditorInput(file));
		switch (ProjectEnvironment.getResourceTypeByPath(file.getFullPath().toOSString()))
		{
			case 0: // wage type
			{
				if (editor != null)
				{
					if (!editor.getEditorSite().getId().equals(ID_WAGETYPE_EDITOR))
						page.closeEditor(editor, false);
				}

				editor = IDE.openEditor(page, file, ID_WAGETYPE_EDITOR);

				IDE.setDefaultEditor(file, ID_WAGETYPE_EDITOR);
				break;
			}
			case 1: // rule
			{
				if (editor != null)
				{
					if (!editor.getEditorSite().getId().equals(ID_RULE_EDITOR))
						page.closeEditor(editor, false);
				}

				editor = IDE.openEditor(page, file, ID_RULE_EDITOR);

				IDE.setDefaultEditor(file, ID_RULE_EDITOR);
				break;
			}
			case 2: // schema
			{
				if (editor != null)
				{
					if (!editor.getEditorSite().getId().equals(ID_SCHEMA_EDITOR))
						page.closeEditor(editor, false);
				}

				editor = IDE.openEditor(page, file, ID_SCHEMA_EDITOR);

				IDE.setDefaultEditor(file, ID_SCHEMA_EDITOR);
				break;
			}
			default:
			{
				if (getDefault().showJava())
				{
					// When Java is shown, the compilation unit is opened in the Java editor and
					// scrolled to the element, instead of the marker-based navigation used by the
					// other overload.
					ICompilationUnit cu = element.getCompilationUnit();

					editor = JavaUI.openInEditor(cu);
					JavaUI.revealInEditor(editor, element.getJavaElement());
				}
				else
					return null;// don't show anything
			}
		}

		if (marker != null)
			IDE.gotoMarker(editor, marker);

		return editor;
	}

	public static IEditorPart openInEditor(Object obj) throws Exception
	{
		// The factory wraps the object as a model element; only lightweight Java elements get the
		// type-aware routing of the overload above.
		IElement el = ElementFactory.getElement(obj);
		
	    if (el instanceof ILightWeightJavaElement)
	    	return openInEditor((ILightWeightJavaElement)el);

	    // A plain file that is not a model element opens in its default editor, and only when
	    // showJavaCode is enabled; every other object yields null.
	    if (getDefault().showJava() && (obj instanceof IFile))
	    	return IDE.openEditor(getActivePage(), (IFile)obj, true);
	    
		return null;
	}

	public boolean showJava()
	{
		return showJavaSource;
	}

	private boolean showJavaSource;

	/**
	 * The constructor.
	 */
	public PayrollconfiguratorPlugin()
	{
		// Assigning plugin here, before start, makes getDefault usable from the moment the
		// workbench builds the activator.
		Logger.getDefault().addListener(PluginLogListener.getInstance());

		plugin = this;

		try
		{
			resourceBundle = ResourceBundle.getBundle("com.sap.rnz.payrollconfigurator.resources"); //$NON-NLS-N$
		}
		catch (MissingResourceException e1)
		{
			// A missing bundle is kept as null, so getResourceBundle callers must handle null.
			resourceBundle = null;
		}
		// Leaving properties null makes getProperties load the file on its first call.
		properties = null;
	}

	private ASTParser parser;

	public CompilationUnit createAST(ICompilationUnit cu, IProgressMonitor progressMonitor)
	{
		// Anything that is not a compilation unit, or a monitor that is already cancelled, yields
		// null rather than a tree.
		if (cu.getElementType() != IJavaElement.COMPILATION_UNIT)
		{
			return null;
		}

		if (progressMonitor != null && progressMonitor.isCanceled())
			return null;

		// The parser is shared, and JDT resets a parser's settings after each createAST call, so
		// bindings and source must be set again on every call.
		ASTParser javaParser = getJavaParser();
		javaParser.setResolveBindings(true);

		javaParser.setSource(cu);

		CompilationUnit root = (CompilationUnit) javaParser.createAST(progressMonitor);

		// The flag value is passed through to the JDT helper unchanged.
		ASTNodes.setFlagsToAST(root, 4);

		return root;
	}

	public URL createURLFromWorkspace(String path) throws MalformedURLException
	{
		// findMember returns null for a workspace path with no resource, and the method then
		// returns null rather than throwing.
		IResource resource = PayrollconfiguratorPlugin.getWorkspace().getRoot().findMember(path);
		if (resource != null)
		{
			// The URL is built from the resource's location in the local file system, not from its
			// workspace path.
			return new URL("file", "", resource.getLocation().toString());
		}

		return null;
	}

	/**
	 * The bundle context of this plugin.
	 */
	private BundleContext context;

	/**
	 * Returns the bundle context of this plugin.
	 */
	public BundleContext getBundleContext()
	{
		return context;
	}

	private FormColors formColors;

	public FormColors getFormColors(Display display)
	{
		// The colours are created once, for the display passed on the first call; later calls
		// return them whatever display they pass.
		if (formColors == null)
		{
			formColors = new FormColors(display);
			// Marking them shared tells the form toolkit it does not own these colours, so a
			// toolkit's disposal leaves them alive for other forms.
			formColors.markShared();
		}
		return formColors;
	}

	public ASTParser getJavaParser()
	{
		if (parser == null)
		{
			// One parser is created lazily and kept for the lifetime of the plug-in; createAST
			// reuses it.
			parser = ASTParser.newParser(AST.JLS2);
		}
		return parser;
	}

	/**
	 * The properties table.
	 */
	private Properties properties;

	/**
	 * Returns the plugin's properties, loading them from the property file on first access.
	 */
	public Properties getProperties() throws IOException
	{
		if (properties == null)
		{
			// properties is assigned before loading, so if reading the file throws, later calls
			// return this empty table instead of trying again.
			properties = new Properties();
			URL propertyFile = getBundle().getEntry(PayrollconfiguratorPlugin.PROPERTY_FILE);
			// The file comes from the plug-in bundle, not from the workspace, so it cannot be
			// changed per project.
			InputStream is = propertyFile.openStream();
			properties.load(is);
			is.close();
		}

		return properties;
	}

	/**
	 * Resource bundle.
	 */
	private ResourceBundle resourceBundle;

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle()
	{
		return resourceBundle;
	}

	/**
	 * Returns the active page of the active workbench window.
	 */
	private IWorkbenchPage internalGetActivePage()
	{
		// Assumes an active workbench window; without one this call fails instead of returning
		// null.
		return getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Registers each model element class with the element model in a fixed order, grouped by area:
	 * Java elements, wage type parts, info types and constants, symbolic accounts, schema and rule
	 * parts, and tables.
	 */
	private void registerModel()
	{
		// java
		JavaTypeElement.registerModel();
		JavaFieldElement.registerModel();

		WageType.registerModel();
		AverageBase.registerModel();
		Characteristic.registerModel();
		ValuationBase.registerModel();
		WagetypeValuations.registerModel();
		
		FIPosting.registerModel();
		Posting.registerModel();
		EvaluationClass.registerModel();
		EvaluationClassValue.registerModel();
		ProcessingClass.registerModel();
		ProcessingClassValue.registerModel();
	
		InfoType.registerModel();
		Configuration.registerModel();
		Constant.registerModel();
		// This is the Configuration class from the constant package, named in full because the
		// imported Configuration is the info type one.
		com.sap.rnz.payrollconfigurator.model.constant.Configuration.registerModel();
		
		SymbolicAccount.registerModel();
		SymbolicAccountValue.registerModel();
	
		Schema.registerModel();
		Rule.registerModel();
		Function.registerModel();
		Operation.registerModel();
	
		Table.registerModel();
	}
	

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext contextParam) throws Exception
	{
		// The superclass must start first so that getBundle and the preference store are available
		// to the steps that follow.
		super.start(contextParam);

		context = contextParam;

		// Models are registered before the workspace listener is attached, so resource events
		// cannot arrive before the element classes are known.
		registerModel();
		
		PayrollconfiguratorPlugin.getDefault().getPreferenceStore();

		// Setting the icon base URL here enables the path-based image helpers, which fail to
		// resolve any path before this point.
		ICON_BASE_URL = getDefault().getBundle().getEntry(ICONS_PATH);
		
		try 
		{
			String name = (String)getProperties().get(PROPERTY_SHOW_JAVA);

			// Only a value equal to "true", ignoring case, turns showing Java sources on; a
			// missing key leaves it off.
			showJavaSource = (name != null && name.equalsIgnoreCase("true"));
		Logger.getDefault().setSeverity(Integer.MAX_VALUE);

		// This listener echoes every log entry and its stack trace to standard output; it is added
		// only when the properties load without an IOException.
		Logger.getDefault().addListener(new ILogger.IListener()
		{

			public void onEntry(ILogger.IEntry entry)
			{
				System.out.println(entry.getMessage());
				Throwable t = entry.getException();
				if (t != null)
					t.printStackTrace();
			}});
		}
		catch (IOException e1) 
		{
			// If the properties file cannot be read, Java sources stay hidden and the console log
			// listener is not added.
			showJavaSource = false;
		}
		// Listening starts last, after the properties and models are ready for the project
		// environments to use.
		StartListeningForResourceChanges();
	}
	
	public static void StartListeningForResourceChanges()
	{
		// Both helpers go through the same listener instance held by the shared plug-in, so Stop
		// removes exactly what Start added.
		getWorkspace().addResourceChangeListener(getDefault().resourceChangeListener);
	}
	
	public static void StopListeningForResourceChanges()
	{
		getWorkspace().removeResourceChangeListener(getDefault().resourceChangeListener);
	}
	
	public static InputStream getR3ConfigFile()
	{
		try 
		{
			// Any failure, including a missing r3.properties entry, is swallowed and reported only
			// as a null result; a stream that is returned must be closed by the caller.
			return plugin.openStream(new Path("r3.properties"));
		}
		catch (Throwable e) 
		{
		}
		
		return null;
	}
	
	// Keeps the project environment of payroll projects in sync with added, changed and removed files.
	private IResourceChangeListener resourceChangeListener = new IResourceChangeListener()
	{
		public void resourceChanged(IResourceChangeEvent event)
		{
			IResourceDelta d = event.getDelta();
			if (d != null)
			{
				try
				{
					d.accept(new IResourceDeltaVisitor()
					{
						// Returning true for folders and projects lets the visitor descend to
						// their files; returning false for a handled file ends that branch, which
						// has no children anyway.
						public boolean visit(IResourceDelta delta) throws CoreException
						{
							IResource res = delta.getResource();
							// Only files with a local file system location are considered; the
							// location serves as the key for the project environment calls below.
							if (res != null && res.getType() == IResource.FILE && res.getLocation() != null)
							{
								// Files in closed projects or in projects without the payroll
								// nature are ignored.
								if (!res.getProject().isOpen())
									return false;
								if (res.getProject().getNature("com.sap.rnz.payrollconfigurator.payrollnature") == null)
									return false;
	
								// The environment is looked up by the local folder that contains
								// src.config, that is the project's own location; a project with
								// no registered environment is skipped.
								ProjectEnvironment pe = PayrollEnvironment.getProjectEnvironment(res.getProject().getFolder("src.config").getLocation().removeLastSegments(1).toOSString());
								if (pe == null)
									return false;
								
								// The kind flags are tested in the order changed, removed, added,
								// and a delta is handled by the first one that matches; for
								// example a newly created file reports ADDED only and reaches
								// addResource.
								if ((delta.getKind() & IResourceDelta.CHANGED) != 0)
								{
									pe.reloadResource(res.getLocation().toOSString());
									
									return false;
								}
								if ((delta.getKind() & IResourceDelta.REMOVED) != 0)
								{
									pe.removeResource(res.getLocation().toOSString());
									
									return false;
								}
								if ((delta.getKind() & IResourceDelta.ADDED) != 0)
								{
									pe.addResource(res.getLocation().toOSString());
									
									return false;
								}
							}
							return true;
						}
					});
				}
				catch (CoreException e)
				{
					// A failed visit is logged, and the deltas that were not yet visited in this
					// event are not processed.
					PayrollconfiguratorPlugin.log(e);
				}
			}
		}
	};

	public IColorManager getColorManager()
	{
		// The colour manager is created only on first request, so stop disposes it only if
		// something asked for it.
		if (colorManager == null)
			colorManager = new PayrollColorManager();
		
		return colorManager;
	}
	
	private IColorManager colorManager;
	
	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext contextParam) throws Exception
	{
		// The colour manager is disposed and the workspace listener removed before super.stop,
		// while the plug-in and the workspace are still running.
		if (colorManager != null)
			colorManager.dispose();
		StopListeningForResourceChanges();
		super.stop(contextParam);
	}
}
