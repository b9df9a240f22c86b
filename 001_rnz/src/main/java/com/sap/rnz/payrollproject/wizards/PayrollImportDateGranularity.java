/*
 * Wizard page that lets the user choose whether extraction works by day or by hour. createControl
 * places two radio buttons in a labelled group, and getGranularity turns the selected button into
 * a DateGranularityEnum value, so it can only be called after createControl has created the
 * buttons.
 */
package com.sap.rnz.payrollproject.wizards;

import com.sap.rnz.util.Enumerations.DateGranularityEnum;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class PayrollImportDateGranularity extends WizardPage {
	private Button btnDays;
	private Button btnHours;
	/**
	 * Constructor for PayrollImportDateGranularity.
	 * 
	 * @param selection
	 */
	public PayrollImportDateGranularity(ISelection selection) {
		super("DateGranularitySelection");
		setTitle("Select date granularity");
		setDescription("Please select date granularity for extraction");
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout gl = new GridLayout();
		 gl.numColumns=1;
		container.setLayout(gl);
		
		Group myGroup = new Group(container, SWT.NULL); 
		myGroup.setText("Extraction Date Granularity");
		GridLayout gl1 = new GridLayout();
	    gl1.numColumns = 1;
	    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
	 
	    myGroup.setLayoutData(gd); 
	    
	    myGroup.setLayout(gl1);
		
	    // Both buttons share one group, so selecting one radio button clears the other.
	    btnDays = new Button(myGroup, SWT.RADIO); 
	    btnHours = new Button(myGroup, SWT.RADIO);
	    btnDays.setText("Day");
	    btnHours.setText("Hour");
	    // Day is preselected, so a page the user never touches still reports DAYS.
	    btnDays.setSelection(true);
	    
		setControl(container);
	}
	
	/**
	 * Only a selected Hour button gives HOURS; any other state, including neither button selected,
	 * falls back to DAYS.
	 */
	public DateGranularityEnum getGranularity(){
		if(btnHours.getSelection())
			return DateGranularityEnum.HOURS;
		else 
			return DateGranularityEnum.DAYS;
	}
}
