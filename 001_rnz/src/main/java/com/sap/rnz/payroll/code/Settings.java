/*
 * Holds process-wide connection and environment values in one eagerly created instance, read and
 * written through static methods keyed by the Integer constants.
 */
package com.sap.rnz.payroll.code;

import java.util.Hashtable;

public class Settings {
	/**
	 * Hashtable compares keys with equals, so any Integer of the same value reaches the same
	 * entry.
	 */
	public static final Integer S_CLIENT = new Integer(1);
	public static final Integer S_USER = new Integer(2);
	public static final Integer S_PWD = new Integer(3);
	public static final Integer S_HOST = new Integer(4);
	public static final Integer S_SYSNUM = new Integer(5);
	public static final Integer S_COUNTRY = new Integer(6);
	public static final Integer S_LANG = new Integer(7);
	public static final Integer S_SRCDIR = new Integer(8);
	public static final Integer S_SCHEMA = new Integer(9);
	public static final Integer S_HLPDIR = new Integer(10);

	private static Settings instance = new Settings();

	/**
	 * Hashtable throws NullPointerException on a null key or value, and each call is synchronized.
	 */
	private Hashtable<Integer, Object> storage = null;

	private Settings() {
		storage = new Hashtable<Integer, Object>();
	}

	/** Singleton */
	public static Settings getSettings() {
		return instance;
	}

	public static void addSetting(Integer setting, Object obj) {
		getSettings().storage.put(setting, obj);
	}

	/**
	 * Returns null for a key that was never set.
	 */
	public static Object getSetting(Integer setting) {
		return getSettings().storage.get(setting);
	}

}
