package com.sap.rnz.javatopayroll.actions;

import com.sap.rnz.util.Logger;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog showing a compare input (the compare viewers of the input).
 */
public class CompareDialog extends Dialog {

	private final CompareEditorInput input;

	private CompareDialog(Shell shell, CompareEditorInput input) {
		super(shell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		this.input = input;
	}

	/**
	 * Prepares the input and shows its differences in a dialog; when there are none
	 * or they cannot be found, a message says so.
	 * @param shell parent shell
	 * @param input the compare
	 */
	public static void openCompareDialog(Shell shell, R3RepresentationEditorInput input) {
		try {
			input.run(new NullProgressMonitor());
		} catch (InvocationTargetException e) {
			Logger.getDefault().error(null, e);
			MessageDialog.openError(shell, input.getTitle(), e.getTargetException().getMessage());
			return;
		} catch (InterruptedException e) {
			return;
		}
		if (input.getCompareResult() == null) {
			MessageDialog.openInformation(shell, input.getTitle(), input.getMessage());
			return;
		}
		new CompareDialog(shell, input).open();
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(input.getTitle());
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Control contents = input.createContents(composite);
		contents.setLayoutData(new GridData(GridData.FILL_BOTH));
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	protected Point getInitialSize() {
		Point size = super.getInitialSize();
		return new Point(Math.max(size.x, 800), Math.max(size.y, 600));
	}
}
