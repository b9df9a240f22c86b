/*
 * A mutable tree node that holds type, name and description strings, a free m_object payload and a
 * bit set of State flags. Constructing with a parent, or calling add, links both ways: the child
 * joins the parent's list and its m_parent points back. The child list is created on the first
 * add, so until then getChildren returns an empty list. Flags are OR-ed in and can be pushed to
 * all ancestors with setStateUp or to the whole subtree with setStateDown.
 */
package com.sap.rnz.payroll.debugger.ui;

import com.sap.rnz.util.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class HierarchyItem {

	/**
	 * Powers of two, so they combine with OR in m_state; for example Created|Modified gives 3.
	 */
	public interface State {
		public static final int Created		= 1;
		public static final int Modified	= 2;
		public static final int Deleted		= 4;
	}
	
	protected String 		m_type;	
	protected String 		m_name;
	protected String 		m_description;		
	protected HierarchyItem m_parent;
	protected List			m_children;
	
	protected int			m_state;
	
	public Object 			m_object;
	
	public HierarchyItem (HierarchyItem parent) {
		this(parent, null, null, null);		
	}
		
	public HierarchyItem (HierarchyItem parent, String type, String name, String description) {
		m_type = type;
		m_name = name;
		m_parent = parent;
		m_description = description;
		// Attaches this node to the parent's child list; with a null parent the node starts as a
		// root.
		if (parent != null)
			parent.add(this);
	}
	
	public String getType() { return m_type;}
	public String getName() { return m_name;}
	public String getDescription() { return m_description;}
	public void setType(String type) { m_type = type; }
	public void setName(String name) { m_name = name; }
	public void setDescription(String description) { m_description = description;}
		
	public HierarchyItem getParent() {
		return m_parent;
	}	
	
	public Collection getChildren() {
		if (m_children == null) {
			return Collections.EMPTY_LIST;
		}
		return m_children;
	}
	
	/**
	 * Returns false both when no child was ever added and when every child was removed or cleared.
	 */
	public boolean hasChildren() {
		if (m_children == null) {
			getChildren();		
		}
		if (m_children == null){
			return false;
		}
		return !m_children.isEmpty();		
	}
	
	public void add(Object[] items) {
		for (int i=0; i<items.length; i++) 
			add((HierarchyItem)items[i]);
	}
	
	public void add(List items) {
		for(Iterator it = items.iterator(); it.hasNext();)
			add((HierarchyItem)it.next());
	}
	
	public void add(HierarchyItem item) {
		// Only the creation of the list is synchronized; the add below runs outside the lock.
		synchronized(this) {
			if (m_children == null)
				m_children = new ArrayList();
		}		
		m_children.add(item);
		// The item is not detached from any previous parent, so moving a node needs remove on the
		// old parent first.
		item.m_parent = this;
	}
	
	public void remove(HierarchyItem item) {
		if (m_children == null) {
			return;
		}
		m_children.remove(item);
		item.m_parent = null;
	}

	public void clear() {
		// empties the 'm_children' list but keeps it
		if (m_children != null) {
			// The cleared children keep their m_parent pointer, unlike with remove.
			m_children.clear();
		}
	}
	
	public void setState(int state) {
		// Adds flags without clearing others; setting 1 and then 2 gives 3.
		m_state |= state;
	}
	
	/**
	 * Marks this node and every ancestor up to the root.
	 */
	public void setStateUp(int state) {
		setState(state);
		if (m_parent != null)
			m_parent.setStateUp(state);
	}

	// sets the state recursively on the whole subtree
	public void setStateDown(int state) {
		setState(state);
		if (m_children == null) {
			return;
		}
		for (Iterator it = m_children.iterator(); it.hasNext();) {
			HierarchyItem item = (HierarchyItem)it.next();
			item.setStateDown(state);
		}
	}
	
	public void clearState(int state) {
		// OR then XOR clears exactly the given bits: (3|2)^2 = 1, and (1|2)^2 = 1 when the bit was
		// already unset.
		m_state = (m_state | state) ^ state;
	}
	
	public int getState() {
		return m_state;
	}
	
	public boolean isState(int state) {
		return Utilities.isBitSet(m_state, state);
	}
	
	public void  sort(Comparator comparator) {
		if (m_children != null) {
			Collections.sort(m_children, comparator);		
		}		
	}
	
	/**
	 * Drops every field, links included, but does not take this node out of its parent's list or
	 * reset its children's m_parent.
	 */
	public void reset() {
		m_type = null;
		m_name = null;
		m_description = null;	
		m_parent = null;
		m_children = null;
		m_state = 0;
		m_object = null;
	}
	
	public String toString() {
		return (new StringBuilder()).append("[ HierarchyItem: type=").append(
				m_type).append(",name=").append(m_name).append("]").toString();
	}
}
