package com.sap.rnz.payroll.debugger.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How the debugger reads a log that was packed by hand (no ZIP entry comments), and what it finds
 * in files that are no complete log.
 */
public class LogDataTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void withoutEntryCommentsTheDescriptionsComeFromTheDocuments() throws Exception
	{
		File file = folder.newFile("packed.log");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Only metainfo, employee and period entries are written, with no entry comments. The last
		// period has no employee entry.
		String[][] entries = {
			{ "1.metainfo", "<metainfo id='P' version='2.2'><metainfo name='tables'><type id='IT'><header>LGART|BETRG</header></type></metainfo></metainfo>" },
			{ "00001000.employee", "<employee description='Anna Schmidt' valid='true'/>" },
			{ "00001000.employee@202601.period", "<Period id='202601' description='January 2026'/>" },
			{ "00002000.employee@202601.period", "<Period/>" } };
		for (int i = 0; i < entries.length; i++) {
			// No comment is set on the entry, so descriptions must come from the documents'
			// attributes.
			zip.putNextEntry(new ZipEntry(entries[i][0]));
			zip.write(entries[i][1].getBytes("UTF-8"));
		}
		zip.close();

		LogData log = new LogData(file.getPath());
		LogData.Period period = (LogData.Period) log.getEntryById("00001000.employee@202601.period");
		assertEquals("January 2026", period.getDescription());
		// The parent is the entry named by the part of the period id before "@".
		assertEquals("Anna Schmidt", period.getParent().getDescription());
		// the period's document carries the metainfo's table types
		assertSame(period.getMetainfo().getNode(), period.getRoot().getOwnerDocument().getUserData("metainfo"));

		// a period whose employee entry is missing has no parent
		assertNull(log.getEntryById("00002000.employee@202601.period").getParent());
		// Releases the archive file.
		log.close();

		// a file that is no ZIP archive has no entries (the runner then finds no metainfo)
		assertEquals(0, new LogData(folder.newFile("plain.log").getPath()).getEntriesByType(null).length);
	}
}
