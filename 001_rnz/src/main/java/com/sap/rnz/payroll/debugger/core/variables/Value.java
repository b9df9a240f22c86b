/*
 * Base for debug values: it holds a type name and an optional map from child name to IVariable,
 * created on the first add. Without a comparator the map keeps insertion order (LinkedHashMap);
 * with one, a TreeMap sorts children by name. addVariable merges by name: an existing child is
 * given the new value through setValue, which lets Variable detect and record the change, and only
 * a new name is inserted. equals compares the child maps, and subclasses add their own checks on
 * top.
 */
package com.sap.rnz.payroll.debugger.core.variables;

import com.sap.rnz.payroll.debugger.core.DebugElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public abstract class Value extends DebugElement implements IValue
{
	String m_type;
	/**
	 * Null until the first addVariable; every reader treats null as having no children.
	 */
	Map m_variables;
	Comparator m_comparator;
	
	public Value(String type, IDebugTarget debugTarget)
	{
		this(type, debugTarget, null);
	}

	public Value(String type, IDebugTarget debugTarget, Comparator comparator)
	{
		super (debugTarget);
		m_type = type;
		m_comparator = comparator;
	}

	// IValue
	public String getReferenceTypeName()
	{
		return m_type;
	}

	public boolean isAllocated()
	{
		return true;
	}

	public IVariable[] getVariables()
	{
		// Children come back in map order: insertion order, or comparator order on the names.
		return (m_variables != null ? (IVariable[])m_variables.values().toArray(new IVariable[m_variables.size()]) : new IVariable[0]);
	}

	public boolean hasVariables()
	{
		return (m_variables != null ? !m_variables.isEmpty() : false);
	}
	
	public void clear()
	{
		if (m_variables != null)
			m_variables.clear();
	}
	
	public void addVariable(IVariable variable)
	{
		addVariable(variable, false);
	}
	
	public void addVariable(IVariable variable, boolean clone)
	{
		// Locking here means concurrent first adds create only one map; the map itself is a
		// synchronized wrapper.
		synchronized(this)
		{
			if (m_variables == null)
				m_variables = Collections.synchronizedMap(m_comparator == null ? new LinkedHashMap() : new TreeMap(m_comparator));
		}

		try
		{
			// An existing child keeps its identity and its listeners; only its value is replaced.
			IVariable v = getVariable(variable.getName());
			
			if (v != null)
				v.setValue(variable.getValue());
			else
				m_variables.put(variable.getName(), (clone ? ((Variable)variable).clone() : variable));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addVariables(IVariable[] variables, boolean clone)
	{
		for (int i=0; i<variables.length; i++)
			addVariable(variables[i], clone);
	}

	public IVariable getVariable(String name)
	{
		return (m_variables == null ? null : (IVariable)m_variables.get(name));
	}

	public int getNumberOfVariables()
	{
		return (m_variables != null ? m_variables.size() : 0);
	}
	
	public boolean equals(Object object)
	{
		if (object == null)
			return false;
		
		if (this == object)
			return true;
		
		if (!(object instanceof Value))
			return false;
		
		Value value = (Value)object;
		
		// Equal map references, including both null, count as equal.
		if (m_variables == value.m_variables)
			return true;
		
		if ((m_variables == null) || (value.m_variables == null))
			return false;
		
		if (!m_variables.equals(value.m_variables))
			return false;
			
		return true;
	}
	
	/**
	 * Values without a child map rank before those with one, and then by child count, e.g. 2
	 * children against 5 gives -3; ties and objects that are not Values fall back to the
	 * difference of hash codes.
	 */
	public int compare(Object object)
	{
		if (object == null)
            return +1;
		
		if (this == object)
            return 0;
		
		if (object instanceof Value)
		{
			Value value = (Value)object;
			
			// null can be compared with null
			if (m_variables == value.m_variables)
	            return 0;
			
			if (value.m_variables == null)
				return 1;
			
			if (m_variables == null)
				return -1;
			
			int n;
			n = getNumberOfVariables() - value.getNumberOfVariables();

			if (n != 0)
				return n;
		}
		
		return this.hashCode() - object.hashCode();
	}
}
