/*
 * Serves a tree of HierarchyItem nodes to a JFace tree viewer and also acts as its label and color
 * provider. Any element that is not a HierarchyItem, such as the viewer input, stands for m_root,
 * so getElements yields the root's children as the top-level rows.
 */
package com.sap.rnz.payroll.debugger.ui;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;

public class HierarchyContentProvider 	
	extends LabelProvider
	implements ITreeContentProvider, IColorProvider {
		
	/**
	 * Not assigned in this class; it is protected so that subtypes can reach it.
	 */
	protected HierarchyItem m_root;
	
	public HierarchyItem getRoot() {
		return m_root;
	}
	
	public Object[] getChildren(Object element) {		
		if (!(element instanceof HierarchyItem))
			element = m_root;
		return ((HierarchyItem)element).getChildren().toArray();
	}
	
	public Object getParent(Object element) {				
		if (!(element instanceof HierarchyItem))
			element = m_root;
		return ((HierarchyItem)element).getParent();
	}
	
	public boolean hasChildren(Object element) {
		if (!(element instanceof HierarchyItem))
			element = m_root;		
		return ((HierarchyItem)element).hasChildren();
	}
	
	public Object[] getElements(Object element) {
		return getChildren(element);
	}
	
	/**
	 * Does nothing, because the tree shown follows m_root rather than the new input.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	/**
	 * Returning null keeps the viewer's default colors.
	 */
	public Color getBackground(Object element) {
		return null;
	}
	
	public Color getForeground(Object element) {
		return null;
	}
}
