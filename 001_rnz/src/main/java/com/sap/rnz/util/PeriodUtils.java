package com.sap.rnz.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rules on validity periods. Periods are taken by whole days (SAP's BEGDA and
 * ENDDA): a period holds its start and its end day, the time of day is not
 * looked at.
 */
public class PeriodUtils
{
	/**
	 * Splits the periods of all the given collections into the periods on which
	 * none of them starts or ends: every day covered by one of the periods
	 * falls into exactly one of the result's periods, and each result period
	 * lies fully inside or fully outside each given period. Days no period
	 * covers are left out. Periods without start or end date are passed over.
	 *
	 * @param periodSets collections of IPeriod (a collection may be null)
	 * @return the periods, sorted by date; they start and end at midnight
	 */
	public static Collection<IPeriod> factorize(Collection<? extends IPeriod>[] periodSets)
	{
		List<IPeriod> all = new ArrayList<IPeriod>();
		TreeSet<Date> bounds = new TreeSet<Date>();
		for (int i = 0; i < periodSets.length; i++) {
			if (periodSets[i] == null)
				continue;
			for (IPeriod p : periodSets[i]) {
				if (p == null || p.getStartDate() == null || p.getEndDate() == null)
					continue;
				Date start = dayOf(p.getStartDate());
				// The end is made exclusive (the day after the end day), so adjacent bounds meet
				// without overlap. For 1–10 Jan and 5–20 Jan the bounds are 1, 5, 11 and 21 Jan.
				Date after = addDays(dayOf(p.getEndDate()), 1);
				// A period ending before it starts adds no bounds.
				if (!start.before(after))
					continue;
				all.add(p);
				bounds.add(start);
				bounds.add(after);
			}
		}

		List<IPeriod> result = new ArrayList<IPeriod>();
		Iterator<Date> it = bounds.iterator();
		// With no usable period there are no bounds and the result is empty.
		Date from = it.hasNext() ? it.next() : null;
		while (it.hasNext()) {
			Date to = it.next();
			// Going back one day turns the exclusive bound into an inclusive end. The example
			// gives 1–4, 5–10 and 11–20 Jan.
			Period piece = new Period(from, addDays(to, -1));
			// A piece inside a gap meets no period and is dropped. For 1–5 and 10–12 Jan the piece
			// 6–9 Jan is left out.
			for (IPeriod p : all) {
				if (isIntersect(piece, p)) {
					result.add(piece);
					break;
				}
			}
			from = to;
		}
		return result;
	}

	/**
	 * The periods on which the given periods do not change (see
	 * {@link #factorize(Collection[])}), in date order.
	 *
	 * @return null when there are no periods (null list)
	 */
	public static Set<IPeriod> getUniquePeriods(List<? extends IPeriod> periods)
	{
		if (periods == null)
			return null;
		// LinkedHashSet keeps the date order of the pieces.
		return new LinkedHashSet<IPeriod>(factorize(new Collection[] { periods }));
	}

	/**
	 * Whether the two periods have at least one day in common.
	 */
	public static boolean isIntersect(IPeriod p1, IPeriod p2)
	{
		if (p1.getStartDate() == null || p1.getEndDate() == null || p2.getStartDate() == null || p2.getEndDate() == null)
			return false;
		return !dayOf(p1.getStartDate()).after(dayOf(p2.getEndDate()))
		  && !dayOf(p2.getStartDate()).after(dayOf(p1.getEndDate()));
	}

	private static Date dayOf(Date d)
	{
		// Uses the default time zone. Only the day matters, so a date at any hour of the same day
		// gives the same midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private static Date addDays(Date d, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Calendar adds calendar days, keeping the time of day, so a midnight stays midnight
		// across a daylight saving change.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}
}
