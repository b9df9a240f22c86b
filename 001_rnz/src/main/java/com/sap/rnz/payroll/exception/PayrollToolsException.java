/*
 * Checked exception for the payroll tools that can hold a wrapped exception and adds that
 * exception's text to its own message.
 */
package com.sap.rnz.payroll.exception;

public class PayrollToolsException extends Exception
{
    private Exception nestedException = null;

    public PayrollToolsException()
    {
    	super();
    }

    public PayrollToolsException(String  msg)
    {
    	super(msg);
    }
    
    public PayrollToolsException( final Exception ex)
    {
        // The message is ex.toString(), so getMessage shows that text twice; a null ex throws
        // NullPointerException here.
        super(ex.toString());
    	nestedException = ex;
    }

    public PayrollToolsException(String msg, final Exception ex)
    {
    	super(msg, ex);
    	nestedException = ex;
    }

    public Exception getNestedException() 
	{
		return nestedException;
	}
	
    public String getMessage()
    {
	    // The field is null after the no-argument and message-only constructors.
	    if (null == nestedException)
	    {
	    	return super.getMessage();
	    }
	    else
	    {
	    	// With message "fail" and a nested exception, the result is "fail", a newline, "Nested
	    	// exception:", a newline, then the nested exception's toString().
	    	return (super.getMessage() + '\n' + 
	    	"Nested exception:" + '\n' +
	    	nestedException.toString());
	    }
    }
}
