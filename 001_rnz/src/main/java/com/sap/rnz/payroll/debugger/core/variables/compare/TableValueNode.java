/*
 * Wraps a table's rows value for structural comparison, turning each row into a leaf node keyed by
 * its key-column values. The constructor loads the column variables and the key-column map by
 * table name. The inherited getChildren then calls createChild once per row, and each row node
 * reads those outer fields. Rows are matched by key, and the static equals compares their full
 * data.
 */
package com.sap.rnz.payroll.debugger.core.variables.compare;

import com.sap.rnz.payroll.debugger.core.variables.TableValue;
import com.sap.rnz.payroll.debugger.core.variables.Value;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.util.Utilities;

import java.util.Map;

import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

public class TableValueNode extends ValueNode {

  String m_name;


  /**
   * Key-column lookup by table name; when it is null, every column counts as a key column.
   */
  Map m_tableInfo;

  IVariable[] m_columns;

  public TableValueNode(String name, TableValue value) {
    // A null value leaves the rows value, type and columns null, so getChildren returns null and
    // no rows are built.
    super(   value != null ? value.getRowsValue() :  null,
      value != null ? value.getReferenceTypeName() : null);
    m_name = name;
    m_tableInfo = DebuggerPlugin.getTableKeys(m_name);
    if(value != null){
      m_columns = ((Value)value.getColumnsVariable().getValue()).getVariables();
    }
  }
  public String getName() {
    return super.getName() +  ",name=" + m_name;
  }

  protected  IStructureComparator createChild(IValue value) {
    if(value == null){
      return null;
    }
    return new RowValueNode(value); 
  }

  public boolean isKeyColumn(String name) {
    if (m_tableInfo == null) {
      return true;
    }
    else if (m_tableInfo.get(name) != null) {
      return true;
    }
    else {
      return false;
    }
  }
  public class RowValueNode extends ValueNode {
    String m_data;
    public RowValueNode(IValue value) {
      super(value, null);
      try {
        // Every named column adds a comma to both buffers, and a non-key column still adds its
        // comma to the key: with columns A and B, only A a key, and row values 1 and 2, the key is
        // ",1," and the data ",1,2".
        StringBuffer key_buffer = new StringBuffer();
        StringBuffer data_buffer = new StringBuffer();
        IVariable[] entries = value.getVariables();
        for (int i = 0; i < m_columns.length; i++) {
          String columnName = m_columns[i].getValue().getValueString();
          if(columnName != null){
            key_buffer.append(',');
            data_buffer.append(',');
            String entryValue = entries[i].getValue().getValueString();
            data_buffer.append(entryValue);
            if (isKeyColumn(columnName)) {
              key_buffer.append(entryValue);
            }
          }
        }
        m_key = key_buffer.toString();
        m_data = data_buffer.toString();
      }
      catch (DebugException e) {
        e.printStackTrace();
      }
    }
    public String getName() {
      return super.getName() +  ",data=" + m_data;
    }
    public String getData() {
      return m_data;
    }
    public Object[] getChildren() {
      return null;
    }
  }
  public static boolean equals(Object row_a, Object row_b) {
    if (row_a == row_b) {
      return true;
    }
    else if (row_a == null || row_b == null){
      return false;
    }
    else if (row_a instanceof RowValueNode && row_b instanceof RowValueNode) {
      RowValueNode a = (RowValueNode)row_a;
      RowValueNode b = (RowValueNode)row_b;
      return a.m_data.equals(b.m_data);
    }
    else {
      return Utilities.equals(row_a, row_b);
    }
  }
}
