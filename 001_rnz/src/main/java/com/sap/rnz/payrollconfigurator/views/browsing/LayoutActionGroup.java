/*
 * Builds a "Layout" submenu in a view menu in which a set of actions act as mutually exclusive
 * choices. fillActionBars creates or reuses the submenu and then calls addActions, which adds one
 * dynamic contribution per action. Each contribution creates an SWT menu item whenever the menu is
 * filled. The item's listener runs the chosen action and moves the mark between items. The actions
 * array, the lazily filled item array and the current index are shared by all contributions.
 */
package com.sap.rnz.payrollconfigurator.views.browsing;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;

public class LayoutActionGroup extends ActionGroup {

	private IMenuManager layoutMenuManager;
	/**
	 * The same index is used for an action, its menu item in fItems and fCurrentSelection.
	 */
	IAction[] fActions;
	/**
	 * An entry is set only when its contribution's fill runs, so entries stay null until the menu
	 * is first shown.
	 */
	MenuItem[] fItems;
	protected int fCurrentSelection;

	/**
	 * Does not take ownership of actions
	 */
	LayoutActionGroup(IAction[] actions) {
		fActions= actions;
		fCurrentSelection= 0;
	}

	protected void addActions(IMenuManager viewMenu) {
		viewMenu.add(new Separator());
		
	      // The array is reallocated on every addActions call, so items from an earlier fill are
	      // dropped.
	      fItems = new MenuItem[fActions.length];
	      for (int i = 0; i < fActions.length; i++) {
			final int j= i;
	      	// If several actions are checked, the last one wins. If none is checked,
	      	// fCurrentSelection keeps its earlier value, 0 after construction.
	      	if (fActions[j].isChecked())
	      		fCurrentSelection= j;
	
	      	viewMenu.add(new ContributionItem() { 
	      		public boolean isVisible() {
	      			return fActions[j].isEnabled();
	      		}
	      		public void fill(Menu menu, int index) {
	      			// The item uses radio style when the action has the AS_RADIO_BUTTON bit, and
	      			// check style otherwise.
	      			int style= SWT.CHECK;
	      			if ((fActions[j].getStyle() & IAction.AS_RADIO_BUTTON) != 0)
	      				style= SWT.RADIO;
	
	      			MenuItem mi= new MenuItem(menu, style, index);
	      			ImageDescriptor d = fActions[j].getImageDescriptor();
					mi.setImage(JavaPlugin.getImageDescriptorRegistry().get(d));
	      			
	      			fItems[j]= mi;
	      			mi.setText(fActions[j].getText());
	      			mi.setSelection(fCurrentSelection == j);
	      			mi.addSelectionListener(new SelectionAdapter() {
	      				public void widgetSelected(SelectionEvent e) {
	      					// When the current choice is clicked again, the action is not rerun
	      					// and the item is set back to selected, since a check item toggles
	      					// itself off on click.
	      					if (fCurrentSelection == j) {
							    fItems[fCurrentSelection].setSelection(true);
						    } else {
	      						// The action runs before the marks move. Example: current 0, click
	      						// item 2: action 2 runs, item 0 is unchecked, fCurrentSelection
	      						// becomes 2 and item 2 is checked.
	      						fActions[j].run();
	      						fItems[fCurrentSelection].setSelection(false);
	      						fCurrentSelection= j;
	      						fItems[fCurrentSelection].setSelection(true);
	      					}
	      				}
	      			});
	      		}
	      		// A dynamic item is refilled each time the menu is built, so fItems is refreshed
	      		// with the new widgets.
	      		public boolean isDynamic() {
	      			return true;
	      		}
	      	});
	      }
	}

	/*
	 * @see ActionGroup#fillActionBars(IActionBars)
	 */
	public void fillActionBars(IActionBars actionBars) {
		IMenuManager manager= actionBars.getMenuManager();
		IContributionItem groupMarker= manager.find("layout"); //$NON-NLS-1$

		// The first call adds the "layout" marker and a submenu with id "layoutMenu" in that
		// group.
		if (groupMarker == null) {
			groupMarker= new GroupMarker("layout"); //$NON-NLS-1$
			manager.add(groupMarker);
			layoutMenuManager= new MenuManager("Layout", "layoutMenu");
			manager.appendToGroup("layout", layoutMenuManager);
		} 
		else {
			// Later calls reuse the existing submenu and empty it, so the actions are not added
			// twice.
			layoutMenuManager= manager.findMenuUsingPath("layoutMenu");
			layoutMenuManager.removeAll();
		}
		addActions(layoutMenuManager);		 
	}

	/**
	 * The result is null until fillActionBars has run.
	 */
	public IMenuManager getLayoutMenuManager(){
		return layoutMenuManager;
	}
}
