/*
 * For each Java element selected in the active part, resolves it to a compilation unit and, if the
 * unit's name matches the rule pattern, has an R3RuleGenerator fill one buffer with the R/3 text
 * and one with the locally generated text, then opens a compare dialog when they differ.
 * setActivePart must run before run, because run reads the selection from the stored part. compare
 * returns 1 for a shown difference, 0 otherwise and -1 when the generator's comparison throws,
 * which makes run stop at once. run then sums the results into a single summary message.
 */
package com.sap.rnz.javatopayroll.actions;

import com.sap.rnz.javatopayroll.JavaToPayrollPlugin;
import com.sap.rnz.javatopayroll.core.R3RuleGenerator;
import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Compares local versions of rules against the ones that are in R/3 and shows the differences in a compare dialog.
 */
public class CompareAction implements IObjectActionDelegate {
    /**
     * Part whose site supplies the selection provider; remains null until setActivePart is called.
     */
    private IWorkbenchPart workbenchPart = null;

    /**
     * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        this.workbenchPart = targetPart;
    }

    public void run(IAction action) {
        ISelectionProvider selectionProvider = this.workbenchPart.getSite().getSelectionProvider();
        StructuredSelection selection = (StructuredSelection) selectionProvider.getSelection();
        ASTParser parser = JavaToPayrollPlugin.getDefault().getJavaParser();

        // Sum of compare results; for example, three selected rules of which two differ give 2.
        int differrenceCounter = 0;

        // Iterate over all selected elements in the packageExplorer
        for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if (obj instanceof IAdaptable)
                obj = ((IAdaptable) obj).getAdapter(IJavaElement.class);
            if (obj instanceof IJavaElement) {
                int result = this.compare(parser, (IJavaElement) obj);
                // A failed comparison ends the whole run without the summary dialog, because
                // compare has already shown the error message.
                if (result == -1) return;
                else differrenceCounter += result;
            }
        }

        Shell shell = new Shell();
        if (differrenceCounter > 0) {
            MessageDialog.openInformation(shell, "Compare With R3", "Detected " + differrenceCounter + " differrence(s)");
        }
        else {
            MessageDialog.openInformation(shell, "Compare With R3", "No differences found");
        }
    }

    public int compare(ASTParser parser, IJavaElement el) {
        // retrieve data from R/3
        StringBuffer compareLeft = new StringBuffer();
        // generate data from local repostiory
        StringBuffer compareRight = new StringBuffer();

        switch (el.getElementType()) {
            case IJavaElement.TYPE:
                // A type is replaced by its enclosing compilation unit and then falls through to
                // the compilation-unit case; any other element kind skips the switch and yields 0.
                el = el.getAncestor(IJavaElement.COMPILATION_UNIT); // fall
            case IJavaElement.COMPILATION_UNIT:
                ICompilationUnit cu = (ICompilationUnit) el;

                // Only rule units are compared; for other names both buffers stay empty and the
                // check below yields 0.
                if (NameProvider.RULE.matches(cu.getElementName())) {
                    R3RuleGenerator ruleGenerator = new R3RuleGenerator(el.getResource().getProject());
                    ruleGenerator.generate(cu);
                    try {
                        ruleGenerator.compare(compareLeft, compareRight);
                    }
                    catch (Exception e) {
                        Shell shell = new Shell();
                        MessageDialog.openInformation(shell, "Compare With R3", e.getMessage());
                        return -1;
                    }
                }

                // A difference needs both texts to be non-empty and unequal, so an empty side from
                // either source counts as no difference.
                if (compareLeft.length() != 0 && compareRight.length() != 0 && !compareLeft.toString().equals(compareRight.toString())) {

                    try {
                        // The texts are written to fixed file paths so the editor input can refer
                        // to them by name; the R/3 text goes to one file and the local text to the
                        // other.
                        String tempFileNameLocal = "c:\\local_version.txt";
                        String tempFileNameR3 = "c:\\r3_version.txt";
                        FileWriter writer = null;
                        writer = new FileWriter(tempFileNameR3);
                        writer.write(compareLeft.toString());
                        writer.close();
                        writer = new FileWriter(tempFileNameLocal);
                        writer.write(compareRight.toString());
                        writer.close();

                        // Pairs each file with its label, "R/3" and "Local", and uses the "txt"
                        // type for the comparison.
                        R3RepresentationEditorInput input = new R3RepresentationEditorInput(
                                "Compare", false, "txt", tempFileNameR3, "R/3", tempFileNameLocal, "Local", null, null);
                        CompareDialog.openCompareDialog(new Shell(), input);

                        // delete temporary files
                        new File(tempFileNameR3).delete();
                        new File(tempFileNameLocal).delete();
                        return 1;
                    }
                    catch (IOException e) {
                        // A write failure is logged and falls through to return 0, so it is not
                        // counted as a difference.
                        Logger.getDefault().error(null, e);
                    }
                }
        }
        return 0;
    }

    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
