/*
 * Keeps the three CFilter settings under fixed keys in a preference store, either the one set
 * explicitly or otherwise the table's. reset returns to the init defaults and registers them as
 * the store's defaults. load starts from reset and then overlays any stored values; save writes
 * the current values; flush saves and then writes the store out. Without a store, reset only
 * changes memory and the other methods do nothing.
 */
package com.sap.rnz.rcp.ctable.filters;

import com.sap.rnz.rcp.ctable.CTable;
import com.sap.rnz.rcp.preferences.IPersistentPreference;
import com.sap.rnz.rcp.preferences.PrefUtil;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Filter that keeps its settings in a preference store: its own one or, without it, the table's.
 */
public abstract class PersistentCFilter extends CFilter implements IPersistentPreference {
	/**
	 * Fixed keys, so filters that share one store share these values.
	 */
	protected static final String ENABLED = "filter.enabled";
	protected static final String FILTER_ON_LIMIT = "filter.filterOnLimit";
	protected static final String LIMIT = "filter.limit";
	
	protected CTable cTable;
	protected IPreferenceStore prefStore;
	
	public PersistentCFilter(CTable cTable) {
		this.cTable = cTable;
	}
	
	public IPreferenceStore getPreferenceStore() {
		// An explicitly set store takes precedence; without one and without a table, the result is
		// null.
		if(prefStore == null && cTable != null)
			return cTable.getPreferenceStore();
		return prefStore;
	}
	
	public void setPreferenceStore(IPreferenceStore prefStore) {
		this.prefStore = prefStore;
	}
	
	public void reset() {
		// set present state to default state
		init();
		
		IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore == null)
			return;
		
		prefStore.setDefault(ENABLED, enabled);
		prefStore.setDefault(FILTER_ON_LIMIT, filterOnLimit);
		prefStore.setDefault(LIMIT, limit);
	}
	
	public void load() {
		// Reset first, so that a key the store does not contain keeps its init default.
		reset();
		
		IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore == null)
			return;
		
		if(prefStore.contains(ENABLED))
			enabled = prefStore.getBoolean(ENABLED);
		if(prefStore.contains(FILTER_ON_LIMIT))
			filterOnLimit = prefStore.getBoolean(FILTER_ON_LIMIT);
		if(prefStore.contains(LIMIT))
			limit = prefStore.getInt(LIMIT);
	}
	
	public void save() {
		IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore == null)
			return;
		
		prefStore.setValue(ENABLED, enabled);
		prefStore.setValue(FILTER_ON_LIMIT, filterOnLimit);
		prefStore.setValue(LIMIT, limit);
	}
	
	public void flush() {
		// Saved first, so that the store written out holds the current values.
		save();
		
		IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore == null)
			return;
		
		try {
			// Writes only a persistent store with unsaved changes; an IOException is printed and
			// not passed on, so flush never throws it.
			PrefUtil.savePreferenceStore(prefStore);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
