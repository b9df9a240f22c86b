/*
 * Checks how PeriodUtils splits several collections of periods into pieces and when it treats two
 * periods as overlapping. The helpers build Period values from yyyyMMdd strings and turn each
 * result period back into a "start-end" string, so a whole result can be compared as one list,
 * order included.
 */
package com.sap.rnz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The period rules the payroll environment rests on for date-versioned
 * configurations (wage type configurations compared with the main project's,
 * FI postings split into generated classes).
 */
public class PeriodUtilsTest
{
	/**
	 * Parses in the default time zone, so each date falls at midnight. A bad literal throws an
	 * unchecked exception, which lets the helper sit inside field-free expressions and fail the
	 * test at once.
	 */
	private static Date day(String yyyyMMdd)
	{
		try {
			return new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Period period(String from, String to)
	{
		return new Period(day(from), day(to));
	}

	/**
	 * Keeps the iteration order of the collection, so the list assertions also check that the
	 * pieces come out sorted.
	 */
	private static List<String> names(Collection<IPeriod> periods)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		List<String> names = new ArrayList<String>();
		for (IPeriod p : periods)
			names.add(df.format(p.getStartDate()) + "-" + df.format(p.getEndDate()));
		return names;
	}

	@Test
	public void configurationsAreSplitIntoPeriodsOnWhichNeitherSideChanges()
	{
		// the element's configurations and the main project's (model) ones
		List<Period> configs = Arrays.asList(period("19010101", "20041231"), period("20050101", "99991231"));
		List<Period> model = Arrays.asList(period("19010101", "20030630"), period("20030701", "99991231"));

		// The end of the model's first period (20030630) and of the first configuration (20041231)
		// become boundaries. That gives three pieces, and within each piece neither list changes.
		Collection<IPeriod> periods = PeriodUtils.factorize(new Collection[] { configs, model });

		assertEquals(Arrays.asList("19010101-20030630", "20030701-20041231", "20050101-99991231"), names(periods));
		// the diff menus show the periods
		assertEquals("2003/07/01 - 2004/12/31", new ArrayList<IPeriod>(periods).get(1).toString());
	}

	@Test
	public void daysNoPeriodCoversAreLeftOutAndTheTimeOfDayDoesNotCount()
	{
		// a default configuration made at 15:30 (ConfigurationElement sets only the date fields)
		Calendar cal = Calendar.getInstance();
		// Calendar.set with an hour and minute keeps the seconds and milliseconds of the current
		// time. Both ends therefore fall inside their day, not at midnight.
		cal.set(2001, Calendar.JANUARY, 1, 15, 30);
		Date start = cal.getTime();
		cal.set(2001, Calendar.DECEMBER, 31, 15, 30);
		Period withTime = new Period(start, cal.getTime());

		// The null entry in the array and the period with no start add no pieces. Days that no
		// period covers, such as all of 2002, yield no piece.
		Collection<IPeriod> periods = PeriodUtils.factorize(new Collection[] {
			Arrays.asList(withTime, period("20030101", "20030101")), null,
			Arrays.asList(period("20010601", "20010601"), new Period(null, day("20050101"))) });

		// The one-day period 20010601 cuts the 2001 period into three: the days before it, the day
		// itself, and the days after it.
		assertEquals(Arrays.asList("20010101-20010531", "20010601-20010601", "20010602-20011231", "20030101-20030101"), names(periods));
	}

	@Test
	public void periodsIntersectWhenTheyShareADayEndDaysIncluded()
	{
		// Both periods contain 20041231, so the shared end day counts as an overlap.
		assertTrue(PeriodUtils.isIntersect(period("20000101", "20041231"), period("20041231", "99991231")));
		// Periods that only touch, one ending 20041230 and the next starting 20041231, do not
		// intersect.
		assertFalse(PeriodUtils.isIntersect(period("20000101", "20041230"), period("20041231", "99991231")));
		assertTrue(PeriodUtils.isIntersect(period("20000101", "99991231"), period("20030701", "20030701")));
		// A period with no end date never intersects here, even when it falls inside the other
		// period.
		assertFalse(PeriodUtils.isIntersect(period("20000101", "99991231"), new Period(day("20030701"), null)));
	}
}
