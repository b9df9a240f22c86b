package com.sap.rnz.rcp.sapconnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to the SAP server that takes requests of the tools (e.g. licence key requests).
 * The address of the server is a setting: the Java system property "rnz.sap.url" or else the
 * environment variable RNZ_SAP_URL. The connection is opened but not yet connected: the caller
 * sets its request properties and then reads the answer.
 */
public class SapConnection
{
	public static final String URL_PROPERTY = "rnz.sap.url";
	public static final String URL_ENVIRONMENT = "RNZ_SAP_URL";

	private final URLConnection urlConnection;

	private SapConnection(URLConnection urlConnection)
	{
		this.urlConnection = urlConnection;
	}

	/**
	 * Opens a connection to the SAP server of the setting.
	 * @param doInput   whether the answer of the server is read
	 * @param doOutput  whether a request body is written
	 * @param useCaches whether a cached answer may be used
	 * @throws SapConnectionException if no address is set
	 * @throws MalformedURLException  if the address set is no URL
	 * @throws IOException            if the connection cannot be opened
	 */
	public static SapConnection create(boolean doInput, boolean doOutput, boolean useCaches)
		throws SapConnectionException, MalformedURLException, IOException
	{
		String address = System.getProperty(URL_PROPERTY);
		if (address == null || address.trim().length() == 0)
		{
			address = System.getenv(URL_ENVIRONMENT);
		}
		if (address == null || address.trim().length() == 0)
		{
			throw new SapConnectionException("No connection to SAP is set up: set the address of the SAP server with -D"
				+ URL_PROPERTY + "=<URL> or the environment variable " + URL_ENVIRONMENT + ".");
		}

		URLConnection conn = new URL(address.trim()).openConnection();
		conn.setDoInput(doInput);
		conn.setDoOutput(doOutput);
		conn.setUseCaches(useCaches);
		return new SapConnection(conn);
	}

	/** @return the connection to the SAP server, not yet connected */
	public URLConnection getUrlConnection()
	{
		return urlConnection;
	}
}
