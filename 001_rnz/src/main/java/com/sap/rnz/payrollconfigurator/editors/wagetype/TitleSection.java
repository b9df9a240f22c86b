/*
 * Draws the wage type editor's banner, a title-less section holding one label. The label has a
 * gradient background, the country flag image when one is found, the element's name in a shared
 * italic font, and a hover manager. The section also reacts to location events whose URL starts
 * with "title:". It switches the wage type's current configuration to the named one and hands the
 * wage type back to the editor.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.OverviewHoverManager;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class TitleSection extends SectionPart implements LocationListener {

	/** The wage type editor */
	private WageTypeEditor editor;
	/** Background color for labels. */
	private static final RGB	LABEL_BGCOLOR	= new RGB(122, 114, 213);				
	/** Font for labels. */
	private static Font labelFont;
	private Composite parent;	
	
	public TitleSection(FormPage page, Composite parent) {
		super(parent, page.getEditor().getToolkit(), Section.NO_TITLE | Section.EXPANDED | Section.CLIENT_INDENT);
		initialize(page.getManagedForm());
		// Editor and parent must be set before createContent, which reads both.
		this.editor= (WageTypeEditor) page.getEditor();
		if ( labelFont == null ) labelFont = new Font(parent.getDisplay(), "Arial", 14, SWT.ITALIC);
		this.parent = parent;
		createContent(getSection(), page.getEditor().getToolkit());
	}

	private Composite getParent() {
		return parent;
	}

	/**
	 * Creates the main content for this section.
	 * @param section - the bounding section 
	 * @param toolkit - toolkit for making of controls.
	 */	
	protected void createContent(Section section, FormToolkit toolkit) {
		Composite body = toolkit.createComposite(section);

		FillLayout layout = new FillLayout();
		body.setLayout(layout);
		
		CLabel label = new CLabel(body, SWT.LEFT);
				
		toolkit.adapt(label);			
		// A single gradient stop at 100 percent, drawn vertically, runs from the label color at
		// the top to white at the bottom.
		label.setBackground(new Color[] {PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LABEL_BGCOLOR), 
										 label.getDisplay().getSystemColor(SWT.COLOR_WHITE)}, 
							new int[] { 100 }, true);
				  
		Image img = null;
		if ( editor.getMainElement() != null && editor.getMainElement().getCountryCode() != null ) {
			// The country code is lowercased to form the file name, e.g. "DE" gives
			// /graphics/country/de.png inside the plug-in; no flag is shown when the descriptor or
			// the image is null.
			ImageDescriptor imgDescr = AbstractUIPlugin.imageDescriptorFromPlugin("com.sap.rnz.payrollconfigurator", "/graphics/country/"+editor.getMainElement().getCountryCode().toLowerCase()+".png");
			if ( imgDescr != null ) {
				img = imgDescr.createImage();
			}
			if ( img != null ) label.setImage(img);
		}

		if ( labelFont != null ) label.setFont(labelFont); 				
		label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_WHITE));
						
		label.setText(editor.getMainElement().getName());			
				
		OverviewHoverManager hoverManager = new OverviewHoverManager(parent, getMainElement());
		hoverManager.install(label);
		
		section.setClient(body);
	}	
	
	public void refresh() {
		super.refresh();
	}		
	
	/**
	 * Handles "title:" links: selects the named configuration of the wage type
	 * and updates the editor accordingly.
	 * @param event - the location event
	 */
	public void changing(LocationEvent event) {
		String url = event.location;		
		
		// No link
		if ( url == null ) return;		
		
		// Not a title link
		if ( ! url.startsWith("title:")) return;
		
		// Handled here, suppress the regular navigation
		event.doit = false;
		
		// Extract the location
		url = url.substring(6); // ignore "title:"

		if ( url.equals("new")) {
			Shell shell = new Shell();
			MessageDialog.openInformation(shell, "SAP Payroll Configurator Plug-in", "Not implemented yet"); 
		} else {
			WageType wt = (WageType)editor.getMainElement();
			// Example: "title:ABC" leaves "ABC" after the six-character prefix, and that becomes
			// the current configuration. The same WageType is then set again on the editor so it
			// updates. The cast requires the main element to be a WageType.
			wt.setCurrentConfig(url);
			editor.setMainElement(wt);
		}
	}
	
	@Override
	public void changed(LocationEvent event) {
	}
	
	private IPayrollElement getMainElement() {
		return editor.getMainElement();
	}	
}
