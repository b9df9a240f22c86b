/*
 * Provides the main tab of an Eclipse launch configuration for a payroll log debugger. The user
 * picks a workspace project and a log source: either an R/3 run, given by program, variant and
 * tables, or a log file. There is also a stop-at-the-beginning option. createControl builds the
 * widgets, initializeFrom copies stored attributes into them, performApply writes them back, and
 * setDefaults seeds a new configuration. The source type is stored as 1 for an R/3 run and 2 for a
 * file, and the two radio buttons enable only their own fields. Every edit calls
 * updateLaunchConfigurationDialog, so the dialog re-runs isValid, which checks the widgets rather
 * than the passed configuration.
 */
package com.sap.rnz.payroll.debugger.ui;

import com.sap.rnz.payroll.debugger.plugin.ILaunchConfigurationConstants;

import java.text.MessageFormat;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.launcher.LauncherMessages;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * All widget fields are assigned in createControl, so initializeFrom, performApply, isValid and
 * the helpers would hit null fields if called before it.
 */
public class PayrollLogMainTab
	extends AbstractLaunchConfigurationTab  {		
	
    // Project UI widgets
	private Text fProjectText;
	/**
	 * Opens the project chooser; the chosen name is written into fProjectText.
	 */
	protected Button fProjectBrowseButton;

	/**
	 * Its selection decides the stored source type (1 when selected, otherwise 2) and whether
	 * isValid checks program and variant.
	 */
	private Button fR3Run_RadioButton;
	private Label fProgramLabel;
	private Text fProgramText;
	private Label fVariantLabel;
	private Text fVariantText;
	/**
	 * Selected when the log comes from a file; isValid then requires fFileText to be non-blank.
	 */
	private Button fFile_RadioButton;
	protected Text fFileText;
	protected Button fFileBrowseButton;
    /**
     * Mirrors the ATTR_STOP_IN_MAIN attribute, whose default is true when a configuration is
     * seeded.
     */
    protected Button fStopInMainCheckButton;
	/**
	 * The tables field is stored as ATTR_R3_RUN_OP_TABLES but is optional: isValid never checks it
	 * and setDefaults does not seed it.
	 */
	private Label fOpTablesLabel;
	private Text fOpTablesText;

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		// This fixed label is the title shown on the tab in the launch dialog.
		return "Payroll Log";
	}

	/**
	 * Adds no image of its own and returns whatever the base tab supplies.
	 */
	public Image getImage() {
		return super.getImage();
	}
	
	/**	
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		// The composite becomes the tab's control, and its three-column grid lets each group that
		// spans three columns take the full width.
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 3;
		comp.setLayout(topLayout);

		createProjectSection(comp);
		createVerticalSpacer(comp, 3);
		
		createLogSourceSection(comp);		
		createVerticalSpacer(comp, 3);
		
        // This checkbox spans two of the three columns, and toggling it refreshes the dialog so
        // the change is applied and revalidated.
        fStopInMainCheckButton = createCheckButton(comp, "St&op at the beginning"); 
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        fStopInMainCheckButton.setLayoutData(gd);
        fStopInMainCheckButton.addSelectionListener(new SelectionAdapter() { 
            public void widgetSelected(SelectionEvent e) { 
                updateLaunchConfigurationDialog(); 
            } 
        });
	}

	/**
	 * Builds a group holding a project name field and a Browse button. Typing refreshes the
	 * dialog, while Browse fills the field from a chooser.
	 */
	private void createProjectSection(Composite parent)	{
		Group group = new Group(parent, SWT.NONE);
		group.setText("&Project"); 
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		group.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;		
		group.setLayout(layout);
		
		// The text fills the first grid cell and stretches, and the Browse button takes the next
		// cell.
		fProjectText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fProjectText.setLayoutData(gd);
		fProjectText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateLaunchConfigurationDialog();
			}
		});
		
		fProjectBrowseButton = createPushButton(group, "Browse...", null); 
		fProjectBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleProjectButtonSelected();
			}
		});
	}
		
	/**
	 * Lays out the source group on a three-column grid. Each R/3 row holds an indented label, a
	 * text field spanning one column and a one-column spacer in the third cell, so the next label
	 * starts a new row.
	 */
	private void createLogSourceSection(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Log &Source"); 
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		group.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);

		// R3 run
		fR3Run_RadioButton = new Button(group, SWT.RADIO);
		fR3Run_RadioButton.setText("R/3 &Run"); 
		gd = new GridData();
		gd.horizontalSpan = 3;
		fR3Run_RadioButton.setLayoutData(gd);
		fR3Run_RadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// SWT sends selection events to both the newly selected and the deselected radio
				// button. The guard reacts only to the button becoming selected, so
				// LogSourceChanged runs once per switch.
				if (fR3Run_RadioButton.getSelection())
					LogSourceChanged();
			}
		});

		fProgramLabel = new Label(group, SWT.NONE);
		fProgramLabel.setText("Program:"); 
		gd = new GridData();
		gd.horizontalIndent = 25;
		fProgramLabel.setLayoutData(gd);
		fProgramText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		fProgramText.setLayoutData(gd);
		fProgramText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					updateLaunchConfigurationDialog();
				}
			});
		// Fills the third column of the Program row.
		createVerticalSpacer(group, 1);

		fVariantLabel = new Label(group, SWT.NONE);
		fVariantLabel.setText("Variant:");
		gd = new GridData();
		gd.horizontalIndent = 25;
		fVariantLabel.setLayoutData(gd);
		fVariantText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		fVariantText.setLayoutData(gd);
		fVariantText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateLaunchConfigurationDialog();
			}
		});
		createVerticalSpacer(group, 1);

		fOpTablesLabel = new Label(group, SWT.NONE);
		fOpTablesLabel.setText("Tables:");
		gd = new GridData();
		gd.horizontalIndent = 25;
		fOpTablesLabel.setLayoutData(gd);
		fOpTablesText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		fOpTablesText.setLayoutData(gd);
		fOpTablesText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateLaunchConfigurationDialog();
			}
		});
		createVerticalSpacer(group, 1);

		// A spacer spanning all three columns leaves a blank row between the R/3 fields and the
		// File choice.
		createVerticalSpacer(group, 3);
		
		// File
		fFile_RadioButton = new Button(group, SWT.RADIO);
		fFile_RadioButton.setText("&File"); 
		gd = new GridData();
		gd.horizontalSpan = 3;
		fFile_RadioButton.setLayoutData(gd);
		fFile_RadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (fFile_RadioButton.getSelection())
					LogSourceChanged();
			}
		});

		// The file path spans two columns and keeps the same 25-pixel indent as the R/3 rows; the
		// Browse button fills the third cell.
		fFileText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.horizontalIndent = 25;
		fFileText.setLayoutData(gd);
		fFileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateLaunchConfigurationDialog();
			}
		});
		fFileBrowseButton = createPushButton(group, "Browse...", null); 
		fFileBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleFileBrowseButtonSelected();
			}
		});
	}

	
	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Try to set the selection based on the current selection/active part.
		IJavaElement je = PayrollLogTabGroup.getContext();

		// name stays null when there is no context element or its project does not exist, and that
		// value is written as the project name.
		String name = null;
		if (je != null) {
			IJavaProject javaProject = je.getJavaProject();
			if (javaProject != null && javaProject.exists())
				name = javaProject.getElementName();
		}
		// Uses the debug framework's process factory attribute key, so launches create their
		// process through the named factory.
		configuration.setAttribute("process_factory_id", "com.sap.rnz.payroll.debugger.core.SchemaProcessFactory");
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, name);
		// A new configuration starts with source type 1, the R/3 run, with empty program, variant
		// and file name.
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_SOURCE_TYPE, 1);
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_PROGRAM, "");
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_VARIANT, "");
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_FILE_NAME, "");
	        configuration.setAttribute(ILaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);
	}

	/**	
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// The project name and the file name are stored as typed, while program, variant and
		// tables are trimmed. For example, " PY01 " is saved as "PY01".
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, fProjectText.getText());
		// 1 = R/3 run, 2 = file
		int nLogSource = fR3Run_RadioButton.getSelection() ? 1 : 2;
		// Any state where the R/3 radio is not selected maps to 2, even when neither radio is
		// selected.
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_SOURCE_TYPE, nLogSource);
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_PROGRAM, fProgramText.getText().trim());
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_VARIANT, fVariantText.getText().trim());
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_OP_TABLES, fOpTablesText.getText().trim());
		
		// The fields of the source that is not selected are still written, so switching back later
		// restores what was typed.
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_FILE_NAME, fFileText.getText());
				
				
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_STOP_IN_MAIN, fStopInMainCheckButton.getSelection());
		
	}	

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Each helper logs a failed read and falls back to a default, so one unreadable attribute
		// does not stop the others. The setText calls fire the modify listeners, which refresh the
		// dialog.
		updateProjectFromConfig(configuration);
		updateLogSourceFromConfig(configuration);
		updateStopInMainFromConfig(configuration);

	}

	/**
	 * Update the project text from the configuration.
	 */
	protected void updateProjectFromConfig(ILaunchConfiguration configuration) {
		String projectName = ""; //$NON-NLS-1$
		try {
			// If the read fails, the field is set to empty, which isValid then rejects with
			// "Project must be specified."
			projectName = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, "");  //$NON-NLS-1$
		} catch (CoreException ce) {
			JDIDebugUIPlugin.log(ce);
		}	
		fProjectText.setText(projectName);
	}

	/**
	 * Update the log source widgets from the configuration.
	 */
	protected void updateLogSourceFromConfig(ILaunchConfiguration configuration) {
		// The default is 1. In LogSourceSelect, any stored value other than 1, for example 2 or 0,
		// selects File.
		int sourceType = 1;
		try {
			sourceType = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_SOURCE_TYPE, 1);  //$NON-NLS-1$
		} catch (CoreException ce) {
			JDIDebugUIPlugin.log(ce);
		}
		// setSelection on SWT buttons sends no selection event, so LogSourceChanged does not run
		// here. LogSourceSelect sets the enabled state itself.
		LogSourceSelect(sourceType);
		
		// Each attribute is read in its own try block, so a failure empties only that one field.
		String text = "";
		try {
			text = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_PROGRAM, ""); 
		} catch (CoreException ce) {
			JDIDebugUIPlugin.log(ce);
		}
		fProgramText.setText(text);
		
		text = "";
		try {
			text = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_VARIANT, "");  
		} catch (CoreException ce) {
			JDIDebugUIPlugin.log(ce);
		}
		fVariantText.setText(text);

		text = "";
		try {
			text = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_OP_TABLES, "");  
		} catch (CoreException ce) {
			JDIDebugUIPlugin.log(ce);
		}
		fOpTablesText.setText(text);

		text = "";
		try {
			text = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_FILE_NAME, "");  
		} catch (CoreException ce) {
			JDIDebugUIPlugin.log(ce);
		}
		fFileText.setText(text);
	}

       /**
         * Update the Stop in Main check box.
         * 
         * @param configuration
         *                the configuration being updated
         */
        protected void updateStopInMainFromConfig(ILaunchConfiguration configuration) {
                // The fallback starts as false, so a failed read leaves the box unchecked,
                // although a missing attribute reads as true.
                boolean bResult = false;
                try {
                        bResult = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);
                } catch (CoreException e) {
                        JDIDebugUIPlugin.log(e);
                }
                fStopInMainCheckButton.setSelection(bResult);
        }
	
	/**
	 * Show a dialog that lists all Java projects
	 */
	protected void handleProjectButtonSelected() {
		IJavaProject project = chooseJavaProject();
		// A null result, from a cancelled dialog, leaves the field unchanged; otherwise setText
		// triggers the modify listener and a refresh.
		if (project == null) return;

		String projectName = project.getElementName();
		fProjectText.setText(projectName);
	}
	
	/**
	 * Realizza il dialog di selezione progetto
	 *
	 * @return java project selezionato
	 */
	protected IJavaProject chooseJavaProject() {
		IJavaProject[] projects;
		try {
			projects= JavaCore.create(getWorkspaceRoot()).getJavaProjects();
		} catch (JavaModelException e) {
			JDIDebugUIPlugin.log(e);
			// On a model failure the chooser still opens, but its list is empty.
			projects= new IJavaProject[0];
		}
		
		ILabelProvider labelProvider = new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
		ElementListSelectionDialog dialog= new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setTitle(LauncherMessages.AbstractJavaMainTab_4);
		dialog.setMessage(LauncherMessages.AbstractJavaMainTab_3);
		dialog.setElements(projects);
		
		// Preselects the project currently typed, if any; the JDT model returns a handle even for
		// a name that is not in the list.
		IJavaProject javaProject = getJavaProject();
		if (javaProject != null) {
			dialog.setInitialSelections(new Object[] { javaProject });
		}
		
		if (dialog.open() ==  Window.OK) {
			// Every element offered is an IJavaProject, so the cast holds for the first chosen
			// entry.
			return (IJavaProject) dialog.getFirstResult();			
		} 
		return null;
	}	
	
	/**
	 * Data una stringa contenente il progetto, ritorna un oggetto rappresentante il progetto corrispondente
	 *
	 * @return eventuale java progetto corrispondente alla stringa <code>projectName</code>, <code>null</code> altrimenti
	 */
	protected IJavaProject getJavaProject() {
		// A blank or whitespace-only field yields null, so chooseJavaProject sets no initial
		// selection.
		String projectName = fProjectText.getText().trim();
		if (projectName.length() < 1) {
			return null;
		}
		return getJavaModel().getJavaProject(projectName);
	}
	
	/**
	 * The workspace root is the source of both the project list and the JDT model used here.
	 */
	private IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	private IJavaModel getJavaModel() {
		return JavaCore.create(getWorkspaceRoot());
	}	

	/**
	 * Show a dialog that allow selection of a file 
	 */ 
	protected void handleFileBrowseButtonSelected() {
	    // Opens on the current path. The first filter entry shows .pld and .log files together,
	    // and the second shows all files.
	    FileDialog dialog= new FileDialog(getShell(), SWT.OPEN);
	    dialog.setText("Select Payroll Log File");
	    dialog.setFilterExtensions(new String[] {"*.pld;*.log", "*.*"});
	    dialog.setFileName(fFileText.getText());
	    // A cancelled dialog returns null and leaves the field as it was.
	    String fname = dialog.open();
	    if (fname != null) {
	    	fFileText.setText(fname);
	    }
	}
	
	
	/**
	 * Return whether the current user settings are valid
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Clears messages left from the previous check, so a fixed problem stops showing its
		// error.
		setErrorMessage(null);
		setMessage(null);
		
		//verifica nome progetto
		String name = fProjectText.getText().trim();
		if (name.length() == 0) {
			setErrorMessage("Project must be specified.");
			return false;
		} 
				
		if (name.length() > 0) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// The checks run in order, syntax, existence and then open state, and the first
			// failure found is the one reported, formatted into the JDT launcher message text.
			IStatus status = workspace.validateName(name, IResource.PROJECT);
			if (!status.isOK()) {
				setErrorMessage(MessageFormat.format(LauncherMessages.JavaMainTab_19, new String[] { status.getMessage() }));  
				return false;
			}
			
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			if (!project.exists()) {
				setErrorMessage(MessageFormat.format(LauncherMessages.JavaMainTab_20, new String[] { name })); 
				return false;
			}
			if (!project.isOpen()) {
				setErrorMessage(MessageFormat.format(LauncherMessages.JavaMainTab_21, new String[] { name })); 
				return false;
			}
		}
		
		// Only the selected source's fields are checked. For example, with File selected an empty
		// program still passes, and the tables field is never required.
		boolean bSelected = fR3Run_RadioButton.getSelection();
		if (bSelected) {
		    name = fProgramText.getText().trim();
		    if (name.length() == 0) {
		        setErrorMessage("Payroll Program must be specified.");
		        return false;
		    }
		    name = fVariantText.getText().trim();
		    if (name.length() == 0) {
		        setErrorMessage("Payroll Variant must be specified.");
		        return false;
		    }
		}
		
		bSelected = fFile_RadioButton.getSelection();
		if (bSelected) {
			name = fFileText.getText().trim();
			if (name.length() == 0) {
				setErrorMessage("Log File must be specified.");
				return false;
			}
		}

		// Reached only when the project is valid, existing and open, and the selected source has
		// its required fields.
		return true;
	}	
	
       
	/**
	 * Enables the fields of the selected source and disables the others, then refreshes the
	 * dialog. For example, switching to File makes isValid check the file name next.
	 */
	private void LogSourceChanged() {
	    boolean bSelected = fR3Run_RadioButton.getSelection();
	    setEnableR3RunGroup(bSelected); 
	    setEnableFileGroup(!bSelected); 
	    updateLaunchConfigurationDialog(); 
	}
    
	/**
	 * Sets the radios and field states from a stored source type without firing events, so it is
	 * used when loading a configuration.
	 */
	private void LogSourceSelect(int sourceType) {
	    boolean bSelected = (sourceType == 1);
	    fR3Run_RadioButton.setSelection(bSelected);
	    setEnableR3RunGroup(bSelected);

	    // File gets the opposite state, so exactly one radio button ends up selected.
	    bSelected = !bSelected;
	    fFile_RadioButton.setSelection(bSelected);
	    setEnableFileGroup(bSelected); 
	}

	/**
	 * The labels are disabled together with their text fields, so the whole R/3 block greys out
	 * when File is chosen.
	 */
	private void setEnableR3RunGroup(boolean enabled) {
	    fProgramLabel.setEnabled(enabled);
	    fProgramText.setEnabled(enabled);
	    fVariantLabel.setEnabled(enabled);
	    fVariantText.setEnabled(enabled);
	    fOpTablesLabel.setEnabled(enabled);
	    fOpTablesText.setEnabled(enabled);
	}
	/**
	 * Disables the path field and its Browse button together, so no file can be picked while an
	 * R/3 run is selected.
	 */
	private void setEnableFileGroup(boolean enabled) {
	    fFileText.setEnabled(enabled);
	    fFileBrowseButton.setEnabled(enabled);
	}
}
