/*
 * Extends an R3Connection so that a failed login opens an SWT logon dialog and retries instead of
 * failing at once. The nested Factory lets code that creates connections through
 * R3ConnectionFactory get this dialog-backed variant. login loops: it stores the given properties,
 * passes them to m_pool.login, and on each ToolsException shows the dialog, retrying until a login
 * succeeds or the dialog returns 1.
 */
package com.sap.rnz.payrollconfigurator.project;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.payroll.access.R3Connection;
import com.sap.rnz.payroll.access.R3ConnectionFactory;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.PropertiesDialog;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.Utilities;

import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class R3ConnectionWithUI extends R3Connection {

    public static class Factory implements R3ConnectionFactory {
        public R3Connection newR3ConnectionInstance(String name) throws PayrollToolsException {
            return new R3ConnectionWithUI(name);
        }
    }

    public R3ConnectionWithUI(String name) throws PayrollToolsException {
        super(name);
    }

    public void login(Map<String, Object> properties) throws PayrollToolsException {
        setProperties(properties);
        int tries = 0;
        try {
            while (true) {
                try {
                    tries++;
                    m_pool.login(Utilities.convertToArray(getProperties().getAll()));
                    break;
                } catch (ToolsException te) {
                    // The first failure only opens the dialog; from the second attempt on, each
                    // failure is also logged as a warning.
                    if (tries > 1) {
                        Logger.getDefault().warning(te.getMessage(), te.getNestedException());
                    }
                    // the logon dialog was cancelled
                    if (displayUI() == 1) {
                        throw te;
                    }
                }
            }
        } catch (ToolsException te) {
            // Wraps the ToolsException in a PayrollToolsException, keeping its message and nested
            // cause.
            throw new PayrollToolsException(te.getMessage(), te.getNestedException());
        }
    }

    protected int displayUI() {
        DisplayUI displayUI = new DisplayUI();
        // syncExec runs the dialog on the SWT UI thread and blocks the caller until it finishes,
        // so result is set before it is read, even when login runs off the UI thread.
        Display.getDefault().syncExec(displayUI);
        return displayUI.result;
    }

    protected class DisplayUI implements Runnable {

        /**
         * Written on the UI thread by run and read by displayUI once syncExec returns.
         */
        int result;

        public void run() {
            String[] content = { "ashost", "sysnr", "client", "lang", "user", "passwd" };
            // Labels pair by index with the keys in content, so "ashost" is shown as "Host".
            String[] names = { "Host", "System", "Client", "Language", "User", "Password" };
            String[] disabled = { "client", "ashost", "lang", "sysnr" };
            String[] hidden = { "passwd" };
            PropertiesDialog m_dialog = new PropertiesDialog(new Shell(),
                    "R/3 System Logon", getProperties().getAll(), content, names, disabled, hidden, null);
            result = m_dialog.open();
        }
    }
}
