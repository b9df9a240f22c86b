package com.sap.rnz.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes objects by id: each id is registered with a class (public, with a
 * public no-argument constructor); a new instance is made at each request.
 * Objects that implement {@link IObjectWithInitialize} get the factory's
 * properties when made.
 */
public class ObjectFactory
{
	/**
	 * An object that takes the properties of the factory that made it.
	 */
	public interface IObjectWithInitialize
	{
		public void initialize(Map properties);
	}

	private final Map properties;
	private final Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

	/**
	 * @param properties handed to every object made that implements IObjectWithInitialize
	 */
	public ObjectFactory(Map properties)
	{
		this.properties = properties;
	}

	/**
	 * Registers the class of the objects made for the id (replaces an earlier one).
	 */
	public void register(String id, Class<?> c)
	{
		classes.put(id, c);
	}

	/**
	 * @return a new object of the class registered for the id, null if none is
	 * @throws IllegalStateException if the class cannot be instantiated
	 */
	public Object getInstance(String id)
	{
		Class<?> c = classes.get(id);
		if (c == null)
			return null;
		Object o;
		try {
			o = c.newInstance();
		}
		catch (InstantiationException e) {
			throw new IllegalStateException("Cannot create " + c.getName() + " for " + id + ": " + e);
		}
		catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot create " + c.getName() + " for " + id + ": " + e);
		}
		if (o instanceof IObjectWithInitialize)
			((IObjectWithInitialize) o).initialize(properties);
		return o;
	}
}
