package com.sap.rnz.payroll.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payroll.debugger.LogRangeComparator.LogNode;
import com.sap.rnz.payroll.debugger.log.LogData;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payrollconfigurator.compare.RangeDiffNode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.jface.resource.ImageRegistry;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Comparing two payroll logs as the payroll log diff view does: the nodes of two periods
 * (LogRangeComparator) lined up by RangeDiffNode.
 */
public class LogComparisonTest
{
	@BeforeClass
	public static void plugin()
	{
		// LogRangeComparator takes its images from the plug-in (none without a workbench), and
		// RangeDifferencer asks the compare plug-in which differencer to use
		if (CompareUIPlugin.getDefault() == null)
			new CompareUIPlugin();
		// The anonymous subclass is expected to become the default plug-in. It answers no image
		// registry because there is no workbench to make one, so nodes carry no images.
		if (DebuggerPlugin.getDefault() == null)
			new DebuggerPlugin() {
				public ImageRegistry getImageRegistry()
				{
					return null;
				}
			};
	}

	/**
	 * Returns the root element of employee 00001000's period 202601, taken from a log file in the
	 * test resources.
	 */
	static Element period(String log)
	{
		LogData data = new LogData(LogComparisonTest.class.getResource("/payroll-logs/" + log).getPath());
		return ((LogData.Period) data.getEntryById("00001000.employee@202601.period")).getRoot();
	}

	/**
	 * The boolean only tells this overload apart from the file variant. The text is parsed as
	 * UTF-8 XML, and its document element is returned.
	 */
	static Element period(String xml, boolean unused) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/** the diff as the view builds it: the nodes below each period, compared by type and name */
	static RangeDiffNode diff(Element left, Element right)
	{
		// Element 0 of a comparator over the root is the period node. The comparators built from
		// that node list it first, then the nodes below it in document order.
		LogNode l = (LogNode) new LogRangeComparator(left).get(0);
		LogNode r = (LogNode) new LogRangeComparator(right).get(0);
		return new RangeDiffNode(new LogRangeComparator(l, false), new LogRangeComparator(r, false));
	}

	@Test
	public void theDiffOfTwoLogsFindsTheChangedWageType() throws Exception
	{
		RangeDiffNode diff = diff(period("zde0-202601.log"), period("zde0-202601-bonus200.log"));

		// both runs took the same course ...
		RangeDifference[] ranges = diff.getRanges();
		assertEquals(1, ranges.length);
		assertEquals(RangeDifference.NOCHANGE, ranges[0].kind());

		// ... and the nodes whose data differ (the view's "changed" colour) lead to wage type 1100
		List<String> changed = new ArrayList<String>();
		for (int i = 0; i < diff.getLeft().getRangeCount(); i++) {
			LogNode left = (LogNode) diff.getLeft().get(i);
			// With true, the nodes' data count as well. With false, only type and name count, as
			// the next test shows.
			if (!left.equals((LogNode) diff.getRight().get(i), true))
				changed.add(left.getType() + " " + left.getName());
		}
		// A period is named "(id) description", a function by name and parameters, and an
		// operation as "group.variant.name".
		assertEquals(Arrays.asList("Period (202601) January 2026", "Schema ZDE0", "Function P0008", "Function PIT(ZDE1,P01)",
				"WageType 1100", "Rule ZDE1", "Operation 3.>.ADDWT"), changed);
	}

	/**
	 * Builds a one-schema period; two calls differ only in the wage type that PIT processes.
	 * comment='true' puts the "* " mark on COPY's name.
	 */
	static String pit(String wageType)
	{
		return "<Period id='1'><Schema name='ZDE0'><Function name='COPY' comment='true' param1='X000'/>"
				+ "<Function name='PIT' param1='ZDE1'><WageType name='" + wageType + "'><Rule name='ZDE1'>"
				+ "<Operation name='AMT?0' group='3'/><Operation name='ADDWT' param1='/101' group='3' variant='&gt;'/>"
				+ "</Rule></WageType></Function></Schema></Period>";
	}

	@Test
	public void nodesAreComparedByTypeAndNameAndRulesAndOperationsByTheirWageType() throws Exception
	{
		RangeDiffNode diff = diff(period(pit("1100"), true), period(pit("9000"), true));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < diff.getLeft().getRangeCount(); i++)
			names.add(((LogNode) diff.getLeft().get(i)).getName());
		// a commented function is marked, an operation is named after its group and variant (blank without one)
		assertEquals(Arrays.asList("(1) ", "ZDE0", "* COPY(X000)", "PIT(ZDE1)", "1100", "ZDE1", "3..AMT?0", "3.>.ADDWT"), names);

		// the wage type processed in one log only and its rule and operations form one changed range
		RangeDifference[] ranges = diff.getRanges();
		// There are eight nodes. Period, Schema, COPY and PIT (0 to 3) match. The wage type, its
		// rule and both operations form one CHANGE range from index 4, four long on each side.
		assertEquals(2, ranges.length);
		assertEquals(RangeDifference.NOCHANGE, ranges[0].kind());
		assertEquals(4, ranges[0].leftLength());
		assertEquals(RangeDifference.CHANGE, ranges[1].kind());
		assertEquals(4, ranges[1].leftStart());
		assertEquals(4, ranges[1].rightLength());

		// the same rule under the same wage type is the same node, whatever the operations did
		LogNode rule = (LogNode) diff.getLeft().get(5);
		// Index 5 is the rule in both comparators. Swapping AMT?0 for NUM?0 changes an operation
		// below the rule, not the rule's type or name.
		LogNode other = (LogNode) new LogRangeComparator(period(pit("1100").replace("AMT?0", "NUM?0"), true)).get(5);
		assertTrue(rule.equals(other, false));
		assertFalse(rule.equals(other, true));
	}

	@Test
	public void tableRowsAreMatchedOnTheirKeyColumns() throws Exception
	{
		// without key columns for a table (tables.properties) all its columns are keys: the output IT of
		// ZDE1's PIT is the same in both logs, the row of /101 with the other amount is a changed range
		List left = LogTable.getTablesFromNode(last(period("zde0-202601.log")), new String[] { "output" }, null);
		List right = LogTable.getTablesFromNode(last(period("zde0-202601-bonus200.log")), new String[] { "output" }, null);
		RangeDifference[] it = new RangeDiffNode(new TableRangeComparator((LogTable) left.get(0)),
				new TableRangeComparator((LogTable) right.get(0))).getRanges();
		assertEquals(1, it.length);
		assertEquals(RangeDifference.NOCHANGE, it[0].kind());
		// OT holds /101, whose amount differs between the two logs, so its row is one CHANGE
		// range.
		RangeDifference[] ot = new RangeDiffNode(new TableRangeComparator((LogTable) left.get(1)),
				new TableRangeComparator((LogTable) right.get(1))).getRanges();
		assertEquals(1, ot.length);
		assertEquals(RangeDifference.CHANGE, ot[0].kind());
	}

	/**
	 * Returns the last Function element in document order; in the example logs this is PIT with
	 * ZDE1.
	 */
	static Element last(Element period)
	{
		NodeList functions = period.getElementsByTagName("Function");
		return (Element) functions.item(functions.getLength() - 1);
	}
}
