/*
 * Holds a plain string as a leaf debug value and shows that string unchanged as its value text.
 */
package com.sap.rnz.payroll.debugger.core.variables;

import org.eclipse.debug.core.model.IDebugTarget;

public class StringValue extends Value
{
	String m_value;
	
	public StringValue(String type, String value, IDebugTarget debugTarget)
	{
		super(type, debugTarget);
		m_value = value;
	}
	
	@Override
	public String getValueString()
	{
		return m_value;
	}
	
	@Override
	public boolean equals(Object object)
	{
		// After the child maps match, the two strings must be both null, the same object, or
		// equal.
		if (!super.equals(object))
			return false;
		
		if (!(object instanceof StringValue))
			return false;
		
		StringValue value = (StringValue)object;

		if (m_value == value.m_value)
			return true;
		
		if ((m_value == null) || (value.m_value == null))
			return false;
		
		if (!m_value.equals(value.m_value))
			return false;
			
		return true;
	}
}
