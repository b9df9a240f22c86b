/*
 * Stack frame for schema log nodes. It prefixes the frame name with "Schema" and takes its source
 * file name and path from the nearest enclosing Schema element of its data node, caching both on
 * first request.
 */
package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.payroll.code.Util;

import java.io.File;

import org.w3c.dom.Node;

public class SchemaLogStackFrame extends RnzStackFrame
{

	public SchemaLogStackFrame(SchemaLogThread thread, int depth, Node n, RnzStackFrame parent)
	{
		super(thread, depth, n, parent);
	}
	
	void setNode(Node node)
	{
		super.setNode(node);
		if (fName != null)
		{
			fName = "Schema " + fName;
		}		
	}
			
	Node findSchema(Node n)
	{
		// The node name match ignores case; null is returned when no ancestor is named Schema.
		while (n != null && "Schema".compareToIgnoreCase(n.getNodeName()) != 0)
		{
			n = n.getParentNode();
		}
		return n;
	}
	
	public static String getSourceName( String name )
	{
		// A name that normalizes to N gives SchemaN.java.
		String javaName = Util.normalizeJavaName( name, true );
		return "Schema" + javaName + ".java";
	}
	
	public static String getSourcePath( String sourceName )
	{
		return "payroll" + File.separator + "schemas" + File.separator + sourceName;
	}
	
	public String getSourceName()
	{
		if ( fSourceName == null )
		{
			// When the data node has no Schema ancestor, null is returned and nothing is cached,
			// so the lookup is repeated on later calls.
			Node schema = findSchema(getDataNode());
			if (schema == null)
			{
				return null;
			}
			String name = schema.getAttributes().getNamedItem("name").getNodeValue();
			fSourceName = getSourceName( name );
		}
		return fSourceName;
	}

	public String getSourcePath()
	{
		if ( fSourcePath == null )
		{
			fSourcePath = getSourcePath( getSourceName() );
		}
		return fSourcePath;
	}

}
