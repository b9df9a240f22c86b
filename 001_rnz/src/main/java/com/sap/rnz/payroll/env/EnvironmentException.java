package com.sap.rnz.payroll.env;

/**
 * Failure in the payroll environment (folders, login info, R/3 connection).
 * Unchecked: ClientEnvironment.checkAuthority lets it through as the
 * "authorization cannot be verified" RuntimeException.
 */
public class EnvironmentException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public EnvironmentException(String msg)
	{
		super(msg);
	}

	public EnvironmentException(String msg, Exception cause)
	{
		super(msg, cause);
	}
}
