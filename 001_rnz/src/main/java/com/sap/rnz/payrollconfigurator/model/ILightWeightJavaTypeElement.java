package com.sap.rnz.payrollconfigurator.model;

import com.sap.rnz.payroll.exception.PayrollToolsException;

import java.util.List;

import org.eclipse.jdt.core.IType;

/**
 * LDML model : Lightweight reference to a Java Type Element part of an LDML component
 */
public interface ILightWeightJavaTypeElement extends ILightWeightJavaElement {
	public IType getJavaType();

	public ILightWeightJavaElement getMember(String id);
	public ILightWeightJavaFieldElement getField(String name);
	public Object getValue(String fieldName);
	public ILightWeightJavaTypeElement getType(String name);
	public boolean  getFieldDiff(ILightWeightJavaTypeElement elt, String field);
	public List<DiffDescriptor> getDiffs(ILightWeightJavaTypeElement type) throws PayrollToolsException;
}
