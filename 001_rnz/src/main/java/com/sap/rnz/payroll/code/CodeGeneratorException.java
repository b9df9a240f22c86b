/*
 * Checked exception for code-generation errors, with an optional message; CodeModel throws it on
 * bad XML.
 */
package com.sap.rnz.payroll.code;

public class CodeGeneratorException
extends Exception {

	private static final long serialVersionUID = 1L;

	public CodeGeneratorException()
	{
		super();
	}
	
	public CodeGeneratorException(String s)
	{
		super(s);
	}	
}
