package com.sap.rnz.rcp.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A control (table, column layout, filter...) that keeps its settings in a
 * preference store.
 */
public interface IPersistentPreference
{
	/**
	 * @return the store the settings are kept in
	 */
	public IPreferenceStore getPreferenceStore();

	/**
	 * Reads the settings from the preference store.
	 */
	public void load();

	/**
	 * Writes the settings into the preference store.
	 */
	public void save();

	/**
	 * Writes the settings into the preference store and the store to disk.
	 */
	public void flush();

	/**
	 * Goes back to the default settings.
	 */
	public void reset();
}
