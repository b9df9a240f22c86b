/*
 * Builds and serves a JFace tree of PayrollTreeNode objects for whatever input a viewer is given:
 * a wage type, info type, configuration, other element, collection, Java project, Java model or
 * map. setInput (or inputChanged) calls internalSetInput, which uses getRootChildren to pick the
 * top-level children, derives the project from the first of them, and then adds each child under
 * rootNode while a busy cursor is shown. addElement is the central dispatcher: it converts,
 * filters by diff flag and deprecation, and hands each object to a type-specific add method that
 * creates or reuses grouping nodes. The tree, input, project and deprecation flag are shared state
 * across one build, and setLayout and setDiffFilterFlag rebuild the tree through refresh.
 */
package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfigurablePayrollElement;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement;
import com.sap.rnz.payrollconfigurator.model.IReference;
import com.sap.rnz.payrollconfigurator.model.infotype.InfoType;
import com.sap.rnz.payrollconfigurator.model.rule.Operation;
import com.sap.rnz.payrollconfigurator.model.schema.Function;
import com.sap.rnz.payrollconfigurator.model.wagetype.AverageBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.Posting;
import com.sap.rnz.payrollconfigurator.model.wagetype.ProcessingClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class PayrollContentProvider implements ITreeContentProvider {
    
    /**
     * Layout values for getLayout. addProject applies a three-level grouping only for
     * GROUP_BY_COUNTRY, GROUP_BY_INSTANCE and GROUP_BY_DATE. Any other value puts projects
     * directly under the given parent.
     */
    public final static int NO_GROUPING =0;
    public final static int HIERARCHICAL_LIST=1;
    public final static int GROUP_BY_COUNTRY=2;
    public final static int GROUP_BY_INSTANCE=3;
    public final static int GROUP_BY_DATE=4;
    
    protected int layout;
    
    /**
     * Bit flags combined into diffFilterFlag; ALL_FILES (0) turns filtering off. For example, with
     * a mask of ADDITION|CHANGE = 5, an element whose diff maps to DELETION gives 2 & 5 = 0, so
     * addElement skips it.
     */
    public final static int ALL_FILES = 0;
    public final static int ADDITION = 1;
    public final static int DELETION = 2;
    public final static int CHANGE= 4;
    
    /**
     * Property id sent to listeners after a non-null input is set.
     */
    public final static int PROPERTY_INPUT=0;
    
    /**
     * Adds each root child under rootNode, reporting one unit of work per child, so the monitor
     * total equals the collection size.
     */
    private final class AddElementsWithProgress implements IRunnableWithProgress {
		private Collection children;

		AddElementsWithProgress(Collection children) {
		    this.children = children;
		}
		public void run(IProgressMonitor monitor) {
		    monitor.beginTask("Loading ... ", children.size());
		    Iterator iter = children.iterator();
		    while (iter.hasNext()) {
		        monitor.worked(1);
		        addElement(rootNode,iter.next());
		    }
		    monitor.done();
		}
	}
    /**
     * Bit mask tested against the result of getResourceDiffFlag or getJavaElementDiffFlag in
     * addElement. It is reset to ALL_FILES by resetLayout.
     */
    protected int diffFilterFlag;
    ListenerList propertyChangeListeners = new ListenerList();
    /**
     * Assigned only in internalSetInput from the first root child. It keeps its previous value
     * when that child yields no project. It is given to every added node and to
     * DiffUtils.getDiffType.
     */
    protected IProject project;  
    
    /**
     * Current input. getElements and getChildren compare against it by identity, so an equal but
     * different object gets no root children.
     */
    protected Object dataSource;
    protected PayrollTreeNode rootNode = new PayrollTreeNode();
    protected String groupAttribute;
    
    /**
     * Effective deprecation filter for the build in progress. internalSetInput copies
     * showDeprecated into it. getRootChildren and addElement raise it to true, and it then stays
     * true for every later element of that build.
     */
    protected boolean forceShowDeprecated;
    /**
     * When true, elements are grouped under a folder node named by their object name, and
     * configurations under their configuration type.
     */
    protected boolean showObjectName;
    protected boolean showDeprecated;
    /**
     * When true, bases, postings and configurations are nested under the element that owns their
     * compilation unit instead of directly under their parent.
     */
    protected boolean showParentType;
    
 	public PayrollContentProvider(boolean showObjectName, boolean showDeprecated){
	    // this() runs first, so the defaults and resetLayout apply before the two flags are
	    // overridden.
	    this();
	    this.showObjectName=showObjectName;
	    this.showDeprecated = showDeprecated;
	}
    public PayrollContentProvider() {
        this.dataSource = null;
        project=null;
        this.showObjectName = true;
        this.showDeprecated = false;
        this.showParentType = false;
        // Leaves diffFilterFlag at ALL_FILES and layout at NO_GROUPING.
        this.resetLayout();
	}
    /**
     * The input is saved before clearInput nulls dataSource. That null is what stops
     * internalSetInput's identity check from short-circuiting, so the tree is rebuilt and
     * listeners are notified again.
     */
    public void refresh(){
        Object input = dataSource;
        clearInput();
        setInput(input);
    }
    /**
     * Only the current input object gets the root's children; any other object gets an empty
     * array.
     */
    public Object[] getElements(Object inputElement) {
        if (inputElement == this.dataSource){
            return rootNode.getChildren();
        }
        else return new Object[0];
    }
    public void dispose () {
        propertyChangeListeners.clear();
    }
	/**
	 * The old input is ignored; the whole tree is rebuilt from the new one.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	    setInput(newInput);
	}
	/**
	* Sets the new input and, if it is not null, notifies the property 
	* listeners. Nothing is rebuilt when the input is unchanged.
	*/
	public void setInput(Object newInput) {
	    internalSetInput(newInput);
		if (newInput != null){
		    firePropertyChange(PROPERTY_INPUT);
		}
	}
    /**
     * Listeners are not notified here, and project keeps its value.
     */
    public void clearInput() {
        rootNode.clear();
        this.dataSource = null;
    }    
    /**
     * Branches are tested in order, so an input matching several types takes the first one.
     * WageType, IConfiguration and non-empty InfoType inputs also force deprecated children to be
     * shown. An InfoType with no children, an unknown input, or a failure in the Java branches
     * returns null, which leaves the tree empty.
     */
    protected Collection getRootChildren(){
	   if (dataSource instanceof WageType){
            // A fresh ArrayList is returned so that internalSetInput can append diff additions
            // without modifying the input's own map.
            Collection children = new ArrayList(((WageType)dataSource).getChildrenMap().values());
            forceShowDeprecated=true;
            return children;
        }
        else if (dataSource instanceof InfoType){
            if (!((InfoType)dataSource).getChildrenMap().isEmpty()){
                Collection children = new ArrayList(((InfoType)dataSource).getChildrenMap().values());
                forceShowDeprecated=true;
                return children;
            }   
            else return null;
        }
        else if (dataSource instanceof IConfiguration){
            Collection children = new ArrayList(((IConfiguration)dataSource).getChildrenMap().values());
            forceShowDeprecated=true;
            return children;
        }
	   else if (dataSource instanceof IElement) {
		    return new ArrayList(((IElement)dataSource).getChildrenMap().values());
		}
	    else if (dataSource instanceof Collection){
	        return new ArrayList((Collection)dataSource);
	    }
	    else if (dataSource instanceof IJavaProject){
	        try {
                Collection result = new ArrayList(8);
                // Reads the payroll nature as a PayrollProject and builds eight PackageNodes,
                // indexed 0 through 7. A CoreException yields null.
                PayrollProject prj = (PayrollProject) ((IJavaProject) dataSource).getProject().getNature ("com.sap.rnz.payrollconfigurator.payrollnature");
                for (int i=0;i<=7;i++){
                    result.add(new PackageNode(prj,i));
                }
                return result;
            } catch (CoreException e) {
                return null;
            }
	    }
	    else if (dataSource instanceof IJavaModel) {
		    try {
                return Arrays.asList(((IJavaModel)dataSource).getChildren());
            } catch (JavaModelException e) {
                return null;
            }
		}
	    else if (dataSource instanceof Map){
	        // For a Map input, the keys become root children. addElement's String branch then
	        // expects each key's value to be a Map and adds that inner map's values under a folder
	        // named by the key.
	        return (Collection)((Map)dataSource).keySet();
	    }
	    else return null;
	    
	}
    private void internalSetInput(Object newInput) {
        // Setting the same object again does nothing. refresh relies on clearInput to break this
        // identity match.
        if(this.dataSource==newInput) return;
        rootNode.clear();
        this.dataSource=newInput;
        // Reset before getRootChildren, which may raise it to true for the inputs it recognises.
        this.forceShowDeprecated =showDeprecated;
        if (newInput==null) return;
        Collection children = getRootChildren();
        if (children!=null && !children.isEmpty())
        {
            // The project for the whole tree is taken from the first child only: from a Java
            // element's project, from the project of an adapted IResource, or from PayrollProject
            // for a ResourceEnvironment.
            Object firstChild = children.iterator().next();
            if (firstChild instanceof IJavaElement){
                project = ((IJavaElement)firstChild).getJavaProject().getProject();
            }
            else if (firstChild instanceof IAdaptable){
                IResource rsrc = (IResource)((IAdaptable)firstChild).getAdapter(IResource.class);
                if (rsrc!=null)
                project = rsrc.getProject();
            }
            else if (firstChild instanceof ResourceEnvironment)
            {
                project = PayrollProject.getProject((ResourceEnvironment)firstChild);            
            }
            // Lightweight resource inputs also show elements that DiffUtils reports as additions,
            // appended after the input's own children.
            if (this.dataSource instanceof ILightWeightResourceElement){
                Collection additions = DiffUtils.getAdditions((ILightWeightJavaElement)dataSource);
                if (additions!=null){
                	children.addAll(additions);
                }
            }
	            IProgressService progressService = PlatformUI.getWorkbench().getProgressService();
	            
	            try {
	                // Any exception from the progress run is only logged, so a failure midway
	                // leaves a partly built tree.
	                progressService.busyCursorWhile(new AddElementsWithProgress(children));
	            }
	            catch (Exception e){
	                PayrollconfiguratorPlugin.log(e);
	            }
	        }
		else
		{
		    return;
		}
    }
    /**
     * Delegates the lookup to the root node.
     */
    public Object getNode(Object value) {
        return this.rootNode.get(value);
    }
    /**
     * Returns null rather than an empty array for objects that are neither the input nor a tree
     * node.
     */
    public Object[] getChildren(Object parentElement) {
        if (parentElement==this.dataSource){
            return rootNode.getChildren();
        }
        else if (parentElement instanceof PayrollTreeNode){
            return ((PayrollTreeNode)parentElement).getChildren();
        }
	    return null;
    }
    public Object getParent(Object element) {
	    if (element instanceof PayrollTreeNode){
            return ((PayrollTreeNode)element).getParent();
        }
	    return null;
    }
    public boolean hasChildren(Object element) {
	    if (element instanceof PayrollTreeNode){
            return ((PayrollTreeNode)element).hasChildren();
        }
	    return false;
    }
    
	public boolean isShowDeprecated() {
        return showDeprecated;
    }
    
    /**
     * This takes effect only on the next rebuild, because internalSetInput copies it into
     * forceShowDeprecated; nothing is refreshed here.
     */
    public void setShowDeprecated(boolean value) {
        this.showDeprecated = value;
    }
    
    public int getLayout() {
        return layout;
    }
    
    /**
     * Always rebuilds, even when the value is unchanged.
     */
    public void setLayout(int value) {
        this.layout=value;
        refresh();
    }
    
    public int getDiffFilterFlag() {
        return this.diffFilterFlag;
    }
    
    /**
     * Rebuilds only when the mask actually changes.
     */
    public void setDiffFilterFlag(int value) {
        if (diffFilterFlag!=value){
	        this.diffFilterFlag=value;
	        refresh();
        }
    }
    
    // Maps the diff type to a filter flag; additions and deletions are swapped.
    protected int getResourceDiffFlag(IResource rsrc){
	    switch (DiffUtils.getDiffType(rsrc,project)){
		    case 1: return DELETION;
		    case 2: return ADDITION;
		    case 3: return CHANGE;
		    default: return ALL_FILES;
		}
	}
    
    /**
     * Uses the same mapping as getResourceDiffFlag. An unrecognised diff type gives ALL_FILES (0),
     * which ANDs to zero against any active mask, so addElement skips that element whenever
     * filtering is on.
     */
    protected int getJavaElementDiffFlag(IJavaElement je){
	    switch (DiffUtils.getDiffType(je,project)){
		    case 1: return DELETION;
		    case 2: return ADDITION;
		    case 3: return CHANGE;
		    default: return ALL_FILES;
		}
	}
    
    /**
     * Takes effect only on the next rebuild.
     */
    public void setShowObjectName(boolean value) {
        showObjectName = value;
    }
    
    public void addPropertyListener(IPropertyListener l) {
        propertyChangeListeners.add(l);
    }
    
    /**
     * Iterates over a snapshot array of listeners. A listener that throws anything is removed, and
     * the remaining listeners are still notified.
     */
    protected void firePropertyChange(int propertyId) {
        Object[] array = propertyChangeListeners.getListeners();
        for (int i =0;i<array.length;i++){
            IPropertyListener l = (IPropertyListener)array[i];
            try {
	            l.propertyChanged(this,propertyId);
            }
            
            catch (Throwable e){
	            	propertyChangeListeners.remove(l);
            }
        }
    }
    
    public void removePropertyListener(IPropertyListener l) {
        propertyChangeListeners.remove(l);
    }
    
	/**
	 * Clears the tree but keeps dataSource, so a later setInput with the same object returns early
	 * and the tree stays empty until refresh is called.
	 */
	public void resetLayout() {
	    diffFilterFlag=ALL_FILES;
        layout=NO_GROUPING;
        rootNode.clear();
    }
    
	public boolean isShowParentType() {
        return showParentType;
    }
    
    /**
     * Takes effect only on the next rebuild.
     */
    public void setShowParentType(boolean showParentType) {
        this.showParentType = showParentType;
    }
    
    public void addPackage(PayrollTreeNode parent, PackageNode node) {
        parent.add(node);
    }
    
    /**
     * Projects without the payroll nature, or whose name cannot be parsed into a
     * PayrollProjectName, are skipped; only the parse failure and CoreException are logged.
     */
    public void addProject(PayrollTreeNode parent, IJavaProject prj) {
        try {
            if (!prj.getProject().hasNature("com.sap.rnz.payrollconfigurator.payrollnature")) return;
        } catch (CoreException e) {
            PayrollconfiguratorPlugin.log(e);
            return;
        }
        
        String name = prj.getProject().getName();
        
        PayrollProjectName prName = null;
        try {
            prName = new PayrollProjectName(name);
        } catch (ToolsException ex) {
            PayrollconfiguratorPlugin.log(ex);
            return;
        }
        
        PayrollTreeNode parentNode;
        // Each layout builds a three-level path from parts of the project name, reusing an
        // existing node at each level before adding a new one. For example, under GROUP_BY_COUNTRY
        // two projects with the same country and system but different clients share one country
        // node and one system node, and end up under two client nodes.
        if (getLayout()==GROUP_BY_COUNTRY){
        	PayrollTreeNode groupNode = (PayrollTreeNode)parent.get(prName.getCountry());
        	if (groupNode==null)
        	    groupNode= parent.add(prName.getCountry());
        	PayrollTreeNode subGroupNode = (PayrollTreeNode)groupNode.get(prName.getSystem());
        	if (subGroupNode==null)
        	    subGroupNode = groupNode.add(prName.getSystem());
        	parentNode = (PayrollTreeNode)subGroupNode.get(prName.getClient());
        	if (parentNode==null)
        	    parentNode = subGroupNode.add(prName.getClient());
        }
        else if (getLayout()==GROUP_BY_INSTANCE){
        	PayrollTreeNode groupNode = (PayrollTreeNode)parent.get(prName.getSystem());
        	if (groupNode==null)
        	    groupNode= parent.add(prName.getSystem());
        	PayrollTreeNode subGroupNode = (PayrollTreeNode)groupNode.get(prName.getClient());
        	if (subGroupNode==null)
        	    subGroupNode = groupNode.add(prName.getClient());
        	parentNode = (PayrollTreeNode)subGroupNode.get(prName.getCountry());
        	if (parentNode==null)
        	    parentNode = subGroupNode.add(prName.getCountry());
        }
        else if (getLayout()==GROUP_BY_DATE){
        	PayrollTreeNode groupNode = (PayrollTreeNode)parent.get(prName.getReadableDate());
        	if (groupNode==null)
        	    groupNode= parent.add(prName.getReadableDate());
        	PayrollTreeNode subGroupNode = (PayrollTreeNode)groupNode.get(prName.getCountry());
        	if (subGroupNode==null)
        	    subGroupNode = groupNode.add(prName.getCountry());
        	parentNode = (PayrollTreeNode)subGroupNode.get(prName.getSystem());
        	if (parentNode==null)
        	    parentNode = subGroupNode.add(prName.getSystem());
        }
        else parentNode = parent; 
       // The project is added as a leaf under the deepest group node, or directly under parent for
       // other layouts.
       parentNode.addLeaf(prj);
       
    }
    
    /**
     * One group node is created per processing class. Its reference points at the referenced
     * element of the first value that creates the group. Later values with the same class are
     * added under the existing group.
     */
    public void addProcessingClassValue(PayrollTreeNode parentNode, ProcessingClassValue pcv) {
        PayrollTreeNode groupNode = (PayrollTreeNode)parentNode.get(pcv.getProcessingClass());
        if (groupNode==null){
            IReference ref= ElementFactory.getReference(pcv.getProcessingClass());
            ref.setReferencedElement(pcv.getReferencedElement());
            groupNode = parentNode.add(pcv.getProcessingClass(),ref);
        }
        PayrollTreeNode node = groupNode.add(pcv);
        node.setProject(project);
    }
    
    /**
     * Uses the same grouping as addProcessingClassValue, keyed by evaluation class.
     */
    public void addEvaluationClassValue(PayrollTreeNode parentNode, EvaluationClassValue ecv) {
        PayrollTreeNode groupNode = (PayrollTreeNode)parentNode.get(ecv.getEvaluationClass());
        if (groupNode==null){
            IReference ref= ElementFactory.getReference(ecv.getEvaluationClass());
            ref.setReferencedElement(ecv.getReferencedElement());
            groupNode = parentNode.add(ecv.getEvaluationClass(),ref);
        }
        PayrollTreeNode node = groupNode.add(ecv);
        node.setProject(project);
    }
    /**
     * With showParentType, the owning WageType is resolved from the base's compilation unit and a
     * node for it is created once, then reused for later bases of the same wage type. The cast
     * requires that element to be a WageType.
     */
    private void addValuationBase(PayrollTreeNode packageNode,ValuationBase base){
        PayrollTreeNode groupNode=packageNode;
        if (this.showParentType){
            WageType wt = (WageType)ElementFactory.getElement(base.getCompilationUnit());
            groupNode = (PayrollTreeNode)packageNode.get(wt);
            if (groupNode==null){
                IReference ref = ElementFactory.getReference(wt);
                ref.setReferencedElement(base.getReferencedElement());
                groupNode=packageNode.add(wt,ref);
            }
        }
        PayrollTreeNode node = groupNode.add(base);
        node.setProject(project);
    }
    /**
     * Follows the same nesting rules as addValuationBase, for average bases.
     */
    private void addAverageBase(PayrollTreeNode packageNode,AverageBase base){
        PayrollTreeNode groupNode=packageNode;
        if (this.showParentType){
            WageType wt = (WageType)ElementFactory.getElement(base.getCompilationUnit());
            groupNode = (PayrollTreeNode)packageNode.get(wt);
            if (groupNode==null){
                IReference ref = ElementFactory.getReference(wt);
                ref.setReferencedElement(base.getReferencedElement());
                groupNode=packageNode.add(wt,ref);
            }
        }
        PayrollTreeNode node = groupNode.add(base);
        node.setProject(project);
    }
    public void addWageType(PayrollTreeNode parentNode, WageType wt) {
        PayrollTreeNode node = parentNode.add(wt);
        node.setProject(project);
    }
    /**
     * With showParentType, the posting itself is not added. Instead, the FIPosting resolved from
     * the parent of its Java type goes through addConfiguration. Otherwise the posting is added
     * and its children are passed to addElement as one collection.
     */
    public void addPosting(PayrollTreeNode packageNode, Posting posting) {
        PayrollTreeNode groupNode = packageNode;
        
        if (this.showParentType){
            FIPosting posting1 = (FIPosting)ElementFactory.getElement(posting.getJavaType().getParent());
            
            addConfiguration(packageNode,posting1);
            
        }
        else {
            PayrollTreeNode node = groupNode.add(posting);
            node.setProject(project);
            addElement(node,posting.getChildrenMap().values());
        }
    }
    /**
     * Adds each child of the function directly, without the type conversion, diff filter or
     * deprecation checks that addElement applies.
     */
    public void addFunction(PayrollTreeNode parentNode, Function f) {
        for(Iterator iterator=f.getChildrenMap().values().iterator();iterator.hasNext();){
            IElement child = (IElement) iterator.next();
            PayrollTreeNode node = parentNode.add(child);
            node.setProject(project);
        }
    }
    public void addInfoType(PayrollTreeNode parentNode, InfoType el) {
        PayrollTreeNode node = parentNode.add(el);
        node.setProject(project);
    }
    
    /**
     * Both addArray and addCollection route every item through addElement, so all of its filters
     * apply per item.
     */
    public void addArray(PayrollTreeNode parentNode, Object[] children) {
        for (int i=0;i<children.length;i++){
            addElement(parentNode,children[i]);
        }
    }
    public void addCollection(PayrollTreeNode parentNode, Collection col) {
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            addElement(parentNode,iter.next());
        }
    }
    
    /**
     * When the left side is a configuration and a right side exists, the configuration differences
     * become children of the descriptor node. A PayrollToolsException is printed and leaves the
     * node without children.
     */
    public void addDiffDescriptor(PayrollTreeNode parentNode, DiffDescriptor diffDesc) {
        PayrollTreeNode node = parentNode.add(diffDesc);
        node.setProject(project);
        if (diffDesc.left instanceof IConfiguration) {
            IConfiguration config = (IConfiguration)diffDesc.left;
            if (diffDesc.right != null) {
                try {
                    addCollection(node,config.getDiffs((IConfiguration)diffDesc.right));
                  } catch (PayrollToolsException e) {
                    e.printStackTrace();
                  }                
            }
        }
    }
    
    /**
     * With showParentType and showObjectName both on, the path is object-name folder, then owning
     * element, then configuration type, then configuration. Each level reuses an existing node
     * when one is present.
     */
    public void addConfiguration(PayrollTreeNode parentNode, IConfiguration configuration) {
        PayrollTreeNode groupNode = parentNode;
        if (this.showParentType){
            IElement parent = ElementFactory.getElement(configuration.getCompilationUnit());
            if (showObjectName && parent.getObjectName()!=null){
                groupNode = (PayrollTreeNode)parentNode.get(parent.getObjectName());
                if (groupNode==null){
                    parentNode=parentNode.add(parent.getObjectName());
                }
                else parentNode=groupNode;
            }
            groupNode = (PayrollTreeNode)parentNode.get(parent);
            if (groupNode==null){
                IReference ref = ElementFactory.getReference(parent);
                ref.setReferencedElement(configuration.getReferencedElement());
                parentNode=parentNode.add(parent,ref);
            }
            else parentNode=groupNode;
            // From here on, the owning element's node is the default container when showObjectName
            // is off.
            groupNode=parentNode;
            
        }
        if (showObjectName ){
            groupNode = (PayrollTreeNode)parentNode.get(configuration.getConfigurationType());
            // The owner's diff descriptors for this configuration type are added only when the
            // type group is first created, so they appear once per group.
            if (groupNode==null){
                groupNode = parentNode.add(configuration.getConfigurationType());
                IConfigurablePayrollElement owner = configuration.getOwner();
                List<DiffDescriptor> list = owner.getDiffs(configuration.getConfigurationType());
                if (list!=null && !list.isEmpty()){
                    addCollection(groupNode,list);
                }
            }
        }
        PayrollTreeNode node = groupNode.add(configuration);
        node.setProject(project);
        
        // Children are expanded only in the flat view; with showParentType the configuration node
        // stays a leaf.
        if (!this.showParentType){
            addElement(node,configuration.getChildrenMap().values());
        }

    }
    /**
     * The first branches handle containers and structural objects and return at once. A
     * ResourceEnvironment is converted to its element and continues. Next comes the diff filter,
     * then resolution to an IElement, then the deprecation check, the configuration handling and
     * the type-specific add methods.
     */
    public void addElement(PayrollTreeNode parentNode, Object obj) {
        final IProject mainProject = DiffUtils.getMainProject();
        
        IElement el=null;
        
        if ( obj instanceof IJavaProject){
            addProject(parentNode,(IJavaProject)obj);
            return;
        }
        else if (obj instanceof Collection){
            addCollection(parentNode,(Collection)obj);
            return;
        }
        else if (obj instanceof String){
            PayrollTreeNode folder = parentNode.add((String)obj);
            // A String is a map key only when the input is a Map. The value for that key must
            // itself be a Map, and that inner map's values fill the folder.
            if (this.dataSource instanceof Map){
                Collection coll = ((Map)((Map)this.dataSource).get(obj)).values();
                addCollection(folder,coll);
            }
            return;
        }
        
        else if (obj instanceof PackageNode){
            addPackage(parentNode, (PackageNode) obj);
            return;
        }
        else if (obj instanceof ResourceEnvironment){
            obj = ElementFactory.getElement((ResourceEnvironment)obj);
        }
        // The diff filter applies only when a mask is set and the object is not a configuration.
        // It tests the adapted IResource and falls back to the adapted IJavaElement when there is
        // no resource.
        if (this.diffFilterFlag!=ALL_FILES && !(obj instanceof IConfiguration) && obj instanceof IAdaptable){
            IResource rsrc = (IResource)((IAdaptable)obj).getAdapter(IResource.class);
            if (rsrc!=null){
                if ((getResourceDiffFlag(rsrc)&diffFilterFlag)==0) return;
            }
            else {
                IJavaElement je = (IJavaElement)((IAdaptable)obj).getAdapter(IJavaElement.class);
                if ((getJavaElementDiffFlag(je)&diffFilterFlag)==0) return;
            }
        }
        
        if (obj instanceof IElement){
            el = (IElement)obj;
        }
        else if (obj instanceof IResource){
            el=ElementFactory.getElement(obj);
        }
        else if (obj instanceof IJavaElement){
            
            // A Java element with no model element is shown as a plain Java element instead.
            el = ElementFactory.getElement((IJavaElement)obj);
            if (el==null){
                
                addJavaElement(parentNode,(IJavaElement)obj);
                return;
            }
            else {
                // Lightweight resource elements that belong to the main project are cloned before
                // they are added. If cloning fails, the failure is logged and the original element
                // is kept.
                if (el instanceof ILightWeightResourceElement
                        && mainProject!=null && mainProject.equals(((ILightWeightResourceElement)el).getProject())){
                        	try {
                                el = (IElement) el.clone();
                            } catch (CloneNotSupportedException e) {
                                PayrollconfiguratorPlugin.log(e);
                            }
                        }
                
            }
        }
        else if (obj instanceof DiffDescriptor) {
            addDiffDescriptor(parentNode,(DiffDescriptor)obj);
            return;
        }
        else return;
        
        if (el==null) return;
        
        if (el instanceof Operation || el instanceof Function) return;
        // Deprecated elements are skipped unless the input or an earlier configuration in this
        // build has forced them to be shown.
        if (!forceShowDeprecated && el.isDeprecated()) return;
        
        if (obj instanceof IConfiguration){
            // Setting this also affects all elements added afterwards in the same build, not only
            // this configuration's children.
            forceShowDeprecated=true;
            addConfiguration(parentNode,(IConfiguration)obj);
            return;
        }
        else if (el instanceof IConfigurablePayrollElement
         && obj instanceof IJavaElement)
        {
            // A configurable element reached through a Java element is shown as its configuration,
            // looked up by the element's handle identifier. When none is found, it falls through
            // to normal handling.
            IConfiguration config = ((IConfigurablePayrollElement)el).getConfiguration(((IJavaElement)obj).getHandleIdentifier());
            if (config!=null) {
                addConfiguration(parentNode,config);
                return;
            }
        }
        PayrollTreeNode packageNode = parentNode;
        if (showObjectName && el.getObjectName()!=null ){
            packageNode = (PayrollTreeNode)parentNode.get(el.getObjectName());
            if (packageNode==null){
                packageNode=parentNode.add(el.getObjectName());
            }
        }
        if (el instanceof WageType){
            addWageType(packageNode,(WageType)el);
        }
        else if (el instanceof Posting){
            addPosting(packageNode,(Posting)el);
        }
        else if (el instanceof AverageBase){
            addAverageBase(packageNode,(AverageBase)el);
        }
        else if (el instanceof ValuationBase){
            addValuationBase(packageNode,(ValuationBase)el);
        }
        else if (el instanceof ProcessingClassValue){
            addProcessingClassValue(packageNode,(ProcessingClassValue)el);
        }
        else if (el instanceof InfoType){
	        addInfoType(packageNode,(InfoType)el);
	    }
	    else if (el instanceof EvaluationClassValue){
	        addEvaluationClassValue(packageNode,(EvaluationClassValue)el);
        }
	    else if (el instanceof Function){
	         return;
	    }
	    
	    else if (el instanceof ILightWeightJavaTypeElement){
	    		addJavaType(packageNode,(ILightWeightJavaTypeElement)el);
		}
	    else if (el instanceof Operation){
	        return;
	    }
	    else {
	        // The duplicate check looks at parentNode. When there is no duplicate, the element is
	        // added under packageNode.
	        if (parentNode.get(el)==null){
	            PayrollTreeNode node = packageNode.add(el);
	            node.setProject(project);
	        }
	    }
	}
    /**
     * The node is added only if the underlying Java element exists. Its children then pass one by
     * one through addElement.
     */
    public void addJavaType(PayrollTreeNode parentNode, ILightWeightJavaTypeElement element) {
        if (!element.getJavaElement().exists()){
            return;
        }
        PayrollTreeNode node = parentNode.add(element);
        node.setProject(project);
        addArray(node, element.getChildrenMap().values().toArray());
    }
    public void addJavaElement(PayrollTreeNode parentNode, IJavaElement element) {
        if (!element.exists()){
            return;
        }
        PayrollTreeNode node = parentNode.add(element);
        node.setProject(project);
        // For a type, each child element goes back through addElement. That call may map it to a
        // model element or return here through addJavaElement. A JavaModelException is printed and
        // leaves the type node without children.
        if (element.getElementType()==IJavaElement.TYPE){
            IType type = (IType)element;
            try {
                addArray(node,type.getChildren());
            } catch (JavaModelException e) {
                e.printStackTrace();
            }
        }
    }
}
