/*
 * Pairs the rows of a previous and a current log table into DiffRow entries for a row-by-row
 * comparison, and notifies PropertyChangeListener listeners when the hasDiff flag is set. setup
 * rebuilds the list in three steps: first a header pair, then each previous row with the current
 * row whose key-field values match, then the current rows that have no previous match.
 * findRowWithSameKeyFields reads the columnIds and keyFields that setup stores just before each
 * pass, so those fields must be set before it runs.
 */
package com.sap.rnz.payroll.log.diff;

import com.sap.rnz.payroll.env.events.ListenerList;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.LogTable.Row;
import com.sap.rnz.payroll.log.diff.DiffRow.DiffType;
import com.sap.rnz.payroll.table.TableUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiffTable {
	/**
	 * Property name carried by every event that setHasDiff sends.
	 */
	public static String PROPERTY_DIFF = "hasDiff";
	
	private LogTable prevLogTable;
	private LogTable curLogTable;
	private String name;
	private String[] columnIds;
	private String[] keyFields;
	
	private List<DiffRow> dRows = new ArrayList<DiffRow>();
	
	private boolean hasDiff;
	
	private ListenerList listeners = new ListenerList();

	public DiffTable() {

	}
	
	/**
	 * Builds the diff at once; swapping a table through its setter later changes nothing until
	 * setup is called again.
	 */
	public DiffTable(LogTable prevLogTable, LogTable curLogTable){
		this();
		
		this.prevLogTable = prevLogTable;
		this.curLogTable = curLogTable;
		
		setup();
	}
	
	/**
	 * If both tables are null the row list stays empty; otherwise the header pair sits at index 0,
	 * which getHeaderLine relies on.
	 */
	public void setup() {
		clear();
		// Resetting fires a hasDiff event even when the flag was already false.
		setHasDiff(false);
		
		if(prevLogTable==null && curLogTable==null){
			return;
		}
		
		// add headers
		
		LogTable.Row pHeader = null;
		LogTable.Row cHeader = null;
		if(prevLogTable!=null){
			pHeader = prevLogTable.getHeaderLine();
		}
		if(curLogTable!=null){
			cHeader = curLogTable.getHeaderLine();
		}
		DiffRow header = add(pHeader, cHeader);
		header.setHeaderLine(true);
		
		if(prevLogTable != null){
			this.name = prevLogTable.getName();
			this.columnIds = getColumnIds(prevLogTable);
			this.keyFields = TableUtil.getKeyFields(prevLogTable.getName(), columnIds);
			
			List<LogTable.Row> pRows = prevLogTable.getRows();
			for(LogTable.Row pRow : pRows){
				// A previous row with no current match is paired with null, so a row the current
				// table lacks becomes (row, null).
				LogTable.Row cRow = findRowWithSameKeyFields(pRow, curLogTable);
				add(pRow, cRow);
			}
		}
		
		if(curLogTable != null){
			// The name, columns and key fields are overwritten, so the getters report the current
			// table's values whenever that table exists.
			this.name = curLogTable.getName();
			this.columnIds = getColumnIds(curLogTable);
			this.keyFields = TableUtil.getKeyFields(curLogTable.getName(), columnIds);
			
			// only rows without a counterpart in the previous table are new
			List<LogTable.Row> cRows = curLogTable.getRows();
			for(LogTable.Row cRow : cRows){
				LogTable.Row pRow = findRowWithSameKeyFields(cRow, prevLogTable);
				// Matched rows were already paired in the first pass, so skipping them adds each
				// pair only once.
				if(pRow != null){
					continue;
				}
				add(pRow, cRow);
			}
		}
	}
	
	public void addListener(PropertyChangeListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(PropertyChangeListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Sends an event to each registered PropertyChangeListener and skips other listener types,
	 * even when the old and new values are equal.
	 */
	public void diffChanged(boolean oldValue, boolean newValue){
		for(Object listener : listeners.getListeners()){
			if(!(listener instanceof PropertyChangeListener)){
				continue;
			}
			
			PropertyChangeListener l = (PropertyChangeListener)listener;
			l.propertyChange(new PropertyChangeEvent(this, PROPERTY_DIFF, oldValue, newValue));
		}
	}

	public LogTable getPrevLogTable() {
		return prevLogTable;
	}

	public void setPrevLogTable(LogTable prevLogTable) {
		this.prevLogTable = prevLogTable;
	}

	public LogTable getCurLogTable() {
		return curLogTable;
	}

	public void setCurLogTable(LogTable curLogTable) {
		this.curLogTable = curLogTable;
	}

	public DiffRow getHeaderLine() {
		if(dRows.size()>0 && dRows.get(0).isHeaderLine()){
			return dRows.get(0);
		}
		
		return null;
	}
	
	private DiffRow add(Row prevRow, Row curRow){
		DiffRow dRow = new DiffRow(prevRow, curRow);
		dRows.add(dRow);
		
		// Each changed row calls setHasDiff(true), so listeners can receive several events during
		// one setup.
		if(dRow.getDiffType()!=DiffType.Unchanged){
			setHasDiff(true);
		}
		
		return dRow;
	}
	
	/**
	 * Returns the live internal list, which setup clears and refills.
	 */
	public List<DiffRow> getDiffRows(){
		if(this.dRows != null){
			return dRows;
		}
		return Collections.emptyList();
	}

	/**
	 * Removes only the rows; the name, column ids, key fields and flag keep their values.
	 */
	public void clear() {
		this.dRows.clear();
	}

	public String[] getColumnIds() {
		return columnIds;
	}

	private String[] getColumnIds(LogTable table) {
		return (String[]) table.getColumns().getData().toArray(new String[0]);
	}
	
	public String[] getKeyFields() {
		return keyFields;
	}

	public String getName() {
		return name;
	}

	public boolean isHasDiff() {
		return hasDiff;
	}

	public void setHasDiff(boolean hasDiff) {
		boolean oldValue = this.hasDiff;
		this.hasDiff = hasDiff;
		diffChanged(oldValue, this.hasDiff);
	}
	
	private LogTable.Row findRowWithSameKeyFields(LogTable.Row sampleRow, LogTable logTable){
		if(sampleRow==null){
			throw new IllegalArgumentException();
		}
		
		if(logTable==null){
			return null;
		}
				
		// Key field names become positions in columnIds, and the same positions are then read from
		// both rows, so the two tables are expected to share column order.
		int[] keyIndice = new int[keyFields.length];
		for(int i=0; i<keyFields.length; i++){
			String keyField = keyFields[i];
			
			int index = -1;
			for(int j=0; j<columnIds.length; j++){
				if(keyField.equals(columnIds[j])){
					index = j;
					break;
				}
			}
			
			// If a key field is not among the columns, every lookup returns null and every row in
			// the pass counts as unmatched.
			if(index==-1){
				return null;
			}
			
			keyIndice[i] = index;
		}
		
		List<LogTable.Row> rows = logTable.getRows();
		for(LogTable.Row row : rows){
			boolean found = true;
			// With no key fields this loop never runs, so the first row of the table is returned.
			for(int i=0; i< keyIndice.length; i++){
				int index = keyIndice[i];
				// Null-safe cell comparison: two null cells count as equal, and the first row
				// whose key cells all match is returned.
				if(sampleRow.get(index)==null ? row.get(index)!=null : !sampleRow.get(index).equals(row.get(index))){
					found = false;
					break;
				}
			}
			
			if(found){
				return row;
			}
		}
		
		return null;
	}
}
