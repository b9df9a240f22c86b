/*
 * Builds the titled, expandable "General Wage Type Information" section of the wage type editor as
 * a container with two equal-width columns: the left column stacks an ErrorSection above a
 * DiffSection, and the right column holds an InformationSection. Each child is added as its own
 * part of the page's managed form, so the form refreshes and disposes it alongside this section.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.info;

import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class GeneralInfoSection extends SectionPart {

	protected FormPage page;
	protected WageTypeEditor editor;
	
	/**
	 * page and editor must be set before createContent, which reads the editor's toolkit and
	 * passes page to each child section.
	 */
	public GeneralInfoSection(FormPage page, Composite parent) {
		super(parent, page.getEditor().getToolkit(), ExpandableComposite.TWISTIE
	        | ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
		initialize(page.getManagedForm());
		this.page = page;
		editor = (WageTypeEditor)page.getEditor();
		createContent();
	}
	
	protected void createContent() {
		Section section = getSection();
		FormToolkit toolkit = editor.getToolkit();
		section.setText("General Wage Type Information");
		FormColors colors = toolkit.getColors();
  
        colors.initializeSectionToolBarColors();
        
        Composite body = toolkit.createComposite(section, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = true;
        body.setLayout(layout);
        
        // Both columns fill horizontally and align to the top, so a shorter column does not sit
        // vertically centred beside the taller one.
        Composite left = toolkit.createComposite(body);
        layout = new GridLayout();
        left.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.verticalAlignment = SWT.TOP;
        left.setLayoutData(data);
        
        Composite right = toolkit.createComposite(body);
        layout = new GridLayout();
        right.setLayout(layout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.verticalAlignment = SWT.TOP;
        right.setLayoutData(data);

        // Creation order sets the stacking in the left column: errors first, then differences.
        // Adding each child to the managed form lets the form refresh it when stale, as
        // DiffSection needs, and dispose it.
        ErrorSection errors = new ErrorSection(page, left);
        page.getManagedForm().addPart(errors);
        errors.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        DiffSection diffs = new DiffSection(page, left);
        page.getManagedForm().addPart(diffs);
        diffs.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        InformationSection information = new InformationSection(page, right);
        page.getManagedForm().addPart(information);
        information.getSection().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        section.setClient(body);
	}
}
