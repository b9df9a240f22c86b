/*
 * Represents a schema compilation unit in the payroll model, registered with ElementFactory under
 * two integer keys, whose entry point is a parameterless doSchema method. Child elements are
 * collected lazily from the unit's AST with ChildrenCollector and stored by handle identifier.
 */
package com.sap.rnz.payrollconfigurator.model.schema;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.internal.ChildrenCollector;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class Schema extends PayrollElement
{
	public final static String MAIN_METHOD_NAME = "doSchema";
	public final static String[] MAIN_METHOD_PARAMS = new String[]{};
	/**
	 * Cached doSchema handle, looked up on the first getMainMethod call.
	 */
	private IMethod method;
	
	public static void registerModel()
	{
		ElementFactory.registerFactory(new Integer(2), Schema.class);
		ElementFactory.registerFactory(new Integer(9), Schema.class);
	}
	public IMethod getMainMethod()
	{
		if (method==null) 
			method = getPrimaryType().getMethod(Schema.MAIN_METHOD_NAME, Schema.MAIN_METHOD_PARAMS);
		return method;
	}

	public Object[] getChildren() {
		return null;
	}
	
	public Map<String, IElement> getChildrenMap()
	{
		if (children.size() == 0) 
		{
			CompilationUnit node = PayrollconfiguratorPlugin.getDefault().createAST(getCompilationUnit(),null);
			// Parsing can yield null; the still-empty map is then returned and the next call tries
			// again.
			if (node == null) return this.children;
			ChildrenCollector visitor = new ChildrenCollector(getCompilationUnit());
			node.accept(visitor);
			Collection childs = visitor.getChildren();
			// The collector may report the schema itself, so it is removed to keep it out of its
			// own children.
			childs.remove(this);
			Iterator iter = childs.iterator();
			while (iter.hasNext()) 
			{
				ILightWeightJavaElement el = (ILightWeightJavaElement) iter.next();
				if (el.getJavaElement()!=null)
					children.put(el.getJavaElement().getHandleIdentifier(),el);
			}
		}
		return children;		
	}
	public boolean canDelete() 
	{
		ResourceEnvironment env = getResourceEnvironment();
		// Deletion needs an environment; the else pairs with the TMSCHEMA test, so time-management
		// schemas also return false.
		if (env == null)
			return false;
			if (env.getResourceType() == ResourceEnvironment.TMSCHEMA)
				return false;
		else
			return true;
	}
	
	public Image getImage() {
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_DEF_VIEW);
	}
	
}
