package com.sap.rnz.model;

import java.util.Comparator;
import java.util.List;

/**
 * Helpers on the elements of a hierarchy.
 * 
 * The hierarchy id of an element is the path of the indexes of the element and
 * its ancestors within their parents, from the root down, each preceded by a
 * slash ("/0/3/1"); the root has the empty id. Ordered by path it gives the
 * order of a walk through the hierarchy, parents before their children.
 */
public class Elements
{
	public static final String Separator = "/";
	
	
	public static String getHierarchyId(IElement element)
	{
		StringBuilder buffer = new StringBuilder();
		for (IElement e = element; e != null && e.getParent() != null; e = e.getParent())
			buffer.insert(0, indexOf(e.getParent().getChildren(), e)).insert(0, Separator);
		return buffer.toString();
	}
	
	/**
	 * @return whether parentId is the hierarchy id of an ancestor of the element of id
	 */
	public static boolean isParentHierarchyId(String parentId, String id)
	{
		if (parentId == null || id == null)
			return false;
		
		return id.startsWith(parentId + Separator);
	}
	
	/**
	 * @return the element itself or its nearest ancestor of the type, null if there is none
	 */
	public static IElement getParentByType(IElement element, String type)
	{
		for (IElement e = element; e != null; e = e.getParent())
		{
			if (type.equals(e.getType()))
				return e;
		}
		return null;
	}
	
	protected static int indexOf(List<IElement> elements, IElement element)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) == element)
				return i;
		}
		return -1;
	}
	
	
	//
	//  Sub-classes
	//
	
	/**
	 * Orders the elements of one hierarchy by their hierarchy ids.
	 */
	public static class ElementPathComparator
	{
		/**
		 * @return a negative number, zero or a positive number as e1 comes before,
		 * is or comes after e2 in a walk through their hierarchy
		 */
		public static int compare_path(IElement e1, IElement e2)
		{
			return NameAndPathComparator.compare_path(getHierarchyId(e1), getHierarchyId(e2));
		}
	}
	
	/**
	 * Orders keys made of a name followed by a path ("IT/0/3/-10"): by name,
	 * then by the path segments, numbers by value; a path comes before the
	 * paths it starts.
	 */
	public static class NameAndPathComparator implements Comparator<String>
	{
		public int compare(String key1, String key2)
		{
			int index1 = key1.indexOf(Separator);
			int index2 = key2.indexOf(Separator);
			String name1 = index1 == -1 ? key1 : key1.substring(0, index1);
			String name2 = index2 == -1 ? key2 : key2.substring(0, index2);
			
			int result = name1.compareTo(name2);
			if (result != 0)
				return result;
			
			return compare_path(index1 == -1 ? "" : key1.substring(index1), 
					index2 == -1 ? "" : key2.substring(index2));
		}
		
		static int compare_path(String path1, String path2)
		{
			String[] segments1 = segments(path1);
			String[] segments2 = segments(path2);
			for (int i = 0; i < segments1.length && i < segments2.length; i++)
			{
				int result = compare_segment(segments1[i], segments2[i]);
				if (result != 0)
					return result;
			}
			return segments1.length - segments2.length;
		}
		
		static String[] segments(String path)
		{
			if (path.startsWith(Separator))
				path = path.substring(Separator.length());
			if (path.length() == 0)
				return new String[0];
			return path.split(Separator);
		}
		
		static int compare_segment(String segment1, String segment2)
		{
			try
			{
				long value1 = Long.parseLong(segment1);
				long value2 = Long.parseLong(segment2);
				return value1 < value2 ? -1 : (value1 == value2 ? 0 : 1);
			}
			catch (NumberFormatException ex)
			{
				return segment1.compareTo(segment2);
			}
		}
	}
}
