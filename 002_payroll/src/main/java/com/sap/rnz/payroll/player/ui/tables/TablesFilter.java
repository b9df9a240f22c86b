/*
 * Decides which diff rows a JFace viewer shows, by whether a row is a header and by its diff type,
 * and keeps the five show flags in a preference store. select() reads the flags, and the setters
 * change them. load(), save() and flush() copy the flags between the fields and the store.
 * setPreferenceStore must be called before reset, load, save or flush, since they use the store
 * without a null check.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.diff.DiffRow;
import com.sap.rnz.payroll.log.diff.DiffRow.DiffType;
import com.sap.rnz.rcp.preferences.IPersistentPreference;
import com.sap.rnz.rcp.preferences.PrefUtil;
import com.sap.rnz.util.Logger;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class TablesFilter extends ViewerFilter implements IPersistentPreference {

	private static final String SHOW_HEADER = "filter.show_header";
	private static final String SHOW_ADDED = "filter.show_added";
	private static final String SHOW_DELETED = "filter.show_deleted";
	private static final String SHOW_CHANGED = "filter.show_changed";
	private static final String SHOW_UNCHANGED = "filter.show_unchanged";

	private boolean showHeaderLine = true;
	private boolean showAdded = true;
	private boolean showDeleted = true;
	private boolean showChanged = true;
	private boolean showUnchanged = true;

	private IPreferenceStore prefStore;

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {

		// Elements that are not DiffRow objects are always hidden.
		if (!(element instanceof DiffRow))
			return false;

		DiffRow dRow = (DiffRow) element;

		// The header check runs before the type switch, so showHeaderLine alone decides whether a
		// header row is shown, whatever its diff type.
		if (dRow.isHeaderLine())
			return showHeaderLine;

		DiffType diffType = dRow.getDiffType();
		switch (diffType) {
		case Added:
			return showAdded;
		case Deleted:
			return showDeleted;
		case Changed:
			return showChanged;
		case Unchanged:
			return showUnchanged;
		}

		// Any diff type not handled by the switch is hidden.
		return false;
	}

	public boolean isShowAdded() {
		return showAdded;
	}

	public void setShowAdded(boolean showAdded) {
		this.showAdded = showAdded;
	}

	public boolean isShowChanged() {
		return showChanged;
	}

	public void setShowChanged(boolean showChanged) {
		this.showChanged = showChanged;
	}

	public boolean isShowDeleted() {
		return showDeleted;
	}

	public void setShowDeleted(boolean showDeleted) {
		this.showDeleted = showDeleted;
	}

	public boolean isShowHeaderLine() {
		return showHeaderLine;
	}

	public void setShowHeaderLine(boolean showHeaderLine) {
		this.showHeaderLine = showHeaderLine;
	}

	public boolean isShowUnchanged() {
		return showUnchanged;
	}

	public void setShowUnchanged(boolean showUnchanged) {
		this.showUnchanged = showUnchanged;
	}

	@Override
	public IPreferenceStore getPreferenceStore() {
		return prefStore;
	}

	public void setPreferenceStore(IPreferenceStore prefStore) {
		this.prefStore = prefStore;
	}

	/**
	 * Sets all five flags to true and registers true as each key's store default, so a key that
	 * was never saved reads back as true.
	 */
	public void reset() {
		setShowHeaderLine(true);
		setShowAdded(true);
		setShowDeleted(true);
		setShowChanged(true);
		setShowUnchanged(true);

		prefStore.setDefault(SHOW_HEADER, isShowHeaderLine());
		prefStore.setDefault(SHOW_ADDED, isShowAdded());
		prefStore.setDefault(SHOW_DELETED, isShowDeleted());
		prefStore.setDefault(SHOW_CHANGED, isShowChanged());
		prefStore.setDefault(SHOW_UNCHANGED, isShowUnchanged());
	}

	@Override
	public void load() {
		// Resetting first means a key missing from the store leaves its flag true.
		reset();
		try {
			if (prefStore.contains(SHOW_HEADER))
				setShowHeaderLine(prefStore.getBoolean(SHOW_HEADER));

			if (prefStore.contains(SHOW_ADDED))
				setShowAdded(prefStore.getBoolean(SHOW_ADDED));

			if (prefStore.contains(SHOW_DELETED))
				setShowDeleted(prefStore.getBoolean(SHOW_DELETED));

			if (prefStore.contains(SHOW_CHANGED))
				setShowChanged(prefStore.getBoolean(SHOW_CHANGED));

			if (prefStore.contains(SHOW_UNCHANGED))
				setShowUnchanged(prefStore.getBoolean(SHOW_UNCHANGED));

		} catch (Exception e) {
			// If reading fails, every flag goes back to true, including values already read from
			// the store.
			reset();
		}
	}

	@Override
	public void save() {
		// This writes to the store only; flush() also writes the store out.
		prefStore.setValue(SHOW_HEADER, isShowHeaderLine());
		prefStore.setValue(SHOW_ADDED, isShowAdded());
		prefStore.setValue(SHOW_DELETED, isShowDeleted());
		prefStore.setValue(SHOW_CHANGED, isShowChanged());
		prefStore.setValue(SHOW_UNCHANGED, isShowUnchanged());
	}

	@Override
	public void flush() {
		save();
		try {
			// A write failure is logged as a warning, not thrown, and the store keeps the new
			// values.
			PrefUtil.savePreferenceStore(prefStore);
		} catch (IOException e) {
			Logger.getDefault().warning("Cannot save filter's preferences", e);
		}
	}
}
