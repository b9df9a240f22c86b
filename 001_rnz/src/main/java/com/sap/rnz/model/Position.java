package com.sap.rnz.model;

import java.util.List;

/**
 * Position on an element of a model, moving over the siblings of the element.
 */
public class Position implements IPosition
{
	protected IElement element;
	protected Filter filter;
	
	
	//
	//  Constructors
	//
	public Position(IElement element)
	{
		this.element = element;
	}
	
	
	public IElement getElement()
	{
		return element;
	}
	
	public void setElement(IElement element)
	{
		this.element = element;
	}
	
	/**
	 * @param filter the elements that {@link #next()} passes over, null for none
	 */
	public void setFilter(Filter filter)
	{
		this.filter = filter;
	}
	
	/**
	 * Moves to the next sibling of the element that the filter does not skip;
	 * the position has no element after the last sibling.
	 */
	public void next()
	{
		if (element == null)
			return;
		
		IElement parent = element.getParent();
		if (parent == null)
		{
			element = null;
			return;
		}
		
		List<IElement> siblings = parent.getChildren();
		int index = siblings.size();
		for (int i = 0; i < siblings.size(); i++)
		{
			if (siblings.get(i) == element)
			{
				index = i;
				break;
			}
		}
		
		element = null;
		for (int i = index + 1; i < siblings.size(); i++)
		{
			IElement sibling = siblings.get(i);
			if (filter == null || !filter.skip(sibling))
			{
				element = sibling;
				break;
			}
		}
	}
	
	
	//
	//  Sub-classes
	//
	
	/**
	 * Tells which elements a position passes over.
	 */
	static public interface Filter
	{
		boolean skip(IElement element);
	}
}
