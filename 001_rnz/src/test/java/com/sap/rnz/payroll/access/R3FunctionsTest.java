/*
 * Reads and writes payroll configuration through R3Functions on a connection logged on as PAYROLL.
 * It covers the objects, wage type texts and wage types of one country, the rule tree of grouping
 * 99, and processing classes. Writes are checked by reading them back through a fresh R3Functions
 * on the same connection. A check-only call and refused changes must leave the data as it was.
 * Each test opens its connection in logon and closes it in disconnect.
 */
package com.sap.rnz.payroll.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.payroll.exception.PayrollToolsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * R3Functions against the stand-in R/3 and its sample data (international '99',
 * common '*' and Germany 'DE' = country grouping 01).
 */
public class R3FunctionsTest
{
	private R3Connection connection;
	private R3Functions functions;

	@Before
	public void logon() throws Exception
	{
		connection = new R3Connection("R3FunctionsTest");
		// The logon is a list of name/value pairs: client, user, password, language, application
		// server host and system number.
		connection.login(new String[][] { { "client", "100" }, { "user", "PAYROLL" }, { "passwd", "payroll" }, { "lang", "EN" },
				{ "ashost", "localhost" }, { "sysnr", "00" } });
		functions = new R3Functions(connection, "EN");
	}

	@After
	public void disconnect()
	{
		connection.disconnect();
	}

	/**
	 * Objects come back as String arrays with the type at index 1 and the name at index 2. names
	 * keeps, in list order, the names of one type; for example, type SCHE in the DE list gives
	 * [ZDE0].
	 */
	private static List<String> names(List objects, String type)
	{
		List<String> names = new ArrayList<String>();
		for (Iterator it = objects.iterator(); it.hasNext();)
		{
			String[] object = (String[]) it.next();
			if (object[1].equals(type))
				names.add(object[2]);
		}
		return names;
	}

	@Test
	public void readsTheObjectsOfOneCountry() throws Exception
	{
		List objects = functions.getObjectsByCountry("DE");
		assertEquals(Arrays.asList("ZDE0"), names(objects, "SCHE"));
		assertEquals(Arrays.asList("ZDE1"), names(objects, "CYCL"));
		assertEquals(Arrays.asList("P0008"), names(objects, "FUNC"));

		Map texts = functions.getWageTypeDescriptions("DE");
		assertEquals("Standard salary", texts.get("1000"));
		// Wage type /001 is absent from the DE texts but present in those of grouping 99.
		assertFalse(texts.containsKey("/001"));
		assertTrue(functions.getWageTypeDescriptions("99").containsKey("/001"));

		List<String[]> wageTypes = new ArrayList<String[]>();
		List<String[]> averages = new ArrayList<String[]>();
		// getWageTypes fills the two lists passed in instead of returning them; for wage type 1000
		// it adds two wage type rows and no averages.
		functions.getWageTypes("DE", "1000", wageTypes, averages, false);
		assertEquals(2, wageTypes.size());
		assertTrue(averages.isEmpty());
	}

	@Test
	public void rulesAreTreesOfDecisionsAndVariants() throws Exception
	{
		List<String> nodes = new ArrayList<String>();
		// Values 2, 6 and 10 of each DataSet are joined with blanks, in iterator order, so an
		// empty value 10 leaves a trailing blank, as in "01 X010 ".
		for (Iterator it = functions.getRulesByCountry("99", "EN"); it.hasNext();)
		{
			DataSet node = (DataSet) it.next();
			nodes.add(node.getValue(2) + " " + node.getValue(6) + " " + node.getValue(10));
		}
		assertEquals(Arrays.asList("01 X010 ", "02 * ", "03 **** ", "04 NUM?0 D", "05 = ", "06 ZERO= NRA ", "05 > ", "06 ADDWT * "), nodes);
	}

	@Test
	public void aWriteIsReadBack() throws Exception
	{
		// The last argument false makes the call change data; the refusal test shows that true
		// only checks.
		functions.createProcessingClass("DE", "05", "Test class", false);
		functions.setProcessingClass("DE", "05", "Test class", new Vector<String>(Arrays.asList("1", "2")),
				new Vector<String>(Arrays.asList("One", "Two")), false);
		List<String> values = new ArrayList<String>();
		// A new R3Functions reads the rows back, so the result does not rely on state held by the
		// instance that wrote.
		for (Iterator it = new R3Functions(connection, "EN").getAttributesInformation("DE", true).iterator(); it.hasNext();)
		{
			String[] row = (String[]) it.next();
			// Each row holds the class number at index 0 and its name, value and text at 1 to 3,
			// one row per value, so two values give two rows.
			if (row[0].equals("05"))
				values.add(row[1] + ":" + row[2] + ":" + row[3]);
		}
		assertEquals(Arrays.asList("Test class:1:One", "Test class:2:Two"), values);
	}

	@Test
	public void checksAndRefusalsChangeNothing() throws Exception
	{
		functions.createProcessingClass("DE", "06", "Checked only", true);
		try
		{
			// The class was only checked with true, so it does not exist and setting its values is
			// refused.
			functions.setProcessingClass("DE", "06", "Checked only", new Vector(), new Vector(), false);
			fail("a checked processing class was created");
		}
		catch (PayrollToolsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
		try
		{
			// Class 01 cannot be deleted while wage type 1000 still uses it.
			functions.deleteProcessingClass("DE", "01", false);
			fail("a processing class in use was deleted");
		}
		catch (PayrollToolsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("still used by wage type 1000"));
		}
		// After both refusals the first attribute row is still class 01, so neither call removed
		// anything.
		assertEquals("01", ((String[]) functions.getAttributesInformation("DE", true).get(0))[0]);
	}
}
