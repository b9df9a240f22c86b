/*
 * Event value passed to environment change listeners: an integer change kind, one of the five
 * codes below, plus the old and new string values.
 */
package com.sap.rnz.payroll.env.events;

public class ResourceEnvironmentChangeEvent {

	public static final int ATTRIBUTE_CHANGED = 1;
	public static final int ATTRIBUTE_ADDED = 2;
	public static final int ATTRIBUTE_REMOVED = 3;
	public static final int NAME_CHANGED = 4;
	public static final int PATH_CHANGED = 5;

	/**
	 * Not range-checked; the constructor accepts any int.
	 */
	int type;
	String oldValue;
	String newValue;

	public ResourceEnvironmentChangeEvent( int type, String oldValue, String newValue ) {
		super();

		this.type = type;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getType() {
		return type;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

}
