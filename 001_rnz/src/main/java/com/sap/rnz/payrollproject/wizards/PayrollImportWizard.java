package com.sap.rnz.payrollproject.wizards;

import com.sap.rnz.payroll.code.IProgressListener;
import com.sap.rnz.payroll.env.AbstractEnvironment;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.SAPR3LoginInfo;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;
import com.sap.rnz.util.Enumerations.DateGranularityEnum;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * The payroll import wizard: creates payroll projects, one per country, in the workspace.
 * <p>
 * The start page chooses the path:
 * <ul>
 * <li>0, from R/3: login, countries (listed once the licence check has passed), date granularity,
 * destination folder; the generator writes the chosen countries into the destination folder
 * (ClientEnvironment.generateFromR3) and their projects are made from there;</li>
 * <li>1, from the file system: a client folder the generator wrote
 * (&lt;system&gt;.&lt;date&gt;/&lt;client&gt;, one folder per country) and the countries to import;</li>
 * <li>2, from CVS: a repository location known to Eclipse's CVS plug-in, the client folder in it (one with
 * .payrolldata), the countries listed from their checked out .payrolldata and the destination folder; the chosen
 * countries, "99" and "common" are checked out there (ClientEnvironment.getFromCVS) and their projects are made from there.</li>
 * </ul>
 * A project is named as its project environment (PayrollProjectName), with ".v1", ".v2" ... when a
 * project of that name exists. Its folders src.config and src.code link to the country folder,
 * src.common.code and src.international.code to the src.code folders of "common" and "99" (without the
 * classes that the country's src.code holds too, its Rule and Schema); it is a Java project over them and
 * gets the payroll nature.
 */
public class PayrollImportWizard extends Wizard implements IImportWizard, IPageChangedListener {

	private static final int PATH_R3 = 0;

	private static final int PATH_FILE_SYSTEM = 1;

	private static final int PATH_CVS = 2;

	private static final String JRE_CONTAINER = "org.eclipse.jdt.launching.JRE_CONTAINER";

	private int path = PATH_R3;

	private PayrollImportStartPage startPage;

	private PayrollImportR3Login loginPage;

	private PayrollImportR3CountryList countryListPage;

	private PayrollImportDateGranularity dateGranularityPage;

	private PayrollImportR3DestinationPage destinationPage;

	private PayrollImportPage importPage;

	private PayrollImportCVSSelectProvider cvsProviderPage;

	private PayrollImportCVSSelectRoot cvsRootPage;

	private PayrollImportCVSSelectCountry cvsCountryPage;

	private Object shownPage;

	public PayrollImportWizard() {
		super();
		setWindowTitle("Import Payroll Projects");
		setNeedsProgressMonitor(true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		startPage = new PayrollImportStartPage(selection);
		loginPage = new PayrollImportR3Login(selection);
		countryListPage = new PayrollImportR3CountryList(selection);
		dateGranularityPage = new PayrollImportDateGranularity(selection);
		destinationPage = new PayrollImportR3DestinationPage(selection);
		importPage = new PayrollImportPage(selection);
		cvsProviderPage = new PayrollImportCVSSelectProvider(selection);
		cvsRootPage = new PayrollImportCVSSelectRoot(selection, cvsProviderPage);
		cvsCountryPage = new PayrollImportCVSSelectCountry(selection, cvsRootPage);
	}

	public void addPages() {
		addPage(startPage);
		addPage(loginPage);
		addPage(countryListPage);
		addPage(dateGranularityPage);
		addPage(destinationPage);
		addPage(importPage);
		addPage(cvsProviderPage);
		addPage(cvsRootPage);
		addPage(cvsCountryPage);
	}

	/**
	 * @return the import path: 0 from R/3, 1 from the file system, 2 from CVS
	 */
	public int getPath() {
		return path;
	}

	public void setPath(int path) {
		this.path = path;
	}

	public PayrollImportR3Login getLoginPage() {
		return loginPage;
	}

	/**
	 * Turns a repository location as Eclipse's CVS plug-in writes it
	 * (:method:user@host#port:/root) into the CVSROOT of the cvs program (:method:user@host:port/root);
	 * Eclipse's own ssh method extssh becomes ext.
	 * @param location the repository location
	 * @return the connection string for VersionControlDriver
	 */
	public static String retrieveLocation(String location) {
		return location.replaceFirst("^:extssh:", ":ext:").replaceFirst("#(\\d+):", ":$1");
	}

	public IWizardPage getNextPage(IWizardPage page) {
		if (page == startPage) {
			switch (path) {
			case PATH_R3:
				return loginPage;
			case PATH_FILE_SYSTEM:
				return importPage;
			case PATH_CVS:
				return cvsProviderPage;
			}
			return null;
		}
		if (page == loginPage) {
			return countryListPage;
		}
		if (page == countryListPage) {
			return dateGranularityPage;
		}
		if (page == dateGranularityPage || page == cvsCountryPage) {
			return destinationPage;
		}
		if (page == cvsProviderPage) {
			return cvsRootPage;
		}
		if (page == cvsRootPage) {
			return cvsCountryPage;
		}
		return null;
	}

	public boolean canFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		if (path != PATH_FILE_SYSTEM) {
			return page == destinationPage && destinationPage.isPageComplete();
		}
		return page == importPage && importPage.isPageComplete();
	}

	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		if (wizardContainer instanceof IPageChangeProvider) {
			((IPageChangeProvider) wizardContainer).addPageChangedListener(this);
		}
	}

	/**
	 * The country list is read from R/3, after the licence check, when it is reached from the login page.
	 * The CVS pages read the known repositories, the repository's folders and its countries when they are reached
	 * going forward.
	 */
	public void pageChanged(PageChangedEvent event) {
		Object previous = shownPage;
		shownPage = event.getSelectedPage();
		cvsRootPage.isCurrentPage = shownPage == cvsRootPage;
		cvsCountryPage.isCurrentPage = shownPage == cvsCountryPage;
		if (shownPage == cvsProviderPage) {
			cvsProviderPage.fillRepositories();
		} else if (shownPage == cvsRootPage && previous == cvsProviderPage) {
			cvsRootPage.fillTree();
		} else if (shownPage == cvsCountryPage && previous == cvsRootPage) {
			cvsCountryPage.fillCountryList();
		}
		if (shownPage != countryListPage || previous != loginPage) {
			return;
		}
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					countryListPage.fillCountryList();
				} catch (Exception e) {
					Logger.getDefault().error(null, e);
					MessageDialog.openError(getShell(), "Error", "Cannot read the country list from R/3: " + e.getMessage());
				}
			}
		});
	}

	public boolean performFinish() {
		IRunnableWithProgress op;
		if (path == PATH_R3) {
			final List countries = countryListPage.getProjectList();
			if (countries.isEmpty()) {
				MessageDialog.openError(getShell(), "Error", "Select the countries to import.");
				return false;
			}
			final SAPR3LoginInfo login = new SAPR3LoginInfo();
			login.setClient(loginPage.getClient());
			login.setHost(loginPage.getServerName());
			login.setSysnumber(loginPage.getSysnumber());
			login.setUser(loginPage.getUsername());
			login.setPassword(loginPage.getPassword());
			login.setLang(loginPage.getLang());
			final DateGranularityEnum granularity = dateGranularityPage.getGranularity();
			final String destination = destinationPage.getDestinationDir();
			final boolean autoBuild = destinationPage.isAutoBuild();
			op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					ClientEnvironment ce = generate(countries, destination, login, granularity, monitor);
					importProjects(ce.getFullPath(), countries, autoBuild, monitor);
				}
			};
		} else if (path == PATH_CVS) {
			final List countries = cvsCountryPage.getProjectList();
			if (countries.isEmpty()) {
				MessageDialog.openError(getShell(), "Error", "Select the countries to import.");
				return false;
			}
			final String connection = retrieveLocation(((CVSRepositoryLocation) cvsProviderPage.getSelection().getData())
					.getLocation());
			// the client folder's path in the repository: [root/]<system>/<client>
			String module = cvsRootPage.getRoot();
			String clientPath = cvsRootPage.getFormalizedPath();
			final String root = (module.length() > clientPath.length()) ? module.substring(0, module.length()
					- clientPath.length() - 1) : null;
			// the client as the country page checked out its .payrolldata
			final ClientEnvironment ce = PayrollEnvironment.getClientEnvironment(System.getProperty("java.io.tmpdir")
					+ File.separator + clientPath);
			final String destination = destinationPage.getDestinationDir();
			final boolean autoBuild = destinationPage.isAutoBuild();
			op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Checking out payroll projects from CVS", IProgressMonitor.UNKNOWN);
					ce.getFromCVS(connection, root, getCountryCodes(countries), destination);
					importProjects(destination + ce.getRelativePath(), countries, autoBuild, monitor);
				}
			};
		} else {
			final List projects = importPage.getProjectList();
			if (projects.isEmpty()) {
				MessageDialog.openError(getShell(), "Error", "Select the projects to import.");
				return false;
			}
			final String directory = importPage.getDirectoryName();
			final boolean autoBuild = importPage.isAutoBuild();
			op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					importProjects(directory, projects, autoBuild, monitor);
				}
			};
		}
		try {
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			Throwable realException = e.getTargetException();
			Logger.getDefault().error(null, realException);
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Runs the generator for the chosen countries ("name.code") into the destination folder.
	 * @return the client environment written
	 */
	private ClientEnvironment generate(List countries, String destination, SAPR3LoginInfo login,
			DateGranularityEnum granularity, final IProgressMonitor monitor) throws InvocationTargetException {
		monitor.beginTask("Generating payroll projects from R/3", IProgressMonitor.UNKNOWN);
		ClientEnvironment ce = ClientEnvironment.generateFromR3(getCountryCodes(countries), destination, null, login, granularity,
				new IProgressListener() {
					public void notify(int current, int total) {
						monitor.subTask("Step " + current + " of " + total);
					}
				});
		monitor.done();
		if (ce == null) {
			throw new InvocationTargetException(new Exception("The generation from R/3 failed; see the error log."));
		}
		return ce;
	}

	/**
	 * Makes a payroll project for each chosen country ("name.code") of a client folder.
	 */
	private void importProjects(String clientDir, final List countries, final boolean autoBuild, IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		final ClientEnvironment ce = PayrollEnvironment.getClientEnvironment(clientDir);
		if (ce == null) {
			throw new InvocationTargetException(new Exception("'" + clientDir + "' is no client folder of payroll projects."));
		}
		new WorkspaceModifyOperation() {
			protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IWorkspaceDescription description = workspace.getDescription();
				if (description.isAutoBuilding() != autoBuild) {
					description.setAutoBuilding(autoBuild);
					workspace.setDescription(description);
				}
				monitor.beginTask("Creating payroll projects", countries.size());
				List failed = new ArrayList();
				for (Iterator it = countries.iterator(); it.hasNext();) {
					String country = (String) it.next();
					ProjectEnvironment pe = ce.getProjectEnvironment(getCountryCode(country));
					File envFile = (pe == null) ? null : new File(pe.getFullPath() + File.separator
							+ AbstractEnvironment.PREFERENCES_LOCATION + File.separator + ProjectEnvironment.PROJECT_ENV_NAME);
					if (envFile == null || !envFile.isFile()) {
						failed.add(country);
					} else {
						monitor.subTask(pe.getProjectName());
						createProject(workspace.getRoot(), pe, monitor);
					}
					monitor.worked(1);
				}
				monitor.done();
				if (!failed.isEmpty()) {
					throw new InvocationTargetException(new Exception("No payroll project found for " + failed + " in '"
							+ ce.getFullPath() + "'."));
				}
			}
		}.run(monitor);
	}

	private void createProject(IWorkspaceRoot root, ProjectEnvironment pe, IProgressMonitor monitor) throws CoreException {
		String name = pe.getProjectName();
		IProject project = root.getProject(name);
		for (int version = 1; project.exists(); version++) {
			project = root.getProject(name + ".v" + version);
		}
		project.create(monitor);
		project.open(monitor);

		File countryDir = new File(pe.getFullPath());
		File clientDir = countryDir.getParentFile();
		List entries = new ArrayList();
		File codeDir = new File(countryDir, ProjectEnvironment.CODE_DIRECTORY);
		link(project, ProjectEnvironment.CONFIG_CONTAINER_NAME, new File(countryDir, ProjectEnvironment.CONFIG_DIRECTORY), entries, null, monitor);
		link(project, ProjectEnvironment.CODE_CONTAINER_NAME, codeDir, entries, null, monitor);
		link(project, ProjectEnvironment.COMMON_CODE_CONTAINER_NAME, new File(new File(clientDir,
				ClientEnvironment.COUNTRY_ALL_DIRECTORY), ProjectEnvironment.CODE_DIRECTORY), entries, null, monitor);
		if (!countryDir.getName().equals(ClientEnvironment.COUNTRY_INTERNATIONAL)) {
			// the country's own classes of the international names (its Rule and Schema) stand before those of "99"
			link(project, ProjectEnvironment.INTERNATIONAL_CODE_CONTAINER_NAME, new File(new File(clientDir,
					ClientEnvironment.COUNTRY_INTERNATIONAL), ProjectEnvironment.CODE_DIRECTORY), entries, codeDir, monitor);
		}
		entries.add(JavaCore.newContainerEntry(new Path(JRE_CONTAINER)));

		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = JavaCore.NATURE_ID;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
		JavaCore.create(project).setRawClasspath((IClasspathEntry[]) entries.toArray(new IClasspathEntry[entries.size()]),
				project.getFullPath().append("bin"), monitor);

		PayrollProject.createProjects(project);
	}

	/**
	 * Links a folder of the project to a folder the generator wrote, as a source folder that leaves out the files
	 * that another folder holds under the same path.
	 */
	private void link(IProject project, String name, File target, List entries, File excluded, IProgressMonitor monitor)
			throws CoreException {
		if (!target.isDirectory()) {
			return;
		}
		IFolder folder = project.getFolder(name);
		folder.createLink(new Path(target.getAbsolutePath()), IResource.NONE, monitor);
		List exclusions = new ArrayList();
		if (excluded != null) {
			collectSameFiles(target, excluded, "", exclusions);
		}
		entries.add(JavaCore.newSourceEntry(folder.getFullPath(), (IPath[]) exclusions.toArray(new IPath[exclusions.size()])));
	}

	private static void collectSameFiles(File dir, File other, String path, List result) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File same = new File(other, files[i].getName());
			if (files[i].isDirectory()) {
				collectSameFiles(files[i], same, path + files[i].getName() + "/", result);
			} else if (same.isFile()) {
				result.add(new Path(path + files[i].getName()));
			}
		}
	}

	/**
	 * @return the code of a country as the pages list it ("name.code")
	 */
	private static String getCountryCode(String country) {
		return country.substring(country.lastIndexOf('.') + 1);
	}

	private static String[] getCountryCodes(List countries) {
		String[] codes = new String[countries.size()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = getCountryCode((String) countries.get(i));
		}
		return codes;
	}
}
