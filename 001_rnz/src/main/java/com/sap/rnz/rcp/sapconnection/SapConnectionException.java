package com.sap.rnz.rcp.sapconnection;

/**
 * Raised when no connection to the SAP server can be set up (no address set).
 */
public class SapConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SapConnectionException(String msg)
	{
		super(msg);
	}
}
