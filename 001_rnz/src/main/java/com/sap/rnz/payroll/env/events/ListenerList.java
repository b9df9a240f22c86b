package com.sap.rnz.payroll.env.events;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The listeners of an environment object: Eclipse's list (copy-on-write,
 * safe to change while the listeners are being notified), whose
 * {@link #getListeners()} array is typed after the listeners, so that it may
 * be cast to an array of their listener interface.
 */
public class ListenerList extends org.eclipse.core.runtime.ListenerList
{
	public ListenerList()
	{
		super();
	}

	/**
	 * @return the listeners, in an array whose element type is the most
	 *         specific type all of them share (Object when there is no single
	 *         one)
	 */
	public Object[] getListeners()
	{
		Object[] listeners = super.getListeners();
		if (listeners.length == 0)
			return listeners;
		Class type = commonType(listeners);
		Object[] typed = (Object[]) Array.newInstance(type, listeners.length);
		System.arraycopy(listeners, 0, typed, 0, listeners.length);
		return typed;
	}

	private static Class commonType(Object[] listeners)
	{
		// candidates: the first listener's class, its superclasses and interfaces
		Set<Class> candidates = new LinkedHashSet<Class>();
		collectTypes(listeners[0].getClass(), candidates);
		List<Class> shared = new ArrayList<Class>();
		for (Class c : candidates) {
			boolean all = true;
			for (int i = 1; i < listeners.length && all; i++)
				all = c.isInstance(listeners[i]);
			if (all)
				shared.add(c);
		}
		// the most specific: shared types no other shared type is a subtype of
		Class found = null;
		for (Class c : shared) {
			boolean mostSpecific = true;
			for (Class d : shared)
				if (d != c && c.isAssignableFrom(d))
					mostSpecific = false;
			if (mostSpecific) {
				if (found != null)
					return Object.class;
				found = c;
			}
		}
		return found == null ? Object.class : found;
	}

	private static void collectTypes(Class c, Set<Class> types)
	{
		if (c == null || !types.add(c))
			return;
		collectTypes(c.getSuperclass(), types);
		Class[] interfaces = c.getInterfaces();
		for (int i = 0; i < interfaces.length; i++)
			collectTypes(interfaces[i], types);
	}
}
