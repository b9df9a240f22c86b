/*
 * Checked exception that carries an optional message text.
 */
package com.sap.rnz.payroll.env.operation.r3;

public class OperationParseException extends Exception {
	public OperationParseException() { }
	public OperationParseException(String msg) { super(msg); }
}
