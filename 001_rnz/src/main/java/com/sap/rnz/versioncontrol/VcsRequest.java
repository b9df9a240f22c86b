package com.sap.rnz.versioncontrol;

import com.sap.rnz.model.ObjectProperties;

import java.util.LinkedList;
import java.util.List;

public class VcsRequest extends ObjectProperties<String, Object> implements
		IVcsRequest {

	public VcsRequest(IVcsRepository repository) {
		m_repository = repository;

	}

	public IVcsRepository getRepository() {
		return m_repository;
	}

	/**
	 * Gets the associated resources, creating an empty list if none exists.
	 * 
	 * @param type
	 *            which type
	 * 
	 * @return the resource list
	 */
	@SuppressWarnings("unchecked")
	public List getResources(String type) {
		Object o = properties.get(type);
		if (o == null) {
			o = new LinkedList();
			properties.set(type, o);
		}
		return (List) o;
	}

	// The repository
	protected IVcsRepository m_repository;
}
