/*
 * Records one difference, either from a given type, description and location, or by comparing two
 * objects under a name. The comparing constructor sorts each pair into no change, deletion,
 * addition or change and writes a readable description. compareTo orders descriptors by
 * description, then by type.
 */
package com.sap.rnz.payrollconfigurator.model;

/**
 * Difference descriptor
 */
public class DiffDescriptor implements Comparable {
	public static final int NO_CHANGE = 0;
	public static final int ADDITION = 1;
	public static final int DELETION = 2;
	public static final int CHANGE = 3;

	public int type;
	public String description;
	public String location;
	public Object data;
	public IElement left;
	public IElement right;
	public String elementId;

	public DiffDescriptor(int type, String description, String location) {
		this.type = type;
		this.description = description;
		this.location = location;
	}

	public DiffDescriptor(String location, String objectname, Object obj1, Object obj2) {
		this.location = location;
		internalGetDiffExplanation(objectname, obj1, obj2);
	}

	/**
	 * @param data The data to set.
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Identity is checked first, so two nulls give NO_CHANGE. After that, a null first object
	 * gives DELETION and a null second object gives ADDITION, so equals is reached only with two
	 * non-null objects.
	 */
	private void internalGetDiffExplanation(String objname, Object obj1, Object obj2) {
		if (obj1 == obj2) {
			this.type = NO_CHANGE;
			return;
		}
		if (obj1 == null) {
			this.type = DELETION;
			this.description = objname + " has been deleted";
			return;
		}
		if (obj2 == null) {
			this.type = ADDITION;
			this.description = objname + " has been added";
			return;
		}
		if (obj2.equals(obj1)) {
			this.type = NO_CHANGE;
			return;
		} else {
			this.type = CHANGE;
			if (obj1 instanceof Boolean) {
				if (((Boolean) obj1).booleanValue()) {
					this.description = objname + " has been enabled";
				} else {
					this.description = objname + " has been disabled";
				}
			} else {
				this.description = objname + " has been modified from value \"" + obj2 + "\" to value \"" + obj1 + "\"";
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		if (!(o instanceof DiffDescriptor))
			return -1;
		int ret = 0;
		if (description != null)
			ret = description.compareTo(((DiffDescriptor) o).description);
		// With a null description the text comparison is skipped and the type difference alone
		// decides the order. Equal descriptions with types 1 and 3 give 1 - 3 = -2.
		if (ret == 0)
			ret = type - ((DiffDescriptor) o).type;
		return ret;
	}

}
