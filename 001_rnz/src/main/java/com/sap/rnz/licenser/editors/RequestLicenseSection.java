/*
 * Builds an expandable form section that explains the connection setup, offers a read-only product
 * combo and a request button. Pressing the button opens a server connection, sends the license-key
 * request as request properties and shows the reply in a dialog. The constructor must run
 * initialize, then createContent, then capture the shell that every dialog uses as its parent.
 */
package com.sap.rnz.licenser.editors;

import com.sap.rnz.rcp.sapconnection.SapConnection;
import com.sap.rnz.rcp.sapconnection.SapConnectionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLConnection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class RequestLicenseSection extends SectionPart {

	/**
	 * Parent for every message dialog; set once the section's widgets exist.
	 */
	private Shell shell;
	private LicenserEditor editor;
	private Combo cmbProducts;
	
		
	/**
	 * Constructs a new section that goes in the specified page.
	 */
	public RequestLicenseSection(FormPage page, Composite parent) {
		
		super(parent, page.getEditor().getToolkit(), ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		// Registers the part with the page's managed form before any content is built.
		initialize(page.getManagedForm());
		
		// The cast assumes the page belongs to a LicenserEditor and throws ClassCastException
		// otherwise.
		editor = (LicenserEditor)page.getEditor();
		createContent(getSection(), editor.getToolkit());
		shell = getSection().getShell();
	}
	

	/**
	 * Creates the content for "Request License Key" section.
	 */
	protected void createContent(Section section, FormToolkit toolkit) {

		GridData gd = null;
		section.setText("Request License Key from SAP");
		Composite body = toolkit.createComposite(section);
		 
		GridLayout layout = new GridLayout();
	    layout.numColumns = 1;
	    layout.verticalSpacing = 20;
	    body.setLayout(layout);

		String msg = "In order to request license key from SAP you have to first set up a connection to SAP using Windows->Preferences->SAP->Connection.";
		Label l = toolkit.createLabel(body, msg);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		l.setLayoutData(gd);
		
		Composite comp = toolkit.createComposite(body, SWT.NORMAL);
		layout = new GridLayout();
	    layout.numColumns = 2;
	    layout.marginWidth = 0;
	    comp.setLayout(layout);
		
	    l = toolkit.createLabel(comp, "Product: ");
	    
	    // READ_ONLY lets the user pick only the entries added by populateProducList.
	    cmbProducts = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
	    toolkit.adapt(cmbProducts);
	    
	    // Must run after the combo is created, since it fills that field.
	    populateProducList();
		
	    Button btnRequest = toolkit.createButton(body, "Request Key", SWT.PUSH);
	    btnRequest.addSelectionListener(new SelectionAdapter() {
	    	
	    	public void widgetSelected(SelectionEvent e) {
	    		
	    		requestLicenseKey();
	    	}
	    });
	    
		section.setClient(body);
	}
	
	
	/**
	 * Adds the single product and selects index 0 so the combo never starts blank.
	 */
	private void populateProducList() {
		
		cmbProducts.add("SAP Payroll Change Management");
		cmbProducts.select(0);
	}
	
	
	private void requestLicenseKey() {
		
		SapConnection sapConn = null;
		try {
			// Each catch below shows a dialog and returns, so sapConn is non-null past this block.
			sapConn = SapConnection.create(true, false, false);
		} catch (SapConnectionException e) {
			MessageDialog.openError(shell, "Error", e.getMessage());
			return;
		} catch (MalformedURLException e) {
			MessageDialog.openError(shell, "Invalid URL", e.getMessage());
			return;
		} catch (IOException e) {
			MessageDialog.openError(shell, "Error communicating with SAP server", e.getMessage());
			return;
		} catch (Throwable t) {
			MessageDialog.openError(shell, "Error", t.getMessage());
			return;
		}
		
		URLConnection conn = sapConn.getUrlConnection();
		
		try {
			
			// Properties are set before getInputStream, which opens the connection; after that
			// they can no longer be changed.
			conn.setRequestProperty("action", "GetLicenseKey");
			conn.setRequestProperty("productid", "com.sap.rnz.ice.payroll");
			
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String rsp = "";
			String line = null;
			int count = 0;
			
			// Joins lines with a newline only between them, so the lines "A" and "B" become "A\nB"
			// with no trailing newline.
			while ((line = br.readLine()) != null) {
				
				if (count > 0) {
					rsp = rsp + "\n";
				}
				rsp = rsp + line;
				count++;
			}
			
			// Success requires the whole reply to be exactly this one line; any other text,
			// including an empty reply, is shown as the error message.
			if (!rsp.equals("SAP_RET_CODE=OK")) {

				MessageDialog.openError(shell, "Error", rsp);
				return;
			}
			
			MessageDialog.openInformation(shell, "Information", "Your request has been submitted to SAP and will be processeed shortly.  License information will be sent to the registered e-mail address.");
			return;
			
		} catch (Exception ex) {
			
			// Covers failures while connecting or reading, with the exception's message as the
			// dialog text.
			MessageDialog.openError(shell, "Error communicating with SAP server", ex.getMessage());
		}

	}
	
}
