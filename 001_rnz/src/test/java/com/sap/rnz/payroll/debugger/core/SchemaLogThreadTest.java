/*
 * Drives the debug model for a schema run recorded in a payroll log file, without a workbench. A
 * SchemaLogDebugTarget built on a proxy launch exposes one SchemaLogThread for an employee's
 * period. stepInto walks the log node by node, and at each stop the stack frames, innermost first,
 * give the schemas and rule around the current node. The tests check the step order and nesting,
 * the IT table seen as a frame variable, and computeStackFrames for a node several schemas down.
 */
package com.sap.rnz.payroll.debugger.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payroll.debugger.core.variables.TableValue;
import com.sap.rnz.payroll.debugger.log.LogData;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IVariable;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Debugging a schema run from the example log zde0-202601.log (schema ZDE0 of the generated DE project),
 * without a workbench: no breakpoints and no source locator.
 */
public class SchemaLogThreadTest
{
	/**
	 * DebugPlugin is created only if none exists yet, since the debug elements send their events
	 * through it.
	 */
	@BeforeClass
	public static void debugCore()
	{
		// the debug events go to DebugPlugin's (here empty) listener list
		if (DebugPlugin.getDefault() == null)
			new DebugPlugin();
	}

	static LogData.Period period(String log, String employee)
	{
		LogData data = new LogData(SchemaLogThreadTest.class.getResource("/payroll-logs/" + log).getPath());
		return (LogData.Period) data.getEntryById(employee + ".employee@202601.period");
	}

	static SchemaLogDebugTarget target(LogData.Period period) throws Exception
	{
		// A dynamic proxy implements ILaunch and answers every call of the target with false or
		// null.
		ILaunch launch = (ILaunch) Proxy.newProxyInstance(ILaunch.class.getClassLoader(), new Class[] { ILaunch.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						// A boolean method must not get null, because a proxy returning null for a
						// primitive return type throws NullPointerException at the caller.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
		return new SchemaLogDebugTarget(launch, period, "test", "DE", true, false, null, false) {
			protected void initializeBreakpoints()
			{
				// no breakpoint manager without a workspace
			}
		};
	}

	/**
	 * Builds a text such as "Schema X000 < Schema ZDE0: Function BLOCK" from the frame names,
	 * innermost first, and the tag and name attribute of the top frame's current node.
	 */
	static String frames(SchemaLogThread thread) throws Exception
	{
		StringBuffer text = new StringBuffer();
		IStackFrame[] frames = thread.getStackFrames();
		for (int i = 0; i < frames.length; i++)
			text.append(i == 0 ? "" : " < ").append(frames[i].getName());
		Element current = (Element) ((RnzStackFrame) frames[0]).getCurrNode();
		return text.append(": ").append(current.getTagName()).append(" ").append(current.getAttribute("name")).toString();
	}

	@Test
	public void stackFramesFollowTheSchemaFunctionRuleNestingOfTheLog() throws Exception
	{
		SchemaLogDebugTarget target = target(period("zde0-202601.log", "00001000"));
		SchemaLogThread thread = (SchemaLogThread) target.getThreads()[0];
		assertEquals("Period: January 2026 for Anna Schmidt", thread.getName());

		List<String> steps = new ArrayList<String>();
		IVariable table = null;
		// Each pass records the position before stepping, and the loop ends once stepInto has
		// passed the last node and the thread reports terminated.
		while (!thread.isTerminated()) {
			steps.add(frames(thread));
			IStackFrame top = thread.getTopStackFrame();
			// The table == null test keeps the IT variable of the first Rule frame reached.
			if (table == null && top.getName().startsWith("Rule"))
				table = ((RnzStackFrame) top).getVariable("IT");
			thread.stepInto();
		}
		assertEquals(java.util.Arrays.asList(
				"Schema ZDE0: Function COPY",
				"Schema X000 < Schema ZDE0: Function BLOCK",
				"Schema X000 < Schema ZDE0: Function COPY",
				"Schema XIN0 < Schema X000 < Schema ZDE0: Function WPBP",
				"Schema XIN0 < Schema X000 < Schema ZDE0: Function SETCU",
				"Schema X000 < Schema ZDE0: Function PIT",
				"Schema X000 < Schema ZDE0: Function BLOCK",
				"Schema ZDE0: Function P0008",
				"Schema ZDE0: Function PIT",
				"Rule ZDE1(1100) < Schema ZDE0: Operation AMT?0",
				"Rule ZDE1(1100) < Schema ZDE0: Operation NUM=1",
				"Rule ZDE1(1100) < Schema ZDE0: Operation ADDWT"), steps);
		// Stepping past the last node of the only thread also terminates the target.
		assertTrue(target.isTerminated());

		// the input table of PIT is a variable of the frame: 2 wage types in 6 columns
		TableValue it = (TableValue) table.getValue();
		assertEquals("IT", it.getName());
		// Columns and rows of a TableValue are counted as the variables of its columns and rows
		// values: 6 columns and 2 rows here.
		assertEquals(6, it.getColumnsValue().getNumberOfVariables());
		assertEquals(2, it.getRowsValue().getNumberOfVariables());
	}

	@Test
	public void framesOfAPositionSeveralSchemasDownAreInnermostFirst() throws Exception
	{
		LogData.Period period = period("zde0-202601.log", "00001000");
		SchemaLogThread thread = (SchemaLogThread) target(period).getThreads()[0];
		NodeList functions = period.getRoot().getElementsByTagName("Function");
		Element wpbp = null;
		// The loop has no bound and stops at the first WPBP function; without one, item would
		// return null and getAttribute would throw NullPointerException.
		for (int i = 0; wpbp == null; i++)
			if ("WPBP".equals(((Element) functions.item(i)).getAttribute("name")))
				wpbp = (Element) functions.item(i);

		List<String> names = new ArrayList<String>();
		// computeStackFrames takes any node, not only the current one, and returns the frames
		// innermost first.
		for (Object frame : thread.computeStackFrames(wpbp))
			names.add(((IStackFrame) frame).getName());
		assertEquals(java.util.Arrays.asList("Schema XIN0", "Schema X000", "Schema ZDE0"), names);
	}
}
