/*
 * Compares two snapshots of a table value with the Eclipse compare framework and keeps the
 * resulting diff tree. It also keeps a lookup from each top-level child's value to its diff node,
 * which is built lazily. findDifferences stores a new tree and empties the lookup, find fills the
 * lookup on first use, and reset drops both.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import com.sap.rnz.payroll.debugger.core.variables.TableValue;
import com.sap.rnz.payroll.debugger.core.variables.compare.TableValueNode;
import com.sap.rnz.payroll.debugger.core.variables.compare.ValueNode;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.debug.core.model.IValue;

class VariableDifferencer extends Differencer {

	DiffNode    m_difference;
	Map 		m_difference_hash;
	
	/**
	 * The Differencer base calls this to decide whether two nodes differ; equality is left to
	 * TableValueNode.equals.
	 */
	protected boolean contentsEqual(Object input1, Object input2) {
		return TableValueNode.equals(input1, input2);
	}

	public DiffNode findDifferences(String name, TableValue current, TableValue previous) {
		if (m_difference_hash != null) {
			m_difference_hash.clear();
		}
		// Two-way comparison with no ancestor: current goes on the left and previous on the right.
		m_difference = (DiffNode)findDifferences(
				false, null, null, null, 
				new TableValueNode(name, current),
				new TableValueNode(name, previous));
		return m_difference;
	}

	public DiffNode getDiffirence() {
		return m_difference;
	}
	
	public DiffNode find(IValue value) {
		if (m_difference == null) {
			return null;
		}
		if (m_difference_hash == null) {
			m_difference_hash = new HashMap();
		}
		// Built only while empty, so every change of m_difference must clear the map. Only direct
		// children of the root are indexed, each under both its left and right value.
		if (m_difference_hash.size() == 0) {
			Object[] nodes = m_difference.getChildren();
			for (int i=0; i<nodes.length; i++) {
				DiffNode node = (DiffNode)nodes[i];
				if (node.getRight() != null)
					m_difference_hash.put(((ValueNode)node.getRight()).getValue(), node);
				if (node.getLeft() != null)
					m_difference_hash.put(((ValueNode)node.getLeft()).getValue(), node);
			}
		}
		return (DiffNode)m_difference_hash.get(value);
	}

	public void reset() {
		m_difference = null;
		if (m_difference_hash != null) {
			m_difference_hash.clear();
		}
	}
	

}
