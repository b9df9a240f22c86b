/*
 * Property-bearing request tied to its repository, returning its resources for a given type
 * string.
 */
package com.sap.rnz.versioncontrol;

import com.sap.rnz.model.IObjectProperties;

import java.util.List;

public interface IVcsRequest extends IObjectProperties<String, Object> {

	public IVcsRepository getRepository();

	// Gets the associated resources
	public List getResources(String type);

}
