/*
 * Shows, inside a collapsible form section, a bulleted list of differences between two
 * configurations, with each item marked by an icon for addition, deletion or change. The
 * constructor builds the FormText, registers the three icons and adds two property listeners.
 * setConfigurations stores the pair and calls refresh, which rebuilds the markup from getAlerts
 * and hides the section when there are no differences. The editor listener marks the section stale
 * on property 513, and the DiffUtils listener marks it stale and refreshes on property 1 or 2.
 * dispose removes both listeners and disposes the icon images the section created.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ConfigurationDiffSection extends SectionPart {
	/**
	 * Collects each Image created in createContent so that dispose can release it.
	 */
	Vector images = new Vector();
	private FormText text;
	WageTypeEditor editor;
	String configName;
	IConfiguration mCfg;
	IConfiguration cfg;
	private IPropertyListener editorListener;
	private IPropertyListener diffListener;
	
	/**
	 * These keys register the icons on the FormText, and renderDiff writes them into each item's
	 * value attribute so FormText draws the matching image.
	 */
	private static final String DIFF_ADDITION = "addition"; //$NON-NLS-1$
	private static final String DIFF_DELETION = "deletion"; //$NON-NLS-1$
	private static final String DIFF_CHANGES = "changes"; //$NON-NLS-1$	
	
	public ConfigurationDiffSection(FormPage page, Composite parent , String configName) {
		super(parent, page.getEditor().getToolkit(),Section.TWISTIE | Section.EXPANDED);
		initialize(page.getManagedForm());
		// The cast throws ClassCastException if the page's editor is not a WageTypeEditor.
		this.editor= (WageTypeEditor) page.getEditor();
		this.configName = configName;
		// Must run after editor is assigned, because createContent registers a listener on it.
		createContent(getSection(), page.getEditor().getToolkit());
	}

	public void dispose() {
		super.dispose();
		editor.removePropertyListener(editorListener);
		DiffUtils.removePropertyListener(diffListener);
		for (Iterator iter = images.iterator(); iter.hasNext();) {
			Image img= (Image) iter.next();
			img.dispose();
		}
	}	
	
	/**
	 * Creates the content for this section.
	 * @param section
	 * @param toolkit
	 */
	private void createContent(Section section, FormToolkit toolkit) {
		section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB( 255, 255, 255)));
		section.setTitleBarGradientBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB( 255, 255, 255)));
		section.setText("Differences");
		
		editorListener = new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				if ( source == editor ) {
					if ( propId == 513) {
						markStale();
					} 
				}
			}};
		editor.addPropertyListener(editorListener);
		
		text = toolkit.createFormText(section, true);
		
		Image img = PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON.createImage();
		images.add(img);
		text.setImage(DIFF_ADDITION, img);
				
		img = PayrollconfiguratorPlugin.DELETIONS_ONLY_ICON.createImage();
		images.add(img);
		text.setImage(DIFF_DELETION,img);		
				
		img = PayrollconfiguratorPlugin.CHANGES_ONLY_ICON.createImage();
		images.add(img);
		text.setImage(DIFF_CHANGES,img);
			
		diffListener = new IPropertyListener() {
			public void propertyChanged(Object source, final int propId) {
				// The listener does its work through executeUI instead of directly in the
				// callback.
				PayrollconfiguratorPlugin.executeUI(new Runnable() {
					public void run() {				
                        if ( propId == 1 ) {
                        	markStale();
                            refresh();
                        } else if ( propId == 2 ) {
                        	markStale();
                            refresh();
                        }				
					}				
				});
			}};
		DiffUtils.addPropertyListener(diffListener);
		
		section.setClient(text);										
	}	
	

	/**
	 * Passes the same object as both sides, so neither single-side branch in getAlerts applies and
	 * cfg is diffed against itself.
	 */
	public void setConfigurations(IConfiguration cfg) {	
		setConfigurations(cfg, cfg);
	}
	
	/**
	 * Sets the two configuration objects to be compared by this control.
	 */
	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg) {					
		this.cfg = cfg;
		this.mCfg = mCfg;
		refresh();
	}
	
	
	public void refresh() {
		if ( text != null && ! text.isDisposed()) {
			// The second argument makes FormText parse the form tags built by getAlerts, and the
			// third leaves URLs unexpanded.
			text.setText(getAlerts(), true, false);
		}
		super.refresh();
	}		
	
	private void renderDiff(StringBuffer buf, DiffDescriptor diff) {
		int diffType = diff.type;
		
		// Type 0 adds no item; types 1, 2 and 3 map to the addition, deletion and changes icon
		// keys.
		if ( diffType == 0 ) {
			return;
		}
		
		buf.append("<li style=\"image\" value=\""); //$NON-NLS-1$
		switch ( diffType ) {
		case 1: 
			buf.append(DIFF_ADDITION);
			break;
		case 2: 
			buf.append(DIFF_DELETION);						
			break;
		case 3: 
			buf.append(DIFF_CHANGES);
			break;
		}
		buf.append("\">");
		buf.append(diff.description);
		buf.append("</li>");
	}
	
	
	private String getAlerts() {
		/* 
		 * Update the diff for the configurations
		 * and refresh the alerts 
		 */
		if ( mCfg == null && cfg == null) {
			// With nothing to compare, an empty form is returned and the section's visibility is
			// left as it was.
			return "<form></form>";
		}		
		
		// Collected differences
		List<DiffDescriptor> diffs = new ArrayList<DiffDescriptor>();
		
		// Create buffer
		StringBuffer buf = new StringBuffer();
		
		buf.append("<form>");
				
		// When only one side is set, a single descriptor covers that whole configuration, with
		// null for the missing side.
		if ( mCfg != null && cfg == null )  {
			// Only one configuration exists, describe it as a whole
			diffs.add(new DiffDescriptor(mCfg.getConfigurationType(), configName, cfg, mCfg));
		} else if ( mCfg == null && cfg != null ) {
			// Only one configuration exists, describe it as a whole
			diffs.add(new DiffDescriptor(cfg.getConfigurationType(), configName, cfg, mCfg));	
		} else {		
		
			try {						
				// If getDiffs throws, diffs stays the empty list created above and the section is
				// hidden; a null return is caught by the check below.
				diffs = cfg.getDiffs(mCfg);
			} catch (PayrollToolsException ex) {
			}
		}
		
		if ( diffs != null && diffs.size() > 0 ) {
			for ( Iterator<DiffDescriptor> iter = diffs.iterator(); iter.hasNext(); ) {
				DiffDescriptor d = iter.next();
				renderDiff(buf, d);
			}
			// Re-expands and shows the section, since an earlier empty result may have hidden it.
			getSection().setExpanded(true);				
			getSection().setEnabled(true);
			getSection().setVisible(true);
		} else {
			getSection().setVisible(false);
		}		
			
		buf.append("</form>");
		// Escapes every ampersand after the markup is built, so an ampersand in a description does
		// not break FormText parsing; for example, "A & B" becomes "A &amp; B".
		return Utilities.replace(buf.toString(), "&", "&amp;");
	}	
}
