/*
 * Compares two log tables row by row with Eclipse's Differencer. findDifferences wraps both tables
 * in TableNode structures whose children are RowNodes. The differencer pairs children through
 * RowNode.equals and hashCode, which look only at the row key, and then asks contentsEqual, which
 * compares the full data strings. Rows with the same key but different data therefore show up as
 * changed, and rows whose key appears on one side only show up as added or removed.
 */
package com.sap.rnz.payroll.debugger;

import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.swt.graphics.Image;

/** Compare two LogTable objects. */
public class TableDifferencer extends Differencer {

	/** Structure node for a log table; its children are RowNodes built from the table rows.
	 * A row's key is built comma-delimited from its key column values, its data from all column values. */
	public static class TableNode implements ITypedElement, IStructureComparator {
		
		/**
		 * Inner class, so that it can read the column names and key configuration of its enclosing
		 * TableNode.
		 */
		public class RowNode implements ITypedElement, IStructureComparator {
			protected LogTable.Row m_row;
			protected String m_key;
			protected String m_data;

			public RowNode(LogTable.Row row) {
				m_row = row;
				// Each named column adds a comma to both strings, but its value goes into the key
				// only for key columns, so keys keep the column positions. Example: columns A, B
				// and C, with only B as key and values 1, 2 and 3, give data ",1,2,3" and key
				// ",,2,".
				StringBuffer key_buffer = new StringBuffer();
				StringBuffer data_buffer = new StringBuffer();
				Object[] items = m_row.toArray();
			    for (int i = 0; i < items.length; i++) {
				    String columnName = m_table.getColumn(i);
				    // Columns without a name are left out of both the key and the data.
				    if (columnName != null) {
				    	key_buffer.append(',');
				    	data_buffer.append(',');
				    	String value = items[i].toString();
				    	data_buffer.append(value);
				    	if (isKeyColumn(columnName)) {
				    		key_buffer.append(value);
				    	}
				    }
			    }
			    m_key = key_buffer.toString();
			    m_data = data_buffer.toString();
			}

			public Image getImage() {
				return null;
			}

			public String getName() {
				return getType() + ",key=" + m_key + ",data=" + m_data;
			}

			public String getType() {
				return "RowNode";
			}

			public LogTable.Row getRow() {
				return m_row;
			}

			public String getKey() {
				return m_key;
			}

			public String getData() {
				return m_data;
			}
			
			/**
			 * Hash and equality use only the key, so rows with the same key values are paired
			 * regardless of their other columns.
			 */
			public int hashCode() {
				if (m_key != null) {
					return m_key.hashCode();
				}
				return super.hashCode();
			}

			public boolean equals(Object obj) {
				if (obj == null) {
					return false;
				}
				if (obj instanceof TableNode.RowNode) {
					TableNode.RowNode node = (TableNode.RowNode) obj;
					if (m_key == node.m_key) {
						return true;
					}
					if (m_key == null) {
						return false;
					}
					return m_key.equals(node.m_key);
				}
				return false;
			}
			
			public Object[] getChildren() {
				return null;
			}

		};
		protected ArrayList m_children;
		protected String m_key;
		protected LogTable m_table;
		protected Map m_tableInfo;

		public TableNode(LogTable table) {
			m_key = table.getName();
			m_table = table;
			m_tableInfo = DebuggerPlugin.getTableKeys(m_table.getName());			
		}
		
		public Image getImage() {
			return null;
		}
		
		public String getName() {
			return "RowNode: type=" + getType() + ",key=" + m_key;
		}

		public String getType() {
			return m_table.getType();
		}
		
		public String getKey() {
			return m_key;
		}

		public LogTable getTable() {
			return m_table;
		}

		/**
		 * Two table nodes are the same when their table names match or both names are null.
		 */
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (obj instanceof TableDifferencer.TableNode) {
				TableDifferencer.TableNode tableNode = (TableDifferencer.TableNode) obj;
				if (m_key == tableNode.m_key) {
					return true;
				}
				if (m_key == null) {
					return false;
				}
				return m_key.equals(tableNode.m_key);
			}
			return false;
		}

		/**
		 * Content test used by contentsEqual: two RowNodes are equal when all their column values,
		 * in data-string form, match; other objects, such as the table nodes themselves, are
		 * handed to Utilities.equals.
		 */
		public static boolean equals(Object row_a, Object row_b) {
			if (row_a == row_b) {
				return true;
			}
			if (row_a == null || row_b == null) {
				return false;
			}
			if (row_a instanceof TableNode.RowNode && row_b instanceof TableNode.RowNode) {
				TableNode.RowNode a = (TableNode.RowNode) row_a;
				TableNode.RowNode b = (TableNode.RowNode) row_b;
				return a.m_data.equals(b.m_data);
			}
			return Utilities.equals(row_a, row_b);
		}

		public int hashCode() {
			if (m_key != null) {
				return m_key.hashCode();
			}
			return super.hashCode();
		}

		/**
		 * A table without a row list yields an empty array; otherwise the RowNodes are built once
		 * and cached, with null rows skipped.
		 */
		public Object[] getChildren() {
			List rows = m_table.getRows();
			if (rows == null) {
				return Collections.EMPTY_LIST.toArray();
			}
			if (m_children == null) {
				m_children = new ArrayList();
				for (int i = 0; i < rows.size(); i++) {
					final Object current = rows.get(i);
					IStructureComparator ich = createChild(current);
					if (ich != null) {
						m_children.add(ich);
					}
				}
			}
			return m_children.toArray();
		}

		protected IStructureComparator createChild(final Object value) {
			if (value == null) {
				return null;
			}
			return new TableNode.RowNode((LogTable.Row) value);
		}

		/**
		 * Tests whether the named column is a key column according to the DebuggerPlugin table keys configuration.
		 * Without a configuration for the table, every column counts as a key column.
		 * 
		 * @param name column name
		 */
		public boolean isKeyColumn(String name) {
			if (m_tableInfo == null) {
				return true;
			}
			if (m_tableInfo.get(name) != null) {
				return true;
			}
			return false;
		}
		
	}

	protected boolean contentsEqual(Object input1, Object input2) {
		return TableNode.equals(input1, input2);
	}

	/**
	 * Runs a two-way comparison without progress monitor, data or ancestor, passing the previous
	 * table as the left side and the current one as the right.
	 */
	public DiffNode findDifferences(LogTable current, LogTable previous) {
		DiffNode ret =  (DiffNode) findDifferences(
				 false,
				 null,
				 null,
				 null,
				 new TableNode(previous),
				 new TableNode(current));
		return ret;
	}
}
