/*
 * Creates an R3Connection for a given country; R3Connection.Factory implements it.
 */
package com.sap.rnz.payroll.access;

import com.sap.rnz.payroll.exception.PayrollToolsException;

public interface R3ConnectionFactory
{
	public R3Connection newR3ConnectionInstance(String country) throws PayrollToolsException;
}
