/*
 * Keys for data stored on table columns: the column id and the header tooltip text.
 */
package com.sap.rnz.rcp.ctable;

public interface TableProperties {
	
	String ColumnId = "table.column.id";
	String HeaderTooltip = "table.header.tooltip";
	
}
