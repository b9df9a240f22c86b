/*
 * Declares a lightweight handle on a Java element, giving its compilation unit, project, primary
 * type, package, qualified name and documentation. Setting the underlying Java element may throw.
 */
package com.sap.rnz.payrollconfigurator.model;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;

/** 
 * Lightweight reference to a Java Element part of an LDML component
 */
public interface ILightWeightJavaElement
	extends ILightWeightResourceElement {

	public static final String ID_FIELD="id";
	public ICompilationUnit getCompilationUnit() ;
	public IJavaElement getJavaElement() ;
	public IJavaProject getJavaProject() ;
	public void setJavaElement(IJavaElement javaElement) throws Exception;
	public IType getPrimaryType() ;
	public String getPackageName() ;
	public String getFullyQualifiedName();
    public String getDocumentation();
}
