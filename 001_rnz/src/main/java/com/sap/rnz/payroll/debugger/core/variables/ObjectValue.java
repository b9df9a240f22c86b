/*
 * Wraps any object as a leaf debug value that is displayed through its toString(); ListValue
 * creates one for each element that is not a List.
 */
package com.sap.rnz.payroll.debugger.core.variables;

import org.eclipse.debug.core.model.IDebugTarget;

public class ObjectValue extends Value
{
	Object m_object;
	
	public ObjectValue(String type, Object object, IDebugTarget debugTarget)
	{
		super(type, debugTarget);
		m_object = object;
	}
	
	@Override
	public String getValueString()
	{
		// A null object gives a null string, not the text "null".
		return (m_object != null ? m_object.toString() : null);
	}
	
	@Override
	public boolean equals(Object object)
	{
		// The child maps are checked first; the wrapped objects must then be both null, identical,
		// or equal().
		if (!super.equals(object))
			return false;
		
		if (!(object instanceof ObjectValue))
			return false;
		
		ObjectValue value = (ObjectValue)object;

		if (m_object == value.m_object)
			return true;
		
		if ((m_object == null) || (value.m_object == null))
			return false;
		
		if (!m_object.equals(value.m_object))
			return false;
			
		return true;
	}
}
