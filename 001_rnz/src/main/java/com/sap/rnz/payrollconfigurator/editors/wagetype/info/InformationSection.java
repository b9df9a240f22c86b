package com.sap.rnz.payrollconfigurator.editors.wagetype.info;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;

import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The "Information" section of the Wage Type Editor, displays the element documentation.
 * 
 */
public class InformationSection extends SectionPart {

	private StyledText text;
	private WageTypeEditor editor;

	/**
	 * Create a {@link InformationSection} section for the specified <code>page</code>
	 * inside the <code>parent</code>
	 * 
	 * @param page
	 * @param parent
	 */
	public InformationSection(FormPage page, Composite parent) {
		super(parent, page.getEditor().getToolkit(), Section.TWISTIE
				| Section.EXPANDED);
		initialize(page.getManagedForm());
		editor = (WageTypeEditor) page.getEditor();
		createContent(getSection(), page.getEditor().getToolkit());
	}

	/**
	 * Create content of the information section
	 */
	protected void createContent(Section section, FormToolkit toolkit) {
		// create the heading
		section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(
				new RGB(0xFF, 0xFF, 0xFF)));
		section.setTitleBarGradientBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(
				new RGB(0xFF, 0xFF, 0xFF)));
		section.setText("Information");

		// spawn the root composite for the section
		Composite body = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		body.setLayout(layout);

		// create the formatted text
		text = new StyledText(body, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		section.setClient(body);
	}

	@Override
	public void refresh() {
		// get element documentation, render as HTML
		IPayrollElement element = editor.getMainElement();
		String doc = element.getDocumentation();

		if (doc != null) {
			TextPresentation presentation = new TextPresentation();
			HTMLTextPresenter p = new HTMLTextPresenter(false);

			doc = doc.replaceAll("[{][@]link\\s*(.*?) (.*?)[}]", "<a href=\"$1\">$2</a>");
			text.setText(p.updatePresentation(getSection().getDisplay(), doc, presentation, 320, -1));

			// update styled text
			TextPresentation.applyTextPresentation(presentation, text);

			super.refresh();
		}
	}
}
