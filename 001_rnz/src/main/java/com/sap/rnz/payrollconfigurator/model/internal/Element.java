/*
 * Models an element with string-keyed children, an id, a lazily cached display name, a deprecation
 * flag, a referenced object with offset and length, and property listeners. getAttribute returns
 * null here, so by default the name falls back to the id. Equality and ordering compare the simple
 * class name, then the id.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.Signature;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.ui.IPropertyListener;

public class Element implements IElement {
	
	protected Map<String, IElement> children = new HashMap<String, IElement>();
	protected String id;
	protected String name = null;
	protected boolean deprecated;
	protected Object referencedElement;
	protected int referencedOffset;
	protected int referencedLength;
	protected ListenerList propertyChangeListeners;
	
	public Element() {
		id = null; deprecated = false; propertyChangeListeners = new ListenerList();
	}

	/**
	 * Clears the cached name and children so getName recomputes; id and referenced-element fields
	 * are kept, and the new list drops every registered listener.
	 */
	public void refresh() {
		children.clear(); name = null; deprecated = false; propertyChangeListeners = new ListenerList();
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isDeprecated() { return deprecated; }
	
    protected void deprecate() { deprecated = true; }
	
	public String getObjectName() {
		return Signature.getSimpleName(getClass().getName());
	}
	
	/**
	 * Caches the first result: the "name" attribute, else the id, with the "deprecated" attribute
	 * appended in brackets when deprecated; an exception is logged and whatever was assigned is
	 * returned.
	 */
	public String getName() {
		if (name==null) {
			try {
				name = (String) getAttribute("name");
				if(name == null) name = getId();
				if(isDeprecated()) name += " ["+(String) getAttribute("deprecated")+"]";
			} catch (Exception e) {
				Logger.getDefault().error(null, e);
			}			
		}
		return name;
	}
	
	public void setName(String name) { this.name = name; };
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public Map<String, IElement> getChildrenMap() {
		return children;
	}

	public Object getAttribute(String attrName) { return null; }
	
	/**
	 * Only same-named classes are ordered by id, so both ids must be non-null; anything else
	 * yields -1.
	 */
	public int compareTo(Object el) {
		if(!(el instanceof IElement)) {
			return -1;
		} else if(getObjectName().equals(((IElement) el).getObjectName())) {
			return getId().compareTo(((IElement) el).getId());
		} else return -1;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Element) {
			if(this.compareTo((IElement) obj)==0)
				return true;
			else return false;
		} else return false;
	}
	
	public void addPropertyListener(IPropertyListener l) { propertyChangeListeners.add(l); }
	
	protected void firePropertyChange(final int propertyId) {
		// The loop walks the array fetched here, so removals inside it don't change what is
		// iterated.
		Object[] array = propertyChangeListeners.getListeners();
		for(int i=0; i<array.length; i++) {
			final IPropertyListener l = (IPropertyListener) array[i];
			// a failing listener is dropped
			try {
				l.propertyChanged(this, propertyId);
			} catch (Throwable e) {
				propertyChangeListeners.remove(l);
			}
		}
	}
	
	public void removePropertyListener(IPropertyListener l) {
		propertyChangeListeners.remove(l);
	}
	
	/**
	 * For example getAdapter(IElement.class) returns this element; an unrelated type returns null.
	 */
	public Object getAdapter(Class adapter) {
		if(adapter.isInstance(this)) return this;
		return null;
	}	
	

	public Object getReferencedElement() { return referencedElement; }

	public int getReferencedElementOffset() { return referencedOffset; }

	public int getReferencedElementLength() { return referencedLength; }

	public void setReferencedElement(Object ref) { referencedElement = ref; }

	public void setReferencedElementOffset(int offset) { referencedOffset = offset; }

	public void setReferencedElementLength(int length) { referencedLength = length; }	
	
}
