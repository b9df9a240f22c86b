/*
 * Adapts a debugger value to the Eclipse compare structure interfaces, so a value tree can be
 * diffed node by node. Nodes match through equals and hashCode on a string key, which by default
 * is the value's display string. Children are built from the value's variables through the
 * overridable createChild and cached on first use, so later changes to the value are not seen.
 */
package com.sap.rnz.payroll.debugger.core.variables.compare;

import java.util.ArrayList;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.swt.graphics.Image;

public class ValueNode  implements ITypedElement, IStructureComparator {

  protected ArrayList m_children;
  protected IValue m_value;
  protected String m_key;

  /**
   * The key defaults to the value string; a DebugException leaves it null.
   */
  public ValueNode(IValue value) {
    m_value = value;
    try {
      m_key = m_value.getValueString();
    }
    catch (DebugException e) {
      e.printStackTrace();
    }
  }
  public ValueNode(IValue value, String key) {
    m_value = value;
    m_key = key;
  }


  public Image getImage() {
    return null;
  }

  public String getName() {
    return "type=" + getType() + ",key=" + m_key;
  }

  public String getType() {
    try {
      return m_value.getReferenceTypeName();
    }
    catch (DebugException e) {
      e.printStackTrace();
      return "?";
    }
  }
  public String getKey() {
    return m_key;
  }
  public IValue getValue() {
    return m_value;
  }

  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if(obj instanceof ValueNode) {
      // The same key reference, including both keys being null, counts as equal.
      if (m_key == ((ValueNode) obj).m_key) {
        return true;
      }
      else if (m_key == null) {
        return false;
      }
      else {
        return m_key.equals(((ValueNode) obj).m_key);
      }
    }
    return false;
  }
  public int hashCode() {
    if (m_key != null) {
      return m_key.hashCode();
    }
    else {
      return super.hashCode();
    }
  }


  public Object[] getChildren() {
    if(m_value == null){
      return null;
    }
    // The list is built only on the first call; an exception while reading variables keeps the
    // children collected so far.
    if(m_children == null){
      m_children = new ArrayList();
      try {
        if (m_value.hasVariables()) {
          IVariable[] variables = m_value.getVariables();
          for (int i = 0; i < variables.length; i++) {
            IStructureComparator child = createChild(variables[i].getValue());
            if (child != null) {
              m_children.add(child);
            }
          }
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return m_children.toArray();
  }
  /**
   * Subclasses override this to choose the node type for each child; returning null skips that
   * child.
   */
  protected IStructureComparator createChild(IValue value) {
    if (value == null) {
      return null;
    }
    return new ValueNode(value);
  }
}
