/*
 * Keeps a table's column positions, widths and visibilities in an Eclipse preference store, using
 * keys made by appending the column index to fixed prefixes, e.g. "column.width2" for index 2.
 * reset copies the default arrays into the current ones and registers them as store defaults. load
 * starts from reset and overlays stored values, save writes the current arrays, and flush saves
 * and then hands the store to PrefUtil. Each operation uses this provider's store first and falls
 * back to the table's; with neither, only the in-memory array work happens.
 */
package com.sap.rnz.rcp.ctable.providers;

import com.sap.rnz.rcp.ctable.CTable;
import com.sap.rnz.rcp.preferences.IPersistentPreference;
import com.sap.rnz.rcp.preferences.PrefUtil;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Persistency manager for column states which are columnid based. 
 */
public abstract class PersistentColumnProvider extends ColumnProvider implements IPersistentPreference  {
  protected static final String POSITION = "column.position";
  protected static final String WIDTH = "column.width";
  protected static final String VISIBLE = "column.visible";
  
  /**
   * Optional explicit store; while null, every operation falls back to cTable's store.
   */
  protected IPreferenceStore prefStore;

  public PersistentColumnProvider(CTable cTable) {
    super(cTable);
}

  public IPreferenceStore getPreferenceStore() {
		return prefStore;
	}
	public void setPreferenceStore(IPreferenceStore prefStore) {
		this.prefStore = prefStore;
	}

	public void reset(){
		// set present state to default state
	  this.positions = new String[this.defaultPositions.length];
	  System.arraycopy(this.defaultPositions, 0, this.positions, 0, this.positions.length);
		
	  this.widths = new int[this.defaultWidths.length];
		System.arraycopy(this.defaultWidths, 0, this.widths, 0, this.widths.length);
		
		this.visibilities = new boolean[this.defaultVisibilities.length];
		System.arraycopy(this.defaultVisibilities, 0, this.visibilities, 0, this.visibilities.length);
		
		IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore==null)
			prefStore = cTable.getPreferenceStore();
		if(prefStore==null)
			return;
		
		// The loop runs to the length of positions, so the width and visibility arrays must be at
		// least that long.
		for(int i = 0; i < this.positions.length; i++){
			prefStore.setDefault(POSITION+i, this.positions[i]);
			prefStore.setDefault(WIDTH+i, this.widths[i]);
			prefStore.setDefault(VISIBLE+i, this.visibilities[i]);
		}
		
	}
	  
	public void load(){
		reset();
		
		IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore==null)
			prefStore = cTable.getPreferenceStore();
		if(prefStore==null)
			return;		

		// A key missing from the store keeps the default value set by reset.
		try{
			for(int i = 0; i < positions.length; i++){
				if(prefStore.contains(POSITION+i))
					this.positions[i] = prefStore.getString(POSITION+i);
				if(prefStore.contains(WIDTH+i))
					this.widths[i] = prefStore.getInt(WIDTH+i);
				if(prefStore.contains(VISIBLE+i))
					this.visibilities[i] = prefStore.getBoolean(VISIBLE+i);
			}
		}catch(Exception e){
			// Any exception while reading drops the values read so far by restoring the defaults.
			reset();
		}
		return;

	}
	public void save(){
		IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore==null)
			prefStore = cTable.getPreferenceStore();
		if(prefStore==null)
			return;

		for(int i = 0; i < this.positions.length; i++){
			prefStore.setValue(POSITION+i, this.positions[i]);
			prefStore.setValue(WIDTH+i, this.widths[i]);
			prefStore.setValue(VISIBLE+i, this.visibilities[i]);
		}
	}
	
	public void flush(){
	  // The current arrays are written into the store before it is saved, and a failed save is
	  // only printed, not rethrown.
	  save();
	  IPreferenceStore prefStore = getPreferenceStore();
		if(prefStore==null)
			prefStore = cTable.getPreferenceStore();
		if(prefStore==null)
			return;

		try {
    	  PrefUtil.savePreferenceStore(prefStore);
      } catch (IOException e) {
        e.printStackTrace();
      }
  }
	
}
