package com.sap.rnz.payrollconfigurator.compare;

import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PackageNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;
import com.sap.rnz.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The differences of payroll projects against the main project.
 * <p>
 * The main project is the reference configuration (the "model"); the other payroll projects are
 * compared with it file by file through the same project relative paths (AnalyzeProjectJob), and
 * member by member inside a changed file. The diff types are those of the Differencer, seen from
 * the project compared: 0 no change, 1 (ADDITION) only in the main project, i.e. deleted here,
 * 2 (DELETION) only in this project, i.e. added here, 3 changed.
 * <p>
 * Listeners get property 1 (source: the project) when the differences of a project were computed
 * and property 2 (source: the new main project) when the main project changed.
 */
public class DiffUtils {

	/** session property of an analyzed project: the main project it was compared with */
	public static final QualifiedName MAIN_PROJECT = new QualifiedName(PayrollconfiguratorPlugin.PLUGIN_ID, "mainProject");

	/** session property of an analyzed project: Hashtable of IResource to DiffNode */
	public static final QualifiedName PROJECT_DIFFS = new QualifiedName(PayrollconfiguratorPlugin.PLUGIN_ID, "projectDiffs");

	/** preference that keeps the name of the main project */
	private static final String MAIN_PROJECT_PREFERENCE = "MainProject";

	/** file in the project's working location that keeps the last differences */
	private static final String DIFFS_FILE = "diffs.txt";

	private static final String COMPARE_PLUGIN_ID = "org.eclipse.compare";

	/** overlays by diff type */
	private static final String[] DIFF_ICONS = { null, "icons/full/ovr16/del_ov.gif", "icons/full/ovr16/add_ov.gif", "icons/full/ovr16/chg_ov.gif" };

	private static final ImageDescriptor[] diffImageDescriptors = new ImageDescriptor[DIFF_ICONS.length];

	private static final ListenerList listeners = new ListenerList();

	private static IProject mainProject = null;

	private static boolean mainProjectLoaded = false;

	/** the project last analyzed: the one compared when an element of the main project is asked for alone */
	private static IProject currentProject = null;

	/** main project that the differences loaded from the diffs file of a project were computed against */
	private static final Map<IProject, IProject> loadedDiffs = new Hashtable<IProject, IProject>();

	private static final Map<IProject, Job> jobs = new Hashtable<IProject, Job>();

	private DiffUtils() {
	}

	public static void addPropertyListener(IPropertyListener l) {
		listeners.add(l);
	}

	public static void removePropertyListener(IPropertyListener l) {
		listeners.remove(l);
	}

	public static void firePropertyChange(IProject source, int propId) {
		Object[] array = listeners.getListeners();
		for (int i = 0; i < array.length; i++) {
			try {
				((IPropertyListener) array[i]).propertyChanged(source, propId);
			} catch (Throwable e) {
				Logger.getDefault().error(null, e);
			}
		}
	}

	/**
	 * @return the main project, or null if none is set or it is closed
	 */
	public static IProject getMainProject() {
		IProject prj;
		synchronized (DiffUtils.class) {
			if (!mainProjectLoaded) {
				mainProjectLoaded = true;
				if (Platform.isRunning() && PayrollconfiguratorPlugin.getDefault() != null) {
					String name = PayrollconfiguratorPlugin.getDefault().getPreferenceStore().getString(MAIN_PROJECT_PREFERENCE);
					if (name != null && name.length() > 0) {
						mainProject = PayrollconfiguratorPlugin.getWorkspace().getRoot().getProject(name);
					}
				}
			}
			prj = mainProject;
		}
		return (prj != null && prj.isAccessible()) ? prj : null;
	}

	/**
	 * Makes a project the main project (null: none) and compares the current project with it.
	 */
	public static void setMainProject(IProject project) {
		synchronized (DiffUtils.class) {
			mainProject = project;
			mainProjectLoaded = true;
		}
		if (Platform.isRunning() && PayrollconfiguratorPlugin.getDefault() != null) {
			PayrollconfiguratorPlugin.getDefault().getPreferenceStore().setValue(MAIN_PROJECT_PREFERENCE, (project != null) ? project.getName() : "");
		}
		firePropertyChange(project, 2);
		if (currentProject != null) {
			analyzeProject(currentProject);
		}
	}

	/**
	 * Compares a project with the main project in the background (AnalyzeProjectJob);
	 * until it is done the differences saved by the last session are used.
	 */
	public static void analyzeProject(IProject project) {
		if (project == null) {
			return;
		}
		currentProject = project;
		IProject main = getMainProject();
		if (main == null || main.equals(project) || !project.isAccessible()) {
			return;
		}
		if (getDiffs(project) == null) {
			loadDiffsFromFile(main, project);
		}
		Job running = jobs.get(project);
		if (running != null && running.getState() != Job.NONE) {
			return;
		}
		AnalyzeProjectJob job = new AnalyzeProjectJob(project);
		job.setMainProject(main);
		jobs.put(project, job);
		job.schedule();
	}

	/**
	 * Brings the differences of an element's file up to date, or starts the comparison
	 * of its project if that was not yet compared.
	 */
	public static void analyzeElement(ILightWeightJavaElement element) {
		if (element == null || element.getProject() == null) {
			return;
		}
		IProject project = element.getProject();
		IProject main = getMainProject();
		currentProject = project;
		if (main == null || main.equals(project)) {
			return;
		}
		Hashtable diffs = getDiffs(project);
		if (diffs == null) {
			analyzeProject(project);
			return;
		}
		IResource res = element.getResource();
		if (res != null && res.getType() == IResource.FILE && refreshEntry(diffs, res, project, main)) {
			firePropertyChange(project, 1);
		}
	}

	/**
	 * Saves the differences of a project, to be shown at once in the next session.
	 */
	public static void saveDiffsToFile(IProject main, IProject project, Hashtable diffs) {
		File file = getDiffsFile(project);
		if (file == null) {
			return;
		}
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			out.println(main.getName());
			synchronized (diffs) {
				for (Iterator iter = diffs.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					IResource res = (IResource) entry.getKey();
					DiffNode node = (DiffNode) entry.getValue();
					out.print(node.getKind() & Differencer.CHANGE_TYPE_MASK);
					out.print(project.equals(res.getProject()) ? "\tL\t" : "\tR\t");
					out.println(res.getProjectRelativePath().toString());
				}
			}
		} catch (IOException e) {
			Logger.getDefault().error(null, e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public static int getDiffType(IResource res) {
		return (res == null) ? 0 : getDiffType(res, getComparedProject(res.getProject()));
	}

	public static int getDiffType(IJavaElement je) {
		return (je == null || je.getJavaProject() == null) ? 0 : getDiffType(je, getComparedProject(je.getJavaProject().getProject()));
	}

	/**
	 * @param res a resource of the project or of the main project
	 * @param project the project compared with the main project
	 * @return the diff type of the resource
	 */
	public static int getDiffType(IResource res, IProject project) {
		IProject main = getMainProject();
		if (res == null || main == null || project == null || main.equals(project)) {
			return Differencer.NO_CHANGE;
		}
		Hashtable diffs = getDiffs(project);
		if (diffs != null) {
			DiffNode node = (DiffNode) diffs.get(getKey(res, project, main));
			return (node != null) ? node.getKind() & Differencer.CHANGE_TYPE_MASK : Differencer.NO_CHANGE;
		}
		return compareResource(res, project, main);
	}

	/**
	 * Members are compared by their source inside a changed file, found in the other
	 * project by the same names (and parameter types).
	 */
	public static int getDiffType(IJavaElement je, IProject project) {
		if (je == null) {
			return Differencer.NO_CHANGE;
		}
		if (!(je instanceof IMember) || ((IMember) je).getCompilationUnit() == null || isPrimaryType(je)) {
			return getDiffType(getResource(je), project);
		}
		IMember member = (IMember) je;
		IResource file = member.getCompilationUnit().getResource();
		int fileType = getDiffType(file, project);
		if (fileType != Differencer.CHANGE) {
			return fileType;
		}
		IProject main = getMainProject();
		boolean inMain = main.equals(file.getProject());
		IJavaElement other = findCounterpart(member, inMain ? project : main);
		if (other == null) {
			return inMain ? Differencer.ADDITION : Differencer.DELETION;
		}
		try {
			String s1 = normalize(member.getSource());
			String s2 = normalize(((IMember) other).getSource());
			return s1.equals(s2) ? Differencer.NO_CHANGE : Differencer.CHANGE;
		} catch (JavaModelException e) {
			return Differencer.CHANGE;
		}
	}

	public static int getDiffType(ILightWeightJavaElement element, IProject project) {
		if (element == null) {
			return Differencer.NO_CHANGE;
		}
		IJavaElement je = element.getJavaElement();
		return (je != null) ? getDiffType(je, project) : getDiffType(element.getResource(), project);
	}

	/**
	 * @return the node of the compare (left: the project's resource, right: the main project's), or null if equal
	 */
	public static DiffNode getDiffNode(IResource res, IProject project) {
		IProject main = getMainProject();
		if (res == null || main == null || project == null || main.equals(project)) {
			return null;
		}
		Hashtable diffs = getDiffs(project);
		if (diffs != null) {
			return (DiffNode) diffs.get(getKey(res, project, main));
		}
		return createDiffNode(res, project, main, compareResource(res, project, main));
	}

	/**
	 * @return the files of a resource type that only the main project has (deleted in the project)
	 */
	public static Collection getAdditions(int resourceType, IProject project) {
		List result = new ArrayList();
		IProject main = getMainProject();
		if (main == null || project == null || main.equals(project)) {
			return result;
		}
		PayrollProject mainPrj = getPayrollProject(main);
		PayrollProject prj = getPayrollProject(project);
		ProjectEnvironment mainEnv = (mainPrj != null) ? mainPrj.getProjectEnvironment() : null;
		ProjectEnvironment env = (prj != null) ? prj.getProjectEnvironment() : null;
		if (mainEnv == null || env == null) {
			return result;
		}
		Map mainResources = mainEnv.getResourceMap(resourceType);
		Map resources = env.getResourceMap(resourceType);
		if (mainResources == null) {
			return result;
		}
		synchronized (mainResources) {
			for (Iterator iter = mainResources.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (resources != null && resources.containsKey(entry.getKey())) {
					continue;
				}
				IFile file = mainPrj.getFile((ResourceEnvironment) entry.getValue());
				if (file != null && file.exists()) {
					result.add(file);
				}
			}
		}
		return result;
	}

	/**
	 * @return what the main project has in an element that the element lacks: the files of a
	 *  package, the members (Java elements of the main project) of a type
	 */
	public static Collection getAdditions(ILightWeightJavaElement element) {
		List result = new ArrayList();
		IProject main = getMainProject();
		if (element == null || main == null || element.getProject() == null || main.equals(element.getProject())) {
			return result;
		}
		if (element instanceof PackageNode) {
			return getAdditions(((PackageNode) element).getResourceType(), element.getProject());
		}
		IJavaElement je = element.getJavaElement();
		ICompilationUnit cu = null;
		if (je instanceof ICompilationUnit) {
			cu = (ICompilationUnit) je;
		} else if (je instanceof IMember) {
			cu = ((IMember) je).getCompilationUnit();
		}
		if (cu == null || cu.getResource() == null) {
			return result;
		}
		IJavaElement mainEl = findCounterpart(je, main);
		if (mainEl == null) {
			return result;
		}
		try {
			collectMissing(mainEl, cu, result);
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		}
		return result;
	}

	/**
	 * @return the contents of a compared node, with each run of white space made one blank if asked
	 */
	public static String getContents(Object node, boolean ignoreWhitespace) {
		if (!(node instanceof IStreamContentAccessor)) {
			return null;
		}
		String charset = null;
		if (node instanceof IEncodedStreamContentAccessor) {
			try {
				charset = ((IEncodedStreamContentAccessor) node).getCharset();
			} catch (CoreException e) {
				// read with the default encoding
			}
		}
		InputStream in = null;
		try {
			in = ((IStreamContentAccessor) node).getContents();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			String contents = (charset != null) ? bytes.toString(charset) : new String(bytes.toByteArray(), Charset.defaultCharset());
			return ignoreWhitespace ? normalize(contents) : contents;
		} catch (CoreException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to read
				}
			}
		}
	}

	/**
	 * @return how a project stands against the main project
	 */
	public static String getDiffExplanation(IProject project) {
		IProject main = getMainProject();
		if (project == null) {
			return "";
		}
		if (main == null) {
			return "No main project set";
		}
		if (main.equals(project)) {
			return "Main project";
		}
		Hashtable diffs = getDiffs(project);
		if (diffs == null) {
			return "Comparing with main project " + main.getName() + " ...";
		}
		int changed = 0, added = 0, deleted = 0;
		synchronized (diffs) {
			for (Iterator iter = diffs.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (((IResource) entry.getKey()).getType() != IResource.FILE) {
					continue;
				}
				switch (((DiffNode) entry.getValue()).getKind() & Differencer.CHANGE_TYPE_MASK) {
				case Differencer.ADDITION:
					deleted++;
					break;
				case Differencer.DELETION:
					added++;
					break;
				case Differencer.CHANGE:
					changed++;
					break;
				}
			}
		}
		if (changed + added + deleted == 0) {
			return "No differences to main project " + main.getName();
		}
		return "Against main project " + main.getName() + ": " + changed + " changed, " + added + " added, " + deleted + " deleted";
	}

	public static String getDiffExplanation(IResource res, IProject project) {
		return (res == null) ? "" : explain(res.getName(), getDiffType(res, project));
	}

	public static String getDiffExplanation(IJavaElement je, IProject project) {
		return (je == null) ? "" : explain(je.getElementName(), getDiffType(je, project));
	}

	public static String getDiffExplanation(ILightWeightJavaElement element, IProject project) {
		return (element == null) ? "" : explain(element.getName(), getDiffType(element, project));
	}

	public static ImageDescriptor getDiffImageDescriptor(int diffType) {
		int kind = diffType & Differencer.CHANGE_TYPE_MASK;
		if (kind == Differencer.NO_CHANGE || !Platform.isRunning()) {
			return null;
		}
		synchronized (diffImageDescriptors) {
			if (diffImageDescriptors[kind] == null) {
				diffImageDescriptors[kind] = AbstractUIPlugin.imageDescriptorFromPlugin(COMPARE_PLUGIN_ID, DIFF_ICONS[kind]);
			}
			return diffImageDescriptors[kind];
		}
	}

	public static Image getDiffImage(int diffType) {
		ImageDescriptor desc = getDiffImageDescriptor(diffType);
		return (desc != null) ? PayrollconfiguratorPlugin.getImage(desc) : null;
	}

	private static String explain(String name, int diffType) {
		IProject main = getMainProject();
		if (main == null) {
			return "";
		}
		switch (diffType) {
		case Differencer.ADDITION:
			return name + " was deleted: only the main project " + main.getName() + " has it";
		case Differencer.DELETION:
			return name + " was added: the main project " + main.getName() + " does not have it";
		case Differencer.CHANGE:
			return name + " was changed against the main project " + main.getName();
		default:
			return name + " is the same as in the main project " + main.getName();
		}
	}

	/**
	 * @return the differences of a project if they were computed against the current main project
	 */
	private static Hashtable getDiffs(IProject project) {
		IProject main = getMainProject();
		if (main == null || project == null || main.equals(project) || !project.isAccessible()) {
			return null;
		}
		try {
			Object against = project.getSessionProperty(MAIN_PROJECT);
			if (against == null) {
				against = loadedDiffs.get(project);
			}
			if (main.equals(against)) {
				return (Hashtable) project.getSessionProperty(PROJECT_DIFFS);
			}
		} catch (CoreException e) {
			Logger.getDefault().error(null, e);
		}
		return null;
	}

	/**
	 * The project asked for when an element is given alone: its own, or the one last analyzed
	 * if the element belongs to the main project.
	 */
	private static IProject getComparedProject(IProject owner) {
		IProject main = getMainProject();
		return (owner != null && owner.equals(main)) ? currentProject : owner;
	}

	/**
	 * The differences are kept under the project's resource, or the main project's one if the project lacks it.
	 */
	private static IResource getKey(IResource res, IProject project, IProject main) {
		if (main.equals(res.getProject())) {
			IResource own = project.findMember(res.getProjectRelativePath());
			if (own != null) {
				return own;
			}
		}
		return res;
	}

	private static int compareResource(IResource res, IProject project, IProject main) {
		boolean inMain = main.equals(res.getProject());
		IResource other = (inMain ? project : main).findMember(res.getProjectRelativePath());
		if (other == null) {
			if (!res.exists()) {
				return Differencer.NO_CHANGE;
			}
			return inMain ? Differencer.ADDITION : Differencer.DELETION;
		}
		if (res.getType() != IResource.FILE || other.getType() != IResource.FILE) {
			return Differencer.NO_CHANGE;
		}
		String s1 = getContents(new ResourceNode(res), true);
		String s2 = getContents(new ResourceNode(other), true);
		return (s1 != null && s1.equals(s2)) ? Differencer.NO_CHANGE : Differencer.CHANGE;
	}

	private static DiffNode createDiffNode(IResource res, IProject project, IProject main, int kind) {
		if (kind == Differencer.NO_CHANGE) {
			return null;
		}
		boolean inMain = main.equals(res.getProject());
		IResource left = inMain ? project.findMember(res.getProjectRelativePath()) : res;
		IResource right = inMain ? res : main.findMember(res.getProjectRelativePath());
		ITypedElement leftNode = (left != null) ? new ResourceNode(left) : null;
		ITypedElement rightNode = (right != null) ? new ResourceNode(right) : null;
		return new DiffNode(null, kind, null, leftNode, rightNode);
	}

	/**
	 * Compares one file again and updates its entry.
	 * @return true if the entry changed
	 */
	private static boolean refreshEntry(Hashtable diffs, IResource res, IProject project, IProject main) {
		IResource key = getKey(res, project, main);
		int kind = compareResource(key, project, main);
		DiffNode old = (DiffNode) diffs.get(key);
		int oldKind = (old != null) ? old.getKind() & Differencer.CHANGE_TYPE_MASK : Differencer.NO_CHANGE;
		if (kind == oldKind) {
			return false;
		}
		if (kind == Differencer.NO_CHANGE) {
			diffs.remove(key);
		} else {
			diffs.put(key, createDiffNode(key, project, main, kind));
		}
		return true;
	}

	private static void loadDiffsFromFile(IProject main, IProject project) {
		File file = getDiffsFile(project);
		if (file == null || !file.isFile()) {
			return;
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			if (!main.getName().equals(in.readLine())) {
				return;
			}
			Hashtable diffs = new Hashtable();
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split("\t", 3);
				if (parts.length < 3) {
					continue;
				}
				IResource res = ("L".equals(parts[1]) ? project : main).findMember(parts[2]);
				if (res != null) {
					diffs.put(res, createDiffNode(res, project, main, Integer.parseInt(parts[0])));
				}
			}
			project.setSessionProperty(PROJECT_DIFFS, diffs);
			loadedDiffs.put(project, main);
			firePropertyChange(project, 1);
		} catch (IOException e) {
			Logger.getDefault().error(null, e);
		} catch (CoreException e) {
			Logger.getDefault().error(null, e);
		} catch (NumberFormatException e) {
			Logger.getDefault().error(null, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// read already
				}
			}
		}
	}

	private static File getDiffsFile(IProject project) {
		IPath location = project.getWorkingLocation(PayrollconfiguratorPlugin.PLUGIN_ID);
		return (location != null) ? location.append(DIFFS_FILE).toFile() : null;
	}

	private static PayrollProject getPayrollProject(IProject project) {
		try {
			return (PayrollProject) project.getNature(PayrollProject.NATURE_ID);
		} catch (CoreException e) {
			return null;
		}
	}

	private static IResource getResource(IJavaElement je) {
		if (je instanceof IMember && ((IMember) je).getCompilationUnit() != null) {
			return ((IMember) je).getCompilationUnit().getResource();
		}
		return je.getResource();
	}

	private static boolean isPrimaryType(IJavaElement je) {
		return je instanceof IType && je.getParent() instanceof ICompilationUnit;
	}

	/**
	 * @return the element of the same file, types, names (and parameter types) in another project, or null
	 */
	private static IJavaElement findCounterpart(IJavaElement je, IProject other) {
		ICompilationUnit cu = (je instanceof ICompilationUnit) ? (ICompilationUnit) je : ((IMember) je).getCompilationUnit();
		IFile file = other.getFile(cu.getResource().getProjectRelativePath());
		if (!file.exists()) {
			return null;
		}
		IJavaElement otherCu = JavaCore.create(file);
		if (!(otherCu instanceof ICompilationUnit)) {
			return null;
		}
		IJavaElement found = find(je, (ICompilationUnit) otherCu);
		return (found != null && found.exists()) ? found : null;
	}

	private static IJavaElement find(IJavaElement je, ICompilationUnit otherCu) {
		if (je.getElementType() == IJavaElement.COMPILATION_UNIT) {
			return otherCu;
		}
		IJavaElement parent = (je.getParent() != null) ? find(je.getParent(), otherCu) : null;
		if (parent == null || !parent.exists()) {
			return null;
		}
		String name = je.getElementName();
		switch (je.getElementType()) {
		case IJavaElement.TYPE:
			if (parent instanceof ICompilationUnit) {
				return ((ICompilationUnit) parent).getType(name);
			}
			return (parent instanceof IType) ? ((IType) parent).getType(name) : null;
		case IJavaElement.FIELD:
			return (parent instanceof IType) ? ((IType) parent).getField(name) : null;
		case IJavaElement.METHOD:
			return (parent instanceof IType) ? ((IType) parent).getMethod(name, ((IMethod) je).getParameterTypes()) : null;
		default:
			return null;
		}
	}

	/**
	 * Adds the members of the main project's element that the other file lacks; types both have are searched further.
	 */
	private static void collectMissing(IJavaElement mainEl, ICompilationUnit cu, List result) throws JavaModelException {
		if (!(mainEl instanceof IParent)) {
			return;
		}
		IJavaElement[] children = ((IParent) mainEl).getChildren();
		for (int i = 0; i < children.length; i++) {
			if (!(children[i] instanceof IMember)) {
				continue;
			}
			IJavaElement own = find(children[i], cu);
			if (own == null || !own.exists()) {
				result.add(children[i]);
			} else if (children[i] instanceof IType) {
				collectMissing(children[i], cu, result);
			}
		}
	}

	private static String normalize(String s) {
		return (s == null) ? "" : s.trim().replaceAll("\\s+", " ");
	}
}
