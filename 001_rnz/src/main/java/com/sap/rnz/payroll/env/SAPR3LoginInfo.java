package com.sap.rnz.payroll.env;

/**
 * The R/3 logon data of a client environment. The ClientEnvironment keeps it
 * in .payrolldata/client.xml through java.beans.XMLEncoder, as a bean (public
 * no-argument constructor, getter and setter per property). The password is
 * never written there: it is marked transient for the encoder and asked for
 * at logon (see SAPR3LoginInfoBeanInfo).
 */
public class SAPR3LoginInfo
{
	private String client;
	private String host;
	private String sysnumber;
	private String user;
	private String password;
	private String lang;

	public SAPR3LoginInfo()
	{
	}

	public String getClient()
	{
		return client;
	}

	public void setClient(String client)
	{
		this.client = client;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getSysnumber()
	{
		return sysnumber;
	}

	public void setSysnumber(String sysnumber)
	{
		this.sysnumber = sysnumber;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getLang()
	{
		return lang;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	/**
	 * @return the logon parameters as {name, value} pairs for
	 *         R3Connection.login, named as in R3Connection.Property (values
	 *         not set are null)
	 */
	public String[][] getAsArray()
	{
		return new String[][] {
			{ "client", client },
			{ "user", user },
			{ "passwd", password },
			{ "lang", lang },
			{ "ashost", host },
			{ "sysnr", sysnumber } };
	}
}
