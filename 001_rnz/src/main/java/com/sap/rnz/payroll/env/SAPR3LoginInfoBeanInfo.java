package com.sap.rnz.payroll.env;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The bean properties of SAPR3LoginInfo, as java.beans.XMLEncoder writes them
 * into client.xml: the password is transient, it is never written.
 */
public class SAPR3LoginInfoBeanInfo extends SimpleBeanInfo
{
	private static final String[] PROPERTIES = { "client", "host", "sysnumber", "user", "password", "lang" };

	public PropertyDescriptor[] getPropertyDescriptors()
	{
		try
		{
			PropertyDescriptor[] pds = new PropertyDescriptor[PROPERTIES.length];
			for (int i = 0; i < pds.length; i++)
			{
				pds[i] = new PropertyDescriptor(PROPERTIES[i], SAPR3LoginInfo.class);
				if ("password".equals(PROPERTIES[i]))
					pds[i].setValue("transient", Boolean.TRUE);
			}
			return pds;
		}
		catch (IntrospectionException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}
}
