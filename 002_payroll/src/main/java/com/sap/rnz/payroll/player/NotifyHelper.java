/*
 * Keeps an untyped listener list and calls a caller-supplied IContext once per listener, in
 * registration order, so each subclass chooses which callback to fire.
 */
package com.sap.rnz.payroll.player;

import java.util.ArrayList;
import java.util.List;

public abstract class NotifyHelper
{
	protected interface IContext
	{
		void invoke(Object listener);
	}
	
	/**
	 * Created lazily on the first add, so null means no listener was ever added. Duplicates are
	 * kept.
	 */
	protected List<Object> listeners;

	public synchronized void addListener(Object listener)
	{
		if (listeners == null)
			listeners = new ArrayList<Object>();
		listeners.add(listener);
	}

	public synchronized void removeListener(Object listener)
	{
		if (listeners == null)
			return;
		listeners.remove(listener);
	}

	public void notifyListeners(IContext context)
	{
		if (listeners == null)
			return;
		/* create a temporary copy to allow listeners to modify the list during notification */
		Object[] copiedListeners = listeners.toArray();
		for (int i = 0; i < copiedListeners.length; i++)
		{
			context.invoke(copiedListeners[i]);
		}
	}
}
