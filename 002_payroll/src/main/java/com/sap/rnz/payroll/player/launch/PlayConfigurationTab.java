/*
 * Builds the Eclipse launch-configuration tab where the user picks a workspace project and a
 * payroll log source: either a run, given by program, variant and tables, or a log file on disk.
 * createControl lays out both groups. initializeFrom copies the stored attributes into the
 * widgets, performApply writes the widgets back, and isValid blocks the dialog with one error
 * message at a time. The two radio buttons select the source and decide which field group is
 * enabled, through LogSourceSelect when loading and LogSourceChanged when the user clicks. Every
 * text edit and every newly selected radio calls updateLaunchConfigurationDialog so the dialog
 * refreshes.
 */
package com.sap.rnz.payroll.player.launch;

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

public class PlayConfigurationTab extends AbstractLaunchConfigurationTab {
	
	/**
	 * Holds the project name. initializeFrom or the project browse dialog fills it, and
	 * performApply, isValid and getJavaProject read it.
	 */
	private Text fProjectText;
	protected Button fProjectBrowseButton;	
	
	/**
	 * When selected, the source type is 1 (run); otherwise it is 2 (file). Both radios share one
	 * SWT parent group, so a user click leaves only one of them selected.
	 */
	private Button fR3Run_RadioButton;
	private Label fProgramLabel;
	private Text fProgramText;
	private Label fVariantLabel;
	private Text fVariantText;
	
	private Button fFile_RadioButton;
	protected Text fFileText;
	protected Button fFileBrowseButton;
	
	/**
	 * Stored under the R3_RUN_OP_TABLES attribute. Unlike program and variant, isValid does not
	 * require it.
	 */
	protected Label fOpTablesLabel;
	protected Text fOpTablesText;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return "Play";
	}	
	/**
	 * @see ILaunchConfigurationTab#getImage()
	 */
	public Image getImage() {
		return super.getImage();
	}	
	
	/**
	 * @see ILaunchConfigurationTab#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		
		//  create the top level control.
		Composite composite = new Composite(parent, SWT.NONE);
	    // Registers the composite as this tab's root control so the dialog can show it.
	    setControl(composite);
		GridLayout topLayout = new GridLayout();
		// Three columns match the horizontalSpan of 3 that each group and spacer below uses, so
		// every section fills the full width.
		topLayout.numColumns = 3;
	    composite.setLayout(topLayout);

	    //  Project section
	    createProjectSection(composite);
	    createVerticalSpacer(composite, 3);
	    
	    //  Log source section
	    createLogSourceSection(composite);
	    createVerticalSpacer(composite, 3);
	}

	/**
	 * Create the section allowing the user to select a project for the launch.
	 * 
	 * @param parent the parent control
	 */
	private void createProjectSection(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("&Project");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// The group spans the whole top grid, and its own three-column grid places the text and
		// the Browse button side by side.
		gd.horizontalSpan = 3;
		group.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);
		
		fProjectText =
			new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fProjectText.setLayoutData(gd);
		// Each keystroke asks the dialog to refresh, so validity feedback follows the typing.
		fProjectText.addModifyListener(new ModifyListener() {
				
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});
		
		fProjectBrowseButton =
		createPushButton(group, "Browse...", null);			
		fProjectBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleProjectButtonSelected();
			}
		});
	}

	/**
	 * Create the section allowing the user to select the source of the payroll log,
	 * either an R/3 run or a log file.
	 * 
	 * @param parent the parent control
	 */
	private void createLogSourceSection(Composite parent) {
		
		//  Log Source
		
		Group group = new Group(parent, SWT.NONE);
		group.setText("Log &Source");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		group.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		group.setLayout(layout);
		
		// R/3 Run
		fR3Run_RadioButton = new Button(group, SWT.RADIO);
		fR3Run_RadioButton.setText("R/3 &Run");
		gd = new GridData();
		gd.horizontalSpan = 3;
		fR3Run_RadioButton.setLayoutData(gd);
		fR3Run_RadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A radio's selection listener fires both when it is selected and when it is
				// deselected. This check lets only the newly chosen button act, so
				// LogSourceChanged runs once per switch.
				if (fR3Run_RadioButton.getSelection())
					LogSourceChanged();
			}
		});
  
		// Program
		
		fProgramLabel = new Label(group, SWT.NONE);
		fProgramLabel.setText("Program:");
		gd = new GridData();
		// The indent visually nests the run fields under their radio button.
		gd.horizontalIndent = 25;
		fProgramLabel.setLayoutData(gd);

		fProgramText =
			new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		fProgramText.setLayoutData(gd);
		fProgramText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});

		// A one-column spacer fills the third grid column, so the Variant label starts on a new
		// row after the label and text above.
		createVerticalSpacer(group, 1);
		
		// Variant
		
		fVariantLabel = new Label(group, SWT.NONE);
		fVariantLabel.setText("Variant:");
		gd = new GridData();
		gd.horizontalIndent = 25;
		fVariantLabel.setLayoutData(gd);

		fVariantText =
			new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		fVariantText.setLayoutData(gd);
		fVariantText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});

		createVerticalSpacer(group, 1);		
		
		// Tables
		
		fOpTablesLabel = new Label(group, SWT.NONE);
		fOpTablesLabel.setText("Tables:");
		gd = new GridData();
		gd.horizontalIndent = 25;
		fOpTablesLabel.setLayoutData(gd);

		fOpTablesText =
			new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		fOpTablesText.setLayoutData(gd);
		fOpTablesText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});

		createVerticalSpacer(group, 1);		
		
		// File
		
		createVerticalSpacer(group, 3);		
		// The three-column spacer before this radio adds a blank full-width row that separates the
		// file option from the run fields.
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
		
		fFileText =
			new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// Two columns plus the Browse button fill the three-column row. The indent lines the field
		// up with the run fields above.
		gd.horizontalSpan = 2;
		gd.horizontalIndent = 25;
		fFileText.setLayoutData(gd);
		fFileText.addModifyListener(new ModifyListener() {
				
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});
		
		fFileBrowseButton =
		createPushButton(group, "Browse...", null);			
		fFileBrowseButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					handleFileBrowseButtonSelected();
			}
		});

	}

	/**
	 * Seeds a new configuration. The project name comes from the Java project of
	 * PlayLaunchConfigurationTabGroup.getContext() when that project exists, and is null
	 * otherwise. The source type is 1 (run), and program, variant and file start empty. The tables
	 * attribute is not set, so updateLogSourceFromConfig falls back to an empty string for it.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		
		IJavaElement je = PlayLaunchConfigurationTabGroup.getContext();
	
		String name = null;
		if (je != null) {
			IJavaProject jp = je.getJavaProject();
			// A null context, a null project or a project that does not exist leaves name null.
			if (jp != null && jp.exists()) {
				name = jp.getElementName();
			}
		}
		configuration.setAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, name);
		configuration.setAttribute("com.sap.rnz.payroll.player.SOURCE_TYPE", 1);
		configuration.setAttribute("com.sap.rnz.payroll.player.R3_RUN_PROGRAM", "");
		configuration.setAttribute("com.sap.rnz.payroll.player.R3_RUN_VARIANT", "");
		configuration.setAttribute("com.sap.rnz.payroll.player.FILE_NAME", "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		
		// The project and file names are stored as typed, while program, variant and tables are
		// trimmed before storing.
		config.setAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, fProjectText.getText());
		
		// 1 = R/3 run, 2 = log file
		int nSourceType = fR3Run_RadioButton.getSelection() ? 1 : 2;
		config.setAttribute("com.sap.rnz.payroll.player.SOURCE_TYPE", nSourceType);
				
		config.setAttribute("com.sap.rnz.payroll.player.R3_RUN_PROGRAM", fProgramText.getText().trim());
		config.setAttribute("com.sap.rnz.payroll.player.R3_RUN_VARIANT", fVariantText.getText().trim());
		config.setAttribute("com.sap.rnz.payroll.player.R3_RUN_OP_TABLES", fOpTablesText.getText().trim());
		config.setAttribute("com.sap.rnz.payroll.player.FILE_NAME", fFileText.getText());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration config) {
		
		// The project field is filled first. Then the log source is filled, which also sets the
		// radio buttons and the enabled state of the groups.
		updateProjectFromConfig(config);
		updateLogSourceFromConfig(config);
	}

	/**
	 * Fill the project field from the launch configuration.
	 */
	protected void updateProjectFromConfig(ILaunchConfiguration config) {
		String name = "";
		// A CoreException keeps the empty default, so a broken attribute shows as a blank field
		// instead of an error.
		try {
			name = config.getAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		} catch (CoreException ce) {
		}
		fProjectText.setText(name);
	}
	
	/**
	 * Fill the log source fields from the launch configuration.
	 */
	protected void updateLogSourceFromConfig(ILaunchConfiguration config) {
		// Defaults to 1 (run) when the attribute is missing or unreadable. LogSourceSelect treats
		// any value other than 1 as the file source, so both 2 and 0 select File.
		int sourceType = 1;
		try {
			sourceType = config.getAttribute("com.sap.rnz.payroll.player.SOURCE_TYPE", 1);
		} catch (CoreException ce) {
		}
		
		LogSourceSelect(sourceType);
		
		String name = "";
		try {
			name = config.getAttribute("com.sap.rnz.payroll.player.R3_RUN_PROGRAM", "");
		} catch (CoreException ce) {
		}
		fProgramText.setText(name);
		
		name = "";
		try {
			name = config.getAttribute("com.sap.rnz.payroll.player.R3_RUN_VARIANT", "");
		} catch (CoreException ce) {
		}
		fVariantText.setText(name);
		
		name = "";
		try {
			name = config.getAttribute("com.sap.rnz.payroll.player.R3_RUN_OP_TABLES", "");
		} catch (CoreException ce) {
		}
		fOpTablesText.setText(name);
		
		name = "";
		try {
			name = config.getAttribute("com.sap.rnz.payroll.player.FILE_NAME", "");
		} catch (CoreException ce) {
		}
		fFileText.setText(name);
	}
	
	/**
	 * Show a selection dialog that allows the user to select a project and put
	 * the selected project's name into the project field.
	 */
	protected void handleProjectButtonSelected() {
		// chooseJavaProject returns null on Cancel, and the field is then left unchanged.
		IJavaProject project = chooseJavaProject();
		if (project == null) {
			return;
		}

		String projectName = project.getElementName();
		fProjectText.setText(projectName);
	}

	/**
	 * Realize a Java Project selection dialog and return the first selected project,
	 * or null if there was none.
	 */
	protected IJavaProject chooseJavaProject() {
		IJavaProject[] projects;
		try {
			// If the Java model cannot list its projects, the dialog still opens, with an empty
			// list.
			projects = JavaCore.create(getWorkspaceRoot()).getJavaProjects();
		} catch (JavaModelException e) {
			projects= new IJavaProject[0];
		}
		
		ILabelProvider labelProvider= new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
		ElementListSelectionDialog dialog= new ElementListSelectionDialog(getShell(), labelProvider);
		// The title and message texts are reused from the JDT launcher's message bundle.
		dialog.setTitle(LauncherMessages.AbstractJavaMainTab_4);  
		dialog.setMessage(LauncherMessages.AbstractJavaMainTab_3);   
		dialog.setElements(projects);		
		
		// Preselects the project whose name is currently in the field, if the field is not blank.
		IJavaProject javaProject = getJavaProject();
		if (javaProject != null) {
			dialog.setInitialSelections(new Object[] { javaProject });
		}
		if (dialog.open() == Window.OK) {
			// Only the first selected element is returned, even if the dialog allowed more than
			// one.
			return (IJavaProject) dialog.getFirstResult();
		}
		return null;
	}

	/** 
	 * Convenience method to get the specified Java project.
	 */
	protected IJavaProject getJavaProject() {
		// Blank or whitespace-only text gives null. Otherwise the trimmed name is looked up, so "
		// demo " asks the Java model for project "demo".
		String projectName = fProjectText.getText().trim();
		if (projectName.length() < 1) {
			return null;
		}
		return getJavaModel().getJavaProject(projectName);
	}

	/** 
	 * Convenience method to get the workspace root.
	 */
	private IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}
	
	/** 
	 * Convenience method to get the Java model.
	 */
	private IJavaModel getJavaModel() {
		return JavaCore.create(getWorkspaceRoot());
	}
	
	/**
	 * Show a dialog that lets the user select a Payroll Log File and put the
	 * chosen path into the file field.
	 */
	protected void handleFileBrowseButtonSelected() {
		
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select Payroll Log File");
		// The first filter matches both .plz and .log files in one entry, and the second shows all
		// files.
		dialog.setFilterExtensions(new String[] {"*.plz;*.log", "*.*"});
		
		String cFile = fFileText.getText();
			
		// An empty field opens the dialog in the folder from
		// PlayLaunchConfiguration.getLogFilesPath(). Otherwise the dialog opens on the path
		// already typed.
		if ( (cFile==null) || (cFile.length()==0) )
			dialog.setFilterPath(PlayLaunchConfiguration.getLogFilesPath());
		else
			dialog.setFileName(fFileText.getText());
		
		// open() returns null on Cancel, which keeps the current path.
		String fname = dialog.open();
		if (fname != null) {
			fFileText.setText(fname);
		}
	}
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see PlayConfigurationTab#isValid(ILaunchConfiguration)
	 */
	public boolean isValid(ILaunchConfiguration config) {
		
		// Clears messages left by an earlier check, so a configuration that passes shows none.
		setErrorMessage(null);
		setMessage(null);
		
		// project
	
		String name = fProjectText.getText().trim();
		// Checks run in order, and the first failure sets its message and returns false, so the
		// user sees one problem at a time.
		if (name.length() == 0) {
			setErrorMessage("Project must be specified.");
			return false;
		}
		if (name.length() > 0) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			// First the name's syntax is checked as a project name, then whether the project
			// exists, then whether it is open. Each check has its own message.
			IStatus status = workspace.validateName(name, IResource.PROJECT);
			if (!status.isOK()) {
				setErrorMessage(MessageFormat.format(LauncherMessages.JavaMainTab_19, new String[] {status.getMessage()}));
				return false;
			}
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			if (!project.exists()) {
				setErrorMessage(MessageFormat.format(LauncherMessages.JavaMainTab_20, new String[] {name}));
				return false;
			}
			if (!project.isOpen()) {
				setErrorMessage(MessageFormat.format(LauncherMessages.JavaMainTab_21, new String[] {name}));
				return false;
			}
		}
		
		// A run source needs a non-blank program and variant, while tables may be empty.
		boolean bSelected = fR3Run_RadioButton.getSelection();
		if (bSelected) {
			
			// Program
			
			name = fProgramText.getText().trim();
			if (name.length() == 0) {
				setErrorMessage("Payroll Program must be specified.");
				return false;
			}
			
			// Variant
			
			name = fVariantText.getText().trim();
			if (name.length() == 0) {
				setErrorMessage("Payroll Variant must be specified.");
				return false;
			}
			
		}
		
		// A file source needs only non-blank text. This method does not check whether the file
		// exists.
		bSelected = fFile_RadioButton.getSelection();
		if (bSelected) {
			
			// File
			
			name = fFileText.getText().trim();
			if (name.length() == 0) {
				setErrorMessage("Log File must be specified.");
				return false;
			}
		}

		return true;
	}
		
	/**
	 * Handles a user click: the selected radio decides which group is enabled and which is
	 * disabled, and the dialog is then refreshed.
	 */
	private void LogSourceChanged() {
		boolean bSelected = fR3Run_RadioButton.getSelection();
		
		setEnableR3RunGroup(bSelected);
		setEnableFileGroup(!bSelected);
		
		updateLaunchConfigurationDialog();
	}
	
	/**
	 * Used when loading a configuration. Both radios are set explicitly because setSelection on
	 * one SWT radio does not clear the other, and both groups are enabled or disabled here
	 * directly.
	 */
	private void LogSourceSelect(int sourceType) {
		
		boolean bSelected = (sourceType==1);
		fR3Run_RadioButton.setSelection(bSelected);
		setEnableR3RunGroup(bSelected);
		
		fFile_RadioButton.setSelection(!bSelected);
		setEnableFileGroup(!bSelected);
	}
	
	/**
	 * The labels are disabled along with their fields so that the inactive source appears greyed
	 * out as a whole.
	 */
	private void setEnableR3RunGroup(boolean enabled) {
		fProgramLabel.setEnabled(enabled);
		fProgramText.setEnabled(enabled);
		fVariantLabel.setEnabled(enabled);
		fVariantText.setEnabled(enabled);
		fOpTablesLabel.setEnabled(enabled);
		fOpTablesText.setEnabled(enabled);
	}
	  
	private void setEnableFileGroup(boolean enabled) {
		fFileText.setEnabled(enabled);
		fFileBrowseButton.setEnabled(enabled);
	}

}
