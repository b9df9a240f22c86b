/*
 * Base debug model element that passes identifier and launch queries to its debug target and
 * returns null when there is no target. It also reads the target's suspend count and keeps two
 * static counters, shared by every instance.
 */
package com.sap.rnz.payroll.debugger.core;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public class DebugElement implements IDebugElement {

	protected IDebugTarget m_target;
	
	public DebugElement(IDebugTarget target)
	{
		m_target = target;
	}
	
	public String getModelIdentifier() {
		return m_target != null ? m_target.getModelIdentifier() : null;
	}

	public IDebugTarget getDebugTarget() {
		return m_target;
	}

	public ILaunch getLaunch() {
		return m_target != null ? m_target.getLaunch() : null;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public int getSuspendCount()
	{
		if(m_target == null)
			return -1;
		// The target must be a SchemaLogDebugTarget for this cast to succeed.
		return ((SchemaLogDebugTarget)m_target).getSuspendCount();
	}
	/**
	 * Returns the suspend count from before the latest change. Starting from -1 with a count of 3,
	 * both fields become 3 and 3 is returned. When the count reaches 4, current becomes 3 and last
	 * becomes 4, so 3 is returned until the count changes again.
	 */
	protected int getCurrentAccessedCount()
	{
		if(m_lastAccessedIndex != getSuspendCount()) {
			if(m_lastAccessedIndex == -1)
				m_lastAccessedIndex = getSuspendCount();
			m_currentAccessedIndex = m_lastAccessedIndex;
			m_lastAccessedIndex = getSuspendCount();
		}
		return m_currentAccessedIndex;
	}
	
	protected static int m_lastAccessedIndex = -1;
	protected static int m_currentAccessedIndex = -1;


}
