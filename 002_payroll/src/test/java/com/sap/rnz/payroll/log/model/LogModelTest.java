/*
 * Writes test logs through TestLogs into a temporary folder, one period with a given wage type
 * each, and opens them as LogModel. The tests then look up elements by type and name and check the
 * rules of com.sap.rnz.model on these models. They cover filtered Position moves, hierarchy ids
 * and the comparators in Elements, the table history of an element, LogRangeComparator between two
 * logs that differ only in the wage type, and the names of Function nodes. Every opened model is
 * recorded and freed after each test.
 */
package com.sap.rnz.payroll.log.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.model.ElementDifference;
import com.sap.rnz.model.Elements;
import com.sap.rnz.model.IElement;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.log.LogTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The rules of the element model (com.sap.rnz.model) on the model of a log.
 */
public class LogModelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * JUnit creates a new instance per test, so this list holds only the models of the running
	 * test.
	 */
	List<LogModel> models = new ArrayList<LogModel>();
	
	/**
	 * Writes the log under the given name with a period for the wage type, then records the model
	 * so close can free it.
	 */
	LogModel open(String name, String wageType) throws Exception
	{
		LogModel model = new LogModel(TestLogs.write(folder.getRoot(), name, TestLogs.period(wageType)));
		models.add(model);
		return model;
	}
	
	/**
	 * Runs after every test, failed ones included.
	 */
	@After
	public void close()
	{
		for (LogModel model : models)
			model.free();
	}
	
	@Test
	public void positionMovesToTheNextSiblingTheFilterDoesNotSkip() throws Exception
	{
		IElement period = TestLogs.getPeriod(open("a.log", "1000"));
		IElement pit = TestLogs.find(period, "Function", "PIT");
		IElement print = TestLogs.find(period, "Function", "PRINT");
		
		Position position = new Position(pit);
		// The filter skips commented elements.
		position.setFilter(new Position.Filter() {
			public boolean skip(IElement element) {
				return element.getProperty(LogModel.Property.Comment) != null;
			}
		});
		// next moves to the following sibling and does not enter PIT's children. From PIT it
		// therefore lands on PRINT.
		position.next();
		assertSame(print, position.getElement());
		// EXIT has no following sibling, so next leaves the position empty.
		position.setElement(TestLogs.find(period, "Function", "EXIT"));
		position.next();
		assertNull(position.getElement());
		
		// the last operation of the rule is skipped: nothing follows ADDWT
		position = new Position(TestLogs.find(period, "Operation", "ADDWT"));
		// Here the filter skips NEXTR.
		position.setFilter(new Position.Filter() {
			public boolean skip(IElement element) {
				return element.getName().startsWith("NEXTR");
			}
		});
		// NEXTR is ADDWT's only following sibling. Once it is skipped, nothing is left.
		position.next();
		assertNull(position.getElement());
	}
	
	@Test
	public void hierarchyIdsOrderElementsParentsFirst() throws Exception
	{
		IElement period = TestLogs.getPeriod(open("a.log", "1000"));
		IElement pit = TestLogs.find(period, "Function", "PIT");
		IElement addwt = TestLogs.find(period, "Operation", "ADDWT");
		IElement print = TestLogs.find(period, "Function", "PRINT");
		
		// An id holds one "/index" segment per level. ADDWT sits two levels below PIT, and at
		// every level it is the first child.
		assertEquals("/0/0/0/0", Elements.getHierarchyId(pit));
		assertEquals("/0/0/0/0/0/0", Elements.getHierarchyId(addwt));
		assertTrue(Elements.isParentHierarchyId(Elements.getHierarchyId(pit), Elements.getHierarchyId(addwt)));
		// The parent test is strict: an id is not its own parent, and a sibling's descendant is
		// not a child.
		assertFalse(Elements.isParentHierarchyId(Elements.getHierarchyId(addwt), Elements.getHierarchyId(addwt)));
		assertFalse(Elements.isParentHierarchyId(Elements.getHierarchyId(addwt), Elements.getHierarchyId(print)));
		
		// Path order puts a parent before its descendants, and later siblings after them.
		assertTrue(Elements.ElementPathComparator.compare_path(pit, addwt) < 0);
		assertTrue(Elements.ElementPathComparator.compare_path(print, addwt) > 0);
		assertEquals(0, Elements.ElementPathComparator.compare_path(print, print));
		
		// The search starts at the element itself and returns null when no element up the chain
		// has the type.
		assertSame(period, Elements.getParentByType(addwt, LogModel.Type.Period));
		assertSame(period, Elements.getParentByType(period, LogModel.Type.Period));
		assertNull(Elements.getParentByType(period, LogModel.Type.Rule));
		
		// keys of the table registry: by name, then by path with numbers by value
		List<String> keys = Arrays.asList("IT2/-10", "IT/0/10/-20", "IT/0/9/-10", "IT/0/-10", "IT/0/9/-20");
		Collections.sort(keys, new Elements.NameAndPathComparator());
		assertEquals(Arrays.asList("IT/0/-10", "IT/0/9/-20", "IT/0/9/-10", "IT/0/10/-20", "IT2/-10"), keys);
	}
	
	@Test
	public void tableHistoryLeavesOutTheOutputOfAnEnclosingElement() throws Exception
	{
		LogModel model = open("a.log", "1000");
		IElement period = TestLogs.getPeriod(model);
		IElement pit = TestLogs.find(period, "Function", "PIT");
		IElement addwt = TestLogs.find(period, "Operation", "ADDWT");
		IElement print = TestLogs.find(period, "Function", "PRINT");
		
		// ADDWT: its own output, and before it the input of PIT, not the output PIT writes after ADDWT
		LogTable[] history = model.getElementDataHistory(addwt, "IT");
		assertSame(addwt, model.getElementByData(history[0]));
		assertEquals(LogModel.DataType.Output, history[0].getType());
		assertSame(pit, model.getElementByData(history[1]));
		assertEquals(LogModel.DataType.Input, history[1].getType());
		
		// PRINT only reads IT: no current table, its input as previous
		history = model.getElementDataHistory(print, "IT");
		assertNull(history[0]);
		assertSame(print, model.getElementByData(history[1]));
	}
	
	@Test
	public void logsDifferingInOneWageTypeDifferInTheElementsOfThatWageType() throws Exception
	{
		// Compares the period elements of two logs that differ only in the wage type, 1000 against
		// 2000.
		LogRangeComparator left = new LogRangeComparator(TestLogs.getPeriod(open("a.log", "1000")));
		LogRangeComparator right = new LogRangeComparator(TestLogs.getPeriod(open("b.log", "2000")));
		
		// walked parents first, the commented COPY left out, the sub-schema after its COPY
		List<String> names = new ArrayList<String>();
		for (IElement element : left.getElements())
			names.add(element.getName());
		// Elements come parents first. The commented COPY is missing, and X001 follows the COPY
		// that calls it.
		assertEquals(Arrays.asList("X000", "PIT", "X013", "ADDWT", "NEXTR", "PRINT", "COPY", "X001", "WPBP", "EXIT"), names);
		
		// the wage type is in the rule's display name and in the tables of PIT, ADDWT and PRINT
		List<String> changed = Arrays.asList("PIT", "X013", "ADDWT", "PRINT");
		// Equal counts let range i stand for names.get(i) in both logs, which the loop relies on.
		assertEquals(right.getRangeCount(), left.getRangeCount());
		for (int i = 0; i < left.getRangeCount(); i++)
			assertEquals(names.get(i), !changed.contains(names.get(i)), left.rangesEqual(i, right, i));
		// PIT of one log against X013 of the other differs.
		assertFalse(left.rangesEqual(1, right, 2));
		
		// image keys of the differences
		assertEquals("", ElementDifference.valueToString(0));
		assertEquals("Created.Modified.", ElementDifference.valueToString(ElementDifference.Created | ElementDifference.Modified));
	}

	@Test
	public void aFunctionIsNamedWithItsParameters() throws Exception
	{
		// A bare DOM element with name and param1 to param4 is enough for getNodeName. The
		// parameters are appended in parentheses, separated by commas.
		Element function = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(LogModel.Type.Function);
		function.setAttribute("name", "PIT");
		for (int i = 1; i <= 4; i++)
			function.setAttribute("param" + i, "P" + i);
		assertEquals("PIT(P1,P2,P3,P4)", LogModel.getNodeName(function));
	}
}
