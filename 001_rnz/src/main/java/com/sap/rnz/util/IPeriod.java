package com.sap.rnz.util;

import java.util.Date;

/**
 * A validity period of a date-versioned object (configuration, FI posting...).
 * Both dates belong to the period: it runs from the start date's day up to
 * and including the end date's day.
 */
public interface IPeriod
{
	public Date getStartDate();

	public Date getEndDate();

	public void setStartDate(Date d);

	public void setEndDate(Date d);
}
