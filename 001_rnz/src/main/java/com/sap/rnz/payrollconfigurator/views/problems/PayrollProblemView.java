package com.sap.rnz.payrollconfigurator.views.problems;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.views.markers.internal.DialogMarkerFilter;
import org.eclipse.ui.views.markers.internal.FieldCreationTime;
import org.eclipse.ui.views.markers.internal.FieldLineNumber;
import org.eclipse.ui.views.markers.internal.FieldSeverity;
import org.eclipse.ui.views.markers.internal.IField;
import org.eclipse.ui.views.markers.internal.MarkerFilter;
import org.eclipse.ui.views.markers.internal.ProblemView;

public class PayrollProblemView extends ProblemView {

    public static final String ID = "com.sap.rnz.payrollconfigurator.views.problems.PayrollProblemView";
    private PayrollProblemFilter payrollProblemFilter = new PayrollProblemFilter();
    private final IField[] PAYROLL_VISIBLE_FIELDS = new IField[] { new FieldSeverity(), new FieldPayrollMessage(),
            new FieldPayrollResource(), new FieldPayrollFolder() };

    private final IField[] PAYROLL_HIDDEN_FIELDS = new IField[] { new FieldCreationTime(), new FieldLineNumber() };

    @Override
    protected IField[] getHiddenFields() {
        return PAYROLL_HIDDEN_FIELDS;
    }

    @Override
    protected IField[] getVisibleFields() {
        return PAYROLL_VISIBLE_FIELDS;
    }

    @Override
    public void openFiltersDialog() {
        DialogPayrollProblemFilter payrollDialog = new DialogPayrollProblemFilter(getViewer().getControl().getShell(),
                payrollProblemFilter);
        if (payrollDialog.open() == IDialogConstants.OK_ID) {
            payrollProblemFilter = (PayrollProblemFilter) payrollDialog.getFilter();

            payrollProblemFilter.saveState(getDialogSettings());

            refresh();
        }
    }

    private static final String DEFAULT_FILTER_SETTINGS_SET = "DefaultFilterSettingsSet";

    // the default filter settings are applied only the first time the view is opened
    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);

        IPreferenceStore store = PayrollconfiguratorPlugin.getDefault().getPreferenceStore();
        boolean isSet = store.getBoolean(DEFAULT_FILTER_SETTINGS_SET);
        if (!isSet) {
            payrollProblemFilter.setInitialFilterDlgSettings(getDialogSettings());
            store.setValue(DEFAULT_FILTER_SETTINGS_SET, true);
        }

        payrollProblemFilter.restoreState(getDialogSettings());
    }

    // the filter state is kept in the dialog settings, not in the memento
    @Override
    public void saveState(IMemento memento) {

        IDialogSettings settings = getDialogSettings();
        payrollProblemFilter.saveState(settings);
    }

    @Override
    protected DialogMarkerFilter getFiltersDialog() {
        return new DialogPayrollProblemFilter(getViewer().getControl().getShell(), payrollProblemFilter);
    }

    @Override
    protected void updateFilterSelection(IResource[] selectedResources) {
        payrollProblemFilter.setFocusResource(selectedResources);
    }

    @Override
    protected MarkerFilter getFilter() {
        return payrollProblemFilter;
    }

    @Override
    protected void createActions() {
        super.createActions();
        openAction = new ActionPayrollOpenMarker(this, getSelectionProvider());
    }

    // default widths of the description and object columns
    private final int DESCRIPTION_COL_LENGTH = 275;
    private final int OBJECT_COL_LENGTH = 85;

    @Override
    protected ColumnPixelData[] getDefaultColumnLayouts() {
        ColumnPixelData[] cpd = super.getDefaultColumnLayouts();
        cpd[1].width = DESCRIPTION_COL_LENGTH;
        cpd[2].width = OBJECT_COL_LENGTH;
        return cpd;
    }

}
