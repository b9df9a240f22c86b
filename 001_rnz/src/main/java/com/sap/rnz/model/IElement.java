package com.sap.rnz.model;

import java.util.List;

/**
 * Element of a hierarchical model: it has a type, a name, a parent, ordered
 * children and a set of properties.
 */
public interface IElement extends IObjectProperties<String, Object>
{
	String getType();

	String getName();

	/**
	 * @return the parent element, null for a root
	 */
	IElement getParent();

	/**
	 * @return the children in their order, never null
	 */
	List<IElement> getChildren();
	
	
	//
	//  Sub-classes
	//
	
	/**
	 * Callback applied to the elements of a hierarchy, parents before their children.
	 */
	static public interface Visitor
	{
		/**
		 * @return true to go on with the children of the element, false to skip them
		 */
		boolean visit(IElement element);
	}
}
