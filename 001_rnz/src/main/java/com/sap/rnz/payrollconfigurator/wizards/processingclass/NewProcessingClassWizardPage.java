/*
 * Collects an identifier, a name and a description for a new processing class in a two-column
 * form, and checks the identifier as the user types. Each field's modify listener calls validate,
 * which reports any problem through updateStatus. updateStatus sets the error message and marks
 * the page complete only when there is no message. When the wizard asks whether the page is
 * complete, the current field texts are first copied into the dialog settings under the
 * NewProcessingClassWizard keys, so the settings hold the latest input whenever completeness is
 * checked.
 */
package com.sap.rnz.payrollconfigurator.wizards.processingclass;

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

public class NewProcessingClassWizardPage
   extends WizardPage
{
   private Text   id;

   private Text   name;

   private Text   desc;

   /*
    * (non-Javadoc)
    * @see org.eclipse.jface.wizard.IWizardPage#isPageComplete()
    */
   public boolean isPageComplete()
   {
      updateVariables();
      return super.isPageComplete();
   }

   public NewProcessingClassWizardPage()
   {
      super( "1" ); //$NON-NLS-1$
      setTitle( "Processing Class" ); //$NON-NLS-1$
      setDescription( "This wizard creates a new Processing Class" ); //$NON-NLS-1$
      setImageDescriptor( PayrollconfiguratorPlugin.WAGETYPE_IMAGE_DESC_52 );
   }

   public void createControl( Composite parent )
   {
      Composite container = new Composite( parent, SWT.NONE );
      GridLayout layout = new GridLayout();
      container.setLayout( layout );
      // Two columns put each label beside its field; the description later spans both columns.
      layout.numColumns = 2;
      layout.verticalSpacing = 9;
      Label label = new Label( container, SWT.NULL );
      label.setText( "Processing Class &ID:" ); //$NON-NLS-1$

      id = new Text( container, SWT.BORDER | SWT.SINGLE );
      // The default "90" is the lowest identifier validate accepts, but no check runs until one of
      // the fields is edited.
      id.setText( "90" ); //$NON-NLS-1$
      GridData gd = new GridData( GridData.FILL_HORIZONTAL );
      id.setLayoutData( gd );
      id.addModifyListener( new ModifyListener()
      {
         public void modifyText( ModifyEvent e )
         {
            validate();
         }
      } );
      label = new Label( container, SWT.NULL );
      label.setText( "Processing Class &name:" ); //$NON-NLS-1$

      name = new Text( container, SWT.BORDER | SWT.SINGLE );
      name.setText( "New Processing Class" ); //$NON-NLS-1$
      gd = new GridData( GridData.FILL_HORIZONTAL );
      name.setLayoutData( gd );
      name.addModifyListener( new ModifyListener()
      {
         public void modifyText( ModifyEvent e )
         {
            validate();
         }
      } );
      label = new Label( container, SWT.NULL );
      label.setText( "&Description:" ); //$NON-NLS-1$

      desc = new Text( container, SWT.MULTI | SWT.BORDER );
      desc.setText( "TODO: Add description to this Processing Class" ); //$NON-NLS-1$
      gd = new GridData( GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
            | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL );
      // Spanning both columns puts the multi-line description on its own row below its label,
      // where it grabs the remaining space in both directions.
      gd.horizontalSpan = 2;
      desc.setLayoutData( gd );
      desc.addModifyListener( new ModifyListener()
      {
         public void modifyText( ModifyEvent e )
         {
            validate();
         }
      } );
      setControl( container );
   }

   void validate()
   {
      String val = id.getText();
      // Rejects any text that is not exactly two characters, so "9" and "901" fail here while "93"
      // moves on to the next check.
      if ( val.length() != 2 )
      {
         updateStatus( "Processing Class identifier must be between 90 and 99" ); //$NON-NLS-1$
         return;
      }
      // A two-character value such as "80" fails here, while "95" clears both checks and the error
      // is removed.
      if ( val.charAt( 0 ) != '9' )
      {
         updateStatus( "Processing Class identifier must be between 90 and 99" ); //$NON-NLS-1$
         return;
      }
      updateStatus( null );
   }

   /**
    * Update the page attributes with the currently entered values
    */
   void updateVariables()
   {
      IDialogSettings settings = getDialogSettings();
      settings.put( NewProcessingClassWizard.NAME, name.getText() );
      settings.put( NewProcessingClassWizard.ID, id.getText() );
      settings.put( NewProcessingClassWizard.DESC, desc.getText() );
   }

   void updateStatus( String message )
   {
      setErrorMessage( message );
      // A null message means there is no error, so the page becomes complete; any message keeps it
      // incomplete.
      setPageComplete( message == null );
   }
}
