/*
 * Shows the workspace's Java projects in a tree whose nodes come from PayrollContentProvider over
 * the Java model root, labelled by the current grouping layout, with the DiffUtils main project
 * marked by a ">" prefix and a preference-driven background colour. Picking a different project in
 * this view records it and hands it to DiffUtils.analyzeProject. Java model changes, post-build
 * resource events, the layout actions and the view becoming visible all end in refreshViewer,
 * which resets the viewer input so the tree is rebuilt. Selection and resource listening run only
 * while the view is visible; the part listener and Java model listener live from createPartControl
 * until dispose.
 */
package com.sap.rnz.payrollconfigurator.views.browsing;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelDecorator;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollProjectName;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;
import com.sap.rnz.util.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.actions.CompositeActionGroup;
import org.eclipse.jdt.ui.actions.BuildActionGroup;
import org.eclipse.jdt.ui.actions.CustomFiltersActionGroup;
import org.eclipse.jdt.ui.actions.JavaSearchActionGroup;
import org.eclipse.jdt.ui.actions.OpenViewActionGroup;
import org.eclipse.jdt.ui.actions.ProjectActionGroup;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.part.ViewPart;

/**
 * A Navigator view based on JavaBrowsing view
 *
 */

@SuppressWarnings("restriction")
public class ProjectsView extends ViewPart implements IBrowsingPart, ISelectionListener, IMenuListener,IElementChangedListener,IResourceChangeListener {

	/**
	 * Label provider that highlights the main project with a background color.
	 */
	public class ProjectDecoratingLabelProvider extends DecoratingLabelProvider implements IColorProvider {
	/**
	 * Background color of the main project
	 */
	Color mainProjectBgColor = null;

	/**
	 * Wraps ProjectLabelProvider text with ProjectLabelDecorator and subscribes to DiffUtils
	 * property events and to the plugin preference store, so labels repaint when either the main
	 * project or its colour changes.
	 */
	public ProjectDecoratingLabelProvider() {
		super(new ProjectLabelProvider(), new ProjectLabelDecorator());
		DiffUtils.addPropertyListener(new IPropertyListener() {
			@Override
			public void propertyChanged(Object source, int propId) {
				// 2: the main project has changed
				if (propId==2) {
					// A new event sourced at this provider makes the viewer recompute all labels,
					// so the old main project loses its prefix and colour and the new one gains
					// them.
					fireLabelProviderChanged(new LabelProviderChangedEvent(ProjectDecoratingLabelProvider.this));
				}
			}
			});
		
		PayrollconfiguratorPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Only this preference key is handled; the colour is re-read before firing so
				// getBackground returns the new value during the repaint.
				if ("MainProject.Color".equals(event.getProperty())) {
					mainProjectBgColor = PayrollconfiguratorPlugin.getDefault().getColorManager().getColor("MainProject.Color");
					fireLabelProviderChanged(new LabelProviderChangedEvent(ProjectDecoratingLabelProvider.this));
				}
			};
		
		});
	
		mainProjectBgColor = PayrollconfiguratorPlugin.getDefault().getColorManager().getColor("MainProject.Color");
	}

	@Override
	public Color getForeground(Object element) {
		// Returning null keeps the viewer's default foreground for every element.
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		// Only a Java project whose IProject equals the main project gets the colour; group nodes
		// and all other elements get null, the default background, and when getMainProject returns
		// null no project matches.
		if (element instanceof IJavaProject) {
			IProject prj = ((IJavaProject) element).getProject();
			if (prj.equals(DiffUtils.getMainProject())) {
				return mainProjectBgColor;
			}
		}
		return null;
	}
}

	/**
	 * Last project picked in this view; selectionChanged compares against it to skip repeated
	 * analysis, and createPartControl restores it as the selection.
	 */
	IProject selectedProject = null;
	
	TreeViewer viewer;
	
	/**
	 * Composite of the Java action groups built in createActions, filled into the context menu per
	 * selection and disposed with the view.
	 */
	private ActionGroup fActionGroups;

	
	 private IPartListener2 fPartListener= new IPartListener2() {
			public void partVisible(IWorkbenchPartReference ref) {
				// Events for other parts are ignored by comparing ids with this view's site id.
				if (ref.getId().equals(getSite().getId())) {
					IWorkbenchPart activePart= ref.getPage().getActivePart();
					// Replays the active part's selection; selectionChanged drops it unless that
					// part is this view.
					if (activePart != null)
						selectionChanged(activePart, ref.getPage().getSelection());
					
					startListeningForSelectionChanges();
					// Cached input is cleared before the reload so the tree reflects changes made
					// while the view was hidden.
					contentProvider.clearInput();
					refreshViewer();
				}
			}
			public void partActivated(IWorkbenchPartReference ref) {}
			public void partBroughtToTop(IWorkbenchPartReference ref) {}
			public void partClosed(IWorkbenchPartReference ref) {}
			public void partDeactivated(IWorkbenchPartReference ref) {}
			public void partOpened(IWorkbenchPartReference ref) {}
			// Hiding stops selection and build listening so a hidden view does not rebuild after
			// each build; the Java model listener stays until dispose.
			public void partHidden(IWorkbenchPartReference ref) {
				if (ref.getId().equals(getSite().getId())) 
					stopListeningForSelectionChanges();
			}
			public void partInputChanged(IWorkbenchPartReference ref) {}
		};
		
		 
		 /**
		  * Holds the layout number (0 flat, 2 country, 3 system, 4 date) that the layout actions
		  * set and getText reads.
		  */
		 PayrollContentProvider contentProvider;
		 
			private Action groupByCountryAction;

			private Action groupBySystemAction;

			private Action groupByDateAction;

			private Action noGroupingAction;
			
			private LayoutActionGroup layoutMenu;
			
			private CustomFiltersActionGroup customFiltersActionGroup;
			
	/**
	 * Shows project names depending on the current layout of the view.
	 */
	private class ProjectLabelProvider extends PayrollLabelProvider {

		/**
		 * Parses the project name into PayrollProjectName; a ToolsException is logged and the
		 * label becomes "error". Under layouts 2 and 3 the label is the readable date, under 4 the
		 * client, otherwise the full project name. For example, layout 4 with version v2 gives the
		 * client followed by " v2", while version v0 gives the client alone.
		 */
		@Override
		public String getText(Object element) {
        	if (element instanceof IJavaProject) {
				String text = ((IJavaProject)element).getProject().getName();
				PayrollProjectName prName = null;
				try {
					prName = new PayrollProjectName(text);
				} catch (ToolsException ex) {
					PayrollconfiguratorPlugin.log(ex);
					return ERROR_IN_NAME;
				}
				// 2: grouped by country, 3: grouped by system, 4: grouped by date
				if (contentProvider.getLayout()==2 || 
						contentProvider.getLayout()==3) {
					text = prName.getReadableDate();
					if (!prName.getVersion().equals("v0")) {
						// A char plus a String concatenates, so this appends a space and the
						// version text.
						text += ' '+prName.getVersion();
					}
				} else
				if (contentProvider.getLayout()==4) {
					 text = prName.getClient();
					 if (!prName.getVersion().equals("v0")) {
							text += ' '+prName.getVersion();
					}
				}
				return text;
			}

			// Group nodes and other non-project elements use the inherited payroll labels.
			return super.getText(element);
		}
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof IJavaProject) {
				// Every project uses the workbench's shared project image, whatever the layout.
				return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_PROJECT");
			}
			return super.getImage(element);
		}
	}

	/**
	 * Marks the main project and decorates group nodes with the decorations of their children.
	 */
	private class ProjectLabelDecorator extends PayrollLabelDecorator {

		@Override
		public String decorateText(String text, Object element) {
			if (element instanceof IJavaProject) {
				IProject prj = ((IJavaProject) element).getProject();
				if (prj.equals(DiffUtils.getMainProject())) {
					// The ">" goes outside whatever the base decorator adds, so it stays the first
					// character of the label.
					return ">"+super.decorateText(text, element);
				}
			}
			
			return super.decorateText(text, element);
		}

		@Override
		public Image decorateImage(Image image, Object element) {
			// A node whose value is a String is a group: the image is folded through the
			// decoration of each child, recursing into nested groups, so a group shows any
			// descendant's decorations. Null children skip the fold, and the final super call
			// receives the node's value rather than the node.
			if (element instanceof PayrollTreeNode) {
				PayrollTreeNode node = (PayrollTreeNode) element;
				element = node.getValue();
				if (element instanceof String) { // so this node is not one specific
					Object[] children = node.getChildren();
					if (children != null) {
						for (int i = 0; i < children.length; i++) {
							image = decorateImage(image, children[i]);
						}
					}
				}
			}
			return super.decorateImage(image, element);
		}

	}

	public void createPartControl(Composite parent) {
		// SWT.MULTI allows several rows to be selected, though selectionChanged and
		// menuAboutToShow look only at the first.
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		viewer.setLabelProvider(new ProjectDecoratingLabelProvider());
		
		contentProvider = new PayrollContentProvider();
		viewer.setContentProvider(contentProvider);
		
		// The same Java model object is reused as input by every refreshViewer call.
		root = JavaCore.create(PayrollconfiguratorPlugin.getWorkspace().getRoot());
		viewer.setInput(root);

		// Register viewer with site. This must be done before making the actions.
		getSite().setSelectionProvider(viewer);
		
		createActions();
		createContextMenu();
		
		getSite().getWorkbenchWindow().getPartService().addPartListener(fPartListener);
		
		updateContentdescription();
		
		// getNode maps the Java project to its tree node under the current layout so the stored
		// selection can be shown again.
		if (selectedProject!=null) {
				IJavaProject javaPrj = JavaCore.create(selectedProject);
				 viewer.setSelection(new StructuredSelection(contentProvider.getNode(javaPrj)));  
		}
		
		// Only POST_CHANGE events reach elementChanged; the listener is removed in dispose.
		JavaCore.addElementChangedListener(this,ElementChangedEvent.POST_CHANGE);
		
	}
	
	public ProjectsView() {
		// Keeps the description line in step with the main project from construction on, before
		// any control exists.
		DiffUtils.addPropertyListener(new IPropertyListener() {
			@Override
			public void propertyChanged(Object source, int propId) {
				// 2: the main project has changed
				if (propId==2) {
			              updateContentdescription();
				}
			}
			});
			
	}
	

	protected void startListeningForSelectionChanges() {
		// Post-selection events arrive once a selection settles; each POST_BUILD event triggers a
		// full refresh through resourceChanged.
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
	}


	protected void stopListeningForSelectionChanges() {
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

	void updateContentdescription() {
		IProject project = null;
		project=DiffUtils.getMainProject();
		
		if (project!=null) {
			// For example, a main project named P gives "Main project:P"; with none the
			// description is blank.
			setContentDescription("Main project:"+project.getName());
		} else {
			setContentDescription("");
		}

		
	}
	
	/**
	 * Runs PayrollProject.createProjects on each workspace project in order; any exception ends
	 * the loop, is logged, and leaves the remaining projects untouched.
	 */
	void createProjects()
	{
		try {
			IProject[] projects = PayrollconfiguratorPlugin.getWorkspace().getRoot().getProjects();
			for (int i = 0; i < projects.length; i++) {
				PayrollProject.createProjects(projects[i]);  
			}
		}

		catch (Exception e) {
			Logger.getDefault().error(null,e);
		}
	}
	
	 public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			if (part != this) 
				return; // only selections made in this view are handled
			
			 if (selection instanceof IStructuredSelection) {
		        	Object sel = ((IStructuredSelection)selection).getFirstElement();
		        	// Only the first selected element counts, and only a Java project starts
		        	// analysis. Choosing A then A again analyzes A once; choosing B afterwards
		        	// analyzes B.
		        	if (sel instanceof IJavaProject) {
						IJavaProject javaPrj = (IJavaProject) sel;
						if (selectedProject!=null) {
				                if (selectedProject.equals(javaPrj.getProject()) ) {
				                	return;
				                }
						}
						selectedProject = javaPrj.getProject();			
						DiffUtils.analyzeProject(selectedProject);
		        	}
			 }
		}
	  
		public void setFocus() {
			viewer.getControl().setFocus();
		}
		
		public void dispose() {
			// Listeners are removed before the viewer is nulled and super.dispose runs; a refresh
			// runnable that executes later sees the null viewer and does nothing.
			getSite().getWorkbenchWindow().getPartService().removePartListener(fPartListener);
			stopListeningForSelectionChanges();
			if (viewer != null) {
				getViewSite().getPage().removePostSelectionListener(this);
				getViewSite().getPage().removePartListener(this.fPartListener);
				viewer = null;
			}
			if (fActionGroups != null)
				fActionGroups.dispose();
			JavaCore.removeElementChangedListener(this);
			super.dispose();
		}
		
		/**
		 * Label shown when a project name cannot be parsed.
		 */
		private static final String ERROR_IN_NAME = "error";


	/**
	 * Java model root used as viewer input; set in createPartControl.
	 */
	private IJavaModel root;
		
		protected void createContextMenu() {
			MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
			// The menu is emptied before each showing, so menuAboutToShow rebuilds it every time;
			// registering it with the site lets other contributions join.
			menuManager.setRemoveAllWhenShown(true);
			menuManager.addMenuListener(this);
			Menu contextMenu = menuManager.createContextMenu(viewer.getControl());
			viewer.getControl().setMenu(contextMenu);
			getSite().registerContextMenu(menuManager, viewer);
		}
		
		/**
		 * Creates the actions and action groups for this view.
		 */
		protected void createActions() {
			// The composite passes context and menu calls on to each of the four groups.
			fActionGroups = new CompositeActionGroup(new ActionGroup[] {
					new OpenViewActionGroup(this),
					new ProjectActionGroup(this),
					new BuildActionGroup(this),
					new JavaSearchActionGroup(this) 
					});	
			
			IActionBars actionBars = getViewSite().getActionBars();
						

			// Each layout action stores its layout number and rebuilds the tree, and the label
			// provider picks the matching text on the next paint.
			groupByCountryAction = new Action("Group by Country", IAction.AS_RADIO_BUTTON) {

				@Override
				public void run() {
					contentProvider.setLayout(2);
					refreshViewer();
				}

			};
			groupByCountryAction.setImageDescriptor(PayrollconfiguratorPlugin.GROUP_BY_COUNTRY_ICON);
			groupByCountryAction.setToolTipText("Group by Country");
		

			
			groupBySystemAction = new Action("Group by System", IAction.AS_RADIO_BUTTON) {

				@Override
				public void run() {
					contentProvider.setLayout(3);
					refreshViewer();
				}

			};
			groupBySystemAction.setImageDescriptor(PayrollconfiguratorPlugin.GROUP_BY_SYSTEM_ICON);
			groupBySystemAction.setToolTipText("Group by System");


			groupByDateAction = new Action("Group by Date", IAction.AS_RADIO_BUTTON) {

				@Override
				public void run() {
					contentProvider.setLayout(4);
					refreshViewer();
				}

			};
			groupByDateAction.setImageDescriptor(PayrollconfiguratorPlugin.DATES_ICON);
			groupByDateAction.setToolTipText("Group by Date");

			noGroupingAction = new Action("Flat list", IAction.AS_RADIO_BUTTON) {

				@Override
				public void run() {
					contentProvider.setLayout(0);
					refreshViewer();
				}

			};
			noGroupingAction.setImageDescriptor(PayrollconfiguratorPlugin.FLAT_LIST_ICON);
			noGroupingAction.setToolTipText("Flat list");
			
			// The filter group adds its entries to the view's action bars before the layout group
			// does.
			customFiltersActionGroup= new CustomFiltersActionGroup(this, viewer); 
			customFiltersActionGroup.fillActionBars(actionBars);
			
			// The four layout actions are passed in the order flat, system, country, date.
			layoutMenu = new LayoutActionGroup(new IAction[] { noGroupingAction, groupBySystemAction, groupByCountryAction, groupByDateAction });
			layoutMenu.fillActionBars(actionBars);
		}
		
		/**
		 * Called when the context menu is about to open.
		 * Override to add your own context dependent menu contributions.
		 */
		public void menuAboutToShow(IMenuManager menu) {
			

			// A menu that already has items is left alone, so the groups are not added twice.
			if (!menu.isEmpty())
				return;
			
			// The "additions" slot is added even when nothing is selected or a group node is
			// selected, so registered contributions keep a place.
			menu.add(new Separator("additions")); //$NON-NLS-1$

			IStructuredSelection selection= (IStructuredSelection) viewer.getSelection();
			if (selection == null || selection.size() == 0) {
				return;
			}
			
				Object element = selection.getFirstElement();
            if (element instanceof PayrollTreeNode) {
            	// Group nodes carry a String value and get no Java actions.
            	if (((PayrollTreeNode)element).getValue() instanceof String) return; // so this node is not specific and does not allow menu
            }


			menu.add(new Separator("group.new")); //$NON-NLS-1$
			menu.add(new GroupMarker("group.goto")); //$NON-NLS-1$
			
			menu.add(new Separator("group.open")); //$NON-NLS-1$


			menu.add(new GroupMarker("group.show")); //$NON-NLS-1$
			menu.add(new Separator("group.reorganize")); //$NON-NLS-1$
			menu.add(new Separator("group.generate")); //$NON-NLS-1$
			menu.add(new Separator("group.search")); //$NON-NLS-1$
			menu.add(new Separator("group.build")); //$NON-NLS-1$
			
			menu.add(new Separator("group.viewerSetup")); //$NON-NLS-1$
			menu.add(new Separator("group.properties")); //$NON-NLS-1$
			
			// The selection is set only while filling and then cleared, so the groups keep no
			// reference to it.
			fActionGroups.setContext(new ActionContext(selection));
			fActionGroups.fillContextMenu(menu);
			fActionGroups.setContext(null);

		}
		public void refreshViewer() {
			// The widget work is passed to executeUI as a Runnable, since the Java model and
			// resource listeners also call this method.
			PayrollconfiguratorPlugin.executeUI(new Runnable() {
				public void run() {
					// The null checks cover a runnable that runs after dispose has nulled the
					// viewer.
					if (viewer != null && viewer.getControl()!=null) {
						// Redraw is switched off while the input is reset, so the tree is
						// repainted once after the rebuild.
						viewer.getControl().setRedraw(false);
						viewer.setInput(root);
						viewer.getControl().setRedraw(true);
					}
				}
			});
		}

		

		/**
		 * Processes a element changed event from the Java model. 
		 *
		 * @param event The element changed event
		 */
		public void elementChanged(ElementChangedEvent event) {
			processDelta(event.getDelta());
		}
		
		

		/**
		 * @return the tree viewer of this view
		 */
		public TreeViewer getTreeViewer() {
			
			return viewer;
		}

		/**
		 * Refreshes the view when a project is opened or closed, otherwise walks
		 * the resource deltas and the affected children.
		 * 
		 * @param delta
		 */
	    void processDelta(IJavaElementDelta delta){
	        int flags= delta.getFlags(); 

					
	        // A project opened or closed at any depth of the delta rebuilds the tree and ends the
	        // walk at that delta.
	        if ((flags & (IJavaElementDelta.F_CLOSED | IJavaElementDelta.F_OPENED)) != 0) {
				contentProvider.clearInput();
				refreshViewer();
				return;
				}

	        
	        // Resource deltas can be null when no resource changed with this element.
	        if (delta.getResourceDeltas() != null ) {

		        IResourceDelta[] rd = delta.getResourceDeltas();
		        for (int i = 0; i < rd.length; i++) {
		            processResourceDelta(rd[i]);
		        }
	            
	        }
	        
	        IJavaElementDelta[] affectedChildren= delta.getAffectedChildren();
	        for (int i= 0; i < affectedChildren.length; i++) {
	            processDelta(affectedChildren[i]);
	        }
			

	    }
	    
	    /**
	     * Refreshes the view when a project resource is added, removed or changed.
	     * 
	     * @param delta
	     */
	    private void processResourceDelta(IResourceDelta delta) {
	        int status = delta.getKind();
	        IResource resource = delta.getResource();
			// Non-project resources stop the walk at once, so nothing below them is visited.
			if (resource == null) return;

			if (resource.getType() != IResource.PROJECT) return;
	        // An added, removed or changed project clears the cache and rebuilds; only project
	        // deltas with none of these kinds recurse into their children.
	        if ((status & (IResourceDelta.ADDED | IResourceDelta.REMOVED | IResourceDelta.CHANGED)) != 0) {
				contentProvider.clearInput();
				refreshViewer();
				return;
	        	} 
	        
	        // else we just go further to the tree
	        IResourceDelta[] affectedChildren= delta.getAffectedChildren();
	        for (int i= 0; i < affectedChildren.length; i++) {
	            processResourceDelta(affectedChildren[i]);
	        }
	    }

		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			// Every POST_BUILD event rebuilds the tree, whatever the delta holds.
			refreshViewer();
		}
}
