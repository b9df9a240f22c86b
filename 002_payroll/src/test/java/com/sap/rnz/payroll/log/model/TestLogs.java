package com.sap.rnz.payroll.log.model;

import com.sap.rnz.model.IElement;
import com.sap.rnz.payroll.log.LogData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes payroll log files (a zip of XML entries, as LogData reads them) with
 * one employee and one period.
 */
public class TestLogs
{
	/**
	 * A period of schema X000: PIT processes rule X013 for the wage type, a
	 * commented COPY is skipped, PRINT prints IT, COPY copies sub-schema X001
	 * (the sub-schema follows its COPY line as the next sibling), EXIT ends X000.
	 */
	public static String period(String wageType)
	{
		// wageType goes into the XML unescaped, so it must hold no quote, '<' or '&'. It is also
		// the first field of every table line, so period("1000") gives the line "1000|10.00".
		return "<period id=\"P1\" description=\"01.2007\">"
			+ "<Schema name=\"X000\">"
			+ "<Function name=\"PIT\">"
			+ table("input", "IT", "1000|10.00")
			+ "<WageType name=\"" + wageType + "\">"
			+ "<Rule name=\"X013\">"
			+ "<Operation name=\"ADDWT\">" + table("output", "IT", wageType + "|10.00") + "</Operation>"
			+ "<Operation name=\"NEXTR\"/>"
			+ "</Rule>"
			+ "</WageType>"
			+ table("output", "IT", wageType + "|10.00")
			+ "</Function>"
			+ "<Function name=\"COPY\" comment=\"true\"/>"
			+ "<Function name=\"PRINT\">" + table("input", "IT", wageType + "|10.00") + "</Function>"
			+ "<Function name=\"COPY\" param1=\"X001\"/>"
			+ "<Schema name=\"X001\"><Function name=\"WPBP\"/></Schema>"
			+ "<Function name=\"EXIT\"/>"
			+ "</Schema>"
			+ "</period>";
	}
	
	/**
	 * type is the element name (input or output) and name the table. For example, table("input",
	 * "IT", "1000|10.00") gives <input
	 * type="IT"><header>WT|AMOUNT</header><line>1000|10.00</line></input>.
	 */
	static String table(String type, String name, String line)
	{
		return "<" + type + " type=\"" + name + "\"><header>WT|AMOUNT</header><line>" + line + "</line></" + type + ">";
	}
	
	/**
	 * The period entry is named after the ids E1 and P1, which the employee entry and period()
	 * also use.
	 */
	public static LogData write(File dir, String name, String period) throws IOException
	{
		File file = new File(dir, name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		try
		{
			put(zip, "1.metainfo", "<metainfo id=\"T01.100\" version=\"1\" country=\"99\"/>");
			put(zip, "E1.employee", "<employee id=\"E1\" description=\"Test Employee\" valid=\"true\"/>");
			put(zip, "E1.employee@P1.period", period);
		}
		finally
		{
			// LogData is made only after the stream is closed, because closing writes the zip's
			// central directory.
			zip.close();
		}
		return new LogData(file.getPath());
	}
	
	static void put(ZipOutputStream zip, String id, String xml) throws IOException
	{
		zip.putNextEntry(new ZipEntry(id));
		zip.write(xml.getBytes("UTF-8"));
		zip.closeEntry();
	}
	
	/**
	 * @return the period of the model: root / employee / period
	 */
	public static IElement getPeriod(LogModel model)
	{
		// Only the first child is taken at each level, so with more employees or periods the rest
		// are never reached.
		return model.getRoot().getChildren().get(0).getChildren().get(0);
	}
	
	/**
	 * @return the first element of the type and name below the element, null if none
	 */
	public static IElement find(IElement element, String type, String name)
	{
		// The search is depth first: a child is tested before its own children and before its
		// later siblings. The element itself is never matched, and type and name must not be null.
		for (IElement child : element.getChildren())
		{
			if (type.equals(child.getType()) && name.equals(child.getName()))
				return child;
			IElement found = find(child, type, name);
			if (found != null)
				return found;
		}
		return null;
	}
}
