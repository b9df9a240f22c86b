package com.sap.rnz.payroll.env;

/**
 * The envrionment object is the base entity in the environment structure.
 * You can set and get properties that define enviornment. 
 * You can get type of this object and the name.
 */

public interface IEnvironmentObject 
{
	/**
	 * Environment types.
	 */
	public final static int ESYSTEM		= 0;
	public final static int ECLIENT		= 1;
	public final static int EPROJECT	= 2;
	public final static int ERESOURCE	= 3;
	
/**
 * Gets property from this environment.
 * @param key property key
 * @return the property value
 */	
	Object get(String key);
	
/**
 * Puts property into this environment
 * @param key property key
 * @param value property value.
 */	
	void put(String key, Object value);
	
/**
 * Type of this environment.
 * @return type of this environment.
 *         the type is one of the following:
 *	constants: ESYSTEM, ECLIENT, EPROJECT and ERESOURCE
 */	
	int getType();
	
/**
 * Name of this environment.
 * @return the name of this environment
 */	
	public String getName();
}
