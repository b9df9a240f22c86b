package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.ElementDifference;
import com.sap.rnz.model.IElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Compare result of one element of a log: its counterpart in the other log
 * and its differences (ElementDifference bits) by state type.
 */
public class ElementInfo {
	
	/** state type of the differences of the element itself */
	public static final String Local = "local";
	/** state type of the differences below the element */
	public static final String Global = "global";
	
	/** the corresponding element of the other log, null if none */
	public IElement reference;
	
	Map<String, Integer> states = new HashMap<String, Integer>();
	
	public ElementInfo(IElement reference) {
		this.reference = reference;
	}
	
	/**
	 * Adds a difference to the state of the type.
	 */
	public void setState(String type, int difference) {
		states.put(type, Integer.valueOf(getState(type) | difference));
	}
	
	public int getState(String type) {
		Integer state = states.get(type);
		return state == null ? 0 : state.intValue();
	}
	
	/**
	 * @return the local differences, with Modified if there are differences below
	 */
	public int getDifference() {
		int difference = getState(Local);
		if (getState(Global) != 0)
			difference |= ElementDifference.Modified;
		return difference;
	}
}
