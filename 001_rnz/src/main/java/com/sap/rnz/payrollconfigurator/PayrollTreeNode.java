/*
 * Keeps a tree in which each node holds one arbitrary value and a sorted, synchronized map of
 * children, keyed by folder name, by the child's value or by a key the caller gives. Children are
 * either nested nodes or plain leaf objects stored under themselves. get searches depth-first:
 * first the node's own value, then the direct child map, then each nested node in map order. The
 * node also passes platform adapter requests on to its value, and it answers action-filter tests
 * by resolving the value to a payroll element.
 */
package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IActionFilter;

public class PayrollTreeNode implements Comparable, IAdaptable, IActionFilter {

	private PayrollTreeNode parent;
	
	/**
	 * Values are either PayrollTreeNode instances or raw leaf objects from addLeaf, so callers of
	 * getChildren must check the type of each entry.
	 */
	private Map children;

	private Object value;
	
	private static final String CAN_DELETE = "canDelete";
	
	private IProject project;

	public PayrollTreeNode() {
		this(null, null);
	}

	public String toString() {
		// Throws NullPointerException on a node built with the public constructor, because that
		// node's value is null.
		return value.toString();
	}

	private PayrollTreeNode(PayrollTreeNode parentNode, Object value) {
		this.parent = parentNode;
		this.value = value;
		this.project = null;
		// The synchronized wrapper locks single calls only, so any walk over its views must hold
		// the map's lock by hand.
		children = Collections.synchronizedMap(new TreeMap(new PayrollComparator()));
	}

	public PayrollTreeNode add(String folderName) {
		PayrollTreeNode node = new PayrollTreeNode(this, folderName);
		// Putting an existing key replaces the old child, and that child's whole subtree is
		// dropped from this node.
		children.put(folderName, node);
		return node;
	}

	public PayrollTreeNode add(Object key, Object value) {
		PayrollTreeNode node = new PayrollTreeNode(this, value);
		children.put(key, node);
		return node;
	}

	public PayrollTreeNode add(Object value) {
		PayrollTreeNode node = new PayrollTreeNode(this, value);
		children.put(value, node);
		return node;
	}

	public Object addLeaf(Object object) {
		// The leaf is not wrapped in a node, so it has no parent link and get never descends into
		// it.
		this.children.put(object, object);
		return object;
	}

	public Object get(Object element) {
		// A node whose value is the string "Rules" answers get("Rules") with itself before looking
		// at its children.
		if (this.compareTo(element) == 0) {
			return this;
		}
		Object result = children.get(element);
		if (result != null) {
			return result;
		}
		if (result == null) {
			Iterator iter;
			Object child = null;
			Collection values = children.values();
			// Iterating the values view of a synchronized map needs the map's own lock, or a
			// concurrent put can break the iteration.
			synchronized (children) {
				iter = values.iterator();
				while (iter.hasNext()) {
					result = iter.next();
					if (result instanceof PayrollTreeNode) {
						child = ((PayrollTreeNode) result).get(element);
						if (child != null) {
							return child;
						}
					}
				}
				return null;
			}
		}
		return null;
	}

	public int compareTo(Object o) {
		// A null value sorts below everything, so a root node never matches itself in get.
		if (value == null) {
			return -1;
		}
		if (value instanceof String) {
			// A String value is compared only with String arguments; any other argument gives -1,
			// meaning no match.
			if (o instanceof String)
				return ((String) value).compareTo((String) o);
			return -1;
		}
		if (value instanceof Comparable) {
			return ((Comparable) value).compareTo(o);
		}
		if (value instanceof IAdaptable) {
			Comparable comp = (Comparable) ((IAdaptable) value).getAdapter(Comparable.class);
			if(comp != null) {
				return comp.compareTo(o);
			}
		}
		return -1;
	}

	public Object getValue() {
		return value;
	}

	public Object[] getChildren() {
		return children.values().toArray();
	}

	public PayrollTreeNode getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void clear() {
		children.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		// Checks in order: the node itself, then the raw value, then the value's own adapter.
		if (adapter.isInstance(this))
			return this;
		if (adapter.isInstance(value))
			return value;
		if (value instanceof IAdaptable) {
			IAdaptable el = (IAdaptable) value;
			return el.getAdapter(adapter);
		}
		return null;
	}

	public boolean testAttribute(Object target, String attrName, String attrValue) {
		IPayrollElement el = null;
		if (value instanceof IConfiguration) {
			el = ((IConfiguration) value).getOwner();
		} else if (value instanceof IPayrollElement) {
			el = ((IPayrollElement) value);
		}
		if (el == null && value instanceof IAdaptable) {
			el = (IPayrollElement) ((IAdaptable) value).getAdapter(IPayrollElement.class);
		}
		if (el != null) {
			boolean isValue = false;
			// When the element refers to another one, the referenced resource's element replaces
			// it, and canDelete then depends on whether that resource is writable.
			if (el.getReferencedElement() != null) {
				el = (IPayrollElement) ElementFactory.getElement(((ILightWeightResourceElement) el.getReferencedElement()).getResource());
				isValue = true;
			}
			if(attrName.equals(CAN_DELETE)) {
				if(isValue) {
					return !el.getResource().isReadOnly();
				} else {
					return el.canDelete();
				}
			}
			// Any other attribute matches only when the element's attribute equals attrValue; a
			// missing attribute gives false.
			Object val = el.getAttribute(attrName);
			if (val != null) {
				return val.equals(attrValue);
			}
		}
		return false;
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject prj) {
		this.project = prj;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if(super.equals(obj)) {
			return true;
		}
		if(obj instanceof PayrollTreeNode) {
			PayrollTreeNode ptn = (PayrollTreeNode)obj;
			// Parents are compared recursively, so two nodes are equal only if their whole chains
			// of ancestors are equal too.
			if( (parent == null ? ptn.parent == null : parent.equals(ptn.parent)) &&
					(value == null ? ptn.value == null : value.equals(ptn.value)) &&
					(project == null ? ptn.project == null : project.equals(ptn.project))) {
				return true;
			}
			return false;
		}
		// A node compares equal to a bare object that equals its value, in line with hashCode
		// using the value's hash.
		return value == null ? obj == value : value.equals(obj);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	
}
