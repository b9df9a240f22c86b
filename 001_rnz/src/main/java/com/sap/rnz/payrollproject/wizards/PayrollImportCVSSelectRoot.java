/*
 * A wizard page that shows the folders of the repository chosen on the provider page as a lazily
 * loaded tree and lets the user pick a root folder. fillTree lists the top-level folders except
 * CVSROOT, each with a "..." placeholder child so it can be expanded. Expanding a node fetches its
 * real child folders from CVS at that moment. Child folders that pass canBeSelected get a distinct
 * icon, and only selecting such an item completes the page; getRoot and getFormalizedPath turn the
 * selection into a path.
 */
package com.sap.rnz.payrollproject.wizards;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.util.Logger;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.ICVSResource;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class PayrollImportCVSSelectRoot extends WizardPage 
	implements TreeListener,SelectionListener
{
	private PayrollImportCVSSelectProvider provider;
	private ISelection selection;
	private Tree repTree;
	private static final String IMG_PATH = "full" + File.separator + "obj16" + File.separator;
	private Image image;
	private Image imageSelected;
	/**
	 * fillTree does nothing while this is false, so it gates the repository fetch.
	 */
	public boolean isCurrentPage = false;

	public PayrollImportCVSSelectRoot(ISelection selection, 
			PayrollImportCVSSelectProvider p)
	{
		super("CVSRepositoryRootSelection");
		setTitle("Select CVS Repository Root");
		setDescription("Please select CVS Repository Root.");
		this.selection = selection;
		provider = p;  
		image = null;
		imageSelected = null;
	}
	
	PayrollImportCVSSelectProvider getProvider()
	{
		return provider;	
	} 

	public void createControl(Composite parent) 
	{
		// Non-selectable folders use the workbench's shared folder image; selectable ones use the
		// plug-in icon, which stays null if it is missing.
		image = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
		ImageDescriptor d = PayrollconfiguratorPlugin.imageDescriptorFromPlugin(
						"com.sap.rnz.payrollconfigurator",
						"icons/" + IMG_PATH + "bfolder_obj.gif");
		if (d != null)
			imageSelected = d.createImage();		

		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = false;
		container.setLayout(layout);
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		repTree = new Tree(container, SWT.BORDER);
		repTree.addTreeListener(this);
		repTree.addSelectionListener(this);
		repTree.setLayoutData(gd);
		
		Composite panel = new Composite(container, SWT.NULL);
		panel.setLayout(new RowLayout());
		Label legend = new Label(panel, SWT.NONE);
		legend.setImage(imageSelected);
		legend = new Label(panel, SWT.NONE);
		legend.setText("Selectable root nodes.");

		setControl(container);
	}
	
	public void fillTree()
	{
		if(!isCurrentPage)
			return;		
		
		repTree.removeAll();
		
		// Requires a selected row on the provider page, whose item data holds the repository
		// location.
		TableItem i = provider.getSelection();
		ICVSRepositoryLocation loc = (ICVSRepositoryLocation)i.getData();
		ICVSRemoteFolder rfld = loc.getRemoteFolder("/",null);
		
		ICVSResource[] r; 
		
		try {
			r = rfld.fetchChildren(null);
							
			for(int c=0; c < r.length; c++) 
			{
					if(r[c].isFolder())
					{
						String name = r[c].getName();
						// CVSROOT is skipped here and on every expansion.
						if(!name.equals("CVSROOT"))
						{
							TreeItem t = new TreeItem(repTree, SWT.NONE);
							t.setExpanded(true);
							t.setText(name);
							t.setData(r[c]);
							t.setImage(image);
							// The placeholder makes the node expandable before its children are
							// fetched; isDummy recognises it by its "..." text.
							TreeItem dummy = new TreeItem(t, SWT.NONE);
							dummy.setText("...");
						}
					}
			}
		}
		catch(CVSException e) {
			// A failed fetch is only logged.
			Logger.getDefault().error(null, e);
		}
	
	}

	public void treeCollapsed(TreeEvent e) 
	{	
	}
	
	/**
	 * Walks up from the selected item, prepending each parent's text with '/'; item "a" under "b"
	 * gives "b/a". Returns null with no selection.
	 */
	public String getRoot()
	{
		TreeItem item = getSelectedItem();
		if(item == null)
			return null;
		String fullPath = "";
		while(item != null)
		{
			if(fullPath.length() == 0)
				fullPath = item.getText();
			else
				fullPath = item.getText() + "/" + fullPath;
			item = item.getParentItem();	
		}
		return fullPath;
	}

	/**
	 * Uses only the selected item and its direct parent, joined with File.separator, e.g. "b/a" on
	 * '/' platforms; returns null with no selection or for a top-level item.
	 */
	public String getFormalizedPath()
	{
		TreeItem item = getSelectedItem();
		if(item == null)
			return null;
		TreeItem parent = item.getParentItem();
		if(parent == null)
			return null;
			
		return parent.getText() + File.separator + item.getText();
	}
	
	/**
	 * Selectable only if the name is exactly three characters and the folder directly contains a
	 * folder named .payrolldata; that check costs a CVS fetch, and a failed fetch counts as not
	 * selectable.
	 */
	public boolean canBeSelected(ICVSRemoteFolder rfld){
		String name = rfld.getName();			
		if(name.length() == 3){
			ICVSResource[] r = null;
			try {
				r = rfld.fetchChildren(null);
			}
			catch(CVSException e) {
				r = null;
			}
		
			if(r == null)
				return false;

			for(int c=0; c < r.length; c++) 
			{
					if(r[c].isFolder())
					{
						String name1 = r[c].getName();
						if(name1.equals(".payrolldata"))
							return true;												
					}
			}		
		}	
		return false;
	}
	
	public void treeExpanded(TreeEvent e) 
	{
		final TreeItem item = (TreeItem) e.item;
		
		// Loads only when the node has no children or just the placeholder, so loaded nodes are
		// not refetched on each expansion.
		boolean doIt = item.getItemCount() == 0;
		
		if(item.getItemCount() == 1)
		{
			TreeItem ti = item.getItems()[0];
			if(isDummy(ti))
				doIt = true;
		}
		
		if(doIt)
		{
			treeItemRemoveAll(item);
			
			ICVSRemoteFolder rfld = (ICVSRemoteFolder) item.getData();
			
			ICVSResource[] r; 
			
			try {
				r = rfld.fetchChildren(null);
								
				for(int c=0; c < r.length; c++) 
				{
						if(r[c].isFolder())
						{
							String name = r[c].getName();
							if(!name.equals("CVSROOT"))
							{
								TreeItem t = new TreeItem(item, SWT.NONE);
								t.setText(name);
								t.setData(r[c]);
								t.setExpanded(false);
								if(canBeSelected((ICVSRemoteFolder)r[c]))
									t.setImage(imageSelected);
								else
									t.setImage(image);
								TreeItem dummy = new TreeItem(t, SWT.NONE);
								dummy.setText("...");							
							}
						}//end if(r[c].isFolder())
				}//end for(int c=0; c < r.length; c++)  
			}//end try
			catch(CVSException e1) {
				Logger.getDefault().error(null, e1);
			}
		}	
	}

	/**
	 * Disposes each direct child; in SWT, disposing an item also removes its descendants.
	 */
	private static void treeItemRemoveAll(TreeItem treeItem){
		TreeItem[] children = treeItem.getItems();
		for (int i = 0; i < children.length; i++) 
		{
			children[i].dispose();
		}
	}
	
	private static boolean isDummy(TreeItem item){
		return item.getText().equals("...");
	}
	
	public TreeItem getSelectedItem()
	{
		// The tree is created without SWT.MULTI, so at most one item is selected.
		TreeItem[] is = repTree.getSelection();
		if(is!=null && is.length>0)
			return is[0];
		else
			return null;
	}
	
	public void widgetSelected(SelectionEvent e) {
		TreeItem i = (TreeItem) e.item;
		// Completion is decided by image identity: only items given imageSelected in treeExpanded
		// complete the page, and top-level items from fillTree use the plain folder image.
		if(i.getImage() == imageSelected)
			setPageComplete(true);
		else
			setPageComplete(false);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
