package com.sap.rnz.licenser.viewers;

import com.sap.rnz.licenser.models.IR3System;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the R/3 systems table: the one column shows the description, which is
 * also the key of the system in the list (the section looks the system up by it).
 */
public class R3SystemLabelProvider extends LabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0) {
			return getText(element);
		}
		return null;
	}

	public String getText(Object element) {
		if (element instanceof IR3System) {
			return ((IR3System)element).getDescription();
		}
		return super.getText(element);
	}
}
