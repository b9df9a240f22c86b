/*
 * Supplies both the tree structure and the labels for a JFace tree viewer built over IElement
 * nodes. Any input that is not an IElement, including null, falls back to the stored root, so
 * setRoot must be called before the viewer asks for content. Labels come from the inherited
 * LabelProvider, and colours are left to the viewer.
 */
package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.IElement;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;

public class HierarchyContentProvider extends LabelProvider implements ITreeContentProvider, IColorProvider {
		
	/**
	 * Shared, so returning it for null avoids allocating an array on each call.
	 */
	static Object[] EMPTY_ARRAY = new Object[]{};

	protected IElement root;
	
	public IElement getRoot() {
		return root;
	}
	
	public void setRoot(IElement root) {
		this.root = root;
	}
	
	public Object[] getChildren(Object element) {
		if (element == null) return EMPTY_ARRAY;
		return ((IElement) element).getChildren().toArray();
	}
	
	public Object getParent(Object element) {
		// Asking for the parent of a non-IElement answers with the root's parent.
		if (! (element instanceof IElement)) element = root;
		if (element == null) return null;
		return ((IElement) element).getParent();
	}
	
	public boolean hasChildren(Object element) {
		if (! (element instanceof IElement)) element = root;
		if (element == null) return false;	
		return ! ((IElement) element).getChildren().isEmpty();
	}
	
	public Object[] getElements(Object element) {
		// For a viewer input such as a plain string, the top-level rows are the root's children;
		// if the root is null, getChildren yields the empty array.
		if (! (element instanceof IElement)) element = root;
		return getChildren(element);
	}
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

	/**
	 * Null makes the viewer use its default colours, for background here and foreground below.
	 */
	public Color getBackground(Object element) {
		return null;
	}

	public Color getForeground(Object element) {
		return null;
	}
	
}
