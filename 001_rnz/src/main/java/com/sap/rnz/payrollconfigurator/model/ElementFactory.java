/*
 * Creates IElement model objects for workspace resources, Java elements and payroll resource
 * environments by instantiating classes registered under lookup keys, and keeps them in one shared
 * soft-reference cache. Resource lookups go through the path overload, keyed by file name or
 * resource type. Java element lookups build a key from the primary type's superclass and the
 * member's type signature, then fall back to the element of the containing resource. The lazily
 * created singleton listens for post-reconcile Java changes and workspace resource changes, and
 * both listeners evict and refresh cached entries. A factory must be registered before lookups for
 * its key can succeed.
 */
package com.sap.rnz.payrollconfigurator.model;

import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.internal.Reference;
import com.sap.rnz.util.SoftHashMap;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.internal.core.JavaElement;
import org.eclipse.jdt.internal.core.SourceFieldElementInfo;

/**
 * Element factory for payroll elements.
 */
public class ElementFactory implements IElementChangedListener, IResourceChangeListener {

	/**
	 * Keys are file names or Integer resource types for resources, and superclass simple names,
	 * "Superclass:signature" strings or bare type signatures for Java members.
	 */
	private Hashtable<Object, Class> factories = new Hashtable<Object, Class>();
	private static ElementFactory instance = null;
	/**
	 * Keyed by OS path for resource elements and by handle identifier for Java elements, so one
	 * path or handle maps to one shared instance.
	 */
	Map<Object, IElement> cache;
	int cacheSize;

	static final int DEFAULT_CACHE_SIZE = 3000;

	private ElementFactory() {
		super();
		try {
			// Any failure, such as a missing property making parseInt throw, falls back to
			// DEFAULT_CACHE_SIZE.
			cacheSize = Integer.parseInt(PayrollconfiguratorPlugin.getDefault().getProperties().getProperty("cache.size"));
		} catch (Exception ex) {
			cacheSize = DEFAULT_CACHE_SIZE;
		}
		cache = Collections.synchronizedMap(new SoftHashMap(cacheSize + 1, 0.75f));
		// Reconciled edits in open editors evict stale entries through elementChanged.
		JavaCore.addElementChangedListener(this, ElementChangedEvent.POST_RECONCILE);
		PayrollconfiguratorPlugin.getWorkspace().addResourceChangeListener(this);
	}

	/**
	 * Synchronized so the listeners are registered by exactly one instance.
	 */
	public static final synchronized ElementFactory getInstance() {
		if (instance == null) {
			instance = new ElementFactory();
		}
		return instance;
	}

	/**
	 * Only IElement classes are accepted, because lookups cast new instances to IElement.
	 */
	public static final void registerFactory(Object key, Class factory) throws ClassCastException {
		if (IElement.class.isAssignableFrom(factory)) {
			if (getInstance().factories.contains(key)) {
				throw new IllegalArgumentException(key.toString() + " already registered.");
			}
			getInstance().factories.put(key, factory);
		} else {
			throw new ClassCastException();
		}
	}

	/**
	 * Takes only String keys, so factories registered under Integer resource types are reachable
	 * only through getElement(String).
	 */
	public static final Class getFactory(String key) {
		return getInstance().factories.get(key);
	}

	/**
	 * Adds a package by leading word, e.g. "WageType1000" becomes "wagetypes.WageType1000"; a name
	 * with no known prefix is returned unchanged.
	 */
	private static String guessFullyQualifiedName(String simpleName) {
		StringBuffer guessedName = new StringBuffer();
		if (simpleName.indexOf("Rule") == 0) {
			guessedName.append("payroll.rules.");
		} else if (simpleName.indexOf("Schema") == 0) {
			guessedName.append("payroll.schemas.");
		} else if (simpleName.indexOf("ProcessingClassValue") == 0) {
			guessedName.append("processingclasses.");
		} else if (simpleName.indexOf("ProcessingClass") == 0) {
			guessedName.append("processingclasses.");
		} else if (simpleName.indexOf("WageType") == 0) {
			guessedName.append("wagetypes.");
		} else if (simpleName.indexOf("InfoType") == 0) {
			guessedName.append("infotypes.");
		}
		guessedName.append(simpleName);
		return guessedName.toString();
	}

	/**
	* Returns an IELement from its name.
	*/
	public static final IElement getElement(IJavaProject project, String elementName) {
		return getElement(project, elementName, true);
	}

	/**
	* Returns an IELement from its name.
	*/
	private static final IElement getElement(IJavaProject project, String elementName, boolean accurate) {
		IElement el = null;
		try {
			// Tries the name as a type first, then as a field: "a.B.C" is read as field C of type
			// a.B.
			IJavaElement je = project.findType(elementName);
			if (je == null) {
				IType type = project.findType(Signature.getQualifier(elementName));
				if (type == null) {
					if (!accurate) {
						// Retries once with accurate set to true, so the recursion stops after one
						// guess.
						return getElement(project, guessFullyQualifiedName(elementName), true);
					}
					return null;
				} else {
					je = type.getField(Signature.getSimpleName(elementName));
				}
			}
			el = getElement(je);
		} catch (JavaModelException e) {
		}
		return el;
	}

	public static final IElement getElement(String path) {
		Object key;
		IElement el = getInstance().cache.get(path);
		if (el != null)
			return el;
		try {
			Class elClass = null;

			// The key is the last path segment, e.g. ".../rules/abc.xml" gives "abc.xml"; a path
			// without a separator is used whole.
			key = path.substring(path.lastIndexOf(File.separatorChar) + 1);
			elClass = getInstance().factories.get(key);

			if (elClass == null) {
				// A result of -1 means the path is not a payroll resource, and nothing is created.
				int resourceType = ProjectEnvironment.getResourceTypeByPath(path);
				if (resourceType == -1) {
					return null;
				}
				key = new Integer(resourceType);
				elClass = getInstance().factories.get(key);
			}

			if (elClass != null) {
				// Needs a public no-argument constructor; any failure returns null and caches
				// nothing.
				el = (IElement) elClass.newInstance();
				getInstance().cache.put(path, el);
			}
		} catch (Exception e) {
			el = null;
		}
		return el;
	}

	public static final IElement getElement(IResource resource) {
		ILightWeightResourceElement el;
		if (resource == null)
			return null;
		String path = resource.getLocation().toOSString();
		// Classes registered for paths must implement ILightWeightResourceElement, or this cast
		// throws.
		el = (ILightWeightResourceElement) getElement(path);
		if (el != null) {
			// The cached instance is shared, so the resource set by the latest caller stays on it.
			el.setResource(resource);
		}
		return el;
	}

	public static final IElement getElement(ResourceEnvironment res) {
		if (res == null) {
			return null;
		}
		// Uses the same path cache as the IResource overload, so both lookups return one instance.
		IElement el = getElement(res.getPath());

		if (el instanceof IPayrollElement) {
			((IPayrollElement)el).setResourceEnvironment(res);
		}
		return el;
	}

	public static final IElement getElement(IJavaElement javaElement) {
		IElement el = null;
		if (javaElement == null)
			return null;
		ICompilationUnit cu = null;
		// Elements outside a compilation unit fall through and return null.
		IJavaElement cuEl = javaElement.getAncestor(IJavaElement.COMPILATION_UNIT);

		if (cuEl != null) {
			cu = (ICompilationUnit) cuEl;

			// Working copies skip the cache read so that unsaved edits are resolved again.
			if (!cu.isWorkingCopy()) {
				el = getInstance().cache.get(javaElement.getHandleIdentifier());
				if (el != null)
					return el;
			}
			IResource resource = javaElement.getResource();
			if (resource == null)
				return null;
			if (javaElement.getElementType() == IJavaElement.COMPILATION_UNIT)
				return getElement(resource);

			// The primary type is named after the unit, e.g. "Foo.java" gives qualifier "Foo".
			IType type = cu.getType(Signature.getQualifier(cu.getElementName()));

			if (javaElement.getElementType() == IJavaElement.TYPE && javaElement.equals(type)) {
				return getElement(resource);
			}

			// Other kinds, such as imports or initializers, have no model element.
			if (javaElement.getElementType() != IJavaElement.FIELD && javaElement.getElementType() != IJavaElement.TYPE && javaElement.getElementType() != IJavaElement.METHOD)
				return null;

			try {
				Class elClass = null;
				if (type.getSuperclassName() != null && type.getSuperclassName().length() != 0) {
					// E.g. "extends x.WageTypeBase" gives key "WageTypeBase".
					Object key = Signature.getSimpleName(type.getSuperclassName());
					String fieldKey;

					if (javaElement.getElementType() == IJavaElement.FIELD) {
						IField field = (IField) javaElement;
						// E.g. a String field gives "WageTypeBase:QString;", which takes priority
						// over the bare superclass key.
						fieldKey = key + ":" + field.getTypeSignature();
						if (getInstance().factories.containsKey(fieldKey))
							key = fieldKey;
						else {
							JavaElement je = (JavaElement) javaElement;
							SourceFieldElementInfo info = (SourceFieldElementInfo) je.getElementInfo();

							if (info != null && info.getInitializationSource() != null) {
								// A field initialised from another constant resolves to that constant's element
								String initialization = new String(info.getInitializationSource());
								// For an initializer "Other.FOO" the qualifier "Other" is resolved
								// against this type's imports, and the first package/type pair is
								// used.
								String qualifier = Signature.getQualifier(initialization);
								String resolvedType[][] = type.resolveType(qualifier);

								if (resolvedType != null && resolvedType.length > 0) {
									IType refType = type.getJavaProject().findType(resolvedType[0][0], resolvedType[0][1]);
									field = refType.getField(Signature.getSimpleName(initialization));
									if (field != null) {
										// Pointing at another type's "id" constant stands for that
										// whole type.
										if (field.getElementName().equals("id"))
											el = getElement(field.getDeclaringType());
										else
											el = getElement(field);
										if (el == null)
											return null;
										// Cloned so that the target's cached instance is left
										// unchanged, while the copy records this field as the
										// referrer and is cached under this field's handle.
										el = (IElement) el.clone();
										((ILightWeightJavaElement) el).setReferencedElement(javaElement);
										getInstance().cache.put(javaElement.getHandleIdentifier(), el);
										return el;
									}
								} else
									key = field.getTypeSignature();
							} else
								key = field.getTypeSignature();
						}
					} else if (!javaElement.equals(type) && javaElement.getElementType() == IJavaElement.TYPE) {
						// Nested or secondary types try "Superclass:QName;", then the key built
						// from their own superclass, then that superclass signature alone, or
						// "QObject;" when they have none.
						fieldKey = key + ":" + Signature.createTypeSignature(javaElement.getElementName(), false);
						if (getInstance().factories.containsKey(fieldKey))
							key = fieldKey;
						else {
							String superClassName = ((IType) javaElement).getSuperclassName();

							if (superClassName != null) {
								fieldKey = key + ":" + Signature.createTypeSignature(superClassName, false);
								if (getInstance().factories.containsKey(fieldKey))
									key = fieldKey;
								else
									key = Signature.createTypeSignature(superClassName, false);
							} else
								key = Signature.createTypeSignature("Object", false);
						}
					}

					// If the primary type has no superclass this step is skipped and elClass stays
					// null.
					elClass = getInstance().factories.get(key);
				}
				if (elClass != null) {
					el = (IElement) elClass.newInstance();
				} else {
					// With no factory, the element of the containing resource is used as the
					// fallback.
					IElement parentElement = getElement(resource);
					if (parentElement instanceof IConfigurablePayrollElement) {
						IJavaElement parent = javaElement.getParent();

						// Walks up to the nearest enclosing type and returns the resource element
						// itself if it holds a configuration for any ancestor handle on the way.
						while (parent.getElementType() != IJavaElement.TYPE) {
							if (((IConfigurablePayrollElement) parentElement).getConfiguration(parent.getHandleIdentifier()) != null) {
								return parentElement;
							}
							parent = parent.getParent();
						}
					}
					if (parentElement != null) {
						// Passing an IElement returns it unchanged, so this creates a fresh
						// instance of the resource element's own class.
						elClass = getElement(parentElement).getClass();
						el = (IPayrollElement) elClass.newInstance();
					} else if (javaElement.getElementType() == IJavaElement.FIELD) {
						IField tmpField = (IField) javaElement;
						String key = tmpField.getTypeSignature();

						elClass = getInstance().factories.get(key);
						if (elClass != null) {
							el = (IElement) elClass.newInstance();
						}
					}
				}
				// Only lightweight Java elements are bound to the Java element and cached; any
				// other result is returned without caching.
				if (el instanceof ILightWeightJavaElement) {
					((ILightWeightJavaElement) el).setJavaElement(javaElement);
					getInstance().cache.put(javaElement.getHandleIdentifier(), el);
				}
			} catch (Exception e) {
				// Any failure, including an unexpected cast, yields null.
				el = null;
			}
		}
		return el;
	}

	public static void flush() {
		// Clears entries without calling refresh on them.
		getInstance().cache.clear();
	}

	/**
	 * Resources, Java elements and resource environments are checked in that order; an IElement is
	 * returned as is.
	 */
	public static IElement getElement(Object obj) {
		if (obj instanceof IResource) {
			return getElement((IResource) obj);
		} else if (obj instanceof IJavaElement) {
			return getElement((IJavaElement) obj);
		} else if (obj instanceof ResourceEnvironment) {
			return getElement((ResourceEnvironment) obj);
		} else if (obj instanceof IElement) {
			return (IElement)obj;
		}
		return null;
	}

	public static IReference getReference(Object obj) {
		// The reference keeps both the resolved element, which may be null, and the original
		// object.
		IReference ref = new Reference(getElement(obj));
		ref.setReferencedElement(obj);
		return ref;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.IElementChangedListener#elementChanged(org.eclipse.jdt.core.ElementChangedEvent)
	 */
	public void elementChanged(ElementChangedEvent event) {
		IJavaElement je = event.getDelta().getElement();
		if (je != null) {
			// Removes both the path entry and the handle entry, refreshing each removed element so
			// that current holders reload it.
			IPayrollElement el = (IPayrollElement) cache.remove(je.getResource().getLocation().toOSString());
			if (el != null)
				el.refresh();
			el = (IPayrollElement) cache.remove(je.getHandleIdentifier());
			if (el != null)
				el.refresh();
		} else
			System.out.println("ElementFactory.elementChanged :" + event.toString());
	}
	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta d = event.getDelta();
		if (d != null) {
			try {
				d.accept(new IResourceDeltaVisitor() {
					public boolean visit(IResourceDelta delta) throws CoreException {
						IResource res = delta.getResource();
						if (res != null) {
							// Resources without a local location are skipped together with their
							// children.
							if ( res.getLocation() == null ) return false;
							// A payroll resource is evicted by path and its children are not
							// visited.
							if (ProjectEnvironment
								.getResourceTypeByPath(res.getLocation().toOSString()) != -1) {
								IPayrollElement el =
									(IPayrollElement) cache.remove(
										res.getLocation().toOSString());
								if (el != null)
									el.refresh();
								return false;
							}
						}
						// Other resources, such as folders, are descended into to reach payroll
						// files below them.
						return true;
					}
				});
			} catch (CoreException e) {
				PayrollconfiguratorPlugin.log(e);
			}
		}
	}

}
