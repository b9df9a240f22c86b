/*
 * Toolbar drop-down action that keeps an ordered list of entries and separators, turns it into an
 * SWT menu on demand, and tells every registered listener which entry was chosen.
 * getContributionItem must be called, and its item placed in a ToolBarManager, before run or
 * invalidate, because getToolItem reads the stored contribution item. The menu is rebuilt from the
 * list on each getMenu(Control) call, so adding entries never changes a menu that is already
 * built.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class PeriodsDropDown extends Action implements IMenuCreator {
	private ActionContributionItem con;
	private Menu fMenu;
	private Control parent;
	/**
	 * List order is menu order; separators are entries with the separator flag set and no text or
	 * data.
	 */
	private Vector<PeriodsDropDownActionItem> items = new Vector<PeriodsDropDownActionItem>();
	private LinkedList<IPeriodsDropDownListener> listeners = new LinkedList<IPeriodsDropDownListener>();

	public PeriodsDropDown() {
		super("", null);
		setMenuCreator(this);
	}
	
	public ActionContributionItem getContributionItem() {
		con = new ActionContributionItem(this);
		// Forces the text to show on the toolbar even when an image is present.
		con.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		return con;
	}
	
	/**
	 * Disposes only the menu; entries and listeners are kept for the next rebuild.
	 */
	public void dispose() {
		if (fMenu != null) {
			fMenu.dispose();
			fMenu = null;
		}
	}

	public Menu getMenu(Menu parent) {
		return null;
	}
	
	public Menu getMenu(Control parent) {
		this.parent = parent;
		createMenu();
		return fMenu;
	}

	public void clearItems() {
		// The rebuild only happens once getMenu(Control) has set parent; before that the list is
		// simply emptied.
		items.clear();
		createMenu();
	}
	
	public Collection<PeriodsDropDownActionItem> getItems() {
		return items;
	}
	
	public void addSeparator() {
		items.add(new PeriodsDropDownActionItem(true, null, null));
	}
	
	public void addSeparator(int idx) {
		items.add(idx, new PeriodsDropDownActionItem(true, null, null));
	}
	
	public PeriodsDropDownActionItem addItem(String text , Object data) {
		PeriodsDropDownActionItem item = new PeriodsDropDownActionItem(text, data);
		items.add(item);
		return item;
	}

	public PeriodsDropDownActionItem addItem(int idx, String text , Object data) {
		PeriodsDropDownActionItem item = new PeriodsDropDownActionItem(text, data);
		items.add(idx, item);
		return item;
	}

	public PeriodsDropDownActionItem addItem(String text, ImageDescriptor img, Object data) {
		PeriodsDropDownActionItem item = new PeriodsDropDownActionItem(false, text, img,  data);
		items.add(item);
		return item;
	}

	public PeriodsDropDownActionItem addItem(int idx, String text, ImageDescriptor img, Object data) {
		PeriodsDropDownActionItem item = new PeriodsDropDownActionItem(false, text, img,  data);
		items.add(idx, item);
		return item;
	}

	public void addListener(IPeriodsDropDownListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IPeriodsDropDownListener listener) {
		listeners.remove(listener);
	}
	
	protected void createMenu() {
		// Without a parent control no menu can be built, so fMenu is left as it is.
		if(parent == null) return;
		if (fMenu != null && !fMenu.isDisposed()) {
			fMenu.dispose();
		}
		fMenu = new Menu(parent);

		boolean fst = true;
		
		for (final PeriodsDropDownActionItem item : items) {
			if ( ! item.isSeparator()) {
				addActionToMenu(fMenu, new Action(item.getText(), item.getImage()) { 
					public void run() {						
						// Listeners are called in registration order, each with the same item, so
						// the item's data tells them which entry was picked.
						for ( IPeriodsDropDownListener l : listeners ) l.doAction(item);						
					}
				});
				
				if ( fst ) {					
					fst = false;
				}
				
			} else {
				new MenuItem(fMenu, SWT.SEPARATOR);
			}
		}	
	}

	protected void addActionToMenu(Menu parent, Action action) {
		ActionContributionItem item= new ActionContributionItem(action);
		// Index -1 appends the new menu item after the existing ones.
		item.fill(parent, -1);
	} 	
	
    public void run() {
			
		// Assumes this action's button is the first item on its toolbar.
		ToolItem ti = this.getToolItem(0);
		if (ti == null || ti.isDisposed()) return;

		Menu menu = getMenu(ti.getParent());
		if (menu == null || menu.isDisposed()) return;

		Rectangle b = ti.getBounds();
		// Bottom-left corner of the button, e.g. bounds x=10, y=2, height=22 give (10, 24) in
		// toolbar coordinates before conversion to display coordinates.
		Point p = ti.getParent().toDisplay(new Point(b.x, b.y + b.height));
		menu.setLocation(p.x, p.y);
		menu.setVisible(true);	
    }
    
	public ToolItem getToolItem(int index) {
		IContributionManager conManager= con.getParent();
		if(!(conManager instanceof ToolBarManager))
			return null;
		ToolBarManager toolbarManager= (ToolBarManager)conManager;
		ToolBar toolbar= toolbarManager.getControl();
		if (toolbar == null || toolbar.isDisposed())
			return null;
		// Returns null when the toolbar holds fewer than index + 1 items, e.g. index 0 on an empty
		// toolbar.
		if (toolbar.getItemCount() == 0 || toolbar.getItemCount() < index + 1)
			return null; // item not ready yet
		return toolbar.getItem(index);
	}
	
	public void invalidate() {
		ToolItem ti = getToolItem(0);
		if (ti == null || ti.isDisposed()) return;
		
		ti.setData(null);
	}
	
	void clear() {
		dispose();
	}
	

}
