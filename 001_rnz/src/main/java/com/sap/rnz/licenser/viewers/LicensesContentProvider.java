/*
 * Supplies a JFace structured viewer with the licenses held by a LicenseList input; it keeps no
 * state, so dispose and input changes do nothing.
 */
package com.sap.rnz.licenser.viewers;

import com.sap.rnz.licenser.models.LicenseList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LicensesContentProvider implements IStructuredContentProvider {
	public Object[] getElements(Object inputElement) {
		return ((LicenseList)inputElement).getLicenses();
	}
	public void dispose() {}
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
}
