package com.sap.rnz.text;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;
import java.util.TimeZone;

/**
 * java.text.SimpleDateFormat for a given time zone, safe to share between
 * threads: the payroll code keeps its formats in static fields.
 */
public class SimpleDateFormat extends java.text.SimpleDateFormat
{
	private static final long serialVersionUID = 1L;

	public SimpleDateFormat(String pattern, TimeZone zone)
	{
		super(pattern);
		setTimeZone(zone);
	}

	public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos)
	{
		return super.format(date, toAppendTo, pos);
	}

	public synchronized Date parse(String text, ParsePosition pos)
	{
		return super.parse(text, pos);
	}
}
