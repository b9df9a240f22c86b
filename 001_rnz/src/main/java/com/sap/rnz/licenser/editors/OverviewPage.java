/*
 * The editor's first page, which holds the system list and lays out the systems section beside the
 * licenses section. The list comes from the editor, or is a new empty one when none was saved, and
 * it is disposed together with the page. Both sections are created in createFormContent, so their
 * getters return null until the page's content has been built.
 */
package com.sap.rnz.licenser.editors;

import com.sap.rnz.licenser.models.IR3SystemList;
import com.sap.rnz.licenser.models.R3SystemList;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;

public class OverviewPage extends FormPage {

	private R3SystemList r3Systems;
	private SystemsSection systemsSection;
	private LicensesSection licensesSection;



	public OverviewPage(LicenserEditor editor, R3SystemList savedSystems) {

		super(editor, OverviewPage.class.getName(), "Overview");

		// A null saved list becomes an empty one, so getR3Systems and dispose always have a list
		// to work on.
		if (savedSystems == null) {
			r3Systems = new R3SystemList();
		} else {
			r3Systems = savedSystems;
		}
	}
	

	/** @return the systems section */
	public SystemsSection getSystemsSection() {
		return systemsSection;
	}
	
	
	/** @return the licenses section */
	public LicensesSection getLicensesSection() {
		return licensesSection;
	}

	
	/** @return Returns list of defined systems */
	public IR3SystemList getR3Systems() {
		return r3Systems;
	}
	
	
	protected void createFormContent(IManagedForm managedForm) {

		GridData data = null;
		super.createFormContent(managedForm);
		
		Composite body = managedForm.getForm().getBody();
		
	    GridLayout layout = new GridLayout();
	    // Three columns: the systems section takes one and the licenses section spans the other
	    // two.
	    layout.numColumns = 3;
	    layout.horizontalSpacing = 50;
	    layout.verticalSpacing = 10;
		layout.marginRight = 5;
		layout.marginLeft = 5;
		body.setLayout(layout);
		
		systemsSection = new SystemsSection(this, body);
		// Registering the part lets the managed form's refresh and reflow reach the section.
		managedForm.addPart(systemsSection);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 1;
		systemsSection.getSection().setLayoutData(data);
		
		licensesSection = new LicensesSection(this, body);
		managedForm.addPart(licensesSection);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		licensesSection.getSection().setLayoutData(data);

		// reflow(true) lays out the new sections with fresh sizes, and refresh then calls each
		// part's refresh, including LicensesSection.refresh.
		managedForm.reflow(true);
		managedForm.refresh();
	}
	
	
	public void dispose() {
		
		// The list is disposed before the page itself, while the page is still intact.
		r3Systems.dispose();
		super.dispose();
	}
	
}
