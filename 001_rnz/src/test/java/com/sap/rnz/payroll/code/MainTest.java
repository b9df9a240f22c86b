/*
 * Runs the command-line generator Main.main for client 100 and country DE and inspects the Java
 * sources it writes. A logger listener gathers every logged exception, so a run that returns
 * normally can still be checked for errors. After each test the listener, the log severity and the
 * JCO client pool that ClientEnvironment registers are reset, so that the next run in the same JVM
 * starts from the same static state. A user with full rights gets the DE and international
 * projects. A user without read rights gets neither, and exactly one SecurityException is logged.
 */
package com.sap.rnz.payroll.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.mw.jco.JCO;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line generator run as a user runs it (Main.main with command line
 * options) against the stand-in R/3 and its sample data (client 100, Germany 'DE').
 * Main writes <sourcedir>/<system id>.<date>/<client>/{common, 99, de}.
 */
public class MainTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the listener from Logger entries that carry an exception; entries without one are
	 * ignored.
	 */
	private final List<Throwable> logged = new ArrayList<Throwable>();
	private final ILogger.IListener listener = new ILogger.IListener()
	{
		public void onEntry(ILogger.IEntry entry)
		{
			if (entry.getException() != null)
				logged.add(entry.getException());
		}
	};

	@After
	public void endOfProcess()
	{
		// each run of Main is a process of its own: no logon pool or log level outlives it
		Logger.getDefault().removeListener(listener);
		Logger.getDefault().setSeverity(ILogger.Severity.ERROR);
		// The pool name is POOL_NAME joined with host and client, here localhost and 100; removing
		// it makes the next test log on afresh.
		JCO.removeClientPool(ClientEnvironment.POOL_NAME + "localhost100");
	}

	/**
	 * The listener is added before Main runs so that failures logged during generation are caught.
	 * Main must write exactly one folder under out, whose name starts with rnz., and the client
	 * folder 100 below it is returned.
	 */
	private File generate(String user, String password) throws IOException
	{
		Logger.getDefault().addListener(listener);
		File out = folder.newFolder("out");
		Main.main(new String[] { "-r3host", "localhost", "-client", "100", "-user", user, "-password", password,
				"-country", "DE", "-sourcedir", out.getPath() });
		File[] systems = out.listFiles();
		assertEquals(1, systems.length);
		assertTrue(systems[0].getName(), systems[0].getName().startsWith("rnz."));
		return new File(systems[0], "100");
	}

	private static String source(File client, String path) throws IOException
	{
		return new String(Files.readAllBytes(new File(client, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesTheProjectsOfTheClientAndCountry() throws Exception
	{
		File client = generate("PAYROLL", "payroll");

		// logged.toString is the assertion message, so a failure shows the exceptions that were
		// logged.
		assertTrue(logged.toString(), logged.isEmpty());
		String wageType = source(client, "de/src.config/wagetypes/WageType1000.java");
		assertTrue(wageType, wageType.contains("public final class WageType1000 extends WageType"));
		assertTrue(wageType, wageType.contains("public final static String NAME = wagetypes.WageType_s001.id;"));
		String schema = source(client, "de/src.code/payroll/schemas/SchemaZDE0.java");
		assertTrue(schema, schema.contains("SchemaX000.doSchema(); //International part"));
		// PIT in schema ZDE0 is generated as a call that receives new instances of the rule and
		// processing class.
		assertTrue(schema, schema.contains("PIT(new RuleZDE1(),new processingclasses.ProcessingClass01(),null,null);"));
		String rule = source(client, "de/src.code/payroll/rules/RuleZDE1.java");
		assertTrue(rule, rule.contains("case wagetypes.EmployeeSubgroupGroup.ESG3:"));
		assertTrue(rule, rule.contains("variant = wtype.amount.compare(0d);"));
		assertTrue(rule, rule.contains("Tables.OT.addWageType(new wagetypes.WageType_s101(wtype));"));
		// the international project, with the operation ZERO= of its rule X010
		String international = source(client, "99/src.code/payroll/rules/RuleX010.java");
		assertTrue(international, international.contains("OperationEnvironment.reset(\"NRA \");"));
		assertTrue(new File(client, "common/src.code/operations/OperationEnvironment.java").isFile());
	}

	@Test
	public void aUserWithoutReadRightsGetsNoProjects() throws Exception
	{
		// GUEST must lack read rights: no country folder is written, and the single logged
		// SecurityException asks for r(1).
		File client = generate("GUEST", "guest");

		assertFalse(new File(client, "de").exists());
		assertFalse(new File(client, "99").exists());
		assertEquals(1, logged.size());
		assertTrue(String.valueOf(logged.get(0)), logged.get(0) instanceof SecurityException);
		assertTrue(logged.get(0).getMessage(), logged.get(0).getMessage().contains("required=r(1)"));
	}
}
