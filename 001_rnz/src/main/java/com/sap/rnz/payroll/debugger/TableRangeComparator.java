/*
 * Exposes a log table as a sequence of row ranges for Eclipse's range differencer. The constructor
 * loads the key-column configuration first, then wraps the optional header line and every row in a
 * RowNode that remembers its position. Each RowNode builds its key string from the key columns
 * when it is created, and rangesEqual matches two positions when their nodes share type and key,
 * so rows are aligned by key even when other columns differ.
 */
package com.sap.rnz.payroll.debugger;

import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payrollconfigurator.compare.IRangeComparatorExtension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.swt.graphics.Image;

public class TableRangeComparator implements IRangeComparatorExtension {

	/**
	 * One table line of type "Header" or "Row". Its key joins the values of the key columns, each
	 * followed by a comma; for example, key column A and non-key column B with values x and y give
	 * "x,".
	 */
	public static class RowNode implements ITypedElement {
		String m_type;
		LogTable.Row m_row;
		TableRangeComparator m_tableComparator;
		String m_key;
		int index;
		
		public RowNode(TableRangeComparator tableComparator, String type, LogTable.Row row) {
			m_tableComparator = tableComparator;
			m_type = type;
			m_row = row;
			StringBuilder sb = new StringBuilder();
			int numOfCols = m_row.getData().size();
			for (int i = 0; i < numOfCols; i++) {
				if (m_tableComparator.isKeyColumn(i)) {
					sb.append(m_row.getData().get(i)).append(',');
				}
			}
			m_key = sb.toString();
		}
		
		public Image getImage() {
			return null;
		}

		public String getName() {
			return m_row.toString();
		}

		public String getType() {
			return m_type;
		}
		
		public Object[] getChildren() {
			return m_row.getData().toArray();
		}
		
		/**
		 * Full comparison of type and row content, as opposed to keyEquals, which is what
		 * rangesEqual uses.
		 */
		public boolean equals(RowNode node) {
			if (node == null) {
				return false;
			}
			if (!getClass().equals(node.getClass())) {
				return false;
			}
			if (!m_type.equals(node.m_type)) {
				return false;
			}
			return m_row.equals(node.m_row);
		}

		public int getIndex() {
			return index;
		}
		
		public boolean keyEquals(RowNode node) {
			if (node == null) {
				return false;
			}
			if (!getClass().equals(node.getClass())) {
				return false;
			}
			if (!m_type.equals(node.m_type)) {
				return false;
			}
			return m_key.equals(node.m_key);
		}

	}
	
	/**
	 * m_table and m_tableInfo must be set before any RowNode is created, because the RowNode
	 * constructor calls isKeyColumn. The header, when present, becomes range 0, and the rows
	 * follow in table order.
	 */
	public TableRangeComparator(LogTable table) {
		m_table = table;
		m_tableInfo = DebuggerPlugin.getTableKeys(m_table.getName());
		
		if (table.getHeaderLine() != null) {
			add(new RowNode(this, "Header", table.getHeaderLine()));
		}

		List rows = table.getRows();
		for (Iterator it = rows.iterator(); it.hasNext();) {
			final LogTable.Row row = (LogTable.Row) it.next();
			add(new RowNode(this, "Row", row));
		}
	}

	/**
	 * Stores the position in the node so that indexOf can answer without a search.
	 */
	protected void add(RowNode node) {
		node.index = m_items.size();
		m_items.add(node);
	}
	

	/**
	 * Tests whether the column is a key column according to the DebuggerPlugin table keys configuration.
	 * Without a configuration for the table, every column counts as a key column.
	 * 
	 * @param col column index
	 */
	public boolean isKeyColumn(int col) {
		// The name of column col is looked up in the key configuration, and any non-null entry
		// marks it as a key column.
		String name = (String) m_table.getColumns().get(col);
		if (m_tableInfo == null) {
			return true;
		}
		if (m_tableInfo.get(name) != null) {
			return true;
		}
		return false;
	}
	
	public int getRangeCount() {
		return m_items.size();
	}
	
	/**
	 * Only another TableRangeComparator can match; nodes of the same type with equal key strings
	 * count as equal ranges.
	 */
	public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
		if (other == null || !(other instanceof TableRangeComparator)) {
			return false;
		}
		TableRangeComparator otherComparator = (TableRangeComparator) other;
		
		RowNode o1 = (RowNode) get(thisIndex);
		RowNode o2 = (RowNode) otherComparator.get(otherIndex);
		if (o1 == o2) {
			return true;
		}
		return o1.keyEquals(o2);
	}

	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
		return false;
	}

	public Object get(int index) {
		return m_items.get(index);
	}
	
	/**
	 * Returns the position stored by add, or -1 for anything that is not a RowNode.
	 */
	public int indexOf(Object element) {
		if (element instanceof RowNode) {
			return ((RowNode)element).index;
		}
		return -1;
	}
	
	public LogTable getTable() {
		return m_table;
	}

	protected List m_items = new ArrayList();
	private LogTable m_table;
	private Map m_tableInfo;

}
