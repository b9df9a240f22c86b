/*
 * Wraps a JDT type as a model element whose children are read lazily from the type's Java children
 * and cached in the inherited children map, skipping members named "id" and constructors. Every
 * lookup by name (member, field, nested type, constant value) goes through that map. getDiffs
 * compares each field's constant with the same-named field of another element of the exact same
 * class. getClassDiffs merges two key-sorted maps and reports keys found on only one side or whose
 * constants differ.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;

public class JavaTypeElement extends LightWeightJavaElement implements ILightWeightJavaTypeElement {
	
	public static void registerModel() {
		// Registers this class under the unresolved type signature of Object, built by the JDT
		// Signature helper.
		ElementFactory.registerFactory(Signature.createTypeSignature("Object", false), JavaTypeElement.class);
	}
	
	public Map<String, IElement> getChildrenMap() {
		// Loading runs only while the map is empty, so a filled map is reused. If loading throws,
		// the error is logged and entries added before the failure stay.
		if(children.size()==0) {			
			try {
				IType el = getJavaType();
				IJavaElement[] javaChildren = el.getChildren();
				for(int i=0; i<javaChildren.length; i++) {
					IJavaElement je = javaChildren[i];
					// The element name is the map key, so later members with the same name, such
					// as overloaded methods, replace earlier ones.
					String varName = je.getElementName();
					// skip the "id" member and constructors
					if(!varName.equals("id")&&(je.getElementType()!=IJavaElement.METHOD||!((IMethod) je).isConstructor()))
						children.put(varName, ElementFactory.getElement(je));
				}
			} catch (Exception e) {
				Logger.getDefault().error(null, e);
			}
		}
		return children;
	}
	
	public String getObjectName() {
		return null;
	}
	
	public  IType getJavaType() { return (IType) getJavaElement(); }
	
	/**
	 * An unknown name yields null. Accessors that expect a different kind of child will fail their
	 * cast.
	 */
	public ILightWeightJavaElement getMember(String name) {
		return (ILightWeightJavaElement) getChildrenMap().get(name);
	}
	
	public ILightWeightJavaFieldElement getField(String name) {
		return (ILightWeightJavaFieldElement) getChildrenMap().get(name);
	}

	public ILightWeightJavaTypeElement getType(String name) {
		return (ILightWeightJavaTypeElement) getChildrenMap().get(name);
	}	
	
	public Object getValue(String name) {
		ILightWeightJavaFieldElement field = getField(name);
		// Gives null both for a missing field and for a field whose constant is null.
		return field!=null?field.getConstant():null;
	}
	
	/**
	 * Returns true when the values match, not when they differ. A null model counts as matching.
	 */
	public boolean getFieldDiff(ILightWeightJavaTypeElement model, String name) {
		if(model==null) return true;
		
		Object val = getValue(name);
		Object val1 = model.getValue(name);
		
		if(val==null&&val1==null) return true;
		else if(val==null||val1==null) return false;
		else return val.equals(val1);
	}
	
	
	/**
	 * Two-way merge over sorted keys, where a null map acts as empty. Example: cl1 {A,C} and cl2
	 * {B,C}. A<B, so A is reported as enabled (kind 1) and it1 advances. C>B, so B is reported as
	 * disabled (kind 2) and it2 advances. C equals C, so the two constants are compared.
	 */
	protected List<DiffDescriptor> getClassDiffs(SortedMap<String, IElement> cl1, SortedMap<String, IElement> cl2, String location) {
		LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();
		
		// walk both sorted key sets in parallel; f1/f2 tell which iterator advances next
		Iterator<String> it1 = cl1!=null?cl1.keySet().iterator():null, it2 = cl2!=null?cl2.keySet().iterator():null;
		String k1 = null, k2 = null;
		// A side with no map never advances, so its key stays null.
		boolean f1 = it1!=null, f2 = it2!=null;
		while(true) {
			if(f1)
				if(it1.hasNext()) k1 = it1.next();
				else k1 = null;
			if(f2)
				if(it2.hasNext()) k2 = it2.next();
				else k2 = null;
			
			// Each branch sets the flag of the side it consumed. The other key is held for the
			// next pass.
			f1 = f2 = false;
			
			// Stops only when both sides are exhausted.
			if(k1==null&&k2==null) break;
			else if(k1==null) {
				f2 = true;
				ILightWeightJavaFieldElement el2 = (ILightWeightJavaFieldElement) cl2.get(k2);
				DiffDescriptor diff = new DiffDescriptor(2, k2+" with value "+el2.getConstant().toString()+" has been disabled", location);
				diff.elementId = el2.getJavaElement().getHandleIdentifier();
				diffs.add(diff);
			} else if(k2==null) {
				f1 = true;
				ILightWeightJavaFieldElement el1 = (ILightWeightJavaFieldElement) cl1.get(k1);
				DiffDescriptor diff = new DiffDescriptor(1, k1+" with value "+el1.getConstant().toString()+" has been enabled", location);
				diff.elementId = el1.getJavaElement().getHandleIdentifier();
				diffs.add(diff);
			} else {
				int cmp = k1.compareTo(k2);
				if(cmp>0) {
					f2 = true;
					ILightWeightJavaFieldElement el2 = (ILightWeightJavaFieldElement) cl2.get(k2);
					DiffDescriptor diff = new DiffDescriptor(2, k2+" with value "+el2.getConstant().toString()+" has been disabled", location);
					diff.elementId = el2.getJavaElement().getHandleIdentifier();
					diffs.add(diff);
				} else if(cmp<0) {
					f1 = true;
					ILightWeightJavaFieldElement el1 = (ILightWeightJavaFieldElement) cl1.get(k1);
					DiffDescriptor diff = new DiffDescriptor(1, k1+" with value "+el1.getConstant().toString()+" has been enabled", location);
					diff.elementId = el1.getJavaElement().getHandleIdentifier();
					diffs.add(diff);					
				} else {
					f1 = f2 = true;
			
					ILightWeightJavaFieldElement el1 = (ILightWeightJavaFieldElement) cl1.get(k1);
					ILightWeightJavaFieldElement el2 = (ILightWeightJavaFieldElement) cl2.get(k2);
					// Equal keys produce a diff only when the constants differ. The id comes from
					// the cl1 element.
					if(!el1.getConstant().equals(el2.getConstant())) {
						DiffDescriptor diff = new DiffDescriptor(location, k1, el1.getConstant().toString(), el2.getConstant().toString());
						diff.elementId = el1.getJavaElement().getHandleIdentifier();
						diffs.add(diff);
					}
				}
			}
		}
		
		return diffs;
		
	}
	
	public List<DiffDescriptor> getDiffs(ILightWeightJavaTypeElement model) throws PayrollToolsException {
		// A null model returns null rather than an empty list.
		if(model==null) return null;
		
		// Requires the exact same runtime class, so a subclass instance is rejected.
		if(!model.getClass().equals(getClass())) 
			throw new PayrollToolsException("Attempt to compare "+getJavaType()+" to "+model.getJavaType());

		LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();
		String location = getClass().getSimpleName();
		
		// Only field children are compared. Fields present only in the model are not reported,
		// because iteration covers this element's children.
		for(IElement element:getChildrenMap().values()) { 
			if(element instanceof ILightWeightJavaFieldElement) {
				ILightWeightJavaFieldElement je = (ILightWeightJavaFieldElement) element;
				if(!getFieldDiff(model, element.getName())) {
					DiffDescriptor diff = new DiffDescriptor(location, element.getName(), je.getConstant(), model.getValue(element.getName()));
					diff.elementId = je.getJavaElement().getHandleIdentifier();
					diffs.add(diff);
				}
			}
		}
		
		return diffs;
	}
	
	@Override
	public int compareTo(Object el) {
		// Elements that are not type elements always rank after this one.
		if(!(el instanceof ILightWeightJavaTypeElement)) {
			return -1;
		} else {
			int res = 0;
			// A null name leaves res at 0, so ordering falls to the ids.
			if(getName()!=null)
				res = getName().compareTo(((ILightWeightJavaTypeElement) el).getName());
			if(res==0) {
				return getId().compareTo(((ILightWeightJavaTypeElement) el).getId());
			} else return res;
		}
	}	
}
