/*
 * Creates a new schema source file from a template through the NewFileWizard base, which this
 * class supplies with the template name, the substitution variables and the output file name. Both
 * getVariables and getFileName read the identifier from the wizard's dialog settings. Each turns
 * it into a Java-safe name with Util.normalizeJavaName, so the generated file name matches the
 * value used for the $javaid$ placeholder.
 */
package com.sap.rnz.payrollconfigurator.wizards.schema;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.wizards.NewFileWizard;

import java.util.Hashtable;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.INewWizard;

public class NewSchemaWizard
   extends NewFileWizard
   implements INewWizard
{

   public static final String NAME = "name"; //$NON-NLS-1$
   public static final String ID = "id"; //$NON-NLS-1$
   public static final String JAVAID = "javaid"; //$NON-NLS-1$
   public static final String DESC = "description"; //$NON-NLS-1$
   private static final String TEMPLATE_NAME = "Schema$javaid$.java"; //$NON-NLS-1$

   public NewSchemaWizard()
   {
      setWindowTitle("Schema Wizard"); //$NON-NLS-1$
      setReplaceContents( false );
   }

   @Override
   public void addPages() {
      addPage(new NewSchemaWizardPage());
   }

   /**
    * @see com.sap.rnz.payrollconfigurator.wizards.NewFileWizard#getTemplateName()
    */
   @Override
   protected String getTemplateName()
   {
      return TEMPLATE_NAME;
   }

   /**
    * @see com.sap.rnz.payrollconfigurator.wizards.NewFileWizard#getVariables()
    */
   @Override
   protected Hashtable getVariables()
   {
      
      IDialogSettings settings = getDialogSettings();
      Hashtable variables = new Hashtable();

      String ruleId = settings.get(ID);
      
      variables.put( ID, ruleId );
      // The raw identifier and its normalized form are stored separately, under ID and JAVAID, so
      // the template can use either one.
      variables.put( JAVAID, Util.normalizeJavaName(ruleId) );
      variables.put( DESC, settings.get( DESC ) );
      variables.put( NAME, settings.get( NAME ) );

      return variables;
   }

   /**
    * @see com.sap.rnz.payrollconfigurator.wizards.NewFileWizard#getFileName()
    */
   @Override
   protected String getFileName()
   {
      String javaId = Util.normalizeJavaName( getDialogSettings().get( ID ) );
      // The dollar signs are escaped because replaceAll takes a regular expression, where an
      // unescaped $ would anchor the end of input instead of matching the placeholder.
      return TEMPLATE_NAME.replaceAll( "\\$javaid\\$", javaId ); //$NON-NLS-1$
   }
}
