/*
 * Commits the selected payroll Java sources to R/3 as create, update or delete, depending on the
 * suffix of the invoking action's id. run resolves each selected element and hands it to commit.
 * commit resolves it to a compilation unit and picks a generator from the first NameProvider
 * pattern the unit name matches. It checks authority and reports the generator's warnings when a
 * commit returns false. setActivePart must be called before run so that the selection can be read
 * from the stored part.
 */
package com.sap.rnz.javatopayroll.actions;

import com.sap.rnz.javatopayroll.JavaToPayrollPlugin;
import com.sap.rnz.javatopayroll.core.R3CodeGenerator;
import com.sap.rnz.javatopayroll.core.R3RuleGenerator;
import com.sap.rnz.javatopayroll.core.R3SchemaGenerator;
import com.sap.rnz.javatopayroll.core.R3WageTypeAttributesGenerator;
import com.sap.rnz.javatopayroll.core.R3WageTypeGenerator;
import com.sap.rnz.payroll.NameProvider;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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

public class GenerateAction implements IObjectActionDelegate {
    /**
     * We need access to active workbench part.
     * Let's store one as a field and supply an access to it with our setActivePart method
     */
    IWorkbenchPart workbenchPart = null;
    /**
     * Fetched again from the plug-in at the start of each run.
     */
    ASTParser parser = null;
    LinkedList list = new LinkedList();
    String schemaName = null;
    List comments = null;
    ICompilationUnit currentUnit = null;

    /**
     * Called with the current workbench part
     * 
     * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        this.workbenchPart = targetPart;
    }

    public void run(IAction action) {
        ISelectionProvider selectionProvider = this.workbenchPart.getSite().getSelectionProvider();
        StructuredSelection selection = (StructuredSelection) selectionProvider.getSelection();
        this.parser = JavaToPayrollPlugin.getDefault().getJavaParser();

        // Iterate over all selected elements in the packageExplorer
        for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
            Object obj = iterator.next();
            if (obj instanceof IAdaptable)
                obj = ((IAdaptable) obj).getAdapter(IJavaElement.class);
            if (obj instanceof IJavaElement) {
                IJavaElement el = (IJavaElement) obj;
                // The action id is passed through so that one class can serve the create, update
                // and delete actions.
                this.commit(el, action.getId());
            }
        }
        // Shown once after all selected elements are processed; failed units have already been
        // reported by commit's warning dialogs.
        Shell shell = new Shell();
        MessageDialog.openInformation(shell, "JavaToPayroll Plug-in", "Generation was successful!");
    }

    private void commit(IJavaElement el, String actionId) {
        switch (el.getElementType()) {
            case IJavaElement.TYPE:
                // A type is resolved to its compilation unit and falls through; other element
                // kinds are ignored.
                el = el.getAncestor(IJavaElement.COMPILATION_UNIT); // fall
            case IJavaElement.COMPILATION_UNIT:
                ICompilationUnit cu = (ICompilationUnit) el;
                R3CodeGenerator generator = null;
                // The patterns are tested in this order (schema, rule, wage type, pclass), so the
                // first match wins; a name matching none leaves the generator null and nothing is
                // committed.
                if (NameProvider.SCHEMA.matches(cu.getElementName())) {
                    generator = new R3SchemaGenerator(cu.getResource().getProject());
                }
                else if (NameProvider.RULE.matches(cu.getElementName())) {
                    generator = new R3RuleGenerator(cu.getResource().getProject());
                }
                else if (NameProvider.WAGETYPE.matches(cu.getElementName())) {
                    generator = new R3WageTypeGenerator(cu.getResource().getProject());
                }
                else if (NameProvider.PCLASS.matches(cu.getElementName())) {
                    // The attributes generator receives both the class pattern and the class-value
                    // pattern.
                    generator = new R3WageTypeAttributesGenerator(cu.getResource().getProject(),
                            NameProvider.PCLASS, NameProvider.PCLASSVALUE);
                }
                if (generator != null) {

                    // A client-level authority check is made before the per-resource check below.
                    generator.getProjectEnvironment().getClientEnvironment().checkAuthority(2);

                    boolean result = true;
                    // Dispatch on the id suffix: an id ending in "create" calls commitCreate, one
                    // ending in "delete" calls commitDelete, and any other id calls commitUpdate.
                    if (actionId.endsWith("delete")) {
                        // Delete works on the file-system path of the resource, not on the
                        // compilation unit, and that path is also what the authority check
                        // receives.
                        String resourceName = el.getResource().getLocation().toOSString();
                        generator.checkAuthority(resourceName, 2);
                        result = generator.commitDelete(resourceName);
                    }
                    else if (actionId.endsWith("create")) {
                        generator.checkAuthority(cu, 2);
                        result = generator.commitCreate(cu);
                    }
                    else {
                        generator.checkAuthority(cu, 2);
                        result = generator.commitUpdate(cu);
                    }
                    // A false result shows the generator's collected warnings in a dialog.
                    if (!result) {
                        MessageDialog.openInformation(new Shell(), "Commit", generator
                                .getWarnings());
                    }
                }
        }
    }

    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
