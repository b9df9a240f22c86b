/*
 * A tab page composite that stacks a bold title strip above a TabTable and is tied to one CTabItem
 * of a CTabFolder, whose text at construction becomes the panel's id. Callers set a DiffTable data
 * source and optionally an IDescriptor. activate then selects the tab, feeds the source to the
 * table, opens or closes the table depending on whether either log table exists, redraws it, and
 * sets the title from the descriptor. refresh only redraws the table and does not read the source
 * again.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.diff.DiffTable;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TabPanel extends Composite {

	private CTabFolder tabFolder;
	
	private CTabItem tabItem;
	
	private String id;
	
	private CLabel lblTitle;
	
	private TabTable tTable;
	
	private DiffTable dataSource;
	
	private IDescriptor descriptor;
	
	public TabPanel(CTabFolder parent, CTabItem tab, int style) {
		super(parent, style);
		this.tabFolder = parent;
		this.tabItem = tab;
		// The id must be set before the TabTable is created at the end of the constructor, because
		// TabTable reads getId() to name its preference store; renaming the tab later does not
		// change it.
		this.id = tab.getText();
		
		// Zero margins and spacing make the title strip and the table sit flush against each other
		// and the tab edges.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
    	this.setLayout(layout);
        this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite top = new Composite(this, SWT.NONE);
		GridLayout tLayout = new GridLayout();
		tLayout.marginTop = 2;
		tLayout.marginBottom = 3;
		tLayout.marginWidth = 0;
		tLayout.verticalSpacing = 0;
		tLayout.horizontalSpacing = 0;
    	top.setLayout(tLayout);
    	// The strip fills the width but keeps its natural height, so the table below takes all
    	// remaining space.
    	top.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    	top.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        lblTitle = new CLabel(top, SWT.NONE);
        lblTitle.setFont(JFaceResources.getFontRegistry().getBold(""));
        GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gd.horizontalIndent = 5;
        lblTitle.setLayoutData(gd);
        lblTitle.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        
        tTable = new TabTable(this);
        tTable.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}
	
	public CTabFolder getTabFolder() {
		return this.tabFolder;
	}
	
	public CTabItem getTabItem() {
		return this.tabItem;
	}
	
	public String getId() {
		return this.id;
	}
	
	public CLabel getTitleLabel() {
		return this.lblTitle;
	}
	
	public TabTable getTabTable() {
		return this.tTable;
	}
	
	public void setDescriptor(IDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public IDescriptor getDescriptor() {
		return this.descriptor;
	}
	
	public void setDataSource(DiffTable dataSource) {
		this.dataSource = dataSource;
	}
	
	public DiffTable getDataSource() {
		return this.dataSource;
	}
	
	public void activate() {
		// If not the selection, set it
		if (tabItem != tabFolder.getSelection()) {
			tabFolder.setSelection(tabItem);
		}
		
		// Do Activation
		tTable.setInput(dataSource);
		// The table is closed when there is no source, or when the source has neither a previous
		// nor a current log table; otherwise it is opened on the new input.
		if ((dataSource == null) ||
				((dataSource.getPrevLogTable() == null) && (dataSource.getCurLogTable() == null))) {
			tTable.close(true);
		} else {
			tTable.open();
		}
		tTable.refresh(true);
		
		// Set up description
		if (descriptor != null) {
			String description = descriptor.describe(dataSource);
			lblTitle.setText(description);
		}
	}
	
	public void refresh(boolean redraw) {
		tTable.refresh(redraw);
	}
	
	/**
	 * activate passes its DiffTable data source, which may be null, as the Object argument.
	 */
	public static interface IDescriptor {
		public String describe(Object source);
	}
}
