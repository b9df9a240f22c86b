package com.sap.rnz.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A plain validity period, as made by {@link PeriodUtils} when it splits
 * periods into the ones on which nothing changes.
 */
public class Period implements IPeriod
{
	private Date startDate;
	private Date endDate;

	public Period(Date startDate, Date endDate)
	{
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setStartDate(Date d)
	{
		startDate = d;
	}

	public void setEndDate(Date d)
	{
		endDate = d;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof Period))
			return false;
		Period p = (Period) o;
		return same(startDate, p.startDate) && same(endDate, p.endDate);
	}

	public int hashCode()
	{
		return (startDate == null ? 0 : startDate.hashCode()) * 31 + (endDate == null ? 0 : endDate.hashCode());
	}

	/**
	 * The period as shown in menus and outlines: "start - end".
	 */
	public String toString()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		return (startDate == null ? "" : df.format(startDate)) + " - " + (endDate == null ? "" : df.format(endDate));
	}

	private static boolean same(Date a, Date b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
