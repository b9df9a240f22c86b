package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payrollconfigurator.model.IElement;

import java.text.Collator;
import java.util.Comparator;

import org.eclipse.jdt.core.IJavaElement;

/**
 * Orders the children of a payroll tree node: group folders (strings) first,
 * then packages, projects and Java elements, then the payroll elements, each
 * by name. Two keys compare as equal only if they are equal, so that the
 * tree node can find its children through this order.
 */
public class PayrollComparator implements Comparator {

	private final Collator collator = Collator.getInstance();

	public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		if (o1.equals(o2) && o2.equals(o1)) {
			return 0;
		}
		int res = category(o1) - category(o2);
		if (res != 0) {
			return res;
		}
		res = collator.compare(getName(o1), getName(o2));
		if (res != 0) {
			return res;
		}
		res = compareStrings(getId(o1), getId(o2));
		if (res != 0) {
			return res;
		}
		res = o1.getClass().getName().compareTo(o2.getClass().getName());
		if (res != 0) {
			return res;
		}
		// different objects that look alike: any stable order will do
		res = Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
		return (res != 0) ? res : 1;
	}

	private static int category(Object o) {
		if (o instanceof String) {
			return 0;
		}
		if (o instanceof PackageNode) {
			return 1;
		}
		if (o instanceof IJavaElement) {
			return 2;
		}
		if (o instanceof IElement) {
			return 3;
		}
		return 4;
	}

	private static String getName(Object o) {
		String name = null;
		if (o instanceof IElement) {
			name = ((IElement) o).getName();
		} else if (o instanceof IJavaElement) {
			name = ((IJavaElement) o).getElementName();
		} else {
			name = String.valueOf(o);
		}
		return (name != null) ? name : "";
	}

	private static String getId(Object o) {
		if (o instanceof IElement) {
			return ((IElement) o).getId();
		}
		if (o instanceof IJavaElement) {
			return ((IJavaElement) o).getHandleIdentifier();
		}
		return null;
	}

	private static int compareStrings(String s1, String s2) {
		if (s1 == null) {
			return (s2 == null) ? 0 : -1;
		}
		if (s2 == null) {
			return 1;
		}
		return s1.compareTo(s2);
	}
}
