/*
 * Named debug variable that keeps its current and previous IValue and records when its value last
 * changed. setValue moves the current value to previous and calls onChanged only when the new
 * value differs by identity and by equals(); onChanged stamps m_lastChangeIndex with the suspend
 * count and notifies registered Listeners. hasValueChanged tests that stamp against the counters
 * from DebugElement. clone gives a copy without listeners, which Value.addVariable uses when asked
 * to clone.
 */
package com.sap.rnz.payroll.debugger.core.variables;

import com.sap.rnz.payroll.debugger.core.DebugElement;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;

public class Variable extends DebugElement implements IVariable, Cloneable
{
	String m_type;
	String m_name;
	IValue m_currentValue;
	IValue m_previousValue;
	
	List m_listeners;
	
	/**
	 * -1 means no change has been recorded, so hasValueChanged stays false.
	 */
	protected int m_lastChangeIndex = -1;	// index of suspension when value changed
	
	public Variable(String name, Value value)
	{
		// The type name is taken from the value.
		this(value.m_type, name, value.getDebugTarget());
		m_currentValue = value;
	}

	public Variable(String type, String name, IDebugTarget debugTarget)
	{
		super(debugTarget);
		m_type = type;
		m_name = name;
	}

	// IVariable
	public IValue getValue()
	{
		return m_currentValue;
	}

	public String getName()
	{
		return m_name;
	}

	public String getReferenceTypeName()
	{
		return m_type;
	}

	public boolean hasValueChanged()
	{
		if (m_lastChangeIndex == -1)
			return false;
		
		// True when the stamp lies between getCurrentAccessedCount() and getSuspendCount(), both
		// inclusive: with counts 3 and 5 a stamp of 4 is true and a stamp of 2 is false.
		if (getCurrentAccessedCount() <= m_lastChangeIndex && m_lastChangeIndex <= getSuspendCount())
			return true;
		
		return false;
	}

	/**
	 * Expressions are ignored; supportsValueModification reports false.
	 */
	public void setValue(String expression)
	{
	}

	public void setValue(IValue value)
	{
		m_previousValue = m_currentValue;
		m_currentValue = value;

		// onChanged() is called only if the new value is neither the same object
		// as the previous one nor equal to it

		if (m_currentValue != m_previousValue)
		{
			// A move from null to a value, or from a value to null, counts as a change.
			if (m_currentValue != null && m_previousValue != null)
			{
				if (!m_currentValue.equals(m_previousValue))
					onChanged();
			}
			else
				onChanged();
		}
	}

	public boolean supportsValueModification()
	{
		return false;
	}

	public boolean verifyValue(String expression)
	{
		return false;
	}

	public boolean verifyValue(IValue value)
	{
		return false;
	}

	public IValue getPreviousValue()
	{
		return m_previousValue;
	}

	public synchronized void addListener(Listener listener)
	{
		if (m_listeners == null)
			m_listeners = new ArrayList();
		m_listeners.add(listener);
	}

	public synchronized void removeListener(Listener listener)
	{
		if (m_listeners != null)
			m_listeners.remove(listener);
	}

	public void onChanged()
	{
		// The change is stamped even when nobody listens.
		m_lastChangeIndex = getSuspendCount();
		if ((m_listeners == null) || (m_listeners.size() == 0))
			return;
		// Listeners are notified from a snapshot array, so a listener that adds or removes
		// listeners does not change the loop it runs in.
		Object[] l = m_listeners.toArray();
		for (int i=0; i < l.length; i++)
			((Listener)l[i]).onChanged(this, m_currentValue, m_previousValue);
	}

	public Object clone() throws CloneNotSupportedException
	{
		Variable v = (Variable)super.clone();
		// The copy starts with no listeners, so its changes never reach listeners registered on
		// the original.
		v.m_listeners = null;
		return v;
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return false;
		
		if (this == object)
			return true;
		
		if (!(object instanceof Variable))
			return false;
		
		Variable value = (Variable)object;
		
		// Name and type must match before the values are compared.
		if (!m_name.equals(value.m_name))
			return false;

		if (!m_type.equals(value.m_type))
			return false;

		if (m_currentValue == value.m_currentValue)
			return true;
		
		if ((m_currentValue == null) || (value.m_currentValue == null))
			return false;

		if (!m_currentValue.equals(value.m_currentValue))
			return false;

		return true;
	}	

    public Object getAdapter(Class adapter) {
		// Only IDeferredWorkbenchAdapter gets an answer, the static field below; any other adapter
		// type gets null.
		if (adapter.equals(IDeferredWorkbenchAdapter.class)) {
			return fVariableLogicalStructureAdapter;
		}
		return null;
	}
	
	protected static IDeferredWorkbenchAdapter fVariableLogicalStructureAdapter= null; // 3.3 has no DeferredVariableLogicalStructure: its viewers take a variable's children from the debug UI's adapter factory (VariableContentProvider) when getAdapter gives null

	/**
	 * Called with the variable, its new value and its previous value after each change that
	 * setValue detects.
	 */
	public static interface Listener extends EventListener
	{
		public void onChanged(Variable variable, IValue currentValue, IValue previousValue);
	}
}
