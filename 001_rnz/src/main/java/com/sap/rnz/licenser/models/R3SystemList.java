/*
 * Keeps systems in a TreeMap keyed by description, so getSystems returns them in ascending key
 * order, and notifies listeners after each add or remove. The static saveSystemList and
 * readSystemList persist a list in the plug-in's preference store as numbered key groups of the
 * form R3Sys_<slot>_<field>. Passwords are encrypted with a shared DESCryptor when it initialized.
 * Saving fills slots 0 to n-1 and blanks the remaining slots up to MAX_NUM_SYS. Reading rebuilds a
 * fresh list and stops at the first slot whose description is empty.
 */
package com.sap.rnz.licenser.models;

import com.sap.rnz.crypt.DESCryptor;
import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.licenser.LicenserPlugin;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.jface.util.PropertyChangeEvent;

public class R3SystemList implements IR3SystemList {
	/**
	 * put on an existing description replaces the earlier system, so descriptions are unique.
	 */
	private TreeMap<String, IR3System> r3Systems = new TreeMap<String, IR3System>();
	private ListenerList propertyChangeListeners;
	
	/**
	 * Shared by every list; null when initialization failed.
	 */
	private static DESCryptor cryptor;
	private static final String R3SYS = "R3Sys_";
	/**
	 * readSystemList reads only slots 0 to 24. For example, if 27 systems are saved, slots 0 to 26
	 * are written but only the first 25 are read back.
	 */
	private static final int MAX_NUM_SYS = 25;
	private static final String EMPTY_STRING = "";
	
	static {
		try {
			cryptor = new DESCryptor();
			cryptor.initialize();
		} catch (GeneralSecurityException e) {
			// Error trying to initialize cryptor. Password will be saved in plain text.
			cryptor = null;
		}		
	}
	
	
	public Object[] getSystems() {
		// Returns a new array filled in key order; later changes to the map do not affect it.
		Object ret[] = new Object[r3Systems.size()];
		int count = 0;
		
		Set<Map.Entry<String, IR3System>> set = r3Systems.entrySet();
        Iterator it = set.iterator();
        while(it.hasNext())
        {
		     Map.Entry pairs = (Map.Entry)it.next();
		     ret[count] = pairs.getValue();
		     count++;
        }
		
		return ret;
	}

	public void addSystem(String descr, IR3System sys) throws ToolsException {
		try {
			r3Systems.put(descr, sys);
		} catch (ClassCastException e) {
			throw new ToolsException("Invalid key in addSystem()");
		}
		// The event carries no old or new value; listeners learn only that membership changed.
		firePropertyChange(SYSTEM_LIST_CHANGED, null, null);
	}
	
	public void removeSystem(String descr) throws ToolsException {
		try {
			IR3System system = r3Systems.get(descr);
			r3Systems.remove(descr);
		} catch (ClassCastException e) {
			throw new ToolsException("Invalid key in removeSystem()");
		}
		// Fires even when the description was not present and nothing was removed.
		firePropertyChange(SYSTEM_LIST_CHANGED, null, null);
	}
	
	/**
	 * Disconnects every system but keeps the entries and the listeners.
	 */
	public void dispose() {
		Set<Map.Entry<String, IR3System>> set = r3Systems.entrySet();
        Iterator it = set.iterator();
        while(it.hasNext())
        {
		     Map.Entry pairs = (Map.Entry)it.next();
		     IR3System sys = (IR3System) pairs.getValue();
		     sys.disconnect();
        }
        
	}

	public int getCount() {
		return r3Systems.size();
	}
	
	public IR3System getSystem(String descr) throws ToolsException {
		try {
			// Returns null for an unknown description instead of throwing.
			return r3Systems.get(descr);
		} catch (ClassCastException e) {
			throw new ToolsException("Invalid key in getSystem()");
		}
	}
	
	/* ===============================
	 *     LISTENERS
	 * =============================== 
	 */
		
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		getPropertyChangeListeners().add(listener);
	}
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		getPropertyChangeListeners().remove(listener);
	}

	
	/**
	 * Fires a property changed event.
	 * @param changeId The change identifier (oneof the constants above).
	 * @param oldValue The object representing the old value being replaced.
	 * @param newValue The new object.
	 */
	void firePropertyChange(String changeId, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, changeId, oldValue, newValue);
		// The listeners are notified in turn on the caller's thread, from the array returned by
		// getListeners.
		Object[] listeners = getPropertyChangeListeners().getListeners();
		for (int i = 0; i < listeners.length; i++) {
			((IPropertyChangeListener) listeners[i]).propertyChange(event);
		}
	}
	
	private ListenerList getPropertyChangeListeners() {
		// Created lazily on first add, remove or fire.
		if (propertyChangeListeners == null) {
			propertyChangeListeners = new ListenerList();
		}
		return propertyChangeListeners;
	}
	

	/* ===============================
	 *       STORING THE LIST
	 * =============================== 
	 */

	/**
	 * Save the list of R3 Systems in the Preference Store of the plug-in.
	 * @param list The R3SystemList that contains all the Sytem Data.
	 * @throws ToolsException Generic exception to propagate errors.
	 */
	public static void saveSystemList(IR3SystemList list) throws ToolsException {

		// A null list leaves the store unchanged.
		if (list == null) {
			return;
		}
		IPreferenceStore store = LicenserPlugin.getDefault().getPreferenceStore();

		Object r3[] = list.getSystems();
		int count = 0;
		int i = 0;
		for (; i < r3.length; i++) {
			IR3System sys = (IR3System)r3[i];
			store.setValue(R3SYS + i + "_description", sys.getDescription());
			store.setValue(R3SYS + i + "_host", sys.getHost());
			store.setValue(R3SYS + i + "_sysnumber", sys.getSysnumber());
			store.setValue(R3SYS + i + "_client", sys.getClient());
			store.setValue(R3SYS + i + "_user", sys.getUser());
			store.setValue(R3SYS + i + "_language", sys.getLanguage());
			
			String pwd = sys.getPassword();
			// When encryption fails the password is stored as given, with _pwdenc set to false.
			if (cryptor != null) {
				try {
					pwd = cryptor.encrypt(sys.getPassword());
					store.setValue(R3SYS + i + "_pwdenc", true);
				}
				catch (GeneralSecurityException e) {
					store.setValue(R3SYS + i + "_pwdenc", false);
				}
			}
			
			store.setValue(R3SYS + i + "_password", pwd);
		}
		
		// Starts at the number of systems written. For example, saving two systems fills slots 0
		// and 1 and blanks slots 2 to 24, so stale entries are not read back.
		for (count=i; count < MAX_NUM_SYS; count++) {
			store.setValue(R3SYS + count + "_description", EMPTY_STRING);
			store.setValue(R3SYS + count + "_host", EMPTY_STRING);
			store.setValue(R3SYS + count + "_sysnumber", EMPTY_STRING);
			store.setValue(R3SYS + count + "_client", EMPTY_STRING);
			store.setValue(R3SYS + count + "_user", EMPTY_STRING);
			store.setValue(R3SYS + count + "_language", EMPTY_STRING);
			store.setValue(R3SYS + count + "_pwdenc", false);
			store.setValue(R3SYS + count + "_password", EMPTY_STRING);
		}
		
	}

	public static R3SystemList readSystemList() throws ToolsException {
		IPreferenceStore store = LicenserPlugin.getDefault().getPreferenceStore();
		
		R3SystemList list = new R3SystemList();
		int count = 0;
		for (count = 0; count < MAX_NUM_SYS; count++) {
			
			String description = store.getString(R3SYS + count + "_description");
			// A blank slot ends the read, so any filled slots after it are ignored.
			if (description == null || description.length() == 0) {
				break;
			}
			String pwd = EMPTY_STRING;
			// The password is decrypted only when the slot is flagged as encrypted and a cryptor
			// is available; otherwise it is read back as an empty string.
			if (store.getBoolean(R3SYS + count + "_pwdenc") && cryptor != null) {
				try {
					pwd = cryptor.decrypt(store.getString(R3SYS + count + "_password"));
				}
				catch (GeneralSecurityException e) {
					// A password that fails to decrypt becomes empty, but the system is still
					// added.
					pwd = EMPTY_STRING;
				}
			}
			
			IR3System sys = new R3System(		
			description,
			store.getString(R3SYS + count + "_host"),
			store.getString(R3SYS + count + "_sysnumber"),
			store.getString(R3SYS + count + "_client"),
			store.getString(R3SYS + count + "_user"),
			pwd,
			store.getString(R3SYS + count + "_language")
			);
			try {
				// A ToolsException from addSystem skips only this slot; reading continues with the
				// next one.
				list.addSystem(description, sys);
			}
			catch (ToolsException e) {
				// Nothing much we can do.
			}
		}
		
		return list;
	}

}
