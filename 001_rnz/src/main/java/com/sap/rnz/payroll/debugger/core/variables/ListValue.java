/*
 * Wraps a java.util.List as a debug value whose children are one Variable per element, named
 * "[0]", "[1]" and so on in iteration order. An element that is itself a List becomes a nested
 * ListValue, so a list of lists expands level by level; any other element becomes an ObjectValue.
 * The children live in the map inherited from Value, and getVariable(int) finds one by rebuilding
 * its bracketed name.
 */
package com.sap.rnz.payroll.debugger.core.variables;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.model.IDebugTarget;

public class ListValue extends Value
{
	public ListValue(String type, List value, IDebugTarget debugTarget)
	{
		this(type, value, debugTarget, null);
	}

	public ListValue(String type, List value, IDebugTarget debugTarget, Comparator comparator)
	{
		super(type, debugTarget, comparator);

		if (value != null)
			addVariables(value);
	}

	@Override
	public String getValueString()
	{
		StringBuffer sb = new StringBuffer();
		// Shows only the count of child variables, e.g. "[size=3]", never the elements themselves.
		sb.append("[size=");
		sb.append(getNumberOfVariables());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Names restart at [0] on each call, so a second call updates existing children by index
	 * through Value.addVariable rather than appending: adding [a,b] and then [c] leaves [0]=c and
	 * [1]=b.
	 */
	public void addVariables(List list)
	{
		Iterator it = list.iterator();
		int n = 0;
		
		Value value = null;

		while (it.hasNext())
		{
			Object o = it.next();
			
			// Nested lists use the constructor without a comparator, so their children keep
			// insertion order.
			if (o instanceof List)
				value = new ListValue("List", (List) o, getDebugTarget());
			else
				value = new ObjectValue("Object", o, getDebugTarget());

			addVariable(new Variable("[" + n + "]", value));
			n++;
		}
	}
	
	public Variable getVariable(int index)
	{
		return (Variable)(m_variables != null ? m_variables.get("[" + index + "]") : null);
	}

	public boolean equals(Object object)
	{
		// Value.equals compares the child maps; here the other object only has to be a ListValue
		// as well.
		if (!super.equals(object))
			return false;

		if (!(object instanceof ListValue))
			return false;

		return true;
	}
	
	public int compare(Object o)
	{
		return 0;
	}
}
