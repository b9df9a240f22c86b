/*
 * Wizard page with text fields for an Evaluation Class ID, name and description. Each edit in any
 * field runs validate, which checks only the ID and sets the error message and completeness flag
 * through updateStatus. Whenever the framework asks isPageComplete, the current field texts are
 * first copied into the dialog settings under the keys NewEvaluationClassWizard defines. That
 * wizard's getVariables and getFileName read them from there.
 */
package com.sap.rnz.payrollconfigurator.wizards.evaluationclass;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewEvaluationClassWizardPage extends WizardPage {

    private Text id;
    private Text name;
    private Text desc;
    
    // stores the entered values in the dialog settings before completing the wizard
    @Override
    public boolean isPageComplete() {
        updateVariables();
        return super.isPageComplete();
    }
    
    public NewEvaluationClassWizardPage() {
        super("1");
        setTitle("Evaluation Class");
        setDescription("This wizard creates a new Evaluation Class");
        setImageDescriptor(PayrollconfiguratorPlugin.WAGETYPE_IMAGE_DESC_52);
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        container.setLayout(layout);
        // Setting numColumns after setLayout still works because GridLayout reads its fields when
        // the container is laid out. Two columns pair each label with its field.
        layout.numColumns = 2;
        layout.verticalSpacing = 9;
        Label label = new Label(container, SWT.NONE);
        label.setText("Evaluation Class &ID:");
        
        id = new Text(container, SWT.BORDER | SWT.SINGLE);
        // The default "90" satisfies the rules in validate.
        id.setText("90");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        id.setLayoutData(gd);
        id.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        });
        
        label = new Label(container, SWT.NONE);
        label.setText("Evaluation Class &name:");
        
        name = new Text(container, SWT.BORDER | SWT.SINGLE);
        name.setText("New Evaluation Class");
        gd = new GridData(GridData.FILL_HORIZONTAL);
        name.setLayoutData(gd);
        name.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        });
        
        label = new Label(container, SWT.NONE);
        label.setText("&Description:");
        
        desc = new Text(container, SWT.BORDER | SWT.MULTI);
        desc.setText("TODO: Add description to this Evaluation Class");
        gd = new GridData(GridData.FILL_BOTH);
        // Spanning both columns pushes the description onto its own row under its label, where
        // FILL_BOTH lets it take the remaining space.
        gd.horizontalSpan = 2;
        desc.setLayoutData(gd);
        desc.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        });
        
        setControl(container);
    }
    
    void validate() {
        // Checks only the length and the first character: "95" passes, "905" fails the length test
        // and "85" fails the first-character test. Both failures share one message.
        String val = id.getText();
        if (val.length() != 2) {
            updateStatus("Evaluation Class identifier must be between 90 and 99");
            return;
        }
        
        if (val.charAt(0) != '9') {
            updateStatus("Evaluation Class identifier must be between 90 and 99");
            return;
        }
        
        updateStatus(null);
    }
    
    void updateVariables() {
        IDialogSettings settings = getDialogSettings();
        settings.put(NewEvaluationClassWizard.NAME, name.getText());
        settings.put(NewEvaluationClassWizard.ID, id.getText());
        settings.put(NewEvaluationClassWizard.DESC, desc.getText());
    }
    
    void updateStatus(String message) {
        setErrorMessage(message);
        // A null message clears the error and marks the page complete; any message blocks
        // completion.
        setPageComplete (message == null);
    }

}
