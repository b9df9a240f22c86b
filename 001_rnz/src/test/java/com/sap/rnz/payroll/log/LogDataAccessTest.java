/*
 * Runs LogDataAccess.get against data tables written as tab-separated text files in a temporary
 * folder. recordALog writes each table as <name>.txt, with the column names on the first line, and
 * sets rnz.r3.data to that folder before any logon. disconnect clears the property and closes the
 * last pool. A successful fetch produces a log file that both the log reader and the debugger's
 * log reader can open. Refusals show up as ToolsException messages.
 */
package com.sap.rnz.payroll.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.jco.ConnectionPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fetching a payroll log from an R/3 run, against the stand-in R/3 with a data folder that has
 * one recorded log (program RPCALCU0, variant TEST).
 */
public class LogDataAccessTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ConnectionPool pool;

	private void table(File data, String name, String... lines) throws Exception
	{
		// One row per line with tabs between columns, written as UTF-8.
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(data, name + ".txt")), "UTF-8");
		for (String line : lines)
			out.write(line + "\n");
		out.close();
	}

	private ConnectionPool logon(String user, String password) throws Exception
	{
		// The pool name includes the user, and the field keeps only the latest pool; that is why
		// the second test disconnects the first pool itself before logging on again.
		pool = new ConnectionPool("LogDataAccessTest." + user);
		pool.login(new String[][] { { "client", "100" }, { "user", user }, { "passwd", password }, { "lang", "EN" },
				{ "ashost", "localhost" }, { "sysnr", "00" } });
		return pool;
	}

	@Before
	public void recordALog() throws Exception
	{
		File data = folder.newFolder("r3data");
		table(data, "T000", "MANDT\tMTEXT", "100\tPayroll");
		table(data, "USR02", "BNAME\tPASSWORD", "PAYROLL\tpayroll", "VIEWER\tviewer");
		table(data, "RFCSI", "RFCSYSID\tRFCHOST\tRFCDBSYS", "RNZ\tlocalhost\tSTANDIN");
		// PAYROLL has read, write and execute on every object; VIEWER has read only, which is what
		// produces the "may not run" refusal.
		table(data, "ZRVC_HR_AUTH", "BNAME\tOTYPE\tONAME\tREAD\tWRITE\tEXECUTE", "PAYROLL\t*\t*\tX\tX\tX", "VIEWER\t*\t*\tX\t\t");
		// A period's ID is its employee's ID followed by "@" and the period, which ties each
		// period to its employee.
		table(data, "ZRVC_PLOG_ENTRIES", "PROGRAM\tVARIANT\tSEQNO\tID\tDESCRIPTION",
				"RPCALCU0\tTEST\t1\t1.metainfo\tPayroll log",
				"RPCALCU0\tTEST\t2\t00001000.employee\tAnn Smith",
				"RPCALCU0\tTEST\t3\t00001000.employee@200801.period\tJanuary");
		// The metainfo element is split over two rows, so the fetched XML must join the lines of
		// one ID in LINENO order.
		table(data, "ZRVC_PLOG_LINES", "PROGRAM\tVARIANT\tID\tLINENO\tLINE",
				"RPCALCU0\tTEST\t1.metainfo\t1\t<metainfo id=\"PROJ\" country=\"10\"",
				"RPCALCU0\tTEST\t1.metainfo\t2\tprogram=\"RPCALCU0\" variant=\"TEST\"/>",
				"RPCALCU0\tTEST\t00001000.employee\t1\t<employee valid=\"true\"/>",
				"RPCALCU0\tTEST\t00001000.employee@200801.period\t1\t<period/>");
		System.setProperty("rnz.r3.data", data.getPath());
	}

	@After
	public void disconnect()
	{
		System.clearProperty("rnz.r3.data");
		if (pool != null)
			pool.disconnect();
	}

	@Test
	public void theLogOfARunIsWrittenAsALogFileAndReadBack() throws Exception
	{
		String name = new File(folder.getRoot(), "RNZ.100 RPCALCU0-TEST 2008-02-01").getPath();
		// Program and variant are given in lower case and still match the rows recorded in upper
		// case.
		LogData log = new LogDataAccess(logon("PAYROLL", "payroll"), null).get(name, "PROJ", "10", "rpcalcu0", "test",
				new String[] { "RT", " ", "CRT" }, -1L);

		// get appends ".pld" to the name it is given.
		assertEquals(name + ".pld", log.getPath());
		assertEquals("PROJ", log.getDefaultMetaInfo().getDataId());
		assertEquals("RPCALCU0", log.getDefaultMetaInfo().getDataProgram());
		LogData.Employee ann = (LogData.Employee) log.getEntriesByType("employee")[0];
		assertEquals("Ann Smith", ann.getDescription());
		assertTrue(ann.isSuccessful());
		assertEquals("January", ann.getPeriods()[0].getDescription());
		log.close();

		// the debugger reads the same file
		com.sap.rnz.payroll.debugger.log.LogData debuggerLog = new com.sap.rnz.payroll.debugger.log.LogData(log.getPath());
		assertEquals(1, debuggerLog.getEntriesByType("period").length);
		debuggerLog.close();
	}

	/**
	 * Returns the refusal message, and fails the test if get returns without throwing.
	 */
	private static String refusal(LogDataAccess access, String program) throws Exception
	{
		try {
			access.get(new File("unused").getPath(), "PROJ", "10", program, "TEST", new String[0], -1L);
		} catch (ToolsException e) {
			return e.getMessage();
		}
		fail("a log of " + program + " was received");
		return null;
	}

	@Test
	public void noLogIsReceivedForARunWithoutOneOrWithoutTheRightToRun() throws Exception
	{
		// No rows exist for RPCALCD0, so this refusal is about the missing log and not about
		// rights.
		assertTrue(refusal(new LogDataAccess(logon("PAYROLL", "payroll"), null), "RPCALCD0").contains("wrote no log"));
		pool.disconnect();
		assertTrue(refusal(new LogDataAccess(logon("VIEWER", "viewer"), null), "RPCALCU0").contains("may not run"));
	}
}
