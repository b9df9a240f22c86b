/*
 * Wizard that creates an Evaluation Class file from a template. Its single page stores the entered
 * ID, name and description in the dialog settings. The overridden hooks turn those settings into
 * the template resource name, the placeholder variables and the output file name.
 */
package com.sap.rnz.payrollconfigurator.wizards.evaluationclass;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.wizards.NewFileWizard;

import java.util.Hashtable;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.INewWizard;

public class NewEvaluationClassWizard extends NewFileWizard implements INewWizard {

    public final static String NAME = "name";
    public final static String ID = "id";
    public final static String JAVAID = "javaid";
    public final static String DESC = "description";
    
    /**
     * Serves both as the template resource name and, with $javaid$ replaced, as the generated file
     * name.
     */
    private static final String TEMPLATE_NAME = "EvaluationClass$javaid$.java";
    
    public NewEvaluationClassWizard() {
        super();
        setWindowTitle("Evaluation Class");
        setReplaceContents(false);
    }
    
    @Override
    public void addPages() {
        addPage(new NewEvaluationClassWizardPage());
    }

    @Override
    protected String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    protected Hashtable getVariables() {
        IDialogSettings settings = getDialogSettings();
        Hashtable variables = new Hashtable();
        String ruleId = settings.get(ID);
        variables.put(ID, ruleId );
        // JAVAID holds the ID after Util.normalizeJavaName, the same conversion getFileName
        // applies, so the $javaid$ value in the content and in the file name come from one source.
        variables.put(JAVAID, Util.normalizeJavaName(ruleId));
        variables.put(DESC, settings.get(DESC));
        variables.put(NAME, settings.get(NAME));
        return variables;
    }

    @Override
    protected String getFileName() {
        String javaId = Util.normalizeJavaName(getDialogSettings().get(ID));
        return TEMPLATE_NAME.replaceAll("\\$javaid\\$", javaId);
    }

}
