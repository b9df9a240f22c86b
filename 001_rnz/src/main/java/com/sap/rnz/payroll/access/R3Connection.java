/*
 * Wraps a JCo connection pool with a property set used to log on to an SAP system. The constructor
 * takes an existing pool, or builds one for a country with at most MAX_CONNECTIONS clients. If the
 * abap_trace or abap_debug JVM system properties are set, it turns on the matching ABAP flags.
 * login stores the given properties and passes them to the pool. getClient and createFunction then
 * call the pool directly. Each pool ToolsException is rethrown as a PayrollToolsException that
 * keeps its message and nested exception.
 */
package com.sap.rnz.payroll.access;

import com.sap.mw.jco.JCO;
import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.jco.ConnectionPool;
import com.sap.rnz.model.ObjectProperties;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.Utilities;

import java.util.Map;

public class R3Connection extends ObjectProperties<String, Object>
{

	public static final int MAX_CONNECTIONS = 3;

	/**
	 * Keys of the property set that login passes to the pool; most are standard JCo logon
	 * parameter names.
	 */
	public interface Property
	{
		String Host = "ashost";
		String System = "sysnr";
		String Client = "client";
		String Language = "lang";
		String User = "user";
		String Password = "passwd";
		String Trace = "ABAP_TRACE";
		String Debug = "ABAP_DEBUG";
	}
	
	/**
	 * JVM system property names checked in the constructor; only their presence matters, not their
	 * value.
	 */
	public interface SystemProperty
	{
		String Trace = "abap_trace";
		String Debug = "abap_debug";
	}
	
	/**
	 * Default factory, so callers coded against R3ConnectionFactory can be given another
	 * implementation.
	 */
	public static class Factory 
	implements R3ConnectionFactory {
		public R3Connection newR3ConnectionInstance(String country) throws PayrollToolsException {
			return new R3Connection(country);
		}
	}
	
	public R3Connection(ConnectionPool pool)
	{
		// A property set to any value, even an empty one, switches the flag to "1"; when it is
		// absent the key is simply not set.
		if(System.getProperty(SystemProperty.Trace) != null)
			setProperty(Property.Trace, "1");
		if(System.getProperty(SystemProperty.Debug) != null)
			setProperty(Property.Debug, "1");
			
		m_pool = pool;			
	}
	
	public R3Connection(String country)
	throws
		PayrollToolsException
	{
		// Caps the new pool at MAX_CONNECTIONS (3) for the country.
		this(new ConnectionPool(country, MAX_CONNECTIONS));
	}
	
	public void login(String[][] properties) 
	throws
		PayrollToolsException {
		// Turns the key/value pairs into a map and reuses the map overload, so both entry points
		// log in the same way.
		Map<String, Object> properties_map = Utilities.convertToMap(properties);
		login(properties_map);
	}

	public void login(Map<String, Object> properties) 
	throws
		PayrollToolsException {

		setProperties(properties);
		
		try {
			// Sends the object's whole property set to the pool as an array, so the trace and
			// debug flags from the constructor go with the logon values.
			m_pool.login(Utilities.convertToArray(getProperties().getAll()));
			return;
		}
		catch (ToolsException te) {
			// Logged only at debug level, then rethrown as the payroll exception type.
			Logger.getDefault().debug(null, te);
			throw new PayrollToolsException(te.getMessage(), te.getNestedException());
		}
	}
	
	public JCO.Client getClient() throws PayrollToolsException {
		try {	       
			return m_pool.getClient();
		} catch (ToolsException t) {
			throw new PayrollToolsException(t.getMessage(), t.getNestedException());
		}
	}

	public JCO.Function createFunction(String name) throws PayrollToolsException {
		try {	       
			return m_pool.createFunction(name);
		} catch (ToolsException t) {
			throw new PayrollToolsException(t.getMessage(), t.getNestedException());
		}
	}

	public ConnectionPool getPool()
	{
		return m_pool;
	}

	public void disconnect() {
		m_pool.disconnect();
	}

	protected ConnectionPool m_pool = null;
}
