/*
 * Builds tables from XML log elements: each table takes its name from the element's type
 * attribute, its type from the tag name, its columns from a header child or from column
 * definitions shared by the document, and one row per non-empty line element. Header, header line
 * and rows are Row objects wrapping lists of cell values split at SEPARATOR. MetaInfo caches the
 * shared column definitions on the DOM document, which must already carry metainfo user data.
 * Tables compare by name, type, columns, header line and rows.
 */
package com.sap.rnz.payroll.log;

import com.sap.rnz.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LogTable implements Cloneable
{
	/**
	 * Cell separator for header, header line and line text.
	 */
	public static final String SEPARATOR = "|";

	String m_name;
	String m_type;
	/**
	 * Column names; m_header_line holds the optional row from a header.line element, and m_rows
	 * stays null until the first row is added.
	 */
	Row m_header;
	Row m_header_line;
	List<Row> m_rows;

	public static class MetaInfo
	{
		public static MetaInfo getInstance(Document document)
		{
			MetaInfo instance = null;
			// Built once per document and stored as user data under this class's name; locking on
			// the document stops two threads building it twice. The metainfo element must be
			// attached first, as LogData.Period.getRoot does; each type element's header text
			// becomes the column list for its id attribute.
			synchronized (document)
			{
				instance = (MetaInfo)document.getUserData(LogTable.class.getName());
				if (instance == null)
				{
					instance = new MetaInfo();
					Element metainfo = (Element)document.getUserData("metainfo");
					NodeList types = metainfo.getElementsByTagName("type");
					for (int j = 0; j < types.getLength(); j++)
					{
						Element type = (Element)types.item(j);
						String id = type.getAttribute("id");
						if (id != null)
						{
							Element header = (Element)Utilities.getNode(type,"header","name",null);
							if (header != null)
							{
								String value = header.getFirstChild().getNodeValue();
								if (header != null)
								{
									instance.data.put(id,Utilities.getListOfSegments(value,SEPARATOR));
								}
							}
						}
					}
					document.setUserData(LogTable.class.getName(),instance,null);
				}
			}
			return instance;
		}

		/**
		 * Null for a type id without a header definition.
		 */
		public List getColumns(String id)
		{
			return (List)data.get(id);
		}
		Map data = new HashMap();
	}

	public LogTable(String name,String type)
	{
		m_name = name;
		m_type = type;
	}

	/**
	 * Copies name, type and the same column Row, but neither header line nor rows.
	 */
	public LogTable(LogTable table)
	{
		this(table.m_name,table.m_type);

		m_header = table.m_header;
	}

	/**
	 * Only direct child elements are examined, and a null filter array accepts everything; types
	 * is matched against tag names and names against type attributes. Returns null, not an empty
	 * list, when no table is built.
	 */
	public static List<LogTable> getTablesFromNode(Node node,String[] types,String[] names)
	{
		List<LogTable> tables = null;
		NodeList nodes = node.getChildNodes();
		int size = nodes.getLength();
		for (int i = 0; i < size; i++)
		{
			Node child_node = nodes.item(i);
			if (child_node instanceof Element)
			{
				String type = ((Element)child_node).getTagName();
				String name = ((Element)child_node).getAttribute("type");

				if ((name == null) && (type != null))
				{
					continue;
				}

				if (types != null)
				{
					boolean bFilter = true;
					for (int j = 0; j < types.length; j++)
					{
						if (type.equals(types[j]))
						{
							bFilter = false;
							break;
						}
					}
					if (bFilter)
					{
						continue;
					}
				}

				if (names != null)
				{
					boolean bFilter = true;
					for (int j = 0; j < names.length; j++)
					{
						if (name.equals(names[j]))
						{
							bFilter = false;
							break;
						}
					}
					if (bFilter)
					{
						continue;
					}
				}

				LogTable table = LogTable.getTableFromNode(type,(Element)child_node);
				if (table != null)
				{
					if (tables == null)
					{
						tables = new ArrayList<LogTable>();
					}
					tables.add(table);
				}
			}
		}
		return tables;
	}

	/**
	 * Columns from the element's own header child take precedence; otherwise the document-wide
	 * definitions for its type attribute are used, and with neither no table is made.
	 */
	public static LogTable getTableFromNode(String type,Element enode)
	{
		String name = enode.getAttribute("type");
		if (name == null)
		{
			return null;
		}

		Element header = (Element)Utilities.getNode(enode,"header","name",null);
		List columns = null;
		if (header != null)
		{
			String text = header.getFirstChild().getNodeValue();
			columns = Utilities.getListOfSegments(text,SEPARATOR);
		}
		else
		{
			columns = LogTable.MetaInfo.getInstance(enode.getOwnerDocument()).getColumns(name);
		}

		if (columns == null)
		{
			return null;
		}

		Element header_line = (Element)Utilities.getNode(enode,"header.line","name",null);

		// getElementsByTagName finds line elements at any depth below enode, not only direct
		// children.
		NodeList lines = enode.getElementsByTagName("line");

		if ((header_line == null) && (lines == null))
		{
			return null;
		}

		LogTable table = new LogTable(name,type);
		table.setColumns(columns);

		if (header_line != null)
		{
			table.setHeaderLine(header_line.getFirstChild().getNodeValue(),SEPARATOR);
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.getLength(); i++)
			{
				Node line = lines.item(i);
				Node first = line.getFirstChild();
				String row = (first != null) ? first.getNodeValue() : null;
				// Line elements without text, or with empty text, add no row.
				if ((row != null) && (row.length() != 0))
				{
					table.addRow(row,SEPARATOR);
				}
			}
			return table;
		}
		return table;
	}

	public static interface Name
	{
		public static final String Header = "Header";
		public static final String Column = "Column";
		public static final String Row = "Row";
	}

	public String getName()
	{
		return m_name;
	}

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	public void setColumns(List columns)
	{
		m_header = new Row(columns);
	}

	public void setColumns(String text,String separator)
	{
		m_header = new Row(Utilities.getListOfSegments(text,separator));
	}

	public String getColumn(int i)
	{
		return (String)m_header.get(i);
	}

	/**
	 * Linear search by exact name; -1 when absent.
	 */
	public int getColumnIndex(String name)
	{
		Object[] names = m_header.toArray();
		for (int i = 0; i < names.length; i++)
		{
			if (((String)names[i]).equals(name))
			{
				return i;
			}
		}
		return -1;
	}

	public Row getColumns()
	{
		return m_header;
	}

	/**
	 * Null before any row exists; afterwards an out-of-range index throws from the list.
	 */
	public Row getRow(int i)
	{
		if (m_rows == null)
		{
			return null;
		}
		return m_rows.get(i);
	}

	/**
	 * Never null: an empty immutable list is returned before the first row.
	 */
	public List getRows()
	{
		if (m_rows == null)
		{
			return Collections.emptyList();
		}
		return m_rows;
	}

	public void addRow(String text,String separator)
	{
		addRow(Utilities.getListOfSegments(text,separator));
	}

	/**
	 * Null data is ignored; the list is created lazily under a lock on this table.
	 */
	public void addRow(List data)
	{
		if (data == null)
		{
			return;
		}

		if (m_rows == null)
		{
			synchronized (this)
			{
				if (m_rows == null)
				{
					m_rows = new ArrayList<Row>();
				}
			}
		}
		m_rows.add(new Row(data));
	}

	public void setHeaderLine(String text,String separator)
	{
		m_header_line = new Row(Utilities.getListOfSegments(text,separator));
	}

	public Row getHeaderLine()
	{
		return m_header_line;
	}

	/**
	 * Header and header line get new Row objects over the same lists, and the row list is copied
	 * but shares its Row objects, so changing a cell list shows in both tables.
	 */
	public Object clone()
	{
		LogTable table = new LogTable(m_name,m_type);
		if (m_header != null)
		{
			table.m_header = (Row)m_header.clone();
		}
		if (m_header_line != null)
		{
			table.m_header_line = (Row)m_header_line.clone();
		}
		if (m_rows != null)
		{
			table.m_rows = new ArrayList<Row>(m_rows);
		}
		return table;
	}

	/**
	 * Wraps the given list without copying it; equals and toString delegate to that list, and
	 * clone shares it.
	 */
	public class Row
	{
		protected List m_data;

		protected Row(List data)
		{
			m_data = data;
		}

		public Object get(int i)
		{
			return m_data.get(i);
		}

		public List getData()
		{
			return m_data;
		}

		public Object[] toArray()
		{
			return m_data.toArray();
		}

		public Object clone()
		{
			return new Row(m_data);
		}

		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;

			if (!(obj instanceof Row))
			{
				return false;
			}

			Row row = (Row)obj;

			if (!m_data.equals(row.m_data))
			{
				return false;
			}
			return true;
		}

		public String toString()
		{
			return m_data.toString();
		}
	}

	public boolean equals(Object obj)
	{
		return equals(obj,true);
	}

	/**
	 * bHeaderLine controls only the comparison of the column header m_header; the header line and
	 * the rows are always compared, rows element by element through Row.equals.
	 */
	public boolean equals(Object obj,boolean bHeaderLine)
	{
		if (obj == null)
			return false;

		if (!(obj instanceof LogTable))
		{
			return false;
		}

		LogTable table = (LogTable)obj;

		if (!Utilities.equals(m_name,table.m_name))
		{
			return false;
		}

		if (!Utilities.equals(m_type,table.m_type))
		{
			return false;
		}

		if (bHeaderLine && !Utilities.equals(m_header,table.m_header))
		{
			return false;
		}

		if (!Utilities.equals(m_header_line,table.m_header_line))
		{
			return false;
		}

		if (!Utilities.equals(m_rows,table.m_rows))
		{
			return false;
		}

		return true;
	}
}
