/*
 * Lets the user pick one payroll period from loaded log data, showing a tree dialog only when
 * there is a real choice. open() looks up all period entries and returns at once when there are
 * none or exactly one. Otherwise it shows, on the UI thread, a tree of the log root, its employees
 * and each employee's periods, built lazily by HierarchyItem subclasses. The chosen period, or
 * null, is kept in a field that getResult() reads afterwards, so callers must call open() first
 * and check the result for null even when the code is Window.OK.
 */
package com.sap.rnz.payroll.debugger.ui;

import com.sap.rnz.payroll.debugger.log.LogData;

import java.util.Collection;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class SelectPeriodUI
{
    /**
     * Return code of the last open(); it is 0 both when the code decides without a dialog and when
     * the dialog is confirmed, since Window.OK is 0.
     */
    int retCode;
    LogData.Period result;

    /**
     * Tree root wrapping the whole log; it has no type, name or description, only the data object.
     */
    static class PayrollDataItem extends HierarchyItem
    {
        public PayrollDataItem(LogData data)
        {
            super(null, null, null, null);
            m_object = data;
        }

        public Collection getChildren()
        {
            // Children are built only while none exist yet, one EmployeeItem for each entry of
            // type "employee".
            if (m_children == null && m_object != null)
            {
                LogData.Entry[] employees =
                    ((LogData)m_object).getEntriesByType("employee");
                for (int i = 0; i < employees.length; ++i)
                {
                    LogData.Employee employee = (LogData.Employee)employees[i];
                    add(new EmployeeItem(employee));
                }
            }
            return super.getChildren();
        }
    }

    static class EmployeeItem extends HierarchyItem
    {
        public EmployeeItem(LogData.Employee employee)
        {
            super(
                null,
                employee.getType(),
                employee.getName(),
                employee.getDescription()
            );
            m_object = employee;
        }

        public Collection getChildren()
        {
            // Same lazy build as the root, here one PeriodItem for each period of this employee.
            if (m_children == null && m_object != null)
            {
                LogData.Entry[] periods =
                    ((LogData.Employee)m_object).getPeriods();
                for (int i = 0; i < periods.length; ++i)
                {
                    LogData.Period period =
                        (LogData.Period)periods[i];
                    add(new PeriodItem(period));
                }
            }
            return super.getChildren();
        }

        public String toString()
        {
            // Shows name and description, for example "E1: Test", and appends " (Rejected)" when
            // isSuccessful() is false.
            return m_name + ": " + m_description +
                (getEmployee().isSuccessful() ? "" : " (Rejected)");
        }

        public LogData.Employee getEmployee()
        {
            return (LogData.Employee)m_object;
        }
    }

    static class PeriodItem extends HierarchyItem
    {
        public PeriodItem(LogData.Period period)
        {
            super(
                null,
                period.getType(),
                period.getName(),
                period.getDescription()
            );
            m_object = period;
        }

        public String toString()
        {
            return "Period: " + m_description;
        }
    }

    static class ContentProvider extends HierarchyContentProvider
    {
        public ContentProvider(LogData data)
        {
            m_root = new PayrollDataItem(data);
        }
    }

    public int open(final LogData data)
    {
        // Reset so that a previous call's choice never carries over into this one.
        retCode = 0;
        result = null;

        LogData.Entry[] periods = data.getEntriesByType("period");
        if (periods.length == 0)
            return retCode;
        // A single period is taken without asking, and retCode stays 0, i.e. Window.OK.
        if (periods.length == 1)
        {
            result = (LogData.Period)periods[0];
            return retCode;
        }

        // syncExec runs the dialog on the display thread and blocks until it finishes, so retCode
        // and result are set before open() returns.
        Display.getDefault().syncExec(new Runnable()
        {
            public void run()
            {
                ContentProvider contentProvider = new ContentProvider(data);
                ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
                    new Shell(),
                    contentProvider,
                    contentProvider
                );
                dialog.setTitle("Select a payroll period");
                dialog.setInput(contentProvider.getRoot());
                // This dialog measures size in characters, so the tree is 80 wide and 20 high.
                dialog.setSize(80, 20);

                retCode = dialog.open();
                if (retCode != Window.OK)
                    return;

                Object[] results = dialog.getResult();
                if (results == null || results.length == 0)
                    return;

                // Only the first selected element counts; the log object it wraps decides the
                // result.
                Object object = ((HierarchyItem)results[0]).m_object;
                if (object instanceof LogData.Period)
                    result = (LogData.Period)object;
                else
                if (object instanceof LogData.Employee)
                {
                    LogData.Employee employee = (LogData.Employee)object;
                    if (employee.getPeriods().length != 0)
                        result = (LogData.Period)employee.getPeriods()[0];
                }
            }
        });

        return retCode;
    }

    public LogData.Period getResult()
    {
        return result;
    }
}
