/*
 * Shows, as an auto-expanded tree, the element chosen in another browsing part, with three toolbar
 * toggles that filter it by kind of difference. While the view is visible, the part listener keeps
 * it subscribed to post-selection events and post-build workspace changes, and stops this when the
 * view is hidden. selectionChanged treats a selection from another IBrowsingPart as a new input
 * and passes it to computeAndSetInput. A selection made inside this view only writes a diff
 * explanation to the status line. Each toggle flips one bit of the content provider's diff filter
 * flag and refreshes the tree. The toggles are enabled only while the input's project differs from
 * DiffUtils' main project.
 */
package com.sap.rnz.payrollconfigurator.views.browsing;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollOpenListener;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.ui.actions.CompositeActionGroup;
import org.eclipse.jdt.ui.actions.OpenViewActionGroup;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.part.ViewPart;

public class MembersView extends ViewPart implements IBrowsingPart, ISelectionListener, IMenuListener, IResourceChangeListener {

	TreeViewer viewer;
	
	private ActionGroup fActionGroups;
	PayrollContentProvider contentProvider;
	protected IElement currentInput;

	/**
	 * On becoming visible, the view first adopts the active part's current selection and then
	 * subscribes, so it shows what was chosen while it was hidden.
	 */
	private IPartListener2 fPartListener= new IPartListener2() {
		public void partVisible(IWorkbenchPartReference ref) {
			if (ref.getId().equals(getSite().getId())) {
				IWorkbenchPart activePart= ref.getPage().getActivePart();
				if (activePart != null)
					selectionChanged(activePart, ref.getPage().getSelection());
				startListeningForSelectionChanges();
			}
		}
		public void partHidden(IWorkbenchPartReference ref) {
			if (ref.getId().equals(getSite().getId()))		
				stopListeningForSelectionChanges();
		}
		// Passing null to computeAndSetInput clears the tree and the name and disables the diff
		// toggles.
		public void partInputChanged(IWorkbenchPartReference ref) {
			if (!ref.getId().equals(getSite().getId()))		
				computeAndSetInput(ref.getPart(false), null);
		}
		public void partActivated(IWorkbenchPartReference partRef) {
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		public void partClosed(IWorkbenchPartReference partRef) {
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		public void partOpened(IWorkbenchPartReference partRef) {
		}
	};
	private Action additionsOnlyAction;
	private Action deletionsOnlyAction;
	private Action changesOnlyAction;
	/**
	 * Holds the project of the last element given to computeAndSetInput; it is not cleared when
	 * the input is cleared.
	 */
	private IProject project;

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		contentProvider = new PayrollContentProvider();		

		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new PayrollDecoratingLabelProvider());
		viewer.addOpenListener(new PayrollOpenListener());
		// ALL_LEVELS makes every setInput expand the whole tree.
		viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		getSite().setSelectionProvider(viewer);
		getSite().getWorkbenchWindow().getPartService().addPartListener(fPartListener);
		// createActions must run after contentProvider is set, because it calls
		// setDiffActionsEnable. It must also run before the context menu exists, because
		// menuAboutToShow uses fActionGroups.
		createActions();
		createContextMenu();
	}
	
	protected void createActions() {
		fActionGroups= new CompositeActionGroup(
			new ActionGroup[] {
				new OpenViewActionGroup(this)
		});
		
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		
		{
			// each action toggles its own bit (1, 2, 4) of the diff filter flag
			additionsOnlyAction = new Action("Additions only", IAction.AS_CHECK_BOX) {
				public void run() {
					// XOR toggles this one bit. Example: flag 0 becomes 1, checking "Changes only"
					// then gives 5, and unchecking "Additions only" gives 4.
					contentProvider.setDiffFilterFlag(contentProvider.getDiffFilterFlag() ^ 1);
					refreshViewer();
				}
			};
			additionsOnlyAction.setImageDescriptor(PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON);
			additionsOnlyAction.setToolTipText("Show Additions only");
			toolBar.add(additionsOnlyAction);
			
			deletionsOnlyAction = new Action("Deletions only", IAction.AS_CHECK_BOX) {
				public void run() {
					contentProvider.setDiffFilterFlag(contentProvider.getDiffFilterFlag() ^ 2);
					refreshViewer();
				}
			};
			deletionsOnlyAction.setImageDescriptor(PayrollconfiguratorPlugin.DELETIONS_ONLY_ICON);
			deletionsOnlyAction.setToolTipText("Show Deletions only");
			toolBar.add(deletionsOnlyAction);
			
			changesOnlyAction = new Action("Changes only", IAction.AS_CHECK_BOX) {
				public void run() {
					contentProvider.setDiffFilterFlag(contentProvider.getDiffFilterFlag() ^ 4);
					refreshViewer();
				}
			};
			changesOnlyAction.setImageDescriptor(PayrollconfiguratorPlugin.CHANGES_ONLY_ICON);
			changesOnlyAction.setToolTipText("Show Changes only");
			toolBar.add(changesOnlyAction);
			
			// The toggles start disabled with the flag cleared until an input from a non-main
			// project arrives.
			setDiffActionsEnable(false);
		}
	}
	
	/**
	 * Disabling also resets the flag to 0 and unchecks all three toggles, so no filter stays
	 * active unseen. Enabling keeps the current flag and check states.
	 */
	private void setDiffActionsEnable(boolean value) {
		if (!value) {
			contentProvider.setDiffFilterFlag(0);
			deletionsOnlyAction.setChecked(false);
			additionsOnlyAction.setChecked(false);
			changesOnlyAction.setChecked(false);
		}
		deletionsOnlyAction.setEnabled(value);
		additionsOnlyAction.setEnabled(value);
		changesOnlyAction.setEnabled(value);
	}
	
	public void refreshViewer() {
		PayrollconfiguratorPlugin.executeUI(new Runnable() {
			public void run() {
				// Setting the same input again rebuilds the tree from the content provider, so a
				// new filter flag takes effect. Redraw is off while the tree is rebuilt and
				// expanded, so it repaints once.
				viewer.getControl().setRedraw(false);
				viewer.setInput(viewer.getInput());
				viewer.expandAll();
				viewer.getControl().setRedraw(true);
				
			}
		});
	}

	protected void createContextMenu() {
		MenuManager menuManager = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, so menuAboutToShow builds it again from the
		// current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);
		Menu contextMenu = menuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(contextMenu);
		getSite().registerContextMenu(menuManager, viewer);
	}

	protected void startListeningForSelectionChanges() {
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
		// Only POST_BUILD events are requested, so the tree refreshes after builds.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
	}

	protected void stopListeningForSelectionChanges() {
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Selections from parts that are not browsing parts leave the view unchanged.
		if (!(part instanceof IBrowsingPart))
			return;
			
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection s= (IStructuredSelection) selection;
			Object selectedElement= s.getFirstElement();
			
			// An empty selection in this view keeps the input. An empty selection in another
			// browsing part falls through to the else branch below and clears the view.
			if (selectedElement == null && part == this)
				return;
						
			if (selectedElement instanceof PayrollTreeNode) {
				PayrollTreeNode node = (PayrollTreeNode) selectedElement;
				// A node selected inside this view only updates the status line; the input is not
				// changed.
				if (part == this) {
					IStatusLineManager statusBar=  getViewSite().getActionBars().getStatusLineManager();
					if (selectedElement instanceof IAdaptable) {
						// The IElement adapter is preferred. Without it, the IJavaElement adapter
						// is explained instead and the method returns.
						IElement el = (IElement) ((IAdaptable)selectedElement).getAdapter(IElement.class);
						if (el == null) {
							IJavaElement je = (IJavaElement) ((IAdaptable)selectedElement).getAdapter(IJavaElement.class);
							if (je != null) {
								statusBar.setMessage(DiffUtils.getDiffExplanation(je, node.getProject()));
							}
							return;
						}
						// This class sets the viewer input only to an ILightWeightJavaElement or
						// null. With no input, no message is written.
						ILightWeightJavaElement input = (ILightWeightJavaElement) viewer.getInput();
						if (input!= null) {
							statusBar.setMessage(DiffUtils.getDiffExplanation(
									(ILightWeightJavaElement)el,
									node.getProject()));
						}
					}
					return;
				}
				// A node from another browsing part is unwrapped, and its value decides the branch
				// below.
				selectedElement = node.getValue();
			}

			if (selectedElement instanceof ILightWeightJavaElement) {
				computeAndSetInput(part, (ILightWeightJavaElement) selectedElement);
			} else {
				viewer.setInput(null);
				setPartName(null);
				setDiffActionsEnable(false);
			}
		}
	}
	
	/**
	 * Computes and sets the input for this view.
	 * @param part part the selection changed input is based on
	 * @param element select element or <code>null</code>
	 */
	void computeAndSetInput(IWorkbenchPart part, ILightWeightJavaElement element) {
		boolean enabled = false;
		if (element != null) {
			project = element.getProject();
			// Example: with no main project, or with the element inside the main project, the
			// toggles stay disabled.
			enabled = DiffUtils.getMainProject() != null ? !project.equals(DiffUtils.getMainProject()) : false;
			DiffUtils.analyzeElement(element);
			viewer.setInput(element);
			setPartName(element.getName());
			// After auto-expansion, the first visible element is selected and revealed.
			Object[] elements = viewer.getVisibleExpandedElements(); 
			if (elements.length > 0) {
				StructuredSelection sel = new StructuredSelection(elements[0]);
				viewer.setSelection(sel, true);
			}
		} else {
			viewer.setInput(null);
			setPartName(null);
		}
		// Reached on both paths, so clearing the input also resets and disables the filter.
		setDiffActionsEnable(enabled);
	}

	public void dispose() {
		getSite().getWorkbenchWindow().getPartService().removePartListener(fPartListener);
		stopListeningForSelectionChanges();
		super.dispose();
	}
  
	/*
	 * @see IMenuListener#menuAboutToShow
	 */
	public void menuAboutToShow(IMenuManager menu) {
		// The menu is emptied before each showing, so a non-empty menu means it was already filled
		// for this showing.
		if (!menu.isEmpty())
			return; // we have been called once already.

		IStructuredSelection selection= (IStructuredSelection) viewer.getSelection();
		if (selection == null || selection.size() == 0) 
			return;

		menu.add(new Separator("additions")); //$NON-NLS-1$
		Object element= selection.getFirstElement();
		// A node whose value is a String gets only the "additions" separator and no open actions.
		if (element instanceof PayrollTreeNode && ((PayrollTreeNode)element).getValue() instanceof String)
			return;		
		menu.add(new Separator("group.new")); //$NON-NLS-1$
		menu.add(new Separator("group.open")); //$NON-NLS-1$
		menu.add(new Separator("group.generate")); //$NON-NLS-1$
		menu.add(new Separator("group.viewerSetup")); //$NON-NLS-1$
		menu.add(new Separator("group.properties")); //$NON-NLS-1$
		
		// The context holds the selection only while the menu is filled and is cleared afterwards.
		fActionGroups.setContext(new ActionContext(selection));
		fActionGroups.fillContextMenu(menu);
		fActionGroups.setContext(null);
	}


	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Every post-build event refreshes the tree, whichever resources changed.
		refreshViewer();		
	}
}
