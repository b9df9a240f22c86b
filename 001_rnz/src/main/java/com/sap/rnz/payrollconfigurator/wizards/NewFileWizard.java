package com.sap.rnz.payrollconfigurator.wizards;

import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;
import com.sap.rnz.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public abstract class NewFileWizard extends Wizard implements INewWizard {
	private ISelection selection;
	private IContainer folder;
	private boolean timeMgt = false;
	private boolean replaceContents = true;

	/**
	 * Constructor for NewFileWizard.
	 */
	public NewFileWizard() {
		super();
		setNeedsProgressMonitor(true);
		setDialogSettings(new DialogSettings("root"));
	}

	/**
	 * @return the short name of template containing the relevant skeleton used
	 *         to build the new file
	 */
	protected abstract String getTemplateName();

	/**
	 * @return a set of variables used to compile the template
	 */
	protected abstract Hashtable getVariables();

	/**
	 * @return the name of the new file
	 */
	protected abstract String getFileName();

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(monitor);
				} catch (IOException e) {
					Logger.getDefault().error(null, e);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// Forked and not cancelable; returning false keeps the wizard open.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * The worker method. It will find the container, create the
	 * file if missing or just replace its contents, and open
	 * the editor on the newly created file.
	 */
	void doFinish(IProgressMonitor monitor) throws Exception {
		// Two units: one for writing the file, one for scheduling the editor.
		monitor.beginTask("Creating new file", 2);

		String fileName = getFileName();
		final StringBuffer templateName = new StringBuffer();
		if (timeMgt) {
			templateName.append("timemanagement.");
		}
		templateName.append(getTemplateName());

		Template template = new Template(templateName.toString());
		String contents = template.compile(getVariables());

		// folder must have been set by init from a single selected element.
		final IFile file = folder.getFile(new Path(fileName));
		// getBytes uses the platform default charset.
		InputStream stream = new ByteArrayInputStream(contents.getBytes());
		try {
			if (file.exists()) {
				if (!replaceContents) {
					// Reaches the user as an error dialog through performFinish.
					throw new Exception("File already exist");
				}

				file.setContents(stream, true, true, monitor);
			} else {
				file.create(stream, true, monitor);
				// The resource map is reloaded only when a new file is created; prj is null when
				// the project lacks this nature.
				PayrollProject prj = (PayrollProject)folder.getProject().getNature("com.sap.rnz.payrollconfigurator.payrollnature");
				if (prj != null) {
					prj.getProjectEnvironment().reloadResourceMap(
			                ProjectEnvironment.getResourceTypeByPath(file.getLocation().toOSString()));
				}
			}
		} finally {
			stream.close();
		}
		monitor.worked(1);
		monitor.setTaskName("Opening file for editing...");
		// doFinish runs in a forked thread, so opening the editor is posted to the UI thread; a
		// failure there is only logged.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					PayrollconfiguratorPlugin.openInEditor(file);
				} catch (Exception e) {
					Logger.getDefault().error(null, e);
				}
			}
		});
		monitor.worked(1);
	}

	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection sel) {
		selection = sel;
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			// With several elements selected, folder and timeMgt stay unset.
			if (ssel.size() > 1)
				return;
			Object obj = ssel.getFirstElement();
			if (obj instanceof IAdaptable) {
			    IAdaptable adapter = (IAdaptable)obj;
			    // A container is used directly; any other resource gives its parent folder.
			    if ((obj = adapter.getAdapter(IContainer.class)) != null) {
			        folder = (IContainer) obj;
			    } else if ((obj = adapter.getAdapter(IResource.class)) != null) {
			        folder = ((IResource) obj).getParent();
			    }

			    if (folder == null)
			        return;
			    IPath dest = folder.getProjectRelativePath();
			    String segs[] = dest.segments();
			    // files in the common code folder are created in the code folder instead
			    if (segs.length > 0 && "src.common.code".equals(segs[0])) {
			        // e.g. src.common.code/a/b maps to /src.code/a/b in the same project.
			        segs[0] = "src.code";
			        StringBuffer buf = new StringBuffer();
			        for (int i = 0; i < segs.length; i++) {
			            buf.append('/').append(segs[i]);
			        }
			        folder = (IContainer)folder.getProject().findMember(new Path(buf.toString()));
			    }
				// Uses the second segment of the original path, which the rewrite above leaves
				// unchanged, e.g. src.code/timemanagement/x selects the "timemanagement." template
				// prefix.
				timeMgt = segs.length > 1 && "timemanagement".equals(segs[1]);

			}
		}
	}

	/**
	 * Update this parameter to specify if the new file should
	 * replace target file if one exists, or generate an error
	 * otherwise
	 * @param val
	 */
	public void setReplaceContents(boolean val) {
		this.replaceContents = val;
	}
}
