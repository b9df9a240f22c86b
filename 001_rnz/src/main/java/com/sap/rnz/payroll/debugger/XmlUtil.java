/*
 * Static helpers for reading and changing a DOM tree: setting attributes, testing a node's name
 * and attribute, searching a subtree by name, and walking between elements. The walking methods
 * getFirstChild, getNextSibling and getPrevSibling share an include_all flag. When the flag is
 * false, each stops only at elements whose names, compared ignoring case, are in its own fixed
 * list. When it is true, any element is accepted. The class holds no state and works only on the
 * nodes passed in.
 */
package com.sap.rnz.payroll.debugger;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML document utility class
 * 
 */

public class XmlUtil {
 
	/**
	 * Creates the attribute through the node's owning document and stores it in the node's
	 * attribute map, so an existing attribute with the same name is replaced; a null node is
	 * ignored.
	 */
	public static void setAttribute(Node node, String name, String value)
    {
		if(node == null) return;
    	Attr attr = node.getOwnerDocument().createAttribute(name);
    	attr.setValue(value);
    	node.getAttributes().setNamedItem(attr);
    }

	public static void setAttribute(Node node, String name, int value)
    {
		// The number is stored as decimal text, for example 42 becomes "42".
		setAttribute(node, name, Integer.toString(value));
    }
    
    /**
     * Returns true only when every given test holds. A null node_name skips the name test, a null
     * attr_name skips the attribute test, and a null attr_val only requires the attribute to
     * exist. For example, node_name "Rule", attr_name "id" and a null attr_val match a Rule
     * element carrying any id.
     */
    public static boolean checkNodeName(Node node, String node_name, String attr_name, String attr_val)
    {
        boolean node_name_eq = true;
        boolean attr_val_eq = true;
    	
    	if(node == null) return false;
    	
        if(node_name != null) {
            node_name_eq = node_name.equals(node.getNodeName());
	    }
        
        if(node_name_eq && attr_name != null) {
            // From here node refers to the attribute rather than the element, so getNodeValue
            // reads the attribute's value.
            node = node.getAttributes().getNamedItem(attr_name);
            if(attr_val != null)
                attr_val_eq = node != null ? (attr_val.equals(node.getNodeValue())) : false;
            else
                attr_val_eq = node != null; 
            }
        
        if(node_name_eq && attr_val_eq) {
        	return true;
        }
        else
            return false;
    }

    /**
     * Same tests as the single-value form, except that the attribute value matches if it equals
     * any entry of attr_val; an empty array never matches.
     */
    public static boolean checkNodeName(Node node, String node_name, String attr_name, String [] attr_val)
    {
        boolean node_name_eq = true;
        boolean attr_val_eq = true;
        
    	if(node == null) return false;
    	
        if(node_name != null) {
            node_name_eq = node_name.equals(node.getNodeName());
	    }
        
        if(node_name_eq && attr_name != null) {
            node = node.getAttributes().getNamedItem(attr_name);
            if(attr_val != null) {
                // The outer loop runs at most once and only when the attribute exists; otherwise
                // attr_val_eq stays false.
                for(attr_val_eq = node != null; attr_val_eq; ) {
                    int i = 0;
                    for(; i < attr_val.length; ++i) {
                        if(attr_val[i].equals(node.getNodeValue()))
                            break;
                    }
                    // i reaches the array length only when no entry matched; for example, values
                    // {"A","B"} tested against "B" stop at i=1 and give true.
                    attr_val_eq = i < attr_val.length;
                    break;
                }
            } else
                attr_val_eq = node != null; 
            }

        if(node_name_eq && attr_val_eq) {
        	return true;
        }
        else
            return false;
    }

    /**
     * Depth-first pre-order search that tests parent itself before its descendants. It returns the
     * first node whose name equals nodeName exactly, or null when nothing matches or either
     * argument is null.
     */
    public static Node isNodeExists(Node parent, String nodeName)
    {
    	if(parent == null || nodeName == null) return null;
        Node node = parent;
        if (nodeName.equals(node.getNodeName())) {
            return node;
        } else {
            node = parent.getFirstChild();
            while (node != null) {
                parent = isNodeExists(node, nodeName);
                if (parent != null) {
                    return parent;
                }
                node = node.getNextSibling();
            }
            return null;
        }
    }

    public static Node getFirstChild(Node node)
    {
    	return getFirstChild(node, false);
    }

    /**
     * Returns the first accepted element below node in document order, descending into rejected
     * nodes. Without include_all, the accepted names are Schema, Function, processing, Operation,
     * Rule and loop. Non-element nodes such as text are always passed over.
     */
    public static Node getFirstChild(Node node, boolean include_all)
    {
    	// node must not be null, since its first child is read directly.
    	Node child = node.getFirstChild();
    	while (child != null
    			&& (!(child instanceof Element) || (
    					!include_all 
    					&& "Schema".compareToIgnoreCase(child.getNodeName()) != 0
    		            && "Function".compareToIgnoreCase(child.getNodeName()) != 0
    		            && "processing".compareToIgnoreCase(child.getNodeName()) != 0
    		            && "Operation".compareToIgnoreCase(child.getNodeName()) != 0
    		            && "Rule".compareToIgnoreCase(child.getNodeName()) != 0
    		            && "loop".compareToIgnoreCase(child.getNodeName()) != 0))) {
    		// search inside a skipped node first, then continue with its next sibling
    		Node skipped = child;
    		child = getFirstChild(skipped, include_all);
    		if (child == null)
    			child = skipped.getNextSibling();
		}
    	return child;
    }

    public static Node getNextSibling(Node node)
    {
    	return getNextSibling(node, false);
    }

    /**
     * Steps forward through node's later siblings on the same level without descending and returns
     * the first accepted element, or null at the end or for a null node. Without include_all, the
     * accepted names are Schema, Function, processing, WageType, Operation and loop.
     */
    public static Node getNextSibling(Node node, boolean include_all)
    {
        while (node != null) {
        	node = node.getNextSibling();
        	if(node == null)
        		break;
       	
        	boolean cond = node instanceof Element && (
        		include_all
        		|| "Schema".compareToIgnoreCase(node.getNodeName()) == 0
        		|| "Function".compareToIgnoreCase(node.getNodeName()) == 0
        		|| "processing".compareToIgnoreCase(node.getNodeName()) == 0
        		|| "WageType".compareToIgnoreCase(node.getNodeName()) == 0
        		|| "Operation".compareToIgnoreCase(node.getNodeName()) == 0
        		|| "loop".compareToIgnoreCase(node.getNodeName()) == 0
        		);
        	if(cond) 
        		break;
        }
        return node;
    }

    public static Node getPrevSibling(Node node)
    {
    	return getPrevSibling(node, false);
    }
    
    /**
     * Backward counterpart of getNextSibling; without include_all it accepts only Schema,
     * Function, processing and Operation elements.
     */
    public static Node getPrevSibling(Node node, boolean include_all)
    {
    	
        while (node != null) {
        	node = node.getPreviousSibling();
        	if(node == null)
        		break;
       	
        	boolean cond = node instanceof Element && 
        		(include_all
            		|| "Schema".compareToIgnoreCase(node.getNodeName()) == 0
            		|| "Function".compareToIgnoreCase(node.getNodeName()) == 0
            		|| "processing".compareToIgnoreCase(node.getNodeName()) == 0
            		|| "Operation".compareToIgnoreCase(node.getNodeName()) == 0);
        	if(cond)
        		break;
        	       		
        }
        return node;
    }
}
