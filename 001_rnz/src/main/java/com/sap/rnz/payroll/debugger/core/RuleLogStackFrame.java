/*
 * Represents one rule evaluation from a schema log XML tree as a debugger stack frame. When the
 * frame's node is set, it finds the Rule element and the WageType element above or beside it, and
 * labels the frame "Rule <name>(<wage type>)". The source name and path of the rule class come
 * from the Rule's name attribute and are cached in inherited fields. On close in stack mode, the
 * frame's variables are copied up into the parent frame.
 */
package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.debugger.XmlUtil;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;

import java.io.File;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.w3c.dom.Node;

public class RuleLogStackFrame extends RnzStackFrame
{
	/**
	 * Name attribute of the WageType element tied to this frame's rule; null until setNode finds
	 * one.
	 */
	private String fWageType;

	public RuleLogStackFrame( SchemaLogThread thread, int depth, Node node, RnzStackFrame parent )
	{
		super( thread, depth, node, parent );
	}

	public void close( boolean bUpdate )
	{
      // Variables reach the caller frame only in stack mode with an update requested; otherwise
      // closing does nothing.
      if (DebuggerPlugin.isStackMode() && bUpdate) {
        if (m_parent != null) {
          try {
            IVariable[] variables = fVariables.getVariables(); 
            for (int i = 0; i < variables.length; i++) {
              if (!variables[i].getName().endsWith(".h"))    //filter out table header variables
                m_parent.fVariables.addVariable(variables[i], false);
            }
          }
          catch (DebugException de) {
            de.printStackTrace();
          }
        }
      }
	}

	void setNode( Node node )
	{
		super.setNode( node );
		if ( XmlUtil.checkNodeName( node, "Rule", ( String ) null, ( String ) null ) ) {
			// For a Rule node, the wage type comes from the nearest enclosing WageType ancestor;
			// if there is none, node ends up null and the wage type is left unchanged.
			while ( node != null && !XmlUtil.checkNodeName( node, "WageType", ( String ) null, ( String ) null ) ) {
				node = node.getParentNode();
			}
			Node current = node;
			// current is either null or the WageType found above, so this loop runs at most once.
			while ( current != null ) {
				if ( XmlUtil.checkNodeName( current, "WageType", ( String ) null, ( String ) null ) ) {
					setWageType( current.getAttributes().getNamedItem( "name" ).getNodeValue() );
					break;
				}
			}
			if ( getDataNode() != null )
				fName = "Rule " + getDataNode().getAttributes().getNamedItem( "name" ).getNodeValue() + "(" + getWageType() + ")";
		} else {
			// For a non-Rule node, its children are scanned instead, stopping as soon as both a
			// WageType and a Rule child are known.
			setDataNode(null);
			Node child = XmlUtil.getFirstChild( node, true );
			do {
				if ( XmlUtil.checkNodeName( child, "WageType", ( String ) null, ( String ) null ) )
					setWageType( child.getAttributes().getNamedItem( "name" ).getNodeValue() );
				if ( XmlUtil.checkNodeName( child, "Rule", ( String ) null, ( String ) null ) )
					setDataNode( child );
				child = XmlUtil.getNextSibling( child, true );
			}
			while ( child != null && ( getWageType() == null || getDataNode() == null ) );
		}
		if ( getDataNode() != null )
			fName = "Rule " + getDataNode().getAttributes().getNamedItem( "name" ).getNodeValue() + "(" + getWageType() + ")";
	}

	public static Node findRule( Node node )
	{
		// Matching ignores case and includes the start node itself; null is returned when no Rule
		// ancestor exists.
		while ( node != null && "Rule".compareToIgnoreCase( node.getNodeName() ) != 0 )
			node = node.getParentNode();
		return node;
	}

	public static String getWageType( Node node )
	{
		Node current;
		for ( current = node;
			  current != null && !XmlUtil.checkNodeName( current, "WageType", ( String ) null, ( String ) null ); 
			  current = current.getParentNode() );
		Node wageTypeNode = current;
		if ( wageTypeNode == null )
			return null;
		else
			return wageTypeNode.getAttributes().getNamedItem( "name" ).getNodeValue();
	}

	public static String getSourceName( String name )
	{
		String javaName = Util.normalizeJavaName( name, true );
  		// For example, a normalized name "X" gives "RuleX.java".
  		return new StringBuilder( "Rule" ).append( javaName ).append( ".java" ).toString();
	}

	public static String getSourcePath( String sourceName )
	{
		// With "/" as separator, "RuleX.java" becomes "payroll/rules/RuleX.java".
		return new StringBuilder( "payroll" ).append( File.separator ).append( "rules" ).append( File.separator ).append( sourceName ).toString();
	}

	public String getSourceName()
	{
		// Computed once and cached; when the data node has no Rule ancestor, null is returned and
		// nothing is cached, so the lookup repeats on the next call.
		if ( fSourceName == null ) {
			Node schema = findRule( getDataNode() );
			if ( schema == null )
				return null;
			String name = schema.getAttributes().getNamedItem( "name" ).getNodeValue();
			fSourceName = getSourceName( name );
		}
		return fSourceName;
	}

	public String getSourcePath()
	{
		if ( fSourcePath == null )
			fSourcePath = getSourcePath( getSourceName() );
		return fSourcePath;
	}

	public String getWageType()
	{
		return fWageType;
	}

	public void setWageType( String wageType )
	{
		fWageType = wageType;
	}
}
