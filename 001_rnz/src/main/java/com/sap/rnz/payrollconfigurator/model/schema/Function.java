/*
 * Models a payroll schema function, backed by a field or method in one of three schema source
 * files, and finds the payroll elements it uses by parsing that method's body. registerModel maps
 * the three file names to this class in ElementFactory. getChildrenMap parses the compilation
 * unit, caching the AST in a static table shared by every instance, then scans the matching
 * method's local variable declarations for known elements. refresh clears that shared table, and
 * calculateReferences adds the children it finds to the references.
 */
package com.sap.rnz.payrollconfigurator.model.schema;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.graphics.Image;

public class Function extends PayrollElement
{

	/**
	 * Maps a compilation unit's handle identifier to its parsed AST, so functions in the same file
	 * share one parse until any instance calls refresh.
	 */
	private final static Hashtable compilationUnits = new Hashtable(); 
	
	public final static String COMMON_FILE_NAME = "CommonSchema.java";
	public final static String INTERNATIONAL_FILE_NAME = "BaseSchema.java";
	public final static String COUNTRY_FILE_NAME = "Schema.java";
	
	
	public static void registerModel()
	{
		ElementFactory.registerFactory(Function.COMMON_FILE_NAME, Function.class);
		ElementFactory.registerFactory(Function.INTERNATIONAL_FILE_NAME, Function.class);
		ElementFactory.registerFactory(Function.COUNTRY_FILE_NAME, Function.class);
	}


	public void calculateReferences()
	{
		// Recomputes only when references are stale, then appends every child from getChildrenMap
		// to what the superclass collected.
		if (!validReferences)
		{
			super.calculateReferences();
			references.addAll(getChildrenMap().values());
		}
	}

	/**
	 * Signature.getQualifier drops the text after the last dot, so "CommonSchema.java" yields
	 * "CommonSchema"; a name matches if it contains any of the three qualifiers as a substring.
	 */
	public static final boolean isFunction(String pFullyQualifiedName)
	{
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(Function.COMMON_FILE_NAME)) != -1) return true;
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(Function.COUNTRY_FILE_NAME)) != -1) return true;
		if (pFullyQualifiedName.indexOf(Signature.getQualifier(Function.INTERNATIONAL_FILE_NAME)) != -1) return true;
		return false;
	}

	public String getPackageName()
	{
		return "function";
	}

	public String getId()
	{
		// The id is filled in lazily from the Java element's simple name, and getName falls back
		// to it.
		if (id == null)
			id = getJavaElement().getElementName();
		return id;
	}

	public boolean isInternational()
	{
		// Unlike isFunction, these compare the resource's file name exactly.
		return getJavaElement().getResource().getName().equals("BaseSchema.java");
	}

	public boolean isCountrySpecific()
	{
		return getJavaElement().getResource().getName().equals("Schema.java");
	}

	public boolean isCountryIndependent()
	{
		return getJavaElement().getResource().getName().equals("CommonSchema.java");
	}
	public String getName()
	{
		if (name == null)
			name = getId();
		return name;
	}
	public void setJavaElement(IJavaElement pElement) throws Exception
	{
		// Any element that is neither a field nor a method throws before the superclass setter
		// runs.
		if	(
				(pElement.getElementType() == IJavaElement.FIELD) ||
				(pElement.getElementType() == IJavaElement.METHOD)
			)
			super.setJavaElement(pElement);
		else
			throw new Exception("Invalid Java Element :" + pElement.toString());
	}
	
	
	public Object[] getChildren() {
		return null;
	}
	
	public void refresh()
	{
		super.refresh();
		compilationUnits.clear();
	}
	
	public Map getChildrenMap()
	{
		// A non-empty map is treated as already computed; an empty one is rebuilt on each call,
		// reusing the cached AST.
		if (children.size() == 0) 
		{
			CompilationUnit cu = (CompilationUnit) compilationUnits.get(this.getCompilationUnit().getHandleIdentifier());
			if (cu == null)
			{
				cu = PayrollconfiguratorPlugin.getDefault().createAST(getCompilationUnit(),null);
				compilationUnits.put(this.getCompilationUnit().getHandleIdentifier(),cu);
			}
				
			if (cu.types().size()==0) return children;
			
			// Only the first top-level type in the unit is searched.
			TypeDeclaration t = (TypeDeclaration) cu.types().toArray()[0];
			MethodDeclaration[] m = t.getMethods();
			MethodDeclaration declaration = null;
			for (int i = 0; i < m.length; i++) 
			{
				// Matching is by simple name, so with overloads only the first method of that name
				// is used.
				if (m[i].getName().toString().equals(this.getJavaElement().getElementName()))
				{
					declaration = m[i];
					break;
				}
			}
			// When no method shares the element's name, as for a field, the map stays empty.
			if (declaration == null) return children;
			
			List statements = declaration.getBody().statements();
			Iterator iter = statements.iterator();
			while (iter.hasNext()) 
			{
				Object element = iter.next();
				if (element instanceof VariableDeclarationStatement)
				{
					VariableDeclarationStatement varDecl = (VariableDeclarationStatement) element;
					// The declared type is tried first; children are keyed by handle identifier,
					// so repeated declarations of one element collapse to one entry.
					IElement el = ElementFactory.getElement(getPayrollProject().getJavaProject(),varDecl.getType().toString());
					if (el instanceof ILightWeightJavaElement) 
						children.put(((ILightWeightJavaElement) el).getJavaElement().getHandleIdentifier(),el);
					else
					{
						List f = varDecl.fragments();
						Iterator iterator = f.iterator();
						while (iterator.hasNext()) 
						{
							VariableDeclarationFragment frag = (VariableDeclarationFragment) iterator.next();
							Expression initializer = frag.getInitializer();
							// locals declared without an initializer have nothing to inspect
							if (initializer != null && initializer.getNodeType()==org.eclipse.jdt.core.dom.ASTNode.CLASS_INSTANCE_CREATION)
							{
								ClassInstanceCreation classIntance = (ClassInstanceCreation)initializer;
								// Falls back to the instantiated class, e.g. for "Foo x = new
								// Bar()" where Foo is not an element, Bar is looked up.
								el = ElementFactory.getElement(getPayrollProject().getJavaProject(),classIntance.getName().getFullyQualifiedName());
								if (el instanceof ILightWeightJavaElement) 
									children.put(((ILightWeightJavaElement) el).getJavaElement().getHandleIdentifier(),el);
							}
							
						}
					}
				}
			}
		}
		return children;		
	}
	
	
	public Image getImage() {
		return JavaUI.getSharedImages().getImage(ISharedImages.IMG_FIELD_PUBLIC);
	}
	
	public int getResourceType() {
		return -1;
	}


}
