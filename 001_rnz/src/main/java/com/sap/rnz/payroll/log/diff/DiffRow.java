/*
 * Pairs a previous and a current log table row and classifies them as added, deleted, changed or
 * unchanged, caching that classification behind a dirty flag. The constructors that take rows mark
 * the object dirty, and so do the setters when the new row differs. getDiffType recomputes the
 * type only while dirty and then clears the flag, while setDiffType forces a type and also clears
 * it. getValue renders one cell according to that type, showing old and new values joined by an
 * arrow when they differ.
 */
package com.sap.rnz.payroll.log.diff;

import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.LogTable.Row;
import com.sap.rnz.util.Utilities;

public class DiffRow {
	public enum DiffType {
		Added, Deleted, Changed, Unchanged
	}

	private LogTable.Row prevRow;

	private LogTable.Row curRow;
	
	private boolean isHeaderLine;
	
	private DiffType diffType;
	
	private boolean dirty;
	
	/**
	 * Starts clean with Unchanged, so getDiffType returns Unchanged without recomputing until a
	 * row is set or markDirty is called.
	 */
	public DiffRow(){
		diffType = DiffType.Unchanged;
		
		cleanDirty();
	}

	public DiffRow(Row row) {
		this.prevRow = this.curRow = row;
		
		markDirty();
	}

	public DiffRow(Row prevRow, Row curRow) {
		this.prevRow = prevRow;
		this.curRow = curRow;
		
		markDirty();
	}


	public Row getCurRow() {
		return curRow;
	}

	public void setCurRow(LogTable.Row curRow) {
		if(Utilities.equals(this.curRow, curRow)){
			return;
		}
		
		this.curRow = curRow;
		
		markDirty();
	}

	public Row getPrevRow() {
		return prevRow;
	}

	public void setPrevRow(LogTable.Row prevRow) {
		if(Utilities.equals(this.prevRow, prevRow)){
			return;
		}
		
		this.prevRow = prevRow;
		
		markDirty();
	}

	public String getValue(int position) {
		if(prevRow==null && curRow==null){
			return null;
		}
		
		DiffType diffType = getDiffType();
		switch(diffType){
		case Added:
			return (String) curRow.get(position);	
		case Deleted:
			return (String) prevRow.get(position);
		case Changed:{
			String prevVal = (String) prevRow.get(position);
			String curVal = (String) curRow.get(position);
			// Example: prev "" and cur "5" give "null -> 5", because empty and null values are
			// both shown as "null"; equal values return the old value unchanged.
			if (!Utilities.equals(prevVal, curVal)) {
				if(prevVal == null || prevVal.length() ==0){
					prevVal = "null";
				}
				
				if(curVal == null || curVal.length() ==0){
					curVal = "null";
				}
				return prevVal + " -> " + curVal;
			}
			return prevVal;
		}
		case Unchanged:{
			// When the type is Unchanged, the current row's value wins if present; the previous
			// row is only used when the current one is null.
			if(curRow!=null){
				return (String) curRow.get(position);	
			}
			
			if(prevRow!=null){
				return (String) prevRow.get(position);	
			}
			break;
		}
		}
		return null;
	}

	public boolean isHeaderLine() {
		return isHeaderLine;
	}

	public void setHeaderLine(boolean isHeaderLine) {
		this.isHeaderLine = isHeaderLine;
	}

	public boolean isDirty() {
		return dirty;
	}
	

	public void markDirty() {
		dirty = true;
	}
	
	public void cleanDirty(){
		dirty = false;
	}

	public boolean hasChanges() {
		return !Utilities.equals(prevRow, curRow);
	}
	
	public boolean hasChanges(int position) {
		// Added or deleted rows report no per-cell change here; only rows present on both sides
		// are compared.
		if(prevRow == null || curRow == null){
			return false;
		}
		
		return !Utilities.equals(prevRow.get(position), curRow.get(position));
	}

	public DiffType getDiffType() {
		// While clean, the cached or forced type is returned even if the rows would classify
		// differently.
		if(!isDirty()) {
			return diffType;
		}
		
		diffType = DiffType.Unchanged;
		
		if(prevRow == null && curRow!=null){
			diffType = DiffType.Added;
		}else if(prevRow != null && curRow==null){
			diffType = DiffType.Deleted;
		}else if(hasChanges()){
			diffType = DiffType.Changed;
		}
		
		cleanDirty();
		
		return diffType;
	}

	public void setDiffType(DiffType diffType) {
		this.diffType = diffType;
	
		cleanDirty();
	}
}
