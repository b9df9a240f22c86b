/*
 * Writes a payroll log as a ZIP archive in which each entry name is an ID of the form
 * <name>.<type>, the entry comment is its description and the content is XML; it then reads it
 * back with LogData. The test checks the attributes of the metainfo, the employees and their
 * success flags, and how periods attach to their employee through the "@" in their ID. It also
 * checks that an unknown type stays a plain Entry and that a null type returns every entry.
 */
package com.sap.rnz.payroll.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules by which a payroll log file (a ZIP archive of XML documents) is read.
 */
public class LogDataTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void put(ZipOutputStream zip, String id, String comment, String xml) throws Exception
	{
		ZipEntry entry = new ZipEntry(id);
		// LogData takes the entry's description from the ZIP entry comment.
		entry.setComment(comment);
		zip.putNextEntry(entry);
		zip.write(xml.getBytes("UTF-8"));
		zip.closeEntry();
	}

	@Test
	public void entriesAreReadByTypeAndPeriodsBelongToTheirEmployee() throws Exception
	{
		File file = folder.newFile("run.pld");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		put(zip, "1.metainfo", "log", "<metainfo id=\"PROJ\" country=\"10\" program=\"RPCALCU0\" variant=\"TEST\"/>");
		put(zip, "00001000.employee", "Ann Smith", "<employee valid=\"true\"/>");
		put(zip, "00001000.employee@200801.period", "January", "<period/>");
		put(zip, "00001000.employee@200802.period", "February", "<period/>");
		put(zip, "00002000.employee", "Bob Jones", "<employee valid=\"false\"/>");
		put(zip, "00002000.employee@200801.period", "January", "<period/>");
		// An entry with no comment and an unknown type, "text".
		put(zip, "notes.text", null, "<text/>");
		zip.close();

		LogData log = new LogData(file.getPath());

		LogData.Metainfo metainfo = log.getDefaultMetaInfo();
		assertEquals("PROJ", metainfo.getDataId());
		assertEquals("10", metainfo.getDataCountry());
		assertEquals("RPCALCU0", metainfo.getDataProgram());
		assertEquals("TEST", metainfo.getDataVariant());

		LogData.Entry[] employees = log.getEntriesByType("employee");
		assertEquals(2, employees.length);
		LogData.Employee ann = (LogData.Employee) employees[0];
		// The name is the ID without its type suffix; for a period it is the part between "@" and
		// ".period", for example "200801".
		assertEquals("00001000", ann.getName());
		assertEquals("Ann Smith", ann.getDescription());
		assertTrue(ann.isSuccessful());
		assertFalse(((LogData.Employee) employees[1]).isSuccessful());

		LogData.Entry[] periods = ann.getPeriods();
		// There are three period entries in the archive, but only the two whose IDs start with
		// this employee's ID belong to it.
		assertEquals("only the employee's own periods", 2, periods.length);
		assertEquals("200801", periods[0].getName());
		assertEquals("February", periods[1].getDescription());
		assertSame(ann, periods[1].getParent());
		assertTrue(periods[0] instanceof LogData.Period);

		// an entry of an unknown type stays a plain entry
		LogData.Entry[] texts = log.getEntriesByType("text");
		assertEquals(1, texts.length);
		assertEquals(LogData.Entry.class, texts[0].getClass());
		// A null type returns all seven entries, including the metainfo and the text entry.
		assertEquals(7, log.getEntriesByType(null).length);
		log.close();
	}
}
