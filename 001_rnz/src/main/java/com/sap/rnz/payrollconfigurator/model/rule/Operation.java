/*
 * Models payroll operations, which are methods or fields declared in source files with one of six
 * fixed names. registerModel maps each of those file names to this class in ElementFactory.
 * setJavaElement accepts only method or field elements. isOperation checks a qualified name
 * against the same file names. The id and name are filled lazily from the wrapped element's simple
 * name.
 */
package com.sap.rnz.payrollconfigurator.model.rule;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.graphics.Image;

public class Operation extends PayrollElement
{
	public final static String COMMON_FILE_NAME = "CommonRule.java";
	public final static String INTERNATIONAL_FILE_NAME = "BaseRule.java";
	public final static String COUNTRY_FILE_NAME = "Rule.java";
	public final static String ENVIRONMENT_FILE_NAME = "OperationEnvironment.java";
	public final static String TIME_MGT_OPERATIONS_FILE_NAME = "TimeManagement.java";
	public final static String WAGETYPE_OPERATIONS_FILE_NAME = "WageTypeDataBucket.java";
	
	public final static String OPERATIONS_PACKAGE = "operations";
	
	public static void registerModel()
	{
		// All six file names are registered against the same class.
		ElementFactory.registerFactory(Operation.COMMON_FILE_NAME, Operation.class);
		ElementFactory.registerFactory(Operation.INTERNATIONAL_FILE_NAME, Operation.class);
		ElementFactory.registerFactory(Operation.COUNTRY_FILE_NAME, Operation.class);
		ElementFactory.registerFactory(Operation.ENVIRONMENT_FILE_NAME, Operation.class);
		ElementFactory.registerFactory(Operation.TIME_MGT_OPERATIONS_FILE_NAME, Operation.class);
		ElementFactory.registerFactory(Operation.WAGETYPE_OPERATIONS_FILE_NAME, Operation.class);
	}


	public void setJavaElement(IJavaElement pElement) throws Exception
	{
		// Any other element type, such as a type or compilation unit, is rejected with an
		// exception naming it, so the wrapped element is always a single member.
		if	(
				(pElement.getElementType() == IJavaElement.METHOD) ||
				(pElement.getElementType() == IJavaElement.FIELD)
			)
			super.setJavaElement(pElement);
		else
			throw new Exception("Invalid Java Element :" + pElement.toString());
	}
	
	public static final boolean isOperation(String pFullyQualifiedName)
	{
		// Signature.getQualifier drops the text after the last dot, so each check is a substring
		// search for a bare name such as "CommonRule". Because "Rule" is one of the searched
		// names, any name containing it returns true, e.g. "a.BaseRule.calc".
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(COMMON_FILE_NAME)) != -1) return true;
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(COUNTRY_FILE_NAME)) != -1) return true;
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(INTERNATIONAL_FILE_NAME)) != -1) return true;
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(TIME_MGT_OPERATIONS_FILE_NAME)) != -1) return true;
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(ENVIRONMENT_FILE_NAME)) != -1) return true;
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(WAGETYPE_OPERATIONS_FILE_NAME)) != -1) return true;
		return false;
	}
	
	public String getId()
	{
		// The id is taken once from the element's simple name and then cached, which relies on
		// setJavaElement having stored an element first.
		if (id == null)
			id = getJavaElement().getElementName();
		return id;
	}
	public String getName()
	{
		// The name defaults to the id, i.e. the element's simple name, unless the name field was
		// already set.
		if (name == null)
			name = getId();
		return name;
	}
	
	
	public String getPackageName()
	{
		// Every operation reports the fixed package "operations", whichever file it came from.
		return Operation.OPERATIONS_PACKAGE;
	}

	public Image getImage() {
		return JavaUI.getSharedImages().getImage(ISharedImages.IMG_FIELD_PRIVATE);
	}
	
	public int getResourceType() {
		return -1;
	}

}
