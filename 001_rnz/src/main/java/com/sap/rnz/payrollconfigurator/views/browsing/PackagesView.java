/*
 * Shows the contents of the Java project selected in ProjectsView as an auto-expanded tree. The
 * view's description shows DiffUtils' diff explanation for that project. While the view is
 * visible, the part listener keeps it subscribed to post-selection events, post-build workspace
 * changes and DiffUtils property events, and stops this when the view is hidden. Change events
 * from the content provider refresh the tree. DiffUtils events with id 1 or 2 whose source is the
 * shown project rewrite the description.
 */
package com.sap.rnz.payrollconfigurator.views.browsing;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollOpenListener;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

public class PackagesView extends ViewPart implements IBrowsingPart, ISelectionListener, IResourceChangeListener {

	TreeViewer viewer;
	PayrollContentProvider contentProvider;
	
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
		// When another part's input changes, the tree is cleared, but the name and description are
		// kept.
		public void partInputChanged(IWorkbenchPartReference ref) {
			if (!ref.getId().equals(getSite().getId()))		
				viewer.setInput(null);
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
	/**
	 * Created in createPartControl and registered with DiffUtils only while the view is visible.
	 */
	private IPropertyListener diffListener;
	public void dispose() {
		getSite().getWorkbenchWindow().getPartService().removePartListener(fPartListener);
		stopListeningForSelectionChanges();
		super.dispose();
	}
	public void createPartControl(Composite parent) {
		GridLayout layout = new GridLayout();
		parent.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint= 0;
		// Zero margins and spacing let the tree fill the parent edge to edge.
		layout.marginHeight = 0;
		layout.marginWidth= 0;
		layout.verticalSpacing = 0;
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		contentProvider = new PayrollContentProvider();
		contentProvider.addPropertyListener(new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				PayrollconfiguratorPlugin.executeUI(new Runnable() {
					public void run() {
						Control ctrl = viewer.getControl();
						// The check skips the refresh once the tree control is gone, for example
						// when an event arrives after the view has closed.
						if (ctrl != null && !ctrl.isDisposed()) {
							viewer.refresh();
						}
					}
				});
			}
		});
		
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(new PayrollDecoratingLabelProvider());
		viewer.addOpenListener(new PayrollOpenListener());
		viewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		diffListener = new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// Only ids 1 and 2 are handled. The source must equal the IProject of the current
				// IJavaProject input, so events about other projects are ignored.
				if ((propId == 1) || (propId == 2)) {
					Object input = viewer.getInput();
					if (input instanceof IJavaProject) {
						final IProject project = ((IJavaProject)input).getProject();
						if (project.equals(source)) {
							PayrollconfiguratorPlugin.executeUI(new Runnable(){
								public void run() {
									setContentDescription(DiffUtils.getDiffExplanation(project));
								}
							});
						}
					}
				}
			}
		};
		getSite().setSelectionProvider(viewer);
		// The part listener is added last, because its partVisible handler needs both the viewer
		// and diffListener.
		getSite().getWorkbenchWindow().getPartService().addPartListener(fPartListener);
		
	}

	protected void startListeningForSelectionChanges() {
		getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
		DiffUtils.addPropertyListener(diffListener);
	}

	protected void stopListeningForSelectionChanges() {
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		DiffUtils.removePropertyListener(diffListener);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Only ProjectsView drives this view; selections in this view or in other parts are
		// ignored.
		if (!(part instanceof ProjectsView))
			return;
			//this algorithm as not been succesfully adapted for multi selection
			if (selection instanceof IStructuredSelection) {
				IStructuredSelection s= (IStructuredSelection) selection;
				Object selectedElement= s.getFirstElement();
				
				// A selected Java project sets the name, input and description. Anything else,
				// including an empty selection, clears all three.
				if (selectedElement instanceof IJavaProject) {
					setPartName(((IJavaProject)selectedElement).getElementName());
					viewer.setInput(selectedElement);
					setContentDescription(DiffUtils.getDiffExplanation(((IJavaProject)selectedElement).getProject()));
				} else {
					viewer.setInput(null);
					setPartName(null);
					setContentDescription("");
				}
			}
	}
	
	public void refreshViewer() {
		PayrollconfiguratorPlugin.executeUI(new Runnable() {
			public void run() {
				viewer.getControl().setRedraw(false);
				// Setting the same input again rebuilds the tree from the content provider, and
				// redraw is off so it repaints once. Unlike MembersView, there is no expandAll
				// call here.
				viewer.setInput(viewer.getInput());
				viewer.getControl().setRedraw(true);
			}
		});
	}
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// Every post-build event triggers a refresh, whichever resources changed.
		refreshViewer();		
	}
}
