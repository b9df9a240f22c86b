/*
 * Shows a Java rule's generated R/3 rule tree as a two-column form page, and shows Javadoc in a
 * popup when the pointer hovers over tree items. updateRuleGenerator builds an R3RuleGenerator
 * from the editor's main element and hands it to the TreeViewer. A single provider object then
 * serves both the tree structure, taken from RuleASTNode children, and the column texts and
 * colors. The hover manager maps the hovered node's name to a method in the primary type's source
 * supertypes and renders that method's HTML Javadoc. select maps a document offset to a node and
 * does nothing until a generator exists.
 */
package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.javatopayroll.core.R3RuleGenerator;
import com.sap.rnz.javatopayroll.core.R3RuleGenerator.RuleASTNode;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.BinaryType;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jdt.ui.JavadocContentAccess;
import org.eclipse.jface.text.AbstractHoverInformationControlManager;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This is an implementation of FormPage.
 */
public class RulePE02Page extends FormPage implements IFormPage {
  
	/**
	 * The Column that shows the rule hierarchy.
	 */
	public final static int CODE_COLUMN		= 0;
	
	/** 
	 * The Column that shows the flattened text of a node's children.
	 */
	public final static int DESCRIPTION_COLUMN		= 1;

	/**
	 * Content and label provider for the rule tree viewer.
	 *
	 */
    class PE02ContentAndLabelProvider extends PE02LabelProvider implements ITableLabelProvider, ITableColorProvider, ITreeContentProvider {
    	
    	/**
    	 * Set by inputChanged; getElements and getParent read the tree through it, so they need
    	 * the viewer to have been given an R3RuleGenerator input.
    	 */
    	R3RuleGenerator input;

		public PE02ContentAndLabelProvider() {
			super();
		}
		/**
	     * return all child nodes of the given rule node.
	     */
		public Object[] getChildren(Object parentElement) {
			if(parentElement instanceof RuleASTNode) {
				// Returns the node's children in list order; any other element has none.
				return ((RuleASTNode)parentElement).childs.toArray();
			}
			return new Object[0];
		}

		public Object getParent(Object el) {
			if(el instanceof RuleASTNode) {
				RuleASTNode node = (RuleASTNode)el;
				// Nodes store only their parent's id, so the parent is found by searching the
				// whole rule tree from its root.
				return input.getRuleTreeRepresentation().findNode(node.parentId);
			}
			return null;
		}

		public boolean hasChildren(Object el) {
			if(el instanceof RuleASTNode) {
				RuleASTNode node = (RuleASTNode)el;
				return !node.childs.isEmpty();
			}
			return false;
		}

		public Object[] getElements(Object inputElement) {
			// The viewer's input argument is ignored: the tree always has exactly one top element,
			// the root of the generated rule tree.
			return new Object[] { input.getRuleTreeRepresentation() };
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Any other input, including null, clears the generator so later lookups cannot use a
			// stale tree.
			if(!(newInput instanceof R3RuleGenerator)) {
				input = null;
				return;
			}
			input = (R3RuleGenerator)newInput;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Elements that are not rule nodes get the inherited label in every column.
			if(!(element instanceof RuleASTNode)) {
				return super.getText(element);
			}
			if(columnIndex == CODE_COLUMN) return super.getText(element);
			else if(columnIndex == DESCRIPTION_COLUMN) {
				RuleASTNode node = (RuleASTNode)element;
				StringBuffer sb = new StringBuffer();
				// Only nodes of type 5 or 2 get a flat text. Each child adds its optext, or its
				// name when optext is null, followed by a space, and children with neither are
				// skipped; children named A and B with optext + between them give "A + B " with a
				// trailing space. Other nodes yield an empty string.
				if(element instanceof RuleASTNode && (node.type == 5 || node.type == 2)) {
					Iterator iter = node.childs.iterator();
					while(iter.hasNext()) {
						RuleASTNode child = (RuleASTNode)iter.next();
						if(child.optext != null) {
							sb.append(child.optext);
							sb.append(' ');
						}
						else if(child.name != null) {
							sb.append(child.name);
							sb.append(' ');
						}
					}
				}
				return sb.toString();
			}
			// Column indexes other than the two defined ones return no text.
			return null;
		}

		public Color getForeground(Object element, int columnIndex) {
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			if(!(element instanceof RuleASTNode)) {
				return null;
			}
			if(columnIndex == CODE_COLUMN) return super.getBackground(element);
			else if(columnIndex == DESCRIPTION_COLUMN) {
				RuleASTNode node = (RuleASTNode)element;
				// Uses the same type test as getColumnText, so the tint marks exactly the cells
				// that can carry flat text; the color is obtained from the plugin's color manager
				// instead of being created here.
				if(node.type == 5 || node.type == 2) {
					return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(238, 249, 253));
				}
				return null;
			}
			return null;
		}

    };

	private RuleJavaEditor editor;

	private TreeViewer viewer = null;
	/**
	 * Replaced on each updateRuleGenerator call and null until the form content is created, which
	 * is why select checks it.
	 */
	R3RuleGenerator ruleGenerator = null;
	
	/**
	 * Creates the R/3 rule page.
	 * @param editor
	 */
	public RulePE02Page(RuleJavaEditor editor) {
		super(RulePE02Page.class.getName(), "R/3");
        this.editor = editor;
	}

    /**
     * Creates the Content of the Page.
     */
    protected void createFormContent(IManagedForm managedForm) {
        super.createFormContent(managedForm);

        // get Toolkit
        FormToolkit toolkit = managedForm.getToolkit();

        Composite body = managedForm.getForm().getBody();
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        body.setLayout( layout );
        body.setLayoutData( new GridData(GridData.FILL_BOTH) );
        // The viewer must exist before updateRuleGenerator runs, because that method sets the
        // viewer's input.
        viewer = createViewer(body, toolkit);
        updateRuleGenerator();
        
        managedForm.refresh();
    }

    /**
     * Regenerates the rule tree and sets it as the viewer input.
     */
   public void updateRuleGenerator() {
    	// A new generator is built on each call from the project of the editor's main element and
    	// fed that element's compilation unit; setInput then makes the provider pick it up through
    	// inputChanged.
    	ruleGenerator = new R3RuleGenerator(editor.getMainElement().getResource().getProject());
    	ruleGenerator.generate(editor.getMainElement().getCompilationUnit());
    	viewer.setInput(ruleGenerator);
    }
    
    DefaultInformationControl control = null;
    /**
     * Created and installed on the tree in createViewer.
     */
    PE02HoverManager hm = null;
    class PE02HoverManager extends AbstractHoverInformationControlManager {

  		private Tree parent;
  		/**
  		 * Last Javadoc text found, or null when the hover shows nothing.
  		 */
  		String text = null;
    		
  		public PE02HoverManager(Tree parent) {
  			super(new InformationControl());
  			this.parent = parent;
  		}
  		
  	    private String getOperationJavaDoc(String operationName) {
  	    	ITypeHierarchy hierarchy;
  			try {
  				// The supertype hierarchy of the editor's primary type is rebuilt on every hover;
  				// if building it fails there is no Javadoc.
  				hierarchy = (((RuleJavaEditor)editor.getTextEditor()).getMainElement()).getCompilationUnit().findPrimaryType().newSupertypeHierarchy(null);
  			} catch (JavaModelException e) {
  				return null;
  			}
  			operationName = Util.normalizeJavaName(operationName);
  			IType[] supers = hierarchy.getAllTypes();
  			for ( int i = 0; i < supers.length; i++) {
  				// Binary types are skipped, so only types with source are searched, and the first
  				// match in getAllTypes order wins.
  				if(supers[i] instanceof BinaryType) continue;
  				// Asks for a method with the node's normalized name and the five unresolved Object
  				// parameter types in signatures; a handle does not prove the method exists, hence
  				// the model info check.
  				IMethod method = supers[i].getMethod(operationName, signatures);
  	            if( method != null && JavaModelManager.getJavaModelManager().getInfo(method) != null ) {
  	            	try {
  						BufferedReader reader = new BufferedReader( JavadocContentAccess.getHTMLContentReader(method, true) );
  		            	StringBuffer buf = new StringBuffer();
  		            	String templine = null;
  						try {
							// Lines are appended without separators, so the result is one line of
							// HTML; a read error keeps what was read so far.
							while( (templine = reader.readLine()) != null )
								buf.append(templine);
						} catch (IOException e) {
							e.printStackTrace();
						}
  		            	return buf.toString();
  						
  					} catch (JavaModelException e) {
  						return null;
  					}
  	            }
  	        }
  			return null;
  	    }
  		
  		protected void computeInformation() {
  			Point e = this.getHoverEventLocation();
  			try {
				// The item's data is cast to RuleASTNode; any exception, such as a failed cast,
				// falls through to the hide path below.
				TreeItem item = parent.getItem(new Point(e.x, e.y));
				if(item != null) {
					RuleASTNode node = (RuleASTNode)item.getData();
					text = this.getOperationJavaDoc(node.name);
					if(text != null) {
						setInformation( text, new Rectangle(e.x, e.y, 0, 0) );
						return;
					}
				}
			}
  			catch(Throwable e1){}
			// Without Javadoc the information is cleared and the control hidden.
			text = null;
		    setInformation( null, new Rectangle(e.x, e.y, 0, 0) );
			super.hideInformationControl();
  		}
  		

  		protected Point computeSizeConstraints( Control subjectControl, IInformationControl informationControl ) {
  	        final Rectangle rect= parent.getClientArea();
  	        // The popup may take up to half the tree's client area in each direction, e.g. 400 by
  	        // 300 for an 800 by 600 area.
  	        return new Point(rect.width / 2, rect.height / 2);
  		}
    }
    
    /**
     * JDT signatures for five parameters of unresolved type Object, used by getOperationJavaDoc to
     * match methods.
     */
    private static final String[] signatures = new String[]{
		"QObject;","QObject;","QObject;","QObject;","QObject;"
	};
    
    static class InformationControl implements IInformationControlCreator {
  		 /*
  		  * @see org.eclipse.jface.text.IInformationControlCreator#createInformationControl(org.eclipse.swt.widgets.Shell)
  		  */
  		 public IInformationControl createInformationControl(Shell shell) {
  			 // A tool-style popup that takes no focus, scrolls both ways and renders its text as
  			 // HTML.
  			 return new DefaultInformationControl(shell, SWT.TOOL | SWT.NO_FOCUS, SWT.V_SCROLL | SWT.H_SCROLL, new HTMLTextPresenter(false));
  		 }
     }
    
    /**
     * Creates the Page viewer.
     * @param parent
     * @param toolkit
     * @return the TreeViewer
     */
	private TreeViewer createViewer(Composite parent, FormToolkit toolkit) {
		//A tree to show the rule hierarchy
		final Tree tableTree = new Tree(parent, SWT.SINGLE);
		// The hover manager is attached to the raw Tree, separate from the viewer built on it
		// below.
		hm = new PE02HoverManager(tableTree);
		hm.install(tableTree);
        tableTree.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Column order must match CODE_COLUMN and DESCRIPTION_COLUMN, which the provider uses as
		// indexes.
		TreeColumn column0 = new TreeColumn(tableTree, SWT.LEFT );
		column0.setWidth(300);
		column0.setText("Hierarchy");
		TreeColumn column1 = new TreeColumn(tableTree, SWT.LEFT );
		column1.setWidth(500);
		column1.setText("Flat");
		tableTree.setHeaderVisible(true);
		toolkit.adapt(tableTree, true, false);
		
		TreeViewer treeViewer = new TreeViewer(tableTree);
		// On each new input the first five levels are expanded, so they show without clicking.
		treeViewer.setAutoExpandLevel(5);
		// One object is both content and label provider, so labels and structure share the input
		// field set in inputChanged.
		PE02ContentAndLabelProvider contentAndLabel = new PE02ContentAndLabelProvider();
		treeViewer.setContentProvider(contentAndLabel);
		treeViewer.setLabelProvider(contentAndLabel);
		return treeViewer;
	}

	/**
     * Selects the rule tree node at the given document offset.
     * @param position
     */
	public void select(int position) {
		if(ruleGenerator != null) {
			// An offset that matches no node selects the root instead; passing true makes the
			// viewer reveal the selected node.
			RuleASTNode node = ruleGenerator.findNode(position);
			if(node == null)
				node = ruleGenerator.getRuleTreeRepresentation();
			if(node != null) {
				StructuredSelection selection = new StructuredSelection(node);
				viewer.setSelection(selection, true);
			}
    	}
	}
}
