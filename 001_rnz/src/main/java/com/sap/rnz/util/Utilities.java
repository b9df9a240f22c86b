/*
 * Static helpers for bit flags, null-tolerant and identity comparison, Java serialization of
 * collections, maps and single objects, DOM child searches, string splitting and editing, and
 * map/array conversion. The class holds no state, so the methods are independent of one another.
 * The stream writers and readers come in pairs that share one layout: an int count followed by
 * that many objects, or key/value pairs for maps. Each read call must therefore meet the output of
 * the matching write call, in the same order. The DOM searches take a NodeProcessor, so callers
 * plug in their own test, such as AttributesMatcher.
 */
package com.sap.rnz.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * General Class
 */
public class Utilities
{
	public static int setBits(final int value, final int bits, final boolean enable)
	{
		// With enable, the bits are ORed in; otherwise they are masked out. For example, value
		// 0b0101 with bits 0b0011 gives 0b0111 when enabling and 0b0100 when clearing.
		final int result =
		  enable ?
		    value | bits :
		    value & ~bits;

		return result;
	}

	public static boolean isBitSet(final int value, final int bits)
	{
		// This is true when any one of the given bits is set, not only when all of them are:
		// isBitSet(4, 6) is true.
		final boolean result = (value & bits) != 0;

		return result;
	}

  /**
   * Do not use <code>indexOf</code> method for array search
   * based on "equals" method as there are cases where "equals"
   * method sematic is extended for one purpose.
   * @param list
   * @param element
   * @return index of found element, <code>-1</code> if not found.
   */
  public static int indexOfByInstance(List list, Object element)
  {
    final int size = list.size();
    for (int i = 0; i < size; i++)
    {
      // The == test compares references, so an equal but distinct object is not found.
      if (list.get(i) == element)
      {
        return i;
      }
    }
    return -1;
  }

  public static boolean equals(Object obj1, Object obj2)
  {
  	// The identity test covers both arguments being null; after it, at most one of them is null,
  	// and equals is called on the other.
  	boolean result = (obj1 == obj2);
  	if (!result)
  	{
  		if (obj1 != null)
  		{
  			result = obj1.equals(obj2);
  		}
  		else
  		{
  			result = obj2.equals(obj1);
  		}
  	}

  	return result;
  }

  public static void writeCollection(ObjectOutputStream os, Collection c) throws IOException
  {
    // A null collection is written as a count of 0, so readCollection turns it into an empty
    // collection rather than null.
    os.writeInt(c == null ? 0 : c.size());
    if (c == null)
    {
      return;
    }

    for (Iterator it = c.iterator(); it.hasNext(); )
    {
      os.writeObject(it.next());
    }
  }

  public static Collection<Object> readCollection(ObjectInputStream is, Collection<Object> c) throws IOException, ClassNotFoundException
  {
    // The given collection is cleared and refilled, then returned for chaining.
    c.clear();
    int length = is.readInt();
    for (int i = 0; i < length; i++)
    {
      c.add(is.readObject());
    }

    return c;
  }

  public static void writeMap(ObjectOutputStream os, Map<Object, Object> map) throws IOException
  {
    os.writeInt(map == null ? 0 : map.size());
    if (map == null)
    {
      return;
    }

    Object[] entries = map.entrySet().toArray();
    for (int i = 0; i < entries.length; i++)
    {
      Map.Entry entry = (Map.Entry)entries[i];
      os.writeObject(entry.getKey());
      Object value = entry.getValue();
      // Values that are not Serializable are replaced by their class name string, so readMap gets
      // back a String in their place; keys are always written as they are.
      if (value == null || value instanceof Serializable)
      {
        os.writeObject(value);
      }
      else
      {
        os.writeObject(value.getClass().getName());
      }
    }
  }

  public static Map<Object, Object> readMap(ObjectInputStream is, Map<Object, Object> map) throws IOException, ClassNotFoundException
  {
    // The map is cleared first, and each key/value pair is read in the order writeMap wrote them.
    map.clear();
    final int length = is.readInt();
    for (int i = 0; i < length; i++)
    {
      Object key = is.readObject();
      Object value = is.readObject();
      map.put(key, value);
    }

    return map;
  }

  public static byte[] objectToBytes(Object object)
  {
    if (object == null)
    {
      return null;
    }

    byte[] result = null;

    // Any serialization failure is swallowed, and the method then returns null, just as it does
    // for a null argument.
    try
    {
      final ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
      final ObjectOutputStream ooStream = new ObjectOutputStream(baoStream);
      ooStream.writeObject(object);
      result = baoStream.toByteArray();
    }
    catch(Exception e)
    {
    }

    return result;
  }
  
  public static Object bytesToObject(byte[] bytes)
  {
    if (bytes == null)
    {
      return null;
    }

    Object result = null;

    // A corrupt stream or an unknown class also ends in null, so a null result does not tell
    // whether the input was null or unreadable.
    try
    {
      final ByteArrayInputStream baiStream = new ByteArrayInputStream(bytes);
      final ObjectInputStream oiStream = new ObjectInputStream(baiStream);
      result = oiStream.readObject();
    }
    catch(Exception e)
    {
    }

    return result;
  }

  public static interface NodeProcessor
  {
    public boolean process(Node node, int index);
  }

  public static class ElementProcessor implements NodeProcessor
  {
    /**
     * Non-element nodes (text, comments) never match; elements are passed on with their tag name
     * to the three-argument overload.
     */
    public boolean process(Node node, int index)
    {
      if(!(node instanceof Element))
      {
        return false;
      }

      return process((Element)node, index, ((Element)node).getTagName());
    }

    public boolean process(Element e, final int index, String tag)
    {
      // By default no element matches; subclasses override this overload.
      return false;
    }

  }

  public static class AttributesMatcher extends ElementProcessor
  {
    String m_name;
    String[] m_values;

    AttributesMatcher(String name, String[] values)
    {
      m_name = name;
      m_values = values;
    }

    public boolean process(Element e, int index, String tag)
    {
      // An absent attribute comes back as an empty string from getAttribute, so it matches only if
      // one of the values is "".
      String value = e.getAttribute(m_name);
      for (int i = 0; i < m_values.length; i++)
      {
        if (m_values[i].equals(value))
        {
          return true;
        }
      }
     return false;
    }

  }


  public static Properties getPropertiesFromFile(String name, boolean bFromClasspath) throws Exception
  {
    // Class.getResourceAsStream resolves a name without a leading slash relative to the package of
    // Properties. A missing resource yields null here, while a missing file throws instead.
    final InputStream is = 
        bFromClasspath ?
            Properties.class.getResourceAsStream(name) :
            new FileInputStream(name);

    Properties properties = null;
    if (is != null)
    {
      properties = new Properties();
      properties.load(is);
    }

    return properties;
  }

  public static String indent(int depth, String spacer)
  {
    StringBuffer buffer = new StringBuffer();

    // A depth of zero or less gives an empty string.
    for (int i = 0; i < depth; i++)
    {
      buffer.append(spacer);
    }

    return buffer.toString();
  }

  public static String replace(String in, String pattern, String replacement)
  {
    StringBuffer ret = new StringBuffer(in.length());

    // Each occurrence is copied over, from left to right, without overlap: replace("a.b.c", ".",
    // "-") gives "a-b-c".
    int i = in.indexOf(pattern, 0);
    int j = 0;

    while (i != -1)
    {
      ret.append(in.substring(j, i));
      ret.append(replacement);
      j = i + pattern.length();

      i = in.indexOf(pattern, j);
    }
    ret.append(in.substring(j));

    return ret.toString();
  }

  public static Node getNode(Document document, final String tag, final String attribute, final String name)
  {
    // getElementsByTagName searches the whole document at any depth. With a null name, the first
    // element with that tag is returned.
    NodeList items = document.getElementsByTagName(tag);
    for (int i = 0; i < items.getLength(); i++)
    {
      Node node = items.item(i);
      if (node instanceof Element)
      {
        String nodeName = ((Element)node).getAttribute(attribute);
        if (name == null || name.equals(nodeName))
        {
          return node;
        }
      }
    }

    return null;
  }

  public static Node getNode(final Node parent, final String tag, final String attribute, final String name)
  {
    // Only direct children are checked, unlike the Document overload.
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (node instanceof Element)
      {
        String nodeTag = ((Element)node).getTagName();
        String nodeName = ((Element)node).getAttribute(attribute);
        if (tag.equals(nodeTag) && (name == null || name.equals(nodeName)))
        {
          return node;
        }
      }
    }

    return null;
  }

  public static int getNodeIndex(final Node parent, int start, final String tag, final String attribute, final String name)
  {
    NodeList children = parent.getChildNodes();
    // The scan begins at start, so calling again with the last result plus one finds the next
    // match.
    for (int i = start; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      if (node instanceof Element)
      {
        String nodeTag = ((Element)node).getTagName();
        String nodeName = ((Element)node).getAttribute(attribute);
        if (tag.equals(nodeTag) && (name == null || name.equals(nodeName)))
        {
          return i;
        }
      }
    }

    return -1;
  }


  public static int getNodeIndex(final Node parent, int start, NodeProcessor comparator)
  {
    NodeList children = parent.getChildNodes();
    for (int i = start; i < children.getLength(); i++)
    {
      Node node = children.item(i);
      // A null comparator accepts the first child at or after start.
      if (comparator == null || comparator.process(node, i))
      {
        return i;
      }
    }

    return -1;
  }

  public static int getNextNodeIndex(final Node parent, int start, NodeProcessor comparator)
  {
    NodeList children = parent.getChildNodes();
    final int i = start;
    // Only the child at start is tested; there is no scan forward, so -1 means this one node
    // failed or start was out of range.
    if (i < children.getLength())
    {
      Node node = children.item(i);
      if (comparator == null || comparator.process(node, i))
      {
        return i;
      }
    }

    return -1;
  }

  public static boolean checkElementsByAttributeSet(Element parent, final String tag, final String attribute)
  {
    // Matching elements at any depth count. A missing attribute reads as empty, so it fails the
    // check, and a parent with no such elements passes.
    NodeList nodes = parent.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++)
    {
      if(((Element)nodes.item(i)).getAttribute(attribute).length() == 0)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Splits path into segments which are later will be compared.
   * Note, ot use string tokenizer as it always skips separators 
   * in case of alternative patterns (<,> for instance). 
   * First, method find left entry into the
   * segment; if not found, it means last segments. Then
   * method extracts field. Then - looks for the next segment and
   * so on until there are no more next segment.
   */
  public static List<String> getListOfSegments(final String path, final String separator)
  {
    List<String> v = new ArrayList<String>();     // v prefix is from value.
    int i = 0;
    // After each separator, i is moved to its last character so that the loop's i++ lands just
    // past it. For "a, b" with ",", the segments are "a" and "b". A trailing separator adds a
    // final empty segment, and an empty path gives one empty segment.
    for (; i <= path.length(); i++)
    {
      final int i0 = i; 
      i = path.indexOf(separator, i0);
      final int j = i == -1 ? path.length() : i;  // index of separator entry is not found
      final String segment = path.substring(i0, j).trim();
      v.add(segment);
      if (i == -1)
        break;
      i += Math.max(separator.length() - 1, 0);
    }

    return v;
  }


  /**
   * Splits given text into the list of segments using separator as pattern.
   * @param text
   * @param separator
   * @return
   */
  public static String[] getSegments(final String text, final String separator)
  {
    final List<String> segments = getListOfSegments(text, separator);
    return segments.toArray(new String[segments.size()]);
  }


  protected String[] getTokens(String text, String separator)
        {
                // Unlike getSegments, StringTokenizer treats each character of separator as a
                // delimiter and drops empty tokens, so "a,,b" yields two tokens.
                StringTokenizer tok = new StringTokenizer(text, separator);
                int nTokens = tok.countTokens();
                String[] res = new String[nTokens];
                for (int i=0; i<res.length; i++ ) {
                        res[i] = tok.nextToken().trim();
                }
                return res;
        }

      /**
       * Converts <code>LF</code> (<code>0x0A</code>) to
       * <code>CRLF</code> (<code>0x0D0A</code>) ends of
       * lines in a string.
       * @param string
       * @return
       */
      public static String withCrLf(String string)
      {
        final int length = string.length();
        if(length == 0)
        {
          return string;
        }
        
        int i = string.indexOf('\n', 0);
        if(i == -1)
        {
          return string;
        }
    
        // If the first LF already follows a CR, the whole string is taken to use CRLF and is
        // returned unchanged.
        if(i > 0 && string.charAt(i - 1) == '\r')
        {
          return string;
        }
        
        i++;
        int count = 1;
        while(i < length)
        {
          i = string.indexOf('\n', i);
          if(i == -1)
          {
            break;
          }
          count++;
          i++;
        }
        
        // The capacity is the original length plus one CR per LF: "a\nb" has one LF, so it needs 4
        // characters for "a\r\nb".
        count += length;
        
        i = 0;
        StringBuffer result = new StringBuffer(count);
        while(i < length)
        {
          int j = string.indexOf('\n', i);
          if (j == -1)
          {
            j = length;
          }
          
          result.append(string.substring(i, j));
          i = j;
          if (j < length)
          {
            result.append("\r\n");
            i++;
          }
        }
        return result.toString();
      }



      /**
       * Converts <code>String[][]</code> to <code>Map</code>.
       * <code>null</code> values are ignored.
       * @param params
       * @return
       */
      public static Map<String, Object> convertToMap(String[][] params)
      {
        Map<String, Object> properties = new HashMap<String, Object>();
        for (int i = 0; i < params.length; i++)
        {
          // Each row needs at least two entries. When a key repeats, a later row replaces the
          // earlier value.
          if (params[i][1] != null)
          {
            properties.put(params[i][0], params[i][1]);
          }
        }

        return properties;
      }




      /**
       * Converts <code>Map</code> to <code>String[][]</code>.
       * Assumed <code>Map</code> keys are strings.
       * @param properties
       * @return
       */
      public static String[][] convertToArray(Map properties)
      {
        String[][] output = new String[properties.size()][2];
        int i = 0;
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();)
        {
          Map.Entry entry = (Map.Entry)it.next();
          // The casts throw ClassCastException for keys or values that are not Strings; null
          // values stay null in the array.
          output[i][0] = (String)entry.getKey();
          output[i][1] = (String)entry.getValue();
          i++;
        }

        return output;
      }



      public static String getBefore(final String source, final String before, boolean exclusive)
      {
         if (source == null || before == null)
         {
           return source;
         }

         // Only the first occurrence counts. getBefore("key=value", "=", true) gives "key", and
         // with false it gives "key=". If the marker is not found, the source comes back whole.
         final int pos = source.indexOf(before);
         if (pos == -1)
         {
           return source;
         }

         String ret = source;
         if (exclusive)
           ret = source.substring(0, pos);
         else
           ret = source.substring(0, pos + before.length());

        return ret;
      }

      public static String getAfter(final String source, final String after, boolean exclusive)
      {
         if (source == null || after == null)
         {
           return source;
         }

         // getAfter("key=value", "=", true) gives "value", and with false it gives "=value"; if
         // the marker is not found, the source is returned unchanged.
         final int pos = source.indexOf(after);
         if (pos == -1)
         {
           return source;
         }

         String ret = source;
         if (!exclusive)
           ret = source.substring(pos);
         else
           ret = source.substring(pos + after.length());

        return ret;
      }


  public static Map leftJoinMaps(Map left, Map right)
  {
    // A TreeMap sorts by key and needs mutually comparable keys. When a key is in both maps, the
    // left value wins: {a=1} joined with {a=2, b=3} gives {a=1, b=3}.
    Map ret = new TreeMap(left);
    Set<Map.Entry> entries = right.entrySet();

    for (Map.Entry entry : entries)
    {
      if (!ret.containsKey(entry.getKey()))
ret.put(entry.getKey(), entry.getValue());
    }

    return ret;
  }


      public static boolean isEmpty(final String text, boolean trim)
      {
        if (text == null || text.length() == 0)
        {
          return true;
        }
        if (trim)
        {
          // With trim, a text of only whitespace also counts as empty.
          if (text.trim().length() == 0)
          {
            return true;
          }
        }

        return false;
      }


}
