package com.sap.rnz.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Element of a hierarchical model. A new element is appended to the children
 * of its parent; the children of an element are kept in their order of creation.
 */
public class Element extends ObjectProperties<String, Object> implements IElement
{
	protected IElement parent;
	protected String type;
	protected String name;
	protected List<IElement> children;
	
	
	//
	//  Constructors
	//
	public Element(IElement parent, String type, String name)
	{
		this.parent = parent;
		this.type = type;
		this.name = name;
		
		if (parent instanceof Element)
			((Element)parent).addChild(this);
	}
	
	
	public String getType()
	{
		return type;
	}
	
	public String getName()
	{
		return name;
	}
	
	public IElement getParent()
	{
		return parent;
	}
	
	public List<IElement> getChildren()
	{
		if (children == null)
			return Collections.emptyList();
		
		return children;
	}
	
	/**
	 * Releases the children (recursively); they are created again on demand.
	 */
	public synchronized void free()
	{
		if (children == null)
			return;
		
		for (IElement child : children)
		{
			if (child instanceof Element)
				((Element)child).free();
		}
		children = null;
	}
	
	protected synchronized void addChild(IElement child)
	{
		if (children == null)
			children = new ArrayList<IElement>();
		
		children.add(child);
	}
	
	@Override
	public String toString()
	{
		return name != null ? name : "";
	}
}
