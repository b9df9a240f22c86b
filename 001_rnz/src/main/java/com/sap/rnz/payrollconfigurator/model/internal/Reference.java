/*
 * Records one reference: the target element, the referenced object, and that object's offset and
 * length. The constructor sets only the target; the other fields stay null or 0 until their
 * setters run. getAdapter resolves a requested type from itself, then the target, then the
 * referenced object.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.IReference;

import org.eclipse.core.runtime.IAdaptable;

/**
 * This class represents a single reference from an element. Actually this is 
 * a wrapper for the element which is referenced 
 *
 */
public class Reference implements IReference {
	/**
	 * Untyped, so any object can be referenced; getAdapter is what exposes it as a specific type.
	 */
	protected Object referencedElement;
	protected IElement	target;
	protected IElement	source;
	protected int referencedOffset;
	protected int referencedLength;
	
	/**
	 * @param target the target element of this reference
	 */
	public Reference (IElement target) {
		this.target = target;
	}


	public Object getReferencedElement() {
		return referencedElement;
	}
	
    public int getReferencedElementOffset() {
    	return referencedOffset;
    }
    public int getReferencedElementLength() {
    	return referencedLength;
    }
	public void setReferencedElement(Object ref) {
		this.referencedElement = ref;
	}
	public void setReferencedElementOffset(int offset) {
		this.referencedOffset = offset;
	}
	public void setReferencedElementLength(int length) {
		this.referencedLength = length;
	}
	
    public IElement getTarget(){
		return target;
     }
    public void setTarget(IElement target) {
    	this.target = target;
    }

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		// The first match wins, so a type shared by this reference and its target returns the
		// reference; a null target or referenced element fails isInstance and is skipped.
		if (adapter.isInstance(this)) return this;
		if (adapter.isInstance(getTarget())) return getTarget();
		if (adapter.isInstance(getReferencedElement())) return getReferencedElement();
		Object res = null;
		// Delegation is tried only after all three direct checks fail, and the target is asked
		// before the referenced element.
		if (getTarget() instanceof IAdaptable) {
			res = ((IAdaptable)getTarget()).getAdapter(adapter);
			if (res != null) return res;
		}
		if (getReferencedElement() instanceof IAdaptable) {
			res = ((IAdaptable)getReferencedElement()).getAdapter(adapter);
			if (res != null) return res;
		}
		// Always null here.
		return res;
	}

}
