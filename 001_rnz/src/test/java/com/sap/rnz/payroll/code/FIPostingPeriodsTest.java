package com.sap.rnz.payroll.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.PeriodUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The generator writes one FIPosting_<end date> class per period on which a
 * wage type's FI postings do not change, holding the postings valid in it.
 */
public class FIPostingPeriodsTest
{
	private static WageTypes.FIPosting posting(String seqnumber, String begda, String endda)
	{
		// Only the sequence number and the validity differ. The other fields are the same for
		// every posting.
		return new WageTypes.FIPosting("4711", '+', seqnumber, begda, endda, "", "", "");
	}

	@Test
	public void postingsAreGroupedByThePeriodsOnWhichTheyDoNotChange()
	{
		List<WageTypes.FIPosting> postings = Arrays.asList(
			posting("1", "20000101", "20041231"),
			posting("2", "20030701", "99991231"),
			posting("3", "20030701", "99991231"));

		List<String> classes = new ArrayList<String>();
		// The periods are cut at every begin and end, so the set of valid postings is fixed within
		// each one. For example, posting 1 ends on 20041231 and postings 2 and 3 begin on
		// 20030701, which gives periods ending 20030630, 20041231 and 99991231.
		for (IPeriod p : PeriodUtils.getUniquePeriods(postings)) {
			StringBuilder links = new StringBuilder();
			for (WageTypes.FIPosting fp : postings)
				if (PeriodUtils.isIntersect(p, fp))
					links.append(postings.indexOf(fp) + 1);
			// Each class is named after the end date of its period.
			classes.add("FIPosting_" + Util.convertDateToStandardString(p.getEndDate()) + " from "
			  + Util.convertDateToStandardString(p.getStartDate()) + ": " + links);
		}

		assertEquals(Arrays.asList(
			"FIPosting_20030630 from 20000101: 1",
			"FIPosting_20041231 from 20030701: 123",
			"FIPosting_99991231 from 20050101: 23"), classes);
		// a wage type without FI postings gets none
		assertNull(PeriodUtils.getUniquePeriods(null));
	}
}
