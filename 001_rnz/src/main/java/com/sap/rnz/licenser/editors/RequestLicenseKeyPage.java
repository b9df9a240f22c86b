/*
 * A form page that holds a single request-license section, which is registered with the managed
 * form and then laid out.
 */
package com.sap.rnz.licenser.editors;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;

public class RequestLicenseKeyPage extends FormPage {

	private RequestLicenseSection reqLicenseSection;

	
	
	public RequestLicenseKeyPage(LicenserEditor editor) {

		super(editor, RequestLicenseKeyPage.class.getName(), "Request License Key");
	}
	
	
	protected void createFormContent(IManagedForm managedForm) {

		GridData data = null;
		super.createFormContent(managedForm);
		
		Composite body = managedForm.getForm().getBody();
		
	    GridLayout layout = new GridLayout();
		layout.marginRight = 5;
		layout.marginLeft = 5;
		body.setLayout(layout);
		
		reqLicenseSection = new RequestLicenseSection(this, body);
		// Registered so that managedForm.refresh reaches the section.
		managedForm.addPart(reqLicenseSection);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		reqLicenseSection.getSection().setLayoutData(data);
		
		// Lays out the new section with fresh sizes, then refreshes the parts.
		managedForm.reflow(true);
		managedForm.refresh();
	}
	
}
