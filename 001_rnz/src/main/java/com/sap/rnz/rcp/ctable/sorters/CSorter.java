package com.sap.rnz.rcp.ctable.sorters;

import com.sap.rnz.rcp.ctable.CTable;
import com.sap.rnz.rcp.ctable.providers.ColumnProvider;

import java.math.BigDecimal;
import java.util.Arrays;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorter of a CTable's rows by its columns, in the order of their priorities.<br>
 * 
 * Rows are compared on the text of the top priority column; on a tie, on the next one, and so on.
 * Each column is sorted ascending or descending on its own. Texts that are both numbers compare
 * as numbers, other texts in the locale's collation order.<br>
 * 
 * NOTE: <br>
 * the columns and their default priorities/directions come from the init* members (by default the
 * table's column provider in its default positions, all ascending), see {@link #init()}. <br>
 */
public class CSorter extends ViewerSorter {
	
	public static final int ASCENDING = 1;
	public static final int DESCENDING = -1;
	
	protected CTable cTable;
	
	// the columns, in their default priority order (none before init: rows keep their order)
	protected String[] columnIds = new String[0];
	// priorities: indices into columnIds, highest priority first
	protected int[] priorities = new int[0];
	// directions: per column, same index as columnIds
	protected int[] directions = new int[0];
	
	protected int[] defaultDirections = new int[0];
	
	public CSorter(CTable cTable) {
		this.cTable = cTable;
	}
	
	/**
	 * initialize the sorter. Should be called after the table's column provider has been initialized.
	 */
	public void init() {
		columnIds = initDefaultPriorities();
		if(columnIds == null)
			columnIds = new String[] {};
		
		int[] defDirections = initDefaultDirections();
		if(defDirections == null) {
			defDirections = new int[columnIds.length];
			Arrays.fill(defDirections, ASCENDING);
		}
		defaultDirections = defDirections;
		
		priorities = new int[columnIds.length];
		for(int i = 0; i < priorities.length; i++)
			priorities[i] = i;
		
		directions = new int[defaultDirections.length];
		System.arraycopy(defaultDirections, 0, directions, 0, directions.length);
	}
	
	/**
	 * get the columns in their default priority order
	 * @return the column ids
	 */
	protected String[] initDefaultPriorities() {
		ColumnProvider columnProvider = cTable.getColumnProvider();
		if(columnProvider == null || columnProvider.getDefaultPositions() == null)
			return null;
		return columnProvider.getDefaultPositions().clone();
	}
	
	/**
	 * get the default directions, one per column of initDefaultPriorities()
	 * @return ASCENDING or DESCENDING per column
	 */
	protected int[] initDefaultDirections() {
		return null;
	}
	
	/**
	 * @return the column ids in their present priority order, highest first
	 */
	public String[] getPriorities() {
		String[] result = new String[priorities.length];
		for(int i = 0; i < priorities.length; i++)
			result[i] = columnIds[priorities[i]];
		return result;
	}
	
	/**
	 * @return the column of the highest priority, or null without columns
	 */
	public String getTopPriority() {
		if(priorities.length == 0)
			return null;
		return columnIds[priorities[0]];
	}
	
	/**
	 * give a column the highest priority, in its default direction
	 * @param columnId - column id; unknown ids are ignored
	 */
	public void setTopPriority(String columnId) {
		int index = indexOf(columnId);
		if(index == -1)
			return;
		
		moveToFront(index, 0);
		directions[index] = defaultDirections[index];
	}
	
	/**
	 * give the columns the highest priorities, in this order; the other columns follow in their present order
	 * @param topColumnIds - column ids, highest priority first; unknown and repeated ids are ignored
	 * @param topDirections - ASCENDING or DESCENDING per column of topColumnIds
	 */
	public void setTopPriorities(String[] topColumnIds, int[] topDirections) {
		int position = 0;
		for(int i = 0; i < topColumnIds.length; i++) {
			int index = indexOf(topColumnIds[i]);
			if(index == -1 || priorityOf(index) < position)
				continue;
			moveToFront(index, position++);
			directions[index] = topDirections[i];
		}
	}
	
	/**
	 * turn the direction of the highest priority column
	 */
	public void reverseTopPriority() {
		if(priorities.length == 0)
			return;
		directions[priorities[0]] *= -1;
	}
	
	/**
	 * @param columnId - column id
	 * @return ASCENDING or DESCENDING, 0 for unknown ids
	 */
	public int getDirection(String columnId) {
		int index = indexOf(columnId);
		if(index == -1)
			return 0;
		return directions[index];
	}
	
	public int compare(Viewer viewer, Object e1, Object e2) {
		for(int i = 0; i < priorities.length; i++) {
			int index = priorities[i];
			int result = compareColumn(e1, e2, columnIds[index]);
			if(result != 0)
				return result * directions[index];
		}
		return 0;
	}
	
	/**
	 * compare two rows on one column, ascending
	 */
	@SuppressWarnings("unchecked")
	protected int compareColumn(Object e1, Object e2, String columnId) {
		String text1 = getColumnText(e1, columnId);
		String text2 = getColumnText(e2, columnId);
		if(text1 == null)
			text1 = "";
		if(text2 == null)
			text2 = "";
		
		BigDecimal number1 = toNumber(text1);
		BigDecimal number2 = toNumber(text2);
		if(number1 != null && number2 != null)
			return number1.compareTo(number2);
		
		return getComparator().compare(text1, text2);
	}
	
	/**
	 * get the text a row shows in a column
	 */
	protected String getColumnText(Object element, String columnId) {
		return cTable.getColumnProvider().getColumnText(element, columnId);
	}
	
	protected static BigDecimal toNumber(String text) {
		try {
			return new BigDecimal(text.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}
	
	protected int indexOf(String columnId) {
		for(int i = 0; i < columnIds.length; i++) {
			if(columnIds[i].equals(columnId))
				return i;
		}
		return -1;
	}
	
	protected int priorityOf(int index) {
		for(int i = 0; i < priorities.length; i++) {
			if(priorities[i] == index)
				return i;
		}
		return -1;
	}
	
	/**
	 * move a column up to a priority position, shifting the ones between down by one
	 */
	protected void moveToFront(int index, int position) {
		int from = priorityOf(index);
		for(int i = from; i > position; i--)
			priorities[i] = priorities[i - 1];
		priorities[position] = index;
	}
}
