/*
 * Tests PersistentCFilter and CSorter through anonymous subclasses that supply the defaults,
 * passing null where a table or viewer would go. The filter cuts rows to its limit only while it
 * is both enabled and set to filter on the limit and the limit is not negative; its settings go
 * through a PreferenceStore with save, load and reset. The sorter keeps an ordered list of column
 * ids, where a header click reverses or promotes a column, ties fall to the next column, and
 * numbers compare as numbers.
 */
package com.sap.rnz.rcp.ctable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.rcp.ctable.filters.PersistentCFilter;
import com.sap.rnz.rcp.ctable.sorters.CSorter;

import java.util.Arrays;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

/**
 * The rules of a CTable's default filter and of its sorter, used as CTable uses them
 * (init, then the viewer filtering and sorting the rows, header clicks, save/load).
 */
public class FiltersAndSortersTest
{
	/** CTable's default filter: off, no limit, limit 100. */
	private static PersistentCFilter defaultFilter()
	{
		// init runs after the overrides are in place and takes its starting values from them.
		PersistentCFilter filter = new PersistentCFilter(null) {
			protected boolean initDefaultEnabled() { return false; }
			protected boolean initDefaultFilterOnLimit() { return false; }
			protected int initDefaultLimit() { return 100; }
		};
		filter.init();
		return filter;
	}

	private static final String[] COLUMNS = { "WT", "TEXT", "AMOUNT" };

	/** A sorter over rows of String[] in the order of COLUMNS. */
	private static CSorter sorter()
	{
		CSorter sorter = new CSorter(null) {
			// Returns a copy, so reordering the priorities cannot reorder the shared COLUMNS.
			protected String[] initDefaultPriorities() { return COLUMNS.clone(); }
			// A column's text is the row entry at that column's index in COLUMNS; an unknown id
			// gives index -1 and the array access throws.
			protected String getColumnText(Object element, String columnId) {
				return ((String[]) element)[Arrays.asList(COLUMNS).indexOf(columnId)];
			}
		};
		sorter.init();
		return sorter;
	}

	private static String sorted(CSorter sorter, String[]... rows)
	{
		// Sorts the rows array in place; the row order is then read back as a space-separated list
		// of WT values.
		sorter.sort(null, rows);
		StringBuffer buffer = new StringBuffer();
		for (String[] row : rows)
			buffer.append(row[0]).append(' ');
		return buffer.toString().trim();
	}

	@Test
	public void filterLimitsTheRowsOnlyWhenEnabledAndFilteringOnTheLimit()
	{
		Object parent = "table input";
		Object[] rows = new Object[150];
		Arrays.fill(rows, "row");
		PersistentCFilter filter = defaultFilter();

		// The default filter is disabled, so all 150 rows pass.
		assertEquals(150, filter.filter(null, parent, rows).length);
		filter.setFilterOnLimit(true);
		assertEquals("a disabled filter lets all through", 150, filter.filter(null, parent, rows).length);
		filter.setEnabled(true);
		// Once it is enabled and filtering on the limit, 150 rows are cut to the limit of 100.
		assertEquals(100, filter.filter(null, parent, rows).length);
		filter.setLimit(-1);
		assertEquals("a negative limit is no limit", 150, filter.filter(null, parent, rows).length);
		filter.setFilterOnLimit(false);
		filter.setLimit(10);
		// Limit 10 has no effect while filterOnLimit is false.
		assertEquals(150, filter.filter(null, parent, rows).length);
	}

	@Test
	public void filterSettingsAreSavedLoadedAndReset()
	{
		PreferenceStore store = new PreferenceStore();
		PersistentCFilter filter = defaultFilter();
		filter.setPreferenceStore(store);
		filter.setEnabled(true);
		filter.setFilterOnLimit(true);
		filter.setLimit(25);
		// The saved settings are read back by a second filter that loads from the same store.
		filter.save();

		PersistentCFilter loaded = defaultFilter();
		loaded.setPreferenceStore(store);
		loaded.load();
		assertTrue(loaded.isEnabled());
		assertTrue(loaded.isFilterOnLimit());
		assertEquals(25, loaded.getLimit());

		// reset returns to the init defaults, not to the values just loaded.
		loaded.reset();
		assertFalse(loaded.isEnabled());
		assertFalse(loaded.isFilterOnLimit());
		assertEquals(100, loaded.getLimit());

		PersistentCFilter fresh = defaultFilter();
		fresh.setPreferenceStore(new PreferenceStore());
		// An empty store leaves the defaults in place.
		fresh.load();
		assertFalse("without saved settings the defaults hold", fresh.isEnabled());
		assertEquals(100, fresh.getLimit());
	}

	@Test
	public void headerClicksReverseTheTopColumnOrMakeAnotherColumnTheTopOne()
	{
		String[] a = { "/101", "Salary", "10" };
		String[] b = { "/102", "Bonus", "9" };
		String[] c = { "/103", "Bonus", "-5.50" };
		CSorter sorter = sorter();

		assertEquals("WT", sorter.getTopPriority());
		// WT ascending gives /101 /102 /103, whatever order the rows come in.
		assertEquals("/101 /102 /103", sorted(sorter, c, a, b));

		// as CTable.doHeaderSelected: the top column again reverses it
		sorter.reverseTopPriority();
		assertEquals("/103 /102 /101", sorted(sorter, a, b, c));

		// another column becomes the top one, ascending; ties fall back on the earlier order (WT, still reversed)
		sorter.setTopPriority("TEXT");
		assertArrayEquals(new String[] { "TEXT", "WT", "AMOUNT" }, sorter.getPriorities());
		// TEXT ascending puts the two Bonus rows before Salary. The tie between them falls to WT,
		// still reversed, so /103 comes before /102, giving /103 /102 /101.
		assertEquals("/103 /102 /101", sorted(sorter, a, b, c));

		// numbers compare as numbers
		sorter.setTopPriority("AMOUNT");
		// Numerically -5.50 < 9 < 10 gives /103 /102 /101; compared as strings, "10" would sort
		// before "9" and give /103 /101 /102.
		assertEquals("/103 /102 /101", sorted(sorter, a, c, b));

		// An unknown column leaves the priorities as they were, so AMOUNT stays on top.
		sorter.setTopPriority("NO SUCH COLUMN");
		assertEquals("AMOUNT", sorter.getTopPriority());
	}

	@Test
	public void chosenColumnsTakeTheTopPrioritiesAndTheOthersKeepTheirOrder()
	{
		CSorter sorter = sorter();

		// as the sorting dialog: repeated and unknown columns are ignored
		sorter.setTopPriorities(new String[] { "AMOUNT", "NO SUCH COLUMN", "AMOUNT", "TEXT" },
				new int[] { CSorter.DESCENDING, CSorter.ASCENDING, CSorter.ASCENDING, CSorter.DESCENDING });

		// AMOUNT and TEXT take the top places in the given order, while the unknown id and the
		// repeated AMOUNT are skipped with their directions. AMOUNT keeps DESCENDING from its
		// first entry, and WT stays ascending below them.
		assertArrayEquals(new String[] { "AMOUNT", "TEXT", "WT" }, sorter.getPriorities());
		assertEquals(CSorter.DESCENDING, sorter.getDirection("AMOUNT"));
		assertEquals(CSorter.DESCENDING, sorter.getDirection("TEXT"));
		assertEquals(CSorter.ASCENDING, sorter.getDirection("WT"));
	}
}
