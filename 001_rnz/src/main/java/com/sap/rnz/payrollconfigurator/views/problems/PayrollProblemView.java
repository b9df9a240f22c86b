/*
 * Shows problem markers in a table with payroll-specific columns, a single payroll filter, its own
 * filter dialog and its own open action, on top of the platform Problems view. On the first open,
 * init seeds that filter from the dialog settings, then restores any saved "filter" section before
 * the superclass init runs. The same filter object is returned for every requested filter name,
 * and the filter dialog edits the first user filter.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.views.markers.internal.DialogMarkerFilter;
import org.eclipse.ui.views.markers.internal.FieldCreationTime;
import org.eclipse.ui.views.markers.internal.FieldLineNumber;
import org.eclipse.ui.views.markers.internal.IField;
import org.eclipse.ui.views.markers.internal.MarkerFilter;
import org.eclipse.ui.views.markers.internal.ProblemView;

public class PayrollProblemView extends ProblemView {

    public static final String ID = "com.sap.rnz.payrollconfigurator.views.problems.PayrollProblemView";
    /**
     * Returned by createFilter whatever the name, so the settings restored in init belong to this
     * one object.
     */
    private PayrollProblemFilter payrollProblemFilter = new PayrollProblemFilter();
    private final IField[] PAYROLL_VISIBLE_FIELDS = new IField[] { new FieldPayrollMessage(),
            new FieldPayrollResource(), new FieldPayrollFolder() };

    private final IField[] PAYROLL_HIDDEN_FIELDS = new IField[] { new FieldCreationTime(), new FieldLineNumber() };

    // the visible fields sort too; the hidden ones only sort
    @Override
    protected IField[] getSortingFields() {
        // Visible fields come first, so sort indices 0 to 2 match the columns and 3 and 4 are
        // creation time and line number (3 + 2 = 5 entries).
        IField[] fields = new IField[PAYROLL_VISIBLE_FIELDS.length + PAYROLL_HIDDEN_FIELDS.length];
        System.arraycopy(PAYROLL_VISIBLE_FIELDS, 0, fields, 0, PAYROLL_VISIBLE_FIELDS.length);
        System.arraycopy(PAYROLL_HIDDEN_FIELDS, 0, fields, PAYROLL_VISIBLE_FIELDS.length, PAYROLL_HIDDEN_FIELDS.length);
        return fields;
    }

    @Override
    protected IField[] getAllFields() {
        return PAYROLL_VISIBLE_FIELDS;
    }

    // MarkerView.openFiltersDialog() opens createFiltersDialog() and keeps the filters it returns

    private static final String DEFAULT_FILTER_SETTINGS_SET = "DefaultFilterSettingsSet";

    // the default filter settings are applied only the first time the view is opened
    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        IPreferenceStore store = PayrollconfiguratorPlugin.getDefault().getPreferenceStore();
        // getBoolean yields false for a key that was never stored, so the first open takes this
        // branch.
        boolean isSet = store.getBoolean(DEFAULT_FILTER_SETTINGS_SET);
        if (!isSet) {
            payrollProblemFilter.setInitialFilterDlgSettings(getDialogSettings());
            // The flag is kept in the plugin's preference store rather than in the view's dialog
            // settings.
            store.setValue(DEFAULT_FILTER_SETTINGS_SET, true);
        }

        // getSection returns null when no filter section was saved, and the filter then keeps its
        // current settings.
        IDialogSettings filterSettings = getDialogSettings().getSection("filter");
        if (filterSettings != null) payrollProblemFilter.restoreFilterSettings(filterSettings);
        // the filters saved by the view (MarkerView.init) replace these settings
        super.init(site, memento);
    }

    // the filter state is kept in the dialog settings, not in the memento
    @Override
    public void saveState(IMemento memento) {

        super.saveState(memento);
    }

    @Override
    protected DialogMarkerFilter createFiltersDialog() {
        // The cast holds only while the first user filter is the PayrollProblemFilter handed out
        // by createFilter.
        return new DialogPayrollProblemFilter(getViewer().getControl().getShell(), (PayrollProblemFilter) getUserFilters()[0]);
    }

    // MarkerView.updateFilterSelection(Object[]) gives the filters the selected resources

    @Override
    protected MarkerFilter createFilter(String name) {
        return payrollProblemFilter;
    }

    @Override
    protected void createActions() {
        super.createActions();
        // Set after super.createActions() so that it replaces the inherited open action instead of
        // being overwritten by it.
        openAction = new ActionPayrollOpenMarker(this, getViewer());
    }

    // default widths of the description and object columns
    private final int DESCRIPTION_COL_LENGTH = 275;
    private final int OBJECT_COL_LENGTH = 85;

    @Override
    protected ColumnPixelData[] getDefaultColumnLayouts() {
        ColumnPixelData[] cpd = super.getDefaultColumnLayouts();
        // Index 0 is the message column and 1 the resource column, in PAYROLL_VISIBLE_FIELDS
        // order, so the folder column keeps the superclass width.
        cpd[0].width = DESCRIPTION_COL_LENGTH;
        cpd[1].width = OBJECT_COL_LENGTH;
        return cpd;
    }

}
