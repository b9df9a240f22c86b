/*
 * Builds IProject, IFolder and IFile objects as dynamic proxies whose Handler answers each call by
 * method name from a java.io.File. Every resource handler points to its project's handler, and
 * session properties, nature and description live only there, so all resources of one project
 * share them. project() creates the project handler and stores its proxy in self, which getProject
 * returns. Any method not handled throws UnsupportedOperationException carrying the method name.
 */
package com.sap.rnz.payrollconfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Test double: workspace projects over plain folders (a running workspace is not available
 * to plain JUnit). Answers what the compare, browsing and import code asks of IProject, IFolder and
 * IFile; anything else fails the test with the name of the method.
 */
public class FileProjects {

	private static class Handler implements InvocationHandler {
		final File file;
		final Handler project;
		final String name;
		/**
		 * Only the project handler has a map; others hold null, which is why every session access
		 * goes through project.session.
		 */
		final Map<Object, Object> session;
		Object nature;
		IProjectDescription description = new ProjectDescription();

		Handler(File file, Handler project, String name) {
			this.file = file;
			// A project handler points to itself, and invoke recognises the project by this
			// identity.
			this.project = (project != null) ? project : this;
			this.name = name;
			this.session = (project != null) ? null : new HashMap<Object, Object>();
		}

		/**
		 * Strips the project root and the separator after it. For example, root /w/p and file
		 * /w/p/src/A.java give src/A.java, and the project itself gives an empty path.
		 */
		IPath relative() {
			String root = project.file.getAbsolutePath();
			String path = file.getAbsolutePath();
			return new Path(path.length() > root.length() ? path.substring(root.length() + 1) : "");
		}

		Object proxy(File f) {
			// Child handlers get no name; getName and toString take names from the file or the
			// project.
			Handler h = new Handler(f, project, null);
			// Whether a child is a folder or a file is decided by what exists on disk now.
			Class type = f.isDirectory() ? IFolder.class : IFile.class;
			return Proxy.newProxyInstance(FileProjects.class.getClassLoader(), new Class[] { type }, h);
		}

		public Object invoke(Object self, Method m, Object[] args) throws Throwable {
			String n = m.getName();
			boolean isProject = (project == this);
			// Two proxies are equal when their handlers wrap equal files, which keeps equals
			// consistent with the file-based hashCode below.
			if (n.equals("equals")) {
				return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
						&& Proxy.getInvocationHandler(args[0]) instanceof Handler
						&& ((Handler) Proxy.getInvocationHandler(args[0])).file.equals(file));
			}
			if (n.equals("hashCode")) return Integer.valueOf(file.hashCode());
			if (n.equals("toString")) return (isProject ? name : project.name + "/" + relative());
			if (n.equals("getName")) return isProject ? name : file.getName();
			if (n.equals("getType")) return Integer.valueOf(isProject ? IResource.PROJECT : file.isDirectory() ? IResource.FOLDER : IResource.FILE);
			// exists, isAccessible and isOpen all reduce to whether the file exists on disk.
			if (n.equals("exists") || n.equals("isAccessible") || n.equals("isOpen")) return Boolean.valueOf(file.exists());
			if (n.equals("isReadOnly")) return Boolean.FALSE;
			// Returns the proxy stored by project(); before that assignment it would be null.
			if (n.equals("getProject")) return project.self;
			if (n.equals("getProjectRelativePath")) return relative();
			// The full path is "/" plus the project name plus the relative path, for example
			// /proj/src/A.java.
			if (n.equals("getFullPath")) return new Path("/" + project.name).append(relative());
			if (n.equals("getLocation")) return new Path(file.getAbsolutePath());
			if (n.equals("getFileExtension")) {
				int dot = file.getName().lastIndexOf('.');
				// null for folders and for names without a dot; "a.b.java" gives "java".
				return (dot < 0 || file.isDirectory()) ? null : file.getName().substring(dot + 1);
			}
			if (n.equals("getLocalTimeStamp") || n.equals("getModificationStamp")) return Long.valueOf(file.lastModified());
			if (n.equals("members")) {
				File[] files = file.listFiles();
				// Sorting makes the member order the same on every platform.
				Arrays.sort(files);
				List<Object> res = new ArrayList<Object>();
				for (File f : files) res.add(proxy(f));
				return res.toArray(new IResource[res.size()]);
			}
			if (n.equals("findMember")) {
				File f = new File(file, args[0].toString());
				// findMember answers null for a missing member, while getFile and getFolder return
				// handles whether or not the file exists.
				return f.exists() ? proxy(f) : null;
			}
			if (n.equals("getFile")) return Proxy.newProxyInstance(FileProjects.class.getClassLoader(), new Class[] { IFile.class }, new Handler(new File(file, args[0].toString()), project, null));
			if (n.equals("getFolder")) return Proxy.newProxyInstance(FileProjects.class.getClassLoader(), new Class[] { IFolder.class }, new Handler(new File(file, args[0].toString()), project, null));
			// Each call opens a new stream, which the caller has to close.
			if (n.equals("getContents")) return new FileInputStream(file);
			if (n.equals("getCharset")) return "UTF-8";
			if (n.equals("getSessionProperty")) return project.session.get(args[0]);
			if (n.equals("setSessionProperty")) { project.session.put(args[0], args[1]); return null; }
			if (n.equals("getWorkingLocation")) {
				// The working location is a sibling of the project folder named "." plus the
				// project name plus ".metadata", created when first asked for.
				File dir = new File(project.file.getParentFile(), "." + project.name + ".metadata");
				dir.mkdirs();
				return new Path(dir.getAbsolutePath());
			}
			if (n.equals("getNature")) return project.nature;
			// The nature ID argument is ignored, so every ID counts as present once a nature is
			// set.
			if (n.equals("hasNature")) return Boolean.valueOf(project.nature != null);
			if (n.equals("getDescription")) return project.description;
			if (n.equals("setDescription")) { project.description = (IProjectDescription) args[0]; return null; }
			if (n.equals("getAdapter")) return null;
			throw new UnsupportedOperationException(n);
		}

		/**
		 * Only set on the project handler, by project().
		 */
		Object self;
	}

	/**
	 * @param dir the project folder
	 * @param name the project name
	 * @param nature what getNature answers, or null
	 */
	public static IProject project(File dir, String name, Object nature) {
		Handler h = new Handler(dir, null, name);
		h.nature = nature;
		// self must be assigned before the proxy is handed out, since getProject on any resource
		// of the project returns it.
		h.self = Proxy.newProxyInstance(FileProjects.class.getClassLoader(), new Class[] { IProject.class }, h);
		return (IProject) h.self;
	}
}
