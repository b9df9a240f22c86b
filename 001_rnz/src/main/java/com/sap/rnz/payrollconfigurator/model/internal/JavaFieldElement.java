/*
 * Wraps a Java field as a light-weight element. It is registered for the String signature and for
 * each primitive type signature, so the factory builds one for each such field. getConstant reads
 * the field's compile-time value and returns String constants without their surrounding quotes.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class JavaFieldElement extends LightWeightJavaElement implements ILightWeightJavaFieldElement {
	
	public static void registerModel() {
		ElementFactory.registerFactory(Signature.createTypeSignature("String", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("int", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("boolean", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("char", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("double", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("byte", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("float", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("long", false), JavaFieldElement.class);
		ElementFactory.registerFactory(Signature.createTypeSignature("short", false), JavaFieldElement.class);
	}
	
	/**
	 * Strips one leading and one trailing quote, so "abc" written with its quotes becomes abc.
	 * Inner quotes stay.
	 */
	private static String convertConstString(String amt) {
		return amt.replaceAll("^\"", "").replaceAll("\"$", "");
	}
	
	public Object getConstant() {
		try {
			IField fld = getJavaField();
			// Compares against the unresolved String signature. Other constants are returned as
			// the field gives them, and a Java model failure prints the stack trace and yields
			// null.
			if(fld.getTypeSignature().equals(Signature.createTypeSignature("String", false))) {
				return convertConstString((String) fld.getConstant());
			} else return fld.getConstant();
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getObjectName() {
		return null;
	}
	
	public IField getJavaField() { return (IField) getJavaElement(); }

	@Override
	public int compareTo(Object el) {
		if(!(el instanceof ILightWeightJavaFieldElement)) {
			return -1;
		} else {
			int res = 0;
			if(getName()!=null)
				res = getName().compareTo(((ILightWeightJavaFieldElement) el).getName());
			if(res==0) {
				return getId().compareTo(((ILightWeightJavaFieldElement) el).getId());
			} else return res;
		}
	}	
}
