/*
 * Wraps an Eclipse JDT Java element as a model element, caching the element, its compilation unit,
 * primary type, package name and Javadoc, each worked out the first time it is asked for.
 * getJavaElement is the root of that chain: it builds the element from the resource, and the
 * compilation unit, primary type and package name are derived from it in turn. refresh clears
 * these caches so the next access computes them again. calculateReferences runs a background Job
 * that searches the element's project, plus the main project when one is set, for references,
 * fills the references collection and fires a property change. equals, compareTo and hashCode are
 * all based on the JDT handle identifier.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.ui.JavadocContentAccess;

/**
 * Abstract implementation for java Lightweight Elements.
 */
public abstract class LightWeightJavaElement extends LightWeightResourceElement
implements ILightWeightJavaElement {
	/**
	 * Ancestor compilation unit of the Java element; null means not resolved yet.
	 */
	protected ICompilationUnit compilationUnit = null;
	protected String documentation = null;
	protected IJavaElement javaElement = null;
	protected String packageName = null;
	/**
	 * Type in the compilation unit named after its file; see getPrimaryType.
	 */
	protected IType primaryType = null;
	/**
	 * Main project in effect when references were last computed successfully; calculateReferences
	 * compares it with the current main project to detect stale references.
	 */
	protected IProject referencesMainProject = null;
	/**
	 * Search job reused across calls; built on the first calculateReferences and dropped by
	 * refresh.
	 */
	private Job referenceJob = null;

	/**
	 * Constructor for LightWeightJavaElement.
	 */
	public LightWeightJavaElement()
	{
		super();
	}
	
	/**
	 * @see com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement#getId()
	 */
	public String getId(){
		if (id == null) {
			// Computed once from the handle identifier, the same string that equals, compareTo and
			// hashCode use.
			id = getJavaElement().getHandleIdentifier();
		}
		return id;
	}
	
	/**
	 * Clears all cached values of this element.
	 */
	public void refresh(){
		super.refresh();
		compilationUnit = null;
		documentation = null;
		javaElement = null;
		packageName = null;
		primaryType = null;
		referencesMainProject = null;
		// With referenceJob reset, the next calculateReferences builds a new job that captures the
		// main project current at that time.
		referenceJob = null;
	}

	/**
	 * Two elements are equal if their java handle identifiers are equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof LightWeightJavaElement) {
			// Equality goes through compareTo, so two wrapper instances for the same handle
			// identifier are equal, which matches hashCode.
			if (compareTo((LightWeightJavaElement) obj) == 0) {
				return true;
			};
		}
		return false;
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IElement#getAdapter(Class)
	 */
	public Object getAdapter(Class adapter) {
		// This check runs first, so asking for an interface this object already implements, such
		// as ILightWeightJavaElement, returns this rather than a JDT object.
		if (adapter.isInstance(this)) {
			return this;
		}
		if (adapter.equals(IJavaElement.class)) {
			return getJavaElement();
		}
		if (adapter.equals(ICompilationUnit.class)) {
			return getCompilationUnit();
		}
		if (adapter.equals(IType.class)){
			return getPrimaryType();
		}
		return super.getAdapter(adapter);
	}

	public Map<String,IElement> getChildrenMap() {
		// The scan runs only while the map is empty, so a type with no qualifying children is
		// scanned again on every call.
		if (children.size() == 0) {
			IJavaElement[] javaChildren;
			try {
				javaChildren = getPrimaryType().getChildren();
				for (int i=0;i<javaChildren.length;i++){
					IJavaElement je = javaChildren[i];
					String varName = je.getElementName();
					// Skips a member named "id" and all constructors. Keys are simple names, so
					// overloaded methods overwrite each other and only the last one put survives;
					// for example, a constructor, field id, and methods calc(int) and calc() leave
					// a single "calc" entry.
					if (!varName.equals("id") && !(je.getElementType() == IJavaElement.METHOD && ((IMethod)je).isConstructor())) {
						children.put(varName,ElementFactory.getElement(je));
					}
				}
			} catch (Exception e) {
				// Any failure, including a null primary type, is logged and the map is returned as
				// filled so far.
				Logger.getDefault().error((String) null, e);
			}
		}
		return children;
	}
	
	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IElement#getAttribute(String)
	 */
	public Object getAttribute(String attrName) {
		if (attrName != null){
			// Only "name" is supported; null or any other name yields null.
			if (attrName.equals("name")){
				return getJavaElement().getElementName();
			}
		}
		return null;
	}

	/**
	 * Returns the compilation unit that contains the java element.
	 */
	public ICompilationUnit getCompilationUnit() {
		if (compilationUnit == null){
			// Null when the element has no compilation unit ancestor.
			compilationUnit = ((ICompilationUnit)getJavaElement().getAncestor(IJavaElement.COMPILATION_UNIT));
		}
		return compilationUnit;
	}

	/**
	 * This function returns the JavaDoc of this element as HTML text.<br>
	 * If the JavaDoc contains "@deprecated", this element gets deprecated.
	 * Without a member, the element name is returned.
	 */
	public String getDocumentation() {
		if (documentation == null) {
			try {
				IMember member = null;
				// Members use their own Javadoc; other elements, such as a compilation unit, fall
				// back to the primary type.
				if (getJavaElement() instanceof IMember) {
					member = (IMember) getJavaElement();
				} else {
					member = getPrimaryType();
				}
				if (member != null) {
					// The true flag lets Javadoc inherited from overridden members be used when
					// the member has none of its own.
					Reader in = JavadocContentAccess.getHTMLContentReader(member,true);
					if (in != null) {
						BufferedReader reader = new BufferedReader(in);
						StringBuffer buf = new StringBuffer();
						String templine = null;
						try {
							while ((templine = reader.readLine()) != null) {
								// readLine drops line terminators, so the HTML lines are joined
								// with no separator.
								buf.append(templine);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						documentation = buf.toString();
					}
					// A null reader leaves documentation null, so the lookup is tried again on the
					// next call. Deprecation is found by a plain substring search of the HTML.
					if (documentation != null) {
						if (documentation.indexOf("@deprecated") != -1){
							deprecate();
						}
					}
				} else {
					documentation = getJavaElement().getElementName();
				}
			} catch (Exception e) {
				// On any failure the element name is cached instead, so the lookup is not retried
				// until refresh.
				documentation = getJavaElement().getElementName();
			}
		}
		return documentation;
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement#getFullyQualifiedName()
	 */
	public String getFullyQualifiedName() {
		// Types and compilation units give the primary type's name; fields append their own name,
		// so field BASE in com.x.Rates gives "com.x.Rates.BASE". Methods and other kinds give
		// null.
		if (getJavaElement().getElementType() == IJavaElement.TYPE || getJavaElement().getElementType() == IJavaElement.COMPILATION_UNIT){
			return getPrimaryType().getFullyQualifiedName();
		} else
		if (getJavaElement().getElementType() == IJavaElement.FIELD){
			return new StringBuilder(getPrimaryType().getFullyQualifiedName()).append('.').append(((IField) getJavaElement()).getElementName()).toString();
		}
		return null;
	}

	/**
	 * This function returns the corresponding Eclipse IJavaElement.
	 * @return Eclipse IJavaElement
	 */
	public IJavaElement getJavaElement() {
		if (javaElement == null) {
			if (resource == null){
				// The resource is derived from javaElement when possible, and that is null here,
				// so the resource must already be set on the superclass.
				getResource();
			}
			try {
				// JavaCore.create returns null for a resource that is not Java, which
				// setJavaElement rejects; the exception is swallowed and null is returned.
				setJavaElement(JavaCore.create(resource));
			} catch (Exception e) {
			}
		}
		return javaElement;
	}

	public String getPackageName() {
		if (packageName == null) {
			IType type = getPrimaryType();
			if (type != null) {
				// If there is no primary type this stays null and is retried on the next call.
				packageName = type.getPackageFragment().getElementName();
			}
		}
		return packageName;
	}

	/**
	 * This function returns the complete Java type of this LightWeightJavaElement.
	 * @return IType type
	 */
	public IType getPrimaryType() {
		if (primaryType == null) {
			ICompilationUnit cu = getCompilationUnit();
			if (cu != null) {
				// getQualifier strips the last dot segment, so "Rates.java" becomes "Rates". JDT
				// returns a handle whether or not such a type exists.
				primaryType = cu.getType(Signature.getQualifier(cu.getElementName()));
			}
		}
		return primaryType;
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.internal.ReferenceableElement#calculateReferences()
	 */
	public void calculateReferences() {
		//References are invalid when a different main project is set.
		final IProject mainPrj = DiffUtils.getMainProject();
		// A changed main project marks the references stale; with no main project set, the flag is
		// left as it is.
		if (mainPrj != null && !mainPrj.equals(referencesMainProject)){
			validReferences = false;
		}
		if (referenceJob == null){
			// The job is built only once, and its mainPrj is fixed to the value from the call that
			// created it.
			referenceJob = new Job(new StringBuilder("Calculating references for ").append(getName()).toString()){

				protected IStatus run(IProgressMonitor monitor) {
					try{
						// Cleared at the start, so readers see an empty or partial list until the
						// run finishes.
						references.clear();

						IJavaElement[] projectScope = null;
						if (mainPrj != null){
							projectScope = new IJavaElement[]{
									JavaCore.create(getProject()),
									JavaCore.create(mainPrj)
							};
						} else {
							projectScope = new IJavaElement[]{
									JavaCore.create(getProject())
							};
						}
						IJavaSearchScope scope = SearchEngine.createJavaSearchScope(projectScope);

						IJavaElement searchElement = getJavaElement();
						if (searchElement instanceof ICompilationUnit){
							// References to a compilation unit are searched through its primary
							// type.
							searchElement = getPrimaryType();
						}
						if (searchElement == null){
							return Status.CANCEL_STATUS;
						}

						SearchPattern query = SearchPattern.createPattern(searchElement, IJavaSearchConstants.REFERENCES);

						// Keeps only the first match per enclosing element, so three references
						// inside one method give one entry with the first match's offset.
						class ReferencesSearchRequestor extends SearchRequestor{
							private HashMap<Object,SearchMatch> results = new HashMap<Object,SearchMatch>();

							public void acceptSearchMatch(SearchMatch matchParam) throws CoreException {
								Object el = matchParam.getElement();
								if (!results.containsKey(el)){
									results.put(el, matchParam);
								}
							}

							public Collection getResults(){
								return results.values();
							}

						}
						ReferencesSearchRequestor requestor = new ReferencesSearchRequestor();
						SearchEngine searchEngine  = new SearchEngine();
						searchEngine.search(query, new SearchParticipant[]{SearchEngine.getDefaultSearchParticipant()}, scope, requestor, monitor);
						// A cancelled run discards all results and leaves the references invalid.
						if (monitor.isCanceled()){
							references.clear();
							validReferences = false;
							return Status.CANCEL_STATUS;
						}
						Iterator iter = requestor.getResults().iterator();
						while (iter.hasNext()){
							if (monitor.isCanceled()){
								references.clear();
								validReferences = false;
								return Status.CANCEL_STATUS;
							}
							SearchMatch searchMatch = (SearchMatch)iter.next();
							if (searchMatch.getElement() instanceof IJavaElement){
								IJavaElement element = (IJavaElement)searchMatch.getElement();
								// Matches in the element's own file are not reported as
								// references.
								if (element.getPath().equals(getPrimaryType().getPath())){
									continue;
								}
								// When no factory handles the referring file's name, the member is
								// replaced by its declaring type so the factory can build a model
								// element for it.
								if (element instanceof IMember && ElementFactory.getFactory(element.getResource().getName()) == null){
									element = ((IMember)element).getDeclaringType();
								}
								IElement matchedElement = ElementFactory.getElement(element);
								if (matchedElement != null){
									// The referring element, offset and length for this match are
									// set on a clone rather than on the element the factory
									// returned.
									IElement refElement = (IElement)matchedElement.clone();
									if (refElement != null){
										refElement.setReferencedElement((IJavaElement)searchMatch.getElement());
										refElement.setReferencedElementOffset(searchMatch.getOffset());
										refElement.setReferencedElementLength(searchMatch.getLength());
									}
									references.add(refElement);
								}
							}
						}
						validReferences = true;
						// Records the main project so later calls can tell whether the references
						// are stale.
						referencesMainProject = mainPrj;
					} catch (Exception e) {
						references.clear();
						validReferences = false;
						PayrollconfiguratorPlugin.log(e);
					}
					// Reached on success and on failure; cancelled runs return earlier without
					// firing.
					firePropertyChange(0);
					return Status.OK_STATUS;
				}

				public boolean shouldRun(){
					// A scheduled job does nothing once the references are valid, so repeated
					// calls do not repeat the search.
					return !validReferences;
				}
				public boolean shouldSchedule(){
					return super.shouldSchedule();
				}
			};
		}
		// LONG priority lets this lengthy search yield to shorter jobs.
		referenceJob.setPriority(Job.LONG);
		referenceJob.schedule();
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IElement#hashCode()
	 */
	public int hashCode() {
		if (getJavaElement() != null){
			// Falls back to the superclass hash when no Java element resolves.
			return getJavaElement().getHandleIdentifier().hashCode();
		}
		return super.hashCode();
	};

	protected void setCompilationUnit(ICompilationUnit sourceFile) throws Exception {
		compilationUnit = sourceFile;
	}

	/**
	 * This method sets the corresponding IJavaElement for this LightWeightElement.
	 * @param element IJavaElement
	 * @throws Exception
	 */
	public void setJavaElement(IJavaElement element) throws Exception {
		if (element == null){
			throw new NullPointerException();
		}
		// Setting the same instance again is a no-op and keeps the current references; a different
		// element marks them stale.
		if (element == javaElement){
			return;
		}
		javaElement = element;
		validReferences = false;
	}

	/**
	 * @see com.sap.rnz.payrollconfigurator.model.IElement#getResource()
	 */
	public IResource getResource() {
		// Fills the resource in from the Java element the first time it is needed.
		if (super.getResource() == null && javaElement != null){
			setResource(javaElement.getResource());
		}
		return super.getResource();
	}

	public IJavaProject getJavaProject() {
		return getJavaElement().getJavaProject();
	}

	/**
	 * comparing the identifier of the elements
	 */
	public int compareTo(Object el) {
		if (!(el instanceof LightWeightJavaElement)) {
			// Anything that is not a LightWeightJavaElement compares as -1; otherwise ordering is
			// that of the handle identifier strings.
			return -1;
		}
		return getJavaElement().getHandleIdentifier().compareTo(((LightWeightJavaElement)el).getJavaElement().getHandleIdentifier());
	}
}
