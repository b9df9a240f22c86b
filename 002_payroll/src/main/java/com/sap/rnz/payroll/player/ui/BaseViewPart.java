package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.IElement;
import com.sap.rnz.model.IProperties;
import com.sap.rnz.payroll.player.launch.PlayLaunch;

import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * Base of the player views. A view follows the launch of one launch configuration
 * type ({@link #getLaunchConfigurationId()}): it gets the launch through
 * {@link #setLaunch(PlayLaunch)} once the launch is ready, and null when it is
 * terminated or removed; it hears of every change of a launch property through
 * {@link #onLaunchPropertyChanged(String, Object, Object)}. Both are called in the
 * UI thread.
 */
public abstract class BaseViewPart extends ViewPart {

	/** the launch the view shows, null if none */
	protected PlayLaunch launch;
	
	/** the periods the view works on, null if it does not choose periods */
	protected List<IElement> periods;
	
	private MenuManager contextMenuManager;
	private boolean disposed;
	
	private final ILaunchesListener2 launchesListener = new ILaunchesListener2() {
		public void launchesAdded(ILaunch[] launches) { }
		
		public void launchesChanged(ILaunch[] launches) {
			for (int i = 0; i < launches.length; i++) {
				if (isOwnLaunch(launches[i]) && launches[i] != launch) {
					showLaunch((PlayLaunch) launches[i]);
					return;
				}
			}
		}
		
		public void launchesRemoved(ILaunch[] launches) {
			launchesTerminated(launches);
		}
		
		public void launchesTerminated(ILaunch[] launches) {
			for (int i = 0; i < launches.length; i++) {
				if (launches[i] == launch) {
					showLaunch(null);
					return;
				}
			}
		}
	};
	
	private final IProperties.IListener<String, Object> propertiesListener = new IProperties.IListener<String, Object>() {
		public void onChanged(final IProperties<String, Object> source, final String property, final Object current, final Object previous) {
			runInUI(new Runnable() {
				public void run() {
					if (launch != null && launch.getProperties() == source)
						onLaunchPropertyChanged(property, current, previous);
				}
			});
		}
	};
	
	public BaseViewPart() {
		super();
	}
	
	/**
	 * Creates the actions, tool bar and menu of the view and starts following
	 * the launches; subclasses create their controls after calling it.
	 */
	public void createPartControl(Composite parent) {
		createActions(parent);
		IActionBars bars = getViewSite().getActionBars();
		createToolBar(bars.getToolBarManager());
		createMenu(bars.getMenuManager());
		
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(launchesListener);
		
		// take up a launch already running, once the controls of the subclass exist
		parent.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (disposed || launch != null)
					return;
				ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
				for (int i = 0; i < launches.length; i++) {
					if (isOwnLaunch(launches[i])) {
						setLaunchAndListen((PlayLaunch) launches[i]);
						return;
					}
				}
			}
		});
	}
	
	public void dispose() {
		disposed = true;
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(launchesListener);
		if (launch != null)
			launch.getProperties().removeListener(propertiesListener);
		launch = null;
		if (contextMenuManager != null)
			contextMenuManager.dispose();
		super.dispose();
	}
	
	public void setFocus() {
	}
	
	/**
	 * @return the id of the launch configuration type whose launches the view shows,
	 * null to show none
	 */
	protected String getLaunchConfigurationId() {
		return null;
	}
	
	/**
	 * @return the id of the perspective the view belongs to, null if none
	 */
	protected String getPerspectiveId() {
		return null;
	}
	
	/**
	 * Sets the launch the view shows; subclasses read the launch properties after calling it.
	 */
	protected void setLaunch(PlayLaunch launch) {
		this.launch = launch;
	}
	
	/**
	 * Called when a property of the launch changed.
	 */
	public void onLaunchPropertyChanged(String id, Object current, Object previous) {
	}
	
	/**
	 * Refreshes the view; force to refresh it even if its input did not change.
	 */
	public void refresh(boolean force) {
	}
	
	protected void createActions(Composite parent) {
	}
	
	protected void createToolBar(IToolBarManager manager) {
	}
	
	protected void createMenu(IMenuManager manager) {
	}
	
	/**
	 * Fills the context menu each time before it shows.
	 */
	protected void fillContextMenu(IMenuManager manager) {
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}
	
	/**
	 * @return the manager of the context menu, filled by {@link #fillContextMenu(IMenuManager)}
	 */
	protected MenuManager getContextMenuManager() {
		if (contextMenuManager == null) {
			contextMenuManager = new MenuManager("#PopupMenu");
			contextMenuManager.setRemoveAllWhenShown(true);
			contextMenuManager.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					fillContextMenu(manager);
				}
			});
		}
		return contextMenuManager;
	}
	
	/**
	 * @return the first element of a structured selection, null if there is none
	 */
	protected Object getFirstElementFromSelection(ISelection selection) {
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty())
			return null;
		return ((IStructuredSelection) selection).getFirstElement();
	}
	
	/**
	 * @return whether the launch is a running play launch of the type of the view
	 */
	protected boolean isOwnLaunch(ILaunch launch) {
		String id = getLaunchConfigurationId();
		return id != null && launch instanceof PlayLaunch && !launch.isTerminated()
				&& id.equals(launch.getAttribute(PlayLaunch.Attribute.ConfigurationType));
	}
	
	private void showLaunch(final PlayLaunch launch) {
		runInUI(new Runnable() {
			public void run() {
				if (!disposed)
					setLaunchAndListen(launch);
			}
		});
	}
	
	private void setLaunchAndListen(PlayLaunch launch) {
		if (this.launch == launch)
			return;
		if (this.launch != null)
			this.launch.getProperties().removeListener(propertiesListener);
		setLaunch(launch);
		if (launch != null)
			launch.getProperties().addListener(propertiesListener);
	}
	
	private void runInUI(Runnable runnable) {
		if (disposed)
			return;
		Display display = Display.getCurrent();
		if (display != null) {
			runnable.run();
			return;
		}
		display = getSite().getShell().getDisplay();
		if (!display.isDisposed())
			display.asyncExec(runnable);
	}
}
