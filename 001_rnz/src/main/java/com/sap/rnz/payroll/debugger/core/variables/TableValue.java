/*
 * Models a table as a debugger value with two child variables, a columns list and a rows list,
 * plus a header-line list kept in a field rather than among the children. String inputs are split
 * by getTokens using the constructor's separator, then passed to the List overloads, which replace
 * the columns or header contents or append an indexed row.
 */
package com.sap.rnz.payroll.debugger.core.variables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.model.IDebugTarget;

public class TableValue extends Value
{
	String m_name;
	String m_separator;
	Variable m_headerLineVariable;
	
	/**
	 * Splits at each delimiter occurrence and trims every piece, keeping empty ones; "a; b;" with
	 * ";" yields [a, b, ""], and an empty input yields a single empty string.
	 */
	public static List getTokens(String input, String delimiter)
	{
		List v = new ArrayList();

		for (int i=0; i<=input.length(); i++)
		{
			int i0 = i;
			i = input.indexOf(delimiter, i0);
			v.add(input.substring(i0, (i != -1 ? i : input.length())).trim());

			if (i == -1)
				break;

			// Skips the delimiter's remaining characters, because the loop increment supplies the
			// last one; with "||" this adds one and i++ adds another.
			i += Math.max(0, delimiter.length() - 1);
		}
		
		return v;
	}

	public TableValue(String name, String separator, IDebugTarget debugTarget)
	{
		super(Name.Table, debugTarget);
		
		m_name = name;
		m_separator = separator;
		
		addVariable(new Variable(Name.Columns, new ListValue(Name.Header, null, getDebugTarget())));
		// The header line is held only in this field and not added as a child, so clear leaves it
		// untouched.
		m_headerLineVariable = new Variable(Name.Line, new ListValue(Name.Header, null, getDebugTarget()));
		addVariable(new Variable(Name.Rows, new ListValue(Name.Content, null, getDebugTarget())));
	}

	public String getName()
	{
		return m_name;
	}

	@Override
	public String getValueString()
	{
		// Produces text such as [name=T, columns=3, rows=2] from the sizes of the two child lists.
		StringBuffer sb = new StringBuffer();
		sb.append("[name=");
		sb.append(m_name);
		sb.append(", columns=");
		sb.append(getColumnsValue().getNumberOfVariables());
		sb.append(", rows=");
		sb.append(getRowsValue().getNumberOfVariables());
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public void clear()
	{
		getColumnsValue().clear();
		getRowsValue().clear();
	}
	
	public void setColumns(String columns)
	{
		setColumns(getTokens(columns, m_separator));
	}
	
	public void setHeaderLine(String headerLine)
	{
		setHeaderLine(getTokens(headerLine, m_separator));
	}
	
	public void addRow(String row)
	{
		addRow(getTokens(row, m_separator));
	}
	
	public void setColumns(List columns)
	{
		getColumnsValue().clear();
		getColumnsValue().addVariables(columns);
	}
	
	public void setHeaderLine(List row)
	{
		getHeaderLineValue().clear();
		getHeaderLineValue().addVariables(row);
	}
	
	public void addRow(List row)
	{
		ListValue value = new ListValue(Name.Row, row, getDebugTarget());
		// The row is named by the count before adding, so the first row is [0] and the second [1].
		getRowsValue().addVariable(new Variable("[" + getRowsValue().getNumberOfVariables() + "]", value));
	}
	
	/**
	 * Equality rests on the superclass check and the table name only; columns and rows are not
	 * compared.
	 */
	public boolean equals(Object object)
	{
		if (!super.equals(object))
			return false;
		
		if (!(object instanceof TableValue))
			return false;
		
		TableValue value = (TableValue)object;
		
		if (!m_name.equals(value.m_name))
			return false;
		
		return true;
	}
	
	public Variable getColumnsVariable()
	{
		return (Variable)getVariable(Name.Columns);
	}
	
	public Variable getHeaderLineVariable()
	{
		return m_headerLineVariable;
	}
	
	public Variable getRowsVariable()
	{
		return (Variable)getVariable(Name.Rows);
	}
	
	public ListValue getColumnsValue()
	{
		return (ListValue)getColumnsVariable().getValue();
	}
	
	public ListValue getHeaderLineValue()
	{
		return (m_headerLineVariable == null ? null : (ListValue)m_headerLineVariable.getValue());
	}

	public ListValue getRowsValue()
	{
		return (ListValue)getRowsVariable().getValue();
	}
	
	public static interface Name
	{
		String Table = "Table";
		String Header = "Header";
		String Content = "Content";
		String Column = "column";
		String Line = "line";
		String Row = "row";
		String Columns = "columns";
		String Rows = "rows";
	}																				
}
