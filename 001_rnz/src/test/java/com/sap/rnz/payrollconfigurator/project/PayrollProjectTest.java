package com.sap.rnz.payrollconfigurator.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.mw.jco.JCO;
import com.sap.rnz.payroll.code.Main;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payrollconfigurator.FileProjects;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The payroll nature that the import (PayrollImportWizard) gives a project over a country folder
 * that the generator wrote. The wizard's other steps create the project, its links and its Java
 * class path in the running workspace (ResourcesPlugin, JavaCore), which plain JUnit has not: here the
 * project is the country folder itself, as its linked src.config makes it in the workspace.
 */
public class PayrollProjectTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the generator run is a process of its own: no logon pool or log level outlives it
	@After
	public void endOfGenerator() {
		// The generator run raises the log level and opens a logon pool; both are put back here so
		// the next test starts without them.
		Logger.getDefault().setSeverity(ILogger.Severity.ERROR);
		// The pool name is the constant followed by host and client, matching the "-r3host" and
		// "-client" arguments of the run.
		JCO.removeClientPool(ClientEnvironment.POOL_NAME + "localhost100");
	}

	@Test
	public void aGeneratedCountryGetsThePayrollNatureAFolderWithoutProjectEnvironmentNot() throws Exception {
		File out = folder.newFolder("out");
		Main.main(new String[] { "-r3host", "localhost", "-client", "100", "-user", "PAYROLL", "-password", "payroll",
				"-country", "DE", "-sourcedir", out.getPath() });
		// The generator writes one folder under "out" and puts the client below it; the project
		// name takes that folder's name.
		File client = new File(out.listFiles()[0], "100");
		IProject germany = FileProjects.project(new File(client, "de"), "Germany." + client.getParentFile().getName() + ".100", null);
		IProject common = FileProjects.project(new File(client, "common"), "common", null);

		PayrollProject.createProjects(germany);
		PayrollProject.createProjects(common);

		assertEquals(Arrays.asList(PayrollProject.NATURE_ID), Arrays.asList(germany.getDescription().getNatureIds()));
		assertTrue(new File(client, "common").isDirectory());
		// Running createProjects on "common" leaves it a plain folder with no nature.
		assertEquals(0, common.getDescription().getNatureIds().length);
	}
}
