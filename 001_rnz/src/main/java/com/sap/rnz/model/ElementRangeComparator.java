package com.sap.rnz.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.rangedifferencer.IRangeComparator;

/**
 * Range comparator over the elements below a root, taken in the order of a
 * walk through the hierarchy (parents before their children) as the visitor
 * accepts them. Two elements are equal when they have the same type, the same
 * name and the same values: plain properties (strings, numbers, booleans) and
 * collections (such as the data tables of a log element). Properties holding
 * other objects (the model, elements, positions in a source) do not count.
 */
public class ElementRangeComparator implements IRangeComparator
{
	protected List<IElement> elements = new ArrayList<IElement>();
	
	
	//
	//  Constructors
	//
	public ElementRangeComparator(IElement root)
	{
		if (root != null)
			walk(root.getChildren(), getVisitor());
	}
	
	
	/**
	 * @return the visitor that collects the elements to compare: all elements by default
	 */
	public IElement.Visitor getVisitor()
	{
		return new IElement.Visitor()
		{
			public boolean visit(IElement element)
			{
				elements.add(element);
				return true;
			}
		};
	}
	
	public List<IElement> getElements()
	{
		return elements;
	}
	
	public int getRangeCount()
	{
		return elements.size();
	}
	
	public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex)
	{
		if (!(other instanceof ElementRangeComparator))
			return false;
		
		IElement element = elements.get(thisIndex);
		IElement otherElement = ((ElementRangeComparator)other).elements.get(otherIndex);
		
		return equal(element.getType(), otherElement.getType())
			&& equal(element.getName(), otherElement.getName())
			&& getValues(element).equals(getValues(otherElement));
	}
	
	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other)
	{
		return false;
	}
	
	private void walk(List<IElement> children, IElement.Visitor visitor)
	{
		for (IElement child : children)
		{
			if (visitor.visit(child))
				walk(child.getChildren(), visitor);
		}
	}
	
	private static boolean equal(Object o1, Object o2)
	{
		return o1 == null ? o2 == null : o1.equals(o2);
	}
	
	private static Map<String, Object> getValues(IElement element)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : element.getProperties().getAll().entrySet())
		{
			Object value = entry.getValue();
			if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Collection)
				result.put(entry.getKey(), value);
		}
		return result;
	}
}
