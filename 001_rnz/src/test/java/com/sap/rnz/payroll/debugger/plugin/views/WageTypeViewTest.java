package com.sap.rnz.payroll.debugger.plugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payroll.debugger.log.LogData;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterParameters;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterProcessor;
import com.sap.rnz.payroll.log.LogTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The wage types that the Wage Type view shows for a function of a log period: one item per row of
 * the function's wage type tables, the columns named by the log's metainfo. (The view's tree itself
 * is built by its jobs, which need the workbench.)
 */
public class WageTypeViewTest
{
	/** The example log's last function of its period (PIT). */
	private static Element lastFunction(LogData data) throws Exception
	{
		Element period = ((LogData.Period) data.getEntryById("00001000.employee@202601.period")).getRoot();
		NodeList functions = period.getElementsByTagName("Function");
		return (Element) functions.item(functions.getLength() - 1);
	}

	@Test
	public void theWageTypesOfAFunctionAreTheRowsOfItsWageTypeTables() throws Exception
	{
		LogData data = new LogData(getClass().getResource("/payroll-logs/zde0-202601.log").getPath());
		Element pit = lastFunction(data);
		assertEquals("ZDE1", pit.getAttribute("param1"));

		// the tables the view reads (its tags and wage type tables)
		List tables = LogTable.getTablesFromNode(pit, new String[] { "input", "output" },
				new String[] { "IT", "OT", "RT", "VAR", "CRT", "LRT", "ORT" });
		List<String> items = new ArrayList<String>();
		WageTypeView.WageType salary = null;
		for (Iterator it = tables.iterator(); it.hasNext();) {
			LogTable table = (LogTable) it.next();
			for (Iterator rows = table.getRows().iterator(); rows.hasNext();) {
				WageTypeView.WageType wageType = new WageTypeView.WageType(table, (LogTable.Row) rows.next());
				items.add(wageType.getName());
				if (salary == null)
					salary = wageType;
			}
		}
		assertEquals(Arrays.asList(
				"input IT: id=1000,rate= ,number=0.00,amount=3000.00 EUR",
				"input IT: id=1100,rate= ,number=0.00,amount=150.00 EUR",
				"output IT: id=1000,rate= ,number=0.00,amount=3000.00 EUR",
				"output OT: id=/101,rate= ,number=1.00,amount=150.00 EUR"), items);

		// a wage type is the same item when id, rate, number and amount agree
		LogTable output = (LogTable) tables.get(1);
		assertEquals(salary, new WageTypeView.WageType(output, output.getRow(0)));
		assertFalse(salary.equals(new WageTypeView.WageType((LogTable) tables.get(0), ((LogTable) tables.get(0)).getRow(1))));
		data.close();
	}

	@Test
	public void anEmptyLineOfATableIsNoRow() throws Exception
	{
		LogData data = new LogData(getClass().getResource("/payroll-logs/zde0-202601.log").getPath());
		Element period = ((LogData.Period) data.getEntryById("00001000.employee@202601.period")).getRoot();
		NodeList outputs = period.getElementsByTagName("output");
		Element output = (Element) outputs.item(outputs.getLength() - 1);
		output.appendChild(period.getOwnerDocument().createElement("line"));

		List tables = LogTable.getTablesFromNode(output.getParentNode(), new String[] { "output" }, null);
		LogTable table = (LogTable) tables.get(tables.size() - 1);
		assertEquals(1, table.getRows().size());
		data.close();
	}

	@Test
	public void theSearchForAnEmptyParameterFindsTheFunctionsWithoutIt() throws Exception
	{
		LogData data = new LogData(getClass().getResource("/payroll-logs/zde0-202601.log").getPath());
		WageTypeView.Function function = new WageTypeView.Function(WageTypeView.XmlHelper.getNodeName(lastFunction(data)), "");
		data.close();

		FilterParameters.Function params = new FilterParameters.Function();
		params.setParamFilter(2, true, FilterParameters.StringOperator.NULL_FUNC_PARAM, "");
		FilterProcessor processor = new FilterProcessor(new FilterParameters(params));
		assertTrue(function.getName(), processor.filterFunction(function, params));
		params.setParamFilter(0, true, FilterParameters.StringOperator.NULL_FUNC_PARAM, "");
		assertFalse(processor.filterFunction(function, params));
		assertEquals("(Search returned 1 of 2 functions)", processor.getFilterMsg());
	}
}
