package com.sap.rnz.versioncontrol;

import com.sap.rnz.model.ObjectProperties;

import java.util.Map;

public class VcsService extends ObjectProperties<String, Object> {

	/**
	 * Gets the singleton instance
	 * 
	 */
	public synchronized static VcsService getInstance() {
		if (m_instance == null)
			m_instance = new VcsService();
		return m_instance;
	}

	/**
	 * Initialises this instance with the given properties.
	 * 
	 * @param properties
	 *            the ...
	 */
	public void initialize(@SuppressWarnings("unchecked") Map<String, Object> properties) {
		setProperties(properties);
	}

	/**
	 * Gets a provider by agiven id.
	 * 
	 * @param id
	 *            the ...
	 * @return the ...
	 */
	public synchronized IVcsProvider getProviderById(String id) {
		// Lookup
		Object o = getProperty(id + InstanceId);
		if (o == null) {
			String providerClassName = (String) getProperty(id);
			if (providerClassName == null)
				throw new RuntimeException("Unknown Version Control Provider:"
						+ id);
			Class providerClass;
			try {
				providerClass = Class.forName(providerClassName);
				o = providerClass.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage());
			}

			// Cache
			setProperty(id + InstanceId, o);
		}

		return (IVcsProvider) o;

	}

	/**
	 * Gets a provider by agiven name.
	 * 
	 * @param name
	 *            the ...
	 * @return the ...
	 */
	public IVcsProvider getProviderByName(String name) {
		return null;
	}

	/**
	 * Constructor.
	 */
	protected VcsService() {

	}

	// The singleton instance
	protected static VcsService m_instance;

	// Key suffix for cached provider instances
	public static String InstanceId = ".instance";

}
