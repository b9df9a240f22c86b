/*
 * Stand-in for org.eclipse.ui.internal.ide.WorkbenchActionBuilder (org.eclipse.ui.ide.application in
 * Eclipse 3.3, which Maven Central does not serve): the File, Edit, Window and Help menus and the main
 * tool bar, with the standard group markers that action sets contribute to.
 */
package org.eclipse.ui.internal.ide.application;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Builds a menu bar and a one-toolbar cool bar for an IDE window. makeActions only keeps the
 * window. Each action is created and registered through make while fillMenuBar and fillCoolBar
 * run, so this relies on ActionBarAdvisor.fillActionBars calling makeActions first. The Eclipse
 * IDE class instead creates its actions in makeActions. It also builds Navigate and Project menus
 * and more tool bar items, which this stub leaves out.
 */
public class WorkbenchActionBuilder extends ActionBarAdvisor
{
	private IWorkbenchWindow window;

	public WorkbenchActionBuilder(IActionBarConfigurer configurer)
	{
		super(configurer);
	}

	private IWorkbenchAction make(ActionFactory factory)
	{
		IWorkbenchAction action = factory.create(window);
		register(action);
		return action;
	}

	protected void makeActions(IWorkbenchWindow w)
	{
		this.window = w;
	}

	protected void fillMenuBar(IMenuManager menuBar)
	{
		menuBar.add(createFileMenu());
		menuBar.add(createEditMenu());
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuBar.add(createWindowMenu());
		menuBar.add(createHelpMenu());
	}

	private MenuManager createFileMenu()
	{
		MenuManager menu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE); //$NON-NLS-1$
		menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
		MenuManager newMenu = new MenuManager("&New", ActionFactory.NEW.getId()); //$NON-NLS-1$
		newMenu.add(ContributionItemFactory.NEW_WIZARD_SHORTLIST.create(window));
		menu.add(newMenu);
		menu.add(new GroupMarker(IWorkbenchActionConstants.NEW_EXT));
		menu.add(new Separator());
		menu.add(make(ActionFactory.CLOSE));
		menu.add(make(ActionFactory.CLOSE_ALL));
		menu.add(new GroupMarker(IWorkbenchActionConstants.CLOSE_EXT));
		menu.add(new Separator());
		menu.add(make(ActionFactory.SAVE));
		menu.add(make(ActionFactory.SAVE_AS));
		menu.add(make(ActionFactory.SAVE_ALL));
		menu.add(make(ActionFactory.REVERT));
		menu.add(new GroupMarker(IWorkbenchActionConstants.SAVE_EXT));
		menu.add(new Separator());
		menu.add(make(ActionFactory.REFRESH));
		menu.add(new Separator());
		menu.add(make(ActionFactory.IMPORT));
		menu.add(make(ActionFactory.EXPORT));
		menu.add(new GroupMarker(IWorkbenchActionConstants.IMPORT_EXT));
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(new Separator());
		menu.add(make(ActionFactory.PROPERTIES));
		menu.add(new Separator());
		menu.add(make(ActionFactory.QUIT));
		menu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
		return menu;
	}

	private MenuManager createEditMenu()
	{
		MenuManager menu = new MenuManager("&Edit", IWorkbenchActionConstants.M_EDIT); //$NON-NLS-1$
		menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_START));
		menu.add(make(ActionFactory.UNDO));
		menu.add(make(ActionFactory.REDO));
		menu.add(new GroupMarker(IWorkbenchActionConstants.UNDO_EXT));
		menu.add(new Separator());
		menu.add(make(ActionFactory.CUT));
		menu.add(make(ActionFactory.COPY));
		menu.add(make(ActionFactory.PASTE));
		menu.add(new GroupMarker(IWorkbenchActionConstants.CUT_EXT));
		menu.add(new Separator());
		menu.add(make(ActionFactory.DELETE));
		menu.add(make(ActionFactory.SELECT_ALL));
		menu.add(new Separator());
		menu.add(make(ActionFactory.FIND));
		menu.add(new GroupMarker(IWorkbenchActionConstants.FIND_EXT));
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(new GroupMarker(IWorkbenchActionConstants.EDIT_END));
		return menu;
	}

	private MenuManager createWindowMenu()
	{
		MenuManager menu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW); //$NON-NLS-1$
		menu.add(make(ActionFactory.OPEN_NEW_WINDOW));
		menu.add(new Separator());
		MenuManager perspectiveMenu = new MenuManager("&Open Perspective", "openPerspective"); //$NON-NLS-1$ //$NON-NLS-2$
		perspectiveMenu.add(ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window));
		menu.add(perspectiveMenu);
		MenuManager viewMenu = new MenuManager("Show &View", "showView"); //$NON-NLS-1$ //$NON-NLS-2$
		viewMenu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
		menu.add(viewMenu);
		menu.add(new Separator());
		menu.add(make(ActionFactory.EDIT_ACTION_SETS));
		menu.add(make(ActionFactory.SAVE_PERSPECTIVE));
		menu.add(make(ActionFactory.RESET_PERSPECTIVE));
		menu.add(make(ActionFactory.CLOSE_PERSPECTIVE));
		menu.add(make(ActionFactory.CLOSE_ALL_PERSPECTIVES));
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(new Separator());
		menu.add(make(ActionFactory.PREFERENCES));
		return menu;
	}

	private MenuManager createHelpMenu()
	{
		MenuManager menu = new MenuManager("&Help", IWorkbenchActionConstants.M_HELP); //$NON-NLS-1$
		menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_START));
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menu.add(new Separator());
		menu.add(make(ActionFactory.ABOUT));
		menu.add(new GroupMarker(IWorkbenchActionConstants.HELP_END));
		return menu;
	}

	protected void fillCoolBar(ICoolBarManager coolBar)
	{
		coolBar.add(new GroupMarker(IWorkbenchActionConstants.GROUP_FILE));
		IToolBarManager fileBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		fileBar.add(new GroupMarker(IWorkbenchActionConstants.NEW_GROUP));
		fileBar.add(make(ActionFactory.SAVE));
		fileBar.add(new GroupMarker(IWorkbenchActionConstants.SAVE_GROUP));
		fileBar.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		coolBar.add(new ToolBarContributionItem(fileBar, IWorkbenchActionConstants.TOOLBAR_FILE));
		coolBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		coolBar.add(new GroupMarker(IWorkbenchActionConstants.GROUP_EDITOR));
	}
}
