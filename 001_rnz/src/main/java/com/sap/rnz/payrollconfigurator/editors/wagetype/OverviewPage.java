/*
 * Builds the wage type editor's Overview form page as a single column of section parts. The title
 * banner, general info and valuations are always added. Characteristics and FI/CO posting sections
 * are added only when the edited wage type has a current configuration of that kind. Every section
 * is registered with the managed form, so form refresh and markStale reach it. The three getters
 * hand sections to callers and return null until createFormContent has run, or when a section was
 * skipped.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payrollconfigurator.editors.wagetype.characteristic.WageTypeCharacteristics;
import com.sap.rnz.payrollconfigurator.editors.wagetype.fico.FiCoPostingSection;
import com.sap.rnz.payrollconfigurator.editors.wagetype.info.GeneralInfoSection;
import com.sap.rnz.payrollconfigurator.editors.wagetype.valuation.WageTypeValuations;
import com.sap.rnz.payrollconfigurator.model.wagetype.Characteristic;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;

public class OverviewPage extends FormPage {
	WageTypeValuations wageTypeValuationSection;
	/**
	 * Stays null when the wage type has no current Characteristic configuration; ficoSection
	 * follows the same rule for FIPosting.
	 */
	WageTypeCharacteristics wageTypeCharacteristicsSection;
	FiCoPostingSection ficoSection;

	public OverviewPage(WageTypeEditor wtEditor) {
		super(wtEditor, OverviewPage.class.getName(), "Overview");
	}

	public void dispose() {
		super.dispose();
	}
	
	/**
	 * Marks all section parts of this page as stale.
	 */
	public void markStale() {
		// Only SectionPart instances are marked stale; other form parts are skipped and keep their
		// state until their own refresh.
		IFormPart[] parts = getManagedForm().getParts();
		if( parts == null ) return;
		for (int i = 0; i < parts.length; i++) {
			if ( parts[i] instanceof SectionPart ) {
			    SectionPart section = (SectionPart)parts[i];
			    if ( section != null ) {
			    	section.markStale(); 
			    }
			}	
		}
	}

	public WageTypeValuations getValuationSection() {
		return wageTypeValuationSection;
	}

	public WageTypeCharacteristics getCharacteristicSection() {
		return wageTypeCharacteristicsSection;
	}

	public FiCoPostingSection getFiCoPostingSection() {
		return ficoSection;
	}

	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		Composite body = managedForm.getForm().getBody();
	
		// The default GridLayout has one column, so sections stack top to bottom in the order they
		// are added below.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;		
		body.setLayout(layout);
		
		TitleSection title = new TitleSection(this, body);
		managedForm.addPart(title);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		title.getSection().setLayoutData(data);		
		
		GeneralInfoSection generalSection = new GeneralInfoSection(this, body);
		managedForm.addPart(generalSection);
		data = new GridData(GridData.FILL_HORIZONTAL);		
		generalSection.getSection().setLayoutData(data);
		
		wageTypeValuationSection = new WageTypeValuations(this, body);
		managedForm.addPart(wageTypeValuationSection);
		data = new GridData(GridData.FILL_HORIZONTAL);		
		wageTypeValuationSection.getSection().setLayoutData(data);
		
		// The casts assume this page's editor is a WageTypeEditor whose main element is a
		// WageType.
		WageType wt = (WageType)((WageTypeEditor)getEditor()).getMainElement();
		Characteristic cfg = (Characteristic)wt.getCurrentConfig(Characteristic.CONFIGURATION_TYPE);
		if ( cfg != null ) {
			wageTypeCharacteristicsSection = new WageTypeCharacteristics(this, body);
			managedForm.addPart(wageTypeCharacteristicsSection);
			data = new GridData(GridData.FILL_HORIZONTAL);		
			wageTypeCharacteristicsSection.getSection().setLayoutData(data);
		}
		
		FIPosting fiConfig = (FIPosting)wt.getCurrentConfig(FIPosting.CONFIGURATION_TYPE);
		if ( fiConfig != null ) {
			ficoSection = new FiCoPostingSection(this, body);
			managedForm.addPart(ficoSection);
			data = new GridData(GridData.FILL_HORIZONTAL);		
			ficoSection.getSection().setLayoutData(data);
		}
		
		// Refreshes every registered part once, after all sections exist, so each one gets its
		// first refresh with the whole page in place.
		managedForm.refresh();	
	}
	
	
}
