package com.sap.rnz.rcp.preferences;

import java.io.IOException;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Preference helpers.
 */
public class PrefUtil
{
	/**
	 * Writes the store to disk if it has unsaved changes and can be saved
	 * (a plug-in's ScopedPreferenceStore, a file-backed PreferenceStore).
	 */
	public static void savePreferenceStore(IPreferenceStore store) throws IOException
	{
		if (store instanceof IPersistentPreferenceStore && store.needsSaving())
			((IPersistentPreferenceStore) store).save();
	}
}
