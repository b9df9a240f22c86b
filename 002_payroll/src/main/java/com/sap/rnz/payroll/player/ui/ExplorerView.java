/*
 * Shows a payroll log being replayed by a player as two stacked trees: a profile tree (launch
 * profile, system, log file and the employees with their periods) and a data tree holding the
 * elements of the selected period. Player events and tree selections drive the state: the model
 * comes from player Create/Terminate events, and picking a period loads it, then moves the player
 * to its first child. Any refresh schedules UpdateJob, which checks the model and then schedules
 * UpdateUIJob to rebuild either tree on the UI thread. NavigateJob selects an element in the data
 * tree and shows it in the editor, on player navigation or after a double-click.
 */
package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.Element;
import com.sap.rnz.model.Elements;
import com.sap.rnz.model.IElement;
import com.sap.rnz.model.IModel;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.log.LogData;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.model.LogModel;
import com.sap.rnz.payroll.player.IPlayer;
import com.sap.rnz.payroll.player.PlayerPlugin;
import com.sap.rnz.payroll.player.launch.ILaunchConfigurationConstants;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.rcp.util.ActionUtil;
import com.sap.rnz.util.Logger;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.progress.UIJob;

public class ExplorerView extends BaseViewPart implements IPlayer.IListener {
		
	public final static String ID = "com.sap.rnz.payroll.player.ui.ExplorerView";
	public final static String FunctionComment = "*";
	
	class HItem extends Element {
		public HItem(HItem parent, String type, String name, String description) {
			super(parent, type, name);
			this.description = description;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		String description;
		
		public String getDescription() {
			return this.description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
	}
	
	/**
	 * Delay in milliseconds before a double-click in the data tree selects the element and opens
	 * it in the editor through NavigateJob.
	 */
	public static final long NavigationDelay = 300; 
	
	class PeriodSelectionListener implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent e) { }
		public void widgetSelected(SelectionEvent e) {
			if (periods != null && periods.size() != 0) return;
		}
	}
	
	IPlayer player;
	IModel model;
	LogModel.Period period;	
	
	TreeViewer m_profileViewer;
	TreeViewer m_dataViewer;
	ProfileContentProvider m_profileContentProvider;
	DataContentProvider m_dataContentProvider; 
	ImageRegistry m_imageRegistry;
	SourceLookupService editorContext;
	
	/**
	 * Family key shared by all four jobs so setPeriod can cancel them together; the hash code
	 * keeps each view instance's jobs apart.
	 */
	String jobsFamilyId = "com.sap.rnz.payroll.player.ui.explorerView:" + hashCode();
	Job m_loadModelJob;
	Job m_updateJob;
	Job m_updateUIJob;
	Job m_navigateJob;
	
	/**
	 * Returns the nearest ancestor of type "Period" of the player's current element, or null when
	 * the player has no current element.
	 */
	public static IElement getCurrentPeriod(IPlayer player) {
		IElement element = player.getCurrent().getElement();
		if (element == null) return null;
		return Elements.getParentByType(element, "Period");
	}		
	
	public interface ProfileType {
		public final static String Profile = "profile";
		public final static String System = "system";
		public final static String Employees = "employees";
		public final static String Project = "project";
		public final static String File = "file";
	}
	
	protected class ProfileContentProvider extends HierarchyContentProvider {		
		IModel model;
		
		HItem localroot;
		HItem profile;
		HItem system;
		HItem file;
		HItem employees;
		
		/**
		 * Builds a fixed skeleton: a nameless local root holding the profile node, with the
		 * employees, system and file nodes parented under the profile.
		 */
		public ProfileContentProvider() {
			super();
			this.localroot = new HItem(null, null, null, null);
			this.profile = new HItem(localroot, ProfileType.Profile, "", "");
			this.employees = new HItem(profile, ProfileType.Employees, "", "");
			this.system = new HItem(profile, ProfileType.System, "", "");
			this.file = new HItem(profile, ProfileType.File, "", "");
		}
		
		public Image getImage(Object element) {
			return super.getImage(element);
		}
		
		/**
		 * Employees and periods show the description of their log entry; other elements show their
		 * name, and anything that is not an Element shows "?".
		 */
		public String getText(Object element) {
			if (! (element instanceof Element)) return "?";
			if (element instanceof LogModel.Employee) 
				return ((LogModel.Employee) element).getEntry().getDescription();
			else if (element instanceof LogModel.Period)
				return ((LogModel.Period) element).getEntry().getDescription();
			return ((Element) element).getName();
		}
		
		public void setProfile(String name) {
			profile.setName(name);
		}
		
		public void setSystem(String name) {
			system.setName(name);
		}		
		
		public void setFile(String name) {
			// A null file name yields the label "File: " with nothing after it.
			file.setName("File: " + (name != null ? name : ""));
		}
		
		/**
		 * The same model passed twice is ignored. Otherwise the root is cleared first, so a null
		 * model or a failure while reading the launch leaves the tree empty. Without a launch the
		 * configuration is null, and the exception that follows is logged with the root still
		 * cleared.
		 */
		public void setModel(IModel model) {
			if (this.model == model) return;
			
			employees.setName("Employees");
			
			employees.free();			
			this.model = model;
			this.setRoot(null);
			if (model == null) return;
						
			ILaunchConfiguration configuration = getLaunchConfiguration();
			try {
				configuration.getAttribute("com.sap.rnz.payroll.player.R3_RUN_PROGRAM", ""); //$NON-NLS-1$				
				configuration.getAttribute("com.sap.rnz.payroll.player.R3_RUN_VARIANT", ""); //$NON-NLS-1$
				
				String project_name = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
				ResourcesPlugin.getWorkspace().getRoot().getProject(project_name);
				
				LogData data = (LogData) model.getSource();
				LogData.Metainfo metainfo = data.getDefaultMetaInfo();

				// The labels come from the launch configuration's name, the log's default metainfo
				// data id and the log file path; the local root is restored only after all three
				// are set.
				setProfile(configuration.getName());
				setSystem(metainfo.getDataId());
				setFile(data.getPath());
				
				this.setRoot(this.localroot);
			} catch (Exception ex) {
				Logger.getDefault().error(ex.getMessage(), ex);
			}
		}
		
		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof LogModel.Period) return false;
			// The employees node has no children of its own; it reports children only when a model
			// is set and the model root has any.
			if (element instanceof HItem && ExplorerView.ProfileType.Employees.equals(((HItem) element).getType())) return this.model != null && super.hasChildren(this.model.getRoot());
			return super.hasChildren(element);
		}
		
		/**
		 * The employees node lists the model root's children, and periods are leaves, so period
		 * contents appear only in the data tree.
		 */
		@Override
		public Object[] getChildren(Object element) {
			if (! (element instanceof IElement)) return super.getChildren(element); 
			if (element instanceof HItem) {
				String type = ((HItem) element).getType(); 
				if (type != null) {
					if (type.equals(ExplorerView.ProfileType.Employees))
						return super.getChildren(this.model.getRoot());
				}
			} else if (element instanceof LogModel.Period) {
				return EMPTY_ARRAY;
			}			
			return super.getChildren(element);
		}

	}
	
	protected class DataContentProvider extends HierarchyContentProvider {
		
		DataContentProvider() { }
		
		public Image getImage(Object element) {	
			// Icons are looked up in the plugin image registry with the element type as key.
			return m_imageRegistry.get(((Element) element).getType());
		}
		
		public String getText(Object element) {
			// A "display_name" property, when present, replaces the default label.
			String display_name = (String) ((IElement) element).getProperty("display_name");
			if (display_name != null) return display_name;
			return super.getText(element);
		}
		
		@Override
		public void setRoot(IElement root) {
			// Setting the same root again returns early, so the base setRoot runs only on a real
			// change.
			if (this.root == root) return;
			super.setRoot(root);
		}
		
	}
	
	// Hides elements that carry a comment property
	class DataContentFilter  extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			IElement e = (IElement) element;
			if (e.getProperty("comment") != null) return false;
			return true;
		}
	}
   
	/**
	 * Each job is created once per view and rescheduled as needed.
	 */
	public ExplorerView() {
		super();
		
		this.m_loadModelJob = new LoadModelJob();
		this.m_updateJob= new UpdateJob();
		this.m_updateUIJob = new UpdateUIJob();
		this.m_navigateJob = new NavigateJob();
		this.editorContext = new SourceLookupService();
		this.m_imageRegistry = PlayerPlugin.getDefault().getImageRegistry();
	}	

	@Override
	public void createPartControl(Composite parent) {	
		super.createPartControl(parent);
		
		GridLayout layout = new GridLayout();
		parent.setLayout(layout);
					
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		// Both tree viewers go into the vertical sash, which splits the space 25 to 75 between the
		// profile tree and the data tree.
		parent = sashForm;
		GridData gd = new GridData(GridData.FILL_BOTH);
		sashForm.setLayoutData(gd);
		
		m_profileViewer = new TreeViewer(parent, SWT.LEFT | SWT.H_SCROLL | SWT.V_SCROLL);
		m_profileContentProvider = getProfileContentProvider();
		m_profileViewer.setContentProvider(m_profileContentProvider);
		m_profileViewer.setLabelProvider(m_profileContentProvider);
		m_profileViewer.setInput(m_profileContentProvider);
		// Only a selected period reacts: setPeriod loads it and fills the data tree; selecting
		// other profile nodes does nothing.
		m_profileViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IElement element = (IElement) getFirstElementFromSelection(event.getSelection());
				if (element == null) return;				
				if (element instanceof LogModel.Period) {
					setPeriod((LogModel.Period) element);
				} 
				
			}
		});
				
		m_dataViewer = new TreeViewer(parent, SWT.LEFT | SWT.H_SCROLL | SWT.V_SCROLL);
		m_dataContentProvider = getDataContentProvider();
		m_dataViewer.setContentProvider(m_dataContentProvider);
		m_dataViewer.setLabelProvider(m_dataContentProvider);
		// With hash lookup off the viewer finds items by walking the tree, which navigateExplorer
		// relies on when it refreshes and selects model elements.
		m_dataViewer.setUseHashlookup(false);
		m_dataViewer.addFilter(new DataContentFilter());
		m_dataViewer.setAutoExpandLevel(2);
		m_dataViewer.setInput(m_dataContentProvider);
		// A single selection only moves the player; a double-click also schedules NavigateJob,
		// which after the delay selects the element and shows it in the editor.
		m_dataViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				navigateOnSelection(event.getSelection(), false);
			}
		});
		m_dataViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				navigateOnSelection(event.getSelection(), true);
			}
		});
			
		sashForm.setWeights(new int[] { 25, 75 });

	    Menu contextMenu = getContextMenuManager().createContextMenu(m_dataViewer.getControl());
	    m_dataViewer.getControl().setMenu(contextMenu);

	}	
	
	protected ProfileContentProvider getProfileContentProvider() {
		return new ProfileContentProvider();
	}
	
	protected DataContentProvider getDataContentProvider() {
		return new DataContentProvider();
	}
	
	protected ILaunchConfiguration getLaunchConfiguration() {
		return launch == null ? null : launch.getLaunchConfiguration();
	}

	/**
	 * Navigate events schedule NavigateJob with no delay; Create takes the model from the event's
	 * source player; Terminate clears the model and with it the period.
	 */
	public void onPlayerEvent(IPlayer.Event event) {
		if (event.id.equals(IPlayer.Event.Id.Navigate)) {
			((NavigateJob) m_navigateJob).navigate(event.current != null ? event.current.getElement() : null, 0);
		} else if (event.id.equals(IPlayer.Event.Id.Create)) {
			setModel(event.source.getModel());
		}  else if (event.id.equals(IPlayer.Event.Id.Terminate)) {
			setModel(null);
		} 
	}
	
	/**
	 * Player errors are logged as warnings; when navigate throws, the forced NavigateJob is never
	 * scheduled.
	 */
	protected void navigateOnSelection(ISelection selection, boolean force) {
		IElement element = (IElement) getFirstElementFromSelection(selection);
		if (element == null) return;			
		try {
			player.navigate(new Position(element));
			if (force) ((NavigateJob) m_navigateJob).navigate(element, NavigationDelay);
		} catch (Exception ex) {
			Logger.getDefault().warning(ex.getMessage(), ex);
		}		
	}
		
	public void navigate(IElement element) {
		navigateExplorer(element);
		navigateEditor(element);
	}
	
	/**
	 * Refreshing the element before selecting it lets the tree show its current children; the
	 * second argument reveals the selection by expanding and scrolling to it.
	 */
	public void navigateExplorer(IElement element) {
		if (element == null) return;
		m_dataViewer.refresh(element);
		m_dataViewer.setSelection(new StructuredSelection(element), true);
	}
								
	public void navigateEditor(IElement element) {
		this.editorContext.display(element, getEditorAnnotationType());
	}	
	
	protected String getEditorAnnotationType() {
		return "default";
	}
	
	@Override
	protected void setLaunch(PlayLaunch launch) {
		// A null launch clears the editor's source display; in every case the call waits for any
		// load or update job that is running.
		super.setLaunch(launch);
		if (launch == null) editorContext.reset();
		try {
			this.m_loadModelJob.join();
			this.m_updateJob.join();
		} catch (OperationCanceledException ex) {
			Logger.getDefault().warning(ex.getMessage(), ex);
		} catch (InterruptedException ex) {
			Logger.getDefault().warning(ex.getMessage(), ex);
		}
	}
	
	public IPlayer getPlayer() {
		return player;
	}
	
	/**
	 * The listener moves from the old player to the new one, and the model is taken from the new
	 * player, or null when there is none.
	 */
	public void setPlayer(IPlayer player) {				
		if (this.player == player) return;
		if (this.player != null) this.player.removeListener(this);
		this.player = player;
		setModel(player == null ? null : player.getModel());
		if (this.player != null) this.player.addListener(this);
		refresh(false);
	}
	
	public IModel getModel() {
		return model;
	}
	
	public void setModel(IModel model) {		
		this.model = model;
		// Clearing the model also drops the current period, so the data tree empties on the next
		// UI update.
		if (model == null) setPeriod(null);
		refresh(false);
	}
	
	/**
	 * Order matters: the old period is freed, every job of this view is cancelled and awaited, and
	 * then the load job runs to completion before refresh. After the refresh the player is sent to
	 * the period's first child; a period with no children leaves the player where it is.
	 */
	public void setPeriod(LogModel.Period period) {		
		if (this.period == period) return;
		
		if (this.period != null) this.period.free();
		this.period = period;
		
		if (this.period != null) {
			try {					
				IJobManager jobManager = Platform.getJobManager();
				// Cancelling by family relies on belongsTo matching by identity, which holds
				// because the same jobsFamilyId field is passed here.
				jobManager.cancel(jobsFamilyId);
				this.m_loadModelJob.join();
				this.m_updateJob.join();
				
				this.m_loadModelJob.schedule();
				this.m_loadModelJob.join();
				
			} catch (OperationCanceledException ex) {
				Logger.getDefault().warning(ex.getMessage(), ex);
			} catch (InterruptedException ex) {
				Logger.getDefault().warning(ex.getMessage(), ex);
			}
		}
		
		refresh(false);
		
		if (period == null || period.getChildren().size() == 0) return;
		player.navigate(new Position(period.getChildren().get(0)));
	}
	
	@Override
	public void refresh(boolean force) {
		super.refresh(force);
		m_updateJob.schedule();
	}	
	
    class LoadModelJob extends Job {
				
		public LoadModelJob() {
			super("Payroll Player Load Model");
			setPriority(Job.SHORT);
		}
		
		public boolean belongsTo(Object family) {
			if (family == ExplorerView.this.jobsFamilyId) return true;
	    	return false;
	    }
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {			
			IStatus status = Status.OK_STATUS;
			try {
				monitor.beginTask("Player.Load",IProgressMonitor.UNKNOWN);
				// Walks the period depth-first, reporting each element's name as a subtask and
				// stopping at the first cancellation check that finds the monitor cancelled.
				traverseElement(ExplorerView.this.period, monitor);
				monitor.done();
			} catch (Exception ex) {				
				Logger.getDefault().warning(ex.getMessage(), ex);
			}
			return status;
		}	
		
		void traverseElement(IElement element, IProgressMonitor monitor){
			if (element == null) return;
			monitor.subTask(element.getName());
			List<IElement> children = element.getChildren();
			for (IElement child : children) {
				if (monitor.isCanceled()) break;				
				traverseElement(child, monitor);
			}
		}
			
    }
    
    class UpdateJob extends Job {
		
		public UpdateJob() {
			super("Payroll Player Update");
			setPriority(Job.LONG);
		}
		
		public boolean belongsTo(Object family) {
			if (family == ExplorerView.this.jobsFamilyId) return true;
	    	return false;
	    }
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {			
			
			IStatus status = Status.OK_STATUS;
			try {
				monitor.beginTask("Player.Refresh",IProgressMonitor.UNKNOWN);
				// A model whose root is null is reported as an invalid log file; the warning is
				// logged, the UI job is not scheduled, and the status stays OK.
				if (ExplorerView.this.model != null) {
					IElement root = ExplorerView.this.model.getRoot();
					if (root == null) throw new Exception("Payroll debug launch: invalid log file"); 
				}
				ExplorerView.this.m_updateUIJob.schedule();
				monitor.done();
			} catch (Exception ex) {				
				Logger.getDefault().warning(ex.getMessage(), ex);
			}
			return status;
		}	
		
    }
	
    class UpdateUIJob extends UIJob {
    	
    	/**
    	 * Model and period last applied to the trees, compared by identity so that unchanged trees
    	 * are not rebuilt.
    	 */
    	IModel current_model;
    	IElement current_period;
    	
		public UpdateUIJob() {
			super("Payroll Player UI Update");
			setPriority(Job.LONG);
		}

		public boolean belongsTo(Object family) {
			if (family == ExplorerView.this.jobsFamilyId) return true;
	    	return false;
	    }
		
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// Once either tree is disposed the view is closed, and the job cancels without
			// touching the widgets.
			if (ExplorerView.this.m_profileViewer.getTree().isDisposed() ||
				ExplorerView.this.m_dataViewer.getTree().isDisposed()) return Status.CANCEL_STATUS;

			IStatus status = Status.OK_STATUS;
			try {
				monitor.beginTask("Player.UI.Refresh",IProgressMonitor.UNKNOWN);

				if (current_model != ExplorerView.this.model) {
					ExplorerView.this.m_profileContentProvider.setModel(ExplorerView.this.model);
					ExplorerView.this.m_profileViewer.refresh();
					ExplorerView.this.m_profileViewer.expandAll();
					current_model = ExplorerView.this.model;
				}
				
				if (current_period != ExplorerView.this.period) {
					ExplorerView.this.m_dataContentProvider.setRoot(ExplorerView.this.period);
					ExplorerView.this.m_dataViewer.refresh();
					// Expands two levels, matching the auto-expand level set on the viewer.
					ExplorerView.this.m_dataViewer.expandToLevel(2);
					current_period = ExplorerView.this.period;
				}

				monitor.done();
			} catch (Exception ex) {
				status = errorStatus(ex);
			}
			return status;
		};
		
		/**
		 * Clearing the cached period makes the next run reapply the data root and refresh the data
		 * tree even when the period is unchanged.
		 */
		void reset() {
			current_period = null;
		}
		
    }
    
    class NavigateJob extends UIJob {
		
    	IElement element;
    	
		public NavigateJob() {
			super("Payroll Player Navigate");
			setPriority(Job.INTERACTIVE);
		}
		
		public boolean belongsTo(Object family) {
			if (family == ExplorerView.this.jobsFamilyId) return true;
	    	return false;
	    }
		
		/**
		 * Null is ignored. If the job is waiting or running for the same element, the request is
		 * dropped; otherwise the element is replaced and the job is scheduled after the delay. For
		 * example, a double-click passes 300 ms, while a player Navigate event passes 0.
		 */
		public void navigate(IElement element, long delay) {
			if (element == null) return;
			if (this.getState() != Job.NONE && this.element == element) return;
			this.element = element;
			this.schedule(delay);
		}
		
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			IStatus status = Status.OK_STATUS;
			try {
				monitor.beginTask("Player.Navigate", IProgressMonitor.UNKNOWN);
				ExplorerView.this.navigate(element);
				monitor.done();
			} catch (Exception ex) {				
				Logger.getDefault().warning(ex.getMessage(), ex);
			}
			return status;			
		}

    }	
				
	public void setFocus() {
		m_dataViewer.getTree().setFocus();
	}
	
	protected Action setupAction(Action action, String enabledImg, String disabledImg, String tooltip) {
		// Without an explicit tooltip the action's text is used.
		action.setToolTipText(tooltip != null ? tooltip : action.getText());
		if (enabledImg != null) action.setImageDescriptor(m_imageRegistry.getDescriptor(enabledImg));
		if (disabledImg != null) action.setDisabledImageDescriptor(m_imageRegistry.getDescriptor(disabledImg));
		return action;
	}	
	
	@Override
	protected void fillContextMenu(IMenuManager manager) {

		super.fillContextMenu(manager);
		// Table entries are added only when a subclass supplies an event id.
		if (this.getTableOpenEventId() == null) return;
		
		IElement element = (IElement) getFirstElementFromSelection(m_dataViewer.getSelection());
		if (!(element instanceof LogModel.LogElementWithData)) return;		

		// A TreeSet removes duplicate names and sorts them, so input tables B and A plus output
		// table A give two entries, A then B.
		Set<String> names = new TreeSet<String>();
		List<LogTable> input = ((LogModel.LogElementWithData) element).getData("input");		
		if (input != null) {
			for (LogTable table : input) {
				names.add(table.getName()); 
			}
		}
		List<LogTable> output = ((LogModel.LogElementWithData) element).getData("output");		
		if (output != null) {
			for (LogTable table : output) {
				names.add(table.getName()); 
			}
		}
		
		if (names.size() == 0) return;
		
		for (String name : names) {			
			// Each entry fires a plugin property change with the event id as property and the
			// table name, read from the action's text, as new value.
			Action action = ActionUtil.setupAction(new Action(name){public void run() {
				PlayerPlugin.getDefault().firePropertyChange(
						this, getTableOpenEventId(), null, getText());					
			}}, m_imageRegistry, "Table", null, null);
			manager.add(action);
		}
		
	}
	
	/**
	 * Returns null here, so this view shows only the base context menu; subclasses return an id to
	 * get the table entries.
	 */
	protected String getTableOpenEventId() {
		return null;
	}
	
	public interface ProfileInfo {
		public final static String Profile = "profile";
		public final static String System = "system";
		public final static String Employee = "employee";
		public final static String Project = "project";
		public final static String File = "file";
	}
	
}
