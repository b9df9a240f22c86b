/*
 * JCo trace listener that prints each message to standard error and ignores the level.
 */
package com.sap.rnz.payroll.access;

import com.sap.mw.jco.JCO;

class Tracer implements JCO.TraceListener
{
	public void trace(int level, String message)
	{
		System.err.println(message);
	}
}
