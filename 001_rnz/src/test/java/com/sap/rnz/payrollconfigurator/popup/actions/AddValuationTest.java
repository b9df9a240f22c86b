/*
 * Checks that AddValuation.getFreeValuationBases offers only the bases whose keys are absent from
 * the given map. A null map offers all three bases, a PZALA key removes FIRST, and with PZALA,
 * GVALA and FZALA all present nothing is left; only the keys matter, as every value is null.
 */
package com.sap.rnz.payrollconfigurator.popup.actions;

import static org.junit.Assert.assertArrayEquals;

import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;

import java.util.TreeMap;

import org.junit.Test;

public class AddValuationTest
{
	@Test
	public void onlyTheValuationBasesNotSetYetAreOffered()
	{
		TreeMap set = new TreeMap();
		assertArrayEquals(new int[] { ValuationBase.BASIS, ValuationBase.FIRST, ValuationBase.SECOND },
				AddValuation.getFreeValuationBases(null));
		set.put("PZALA", null);
		assertArrayEquals(new int[] { ValuationBase.BASIS, ValuationBase.SECOND }, AddValuation.getFreeValuationBases(set));
		set.put("GVALA", null);
		set.put("FZALA", null);
		assertArrayEquals(new int[0], AddValuation.getFreeValuationBases(set));
	}
}
