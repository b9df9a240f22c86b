/*
 * Shows, in an Eclipse view, the references of the payroll element chosen in the workbench. A
 * selection is resolved to an element in one of three ways: Java code-select on an editor's text
 * selection, the first item of a structured selection, or an adapter. That element is cast to an
 * IReferenceableElement, asked to calculate its references, and its reference collection becomes
 * the tree input, with a summary line in the content description. currentInput is the shared
 * state: a property listener on it re-renders the tree, and the pin toggle makes new selections
 * leave it unchanged.
 */
package com.sap.rnz.payrollconfigurator.views;

import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollOpenListener;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.IReferenceableElement;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.ProcessingClassValue;
import com.sap.rnz.util.Logger;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.ICodeAssist;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

public class ReferencesView extends ViewPart implements ISelectionListener {

    TreeViewer viewer;
    
    /**
     * When true, selectionChanged returns before looking at the selection; the Pin References
     * toolbar action flips it on each run, and setPinned writes it directly.
     */
    boolean pinned = false;
    
    /**
     * Element whose references are shown; referencesListener is registered only on this element
     * and must be removed before the field changes or the view is disposed.
     */
    protected IReferenceableElement currentInput;
    
    private IPropertyListener referencesListener = new IPropertyListener() {
		
		@Override
		public void propertyChanged(Object source, int propId) {
			// Only property id 0 rebuilds the viewer; the element's other property ids are ignored
			// here.
			if (propId == 0) {
				updateReferencesViewer();
			}
		}
	};
	private PayrollContentProvider contentProvider;
    private Action freezeSelectionAction;
    
	@Override
	public void createPartControl(Composite parent) {
		// SWT.VIRTUAL lets the tree create items only as they are shown, and SWT.SINGLE limits the
		// view to one selected reference.
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.VIRTUAL);
		contentProvider = new PayrollContentProvider();
		contentProvider.setShowParentType(true);
		viewer.setContentProvider(contentProvider);
		contentProvider.addPropertyListener(new IPropertyListener() {
			
			@Override
			public void propertyChanged(Object source, int propId) {
				// The control is checked before the refresh is handed to executeUI, because
				// refreshing a disposed SWT control throws.
				final Control ctrl = viewer.getControl();
				if (ctrl != null && !ctrl.isDisposed()) {
					PayrollconfiguratorPlugin.executeUI(new Runnable() {
						@Override
						public void run() {
							viewer.refresh();
						}
					});
				}
			}
		});
		viewer.setLabelProvider(new PayrollDecoratingLabelProvider());
		viewer.addOpenListener(new PayrollOpenListener());
		
		// Seeds the view from the active editor's focus element so it is not empty before the
		// first selection event; a null focus element equals the still-null currentInput, so
		// computeAndSetInput returns at once.
		IEditorPart editor = getSite().getPage().getActiveEditor();
		if (editor instanceof IEditor) {
			IEditor wtEditor = (IEditor) editor;
			computeAndSetInput(this, wtEditor.getFocusElement());
		}
		
		// Publishing the viewer as selection provider is why selectionChanged must ignore events
		// whose part is this view.
		getSite().setSelectionProvider(viewer);
		
	    // Only the part listener is added here; the selection listener is added when partVisible
	    // reports this view.
	    getSite().getWorkbenchWindow().getPartService().addPartListener(fPartListener);
		
        IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
        
        freezeSelectionAction = new Action("Pin References", IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                pinned = !pinned;
            }
        };
        freezeSelectionAction.setImageDescriptor(PayrollconfiguratorPlugin.PIN_ICON);
        freezeSelectionAction.setToolTipText("Pin References");
        toolBar.add(freezeSelectionAction);
        
	}
	
	
	protected void startListeningForSelectionChanges() {
        getSite().getWorkbenchWindow().getSelectionService().addPostSelectionListener(this);
    }

    protected void stopListeningForSelectionChanges() {
        getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(this);
    }
    
    private IPartListener2 fPartListener= new IPartListener2() {                
        public void partVisible(IWorkbenchPartReference ref) {
            // Only this view's own visibility matters; the current page selection is replayed
            // first so the view catches up with selections made while it was hidden, then
            // listening starts.
            if (ref.getId().equals(getSite().getId())) {
                IWorkbenchPart activePart = ref.getPage().getActivePart();
                if (activePart != null)
                    selectionChanged(activePart, ref.getPage().getSelection());
                startListeningForSelectionChanges();
            }
        }
        public void partHidden(IWorkbenchPartReference ref) {
            // A hidden view stops listening, so selections made meanwhile trigger no reference
            // calculations.
            if (ref.getId().equals(getSite().getId())) {
                stopListeningForSelectionChanges();
            }
        }
        public void partInputChanged(IWorkbenchPartReference ref) {
            // For any other part whose input changed, passing a null element makes
            // computeAndSetInput take that part's focus element if it is an IEditor; otherwise the
            // input becomes null.
            if (!ref.getId().equals(getSite().getId())) {
                computeAndSetInput(ref.getPart(false), null);
            }
        }
        public void partActivated(IWorkbenchPartReference ref) {}
        public void partBroughtToTop(IWorkbenchPartReference ref) {}
        public void partClosed(IWorkbenchPartReference ref) {}
        public void partDeactivated(IWorkbenchPartReference ref) {}
        public void partOpened(IWorkbenchPartReference ref) {}
	};

    void updateReferencesViewer() {
        // References are shown only once the element reports them valid; otherwise the description
        // is cleared, and a later property-0 event from the element runs this method again.
        if (currentInput!=null && currentInput.isValidReferences()) {
        	PayrollconfiguratorPlugin.executeUI(new Runnable() {
        		@Override
        		public void run() {
        			// currentInput is read again when the runnable executes, not captured, so a
        			// null input at that moment clears the view.
        			if (currentInput == null) {
        				viewer.setInput(null);
        				ReferencesView.this.setContentDescription("");
        				return;
        			}
        			
        			try {
        				Collection references = currentInput.getReferences();
        				// A null collection clears the tree but leaves the previous description,
        				// such as the Searching... set by computeAndSetInput.
        				if (references != null) {
        					StringBuffer str = new StringBuffer();
        					// For an object named A with name B the text is "No references were
        					// found for A : B" when empty; a ProcessingClassValue with class P and
        					// 3 references gives "A : P : B (found 3)".
        					if (references.isEmpty()) {
        						str.append("No references were found for ");
        					}
        					
        					str.append(currentInput.getObjectName());
        					
        					if (currentInput instanceof ProcessingClassValue) {
        						str.append(" : ");
        						ProcessingClassValue pcv = (ProcessingClassValue) currentInput;
        						str.append(pcv.getProcessingClass().getName());
        					} else if (currentInput instanceof EvaluationClassValue) {
        						str.append(" : ");
        						EvaluationClassValue ecv = (EvaluationClassValue) currentInput;
        						str.append(ecv.getEvaluationClass().getName());
        					}
        					
        					str.append(" : ");
        					str.append(currentInput.getName());
        					
        					if (!references.isEmpty()) {
        						str.append(" (found ");
        						str.append(references.size());
        						str.append(')');
        					}

        					setContentDescription(str.toString());
        					viewer.setInput(references);
        				} else {
        					viewer.setInput(null);
        				}
        			} catch (Exception e) {
        				// Any failure while reading or describing references empties both tree and
        				// description and is logged, so no partial summary stays visible.
        				viewer.setInput(null);
        				setContentDescription("");
        				PayrollconfiguratorPlugin.log(e);
        			}
        		}
        	});
        } else {
            setContentDescription("");
            viewer.refresh();
        }
    }

    void computeAndSetInput(IWorkbenchPart part, IElement element) {
        // optimization
        if (currentInput == element) {
            return;
        }
        
        // Detaching first stops the old element from rebuilding a view that now shows a different
        // element.
        if (currentInput != null) {
        	currentInput.removePropertyListener(referencesListener);
        }
        
        setContentDescription("Searching...");   
        viewer.setInput(null);
        
        IReferenceableElement input = null;
        // Both the given element and an editor's focus element are cast to IReferenceableElement,
        // so anything else throws ClassCastException here.
        if (element == null) {
        	if (part instanceof IEditor) {
        		IEditor editor = (IEditor) part;
        		input = (IReferenceableElement) editor.getFocusElement();
        	}
        } else {
        	input = (IReferenceableElement) element;
        }
        
        if (input != null) {
        	// Calculation runs before the listener is attached; the closing updateReferencesViewer
        	// call shows whatever state it reached, and later property-0 events update it.
        	input.calculateReferences();
        }
        
        currentInput = input;
        
        if (currentInput != null) {
        	currentInput.addPropertyListener(referencesListener);
        }
        
        updateReferencesViewer();
    }

    @Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

    @Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if (part == this) {
            return;
        }

        if (pinned) {
            return;
        }
        
        
        Object selectedElement = null;
        // In a payroll editor the text range is resolved through codeSelect on the editor's
        // compilation unit, and only the first resolved Java element is used.
        if (part instanceof IEditor && selection instanceof ITextSelection) {
            IEditor editor = (IEditor) part;
            ITextSelection textSelection = (ITextSelection) selection;
            IJavaElement[] elements = null;
            try {
                elements = ((ICodeAssist) editor.getCompilationUnit()).codeSelect(textSelection.getOffset(),
                        textSelection.getLength());
                if (elements != null && elements.length > 0) {
                    selectedElement = elements[0];
                }
            } catch (JavaModelException e) {
                Logger.getDefault().error(null, e);
            }
            
        } else if (selection instanceof IStructuredSelection) {
			IStructuredSelection s = (IStructuredSelection) selection;
			selectedElement = s.getFirstElement();
			// Tree nodes are unwrapped so the element they hold, not the node, decides the input.
			if (selectedElement instanceof PayrollTreeNode) {
				selectedElement = ((PayrollTreeNode) selectedElement).getValue();
			}
		} 
        
        // Java members are tested before IElement and converted through ElementFactory; a failure
        // is logged and the current input stays.
        if (selectedElement instanceof IMember) {
            try {
				IElement input = ElementFactory.getElement((IJavaElement) selectedElement);
				computeAndSetInput(part, input);
			} catch (Exception e) {
				Logger.getDefault().error(null, e);
			}
        } else if (selectedElement instanceof IElement) {
			computeAndSetInput(part, (IElement) selectedElement);
		} else if (selectedElement instanceof IAdaptable) {
			// Adaptable selections count only if they adapt to IElement; a null adapter, like any
			// other selection kind, leaves the input unchanged.
			IElement input = (IElement) ((IAdaptable) selectedElement).getAdapter(IElement.class);
			if (input != null) {
	            computeAndSetInput(part, input);
			}
		}
	}

    @Override
	public void dispose() {
    	// Removes all three registrations this view may hold: the element listener, the part
    	// listener and the post-selection listener.
    	if (currentInput != null) {
        	 currentInput.removePropertyListener(referencesListener); 
    	}
        getSite().getWorkbenchWindow().getPartService().removePartListener(fPartListener);
        stopListeningForSelectionChanges();
        super.dispose();
	}
    
    /**
     * Reflects the same flag the Pin References action toggles.
     */
    public boolean isPinned() {
        return pinned;
    }
    
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

}
