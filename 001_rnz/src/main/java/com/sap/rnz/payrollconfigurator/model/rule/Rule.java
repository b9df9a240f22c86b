/*
 * Represents a rule compilation unit in the payroll model, registered with ElementFactory under
 * two integer keys. Its entry point is doRule, whose parameter list depends on whether the
 * resource is a time-management rule. Child elements are gathered lazily by walking the unit's AST
 * with ChildrenCollector and kept in the inherited children map, keyed by JDT handle identifier.
 */
package com.sap.rnz.payrollconfigurator.model.rule;

import com.sap.rnz.payroll.code.TimeTypes;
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
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class Rule extends PayrollElement
{

	public final static String MAIN_METHOD_NAME = "doRule";
	/**
	 * These are unresolved type signatures (the Q...; form), which is how JDT records the
	 * parameter types of methods read from source.
	 */
	public final static String[] MAIN_METHOD_PARAMS = new String[]{Signature.createTypeSignature("wagetypes.EmployeeSubgroupGroup", false),Signature.createTypeSignature("wagetypes.WageType", false)};
	public final static String[] MAIN_TM_METHOD_PARAMS = new String[]{Signature.createTypeSignature("wagetypes.EmployeeSubgroupGroup", false),Signature.createTypeSignature("timetypes.TimeType", false)};
	public final static String[] MAIN_ALT_TM_METHOD_PARAMS = new String[]{Signature.createTypeSignature("wagetypes.EmployeeSubgroupGroup", false),Signature.createTypeSignature("timetypes.TimeObject", false)};


	/**
	 * Cached doRule handle, filled on the first getMainMethod call.
	 */
	private IMethod method;
	public static void registerModel()
	{
		ElementFactory.registerFactory(new Integer(1), Rule.class);
		ElementFactory.registerFactory(new Integer(8), Rule.class);
	}
	
	
	public boolean canDelete() 
	{
		ResourceEnvironment env = getResourceEnvironment();
		// Deletion needs an environment; the else pairs with the TMRULE test, so time-management
		// rules also return false.
		if (env == null)
			return false;
			if (env.getResourceType() == ResourceEnvironment.TMRULE)
				return false;
		else
			return true;
	}
	public IMethod getMainMethod()
	{
		if (method==null) 
		{
			String[] signature = MAIN_METHOD_PARAMS;
			if (getResourceType() == ResourceEnvironment.TMRULE)
			{
				// Time rules take a TimeType as their second argument when TimeTypes.ACTIVE is
				// set, and a TimeObject otherwise.
				signature = TimeTypes.ACTIVE ? MAIN_TM_METHOD_PARAMS : MAIN_ALT_TM_METHOD_PARAMS;
			}		
			method = getPrimaryType().getMethod(Rule.MAIN_METHOD_NAME, signature);
		}		
		return method;
	}
	
	
	public Object[] getChildren() {
		return null;
	}
	
	
	public Map<String, IElement> getChildrenMap()
	{
		// An empty map doubles as the not-yet-loaded flag, so a unit with no collected children is
		// parsed again on every call.
		if (children.size() == 0) 
		{
			CompilationUnit node = PayrollconfiguratorPlugin.getDefault().createAST(getCompilationUnit(),null);
			ChildrenCollector visitor = new ChildrenCollector(getCompilationUnit());
			node.accept(visitor);
			Collection childs = visitor.getChildren();
			childs.remove(this);
			Iterator iter = childs.iterator();
			while (iter.hasNext()) 
			{
				ILightWeightJavaElement el = (ILightWeightJavaElement) iter.next();
				// Entries without a Java element have no handle to key on and are skipped; equal
				// handles overwrite, so each child appears once.
				if (el.getJavaElement()!=null)
					children.put(el.getJavaElement().getHandleIdentifier(),el);
			}
		}
		return children;		
	}
	
	public Image getImage() 
	{
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_NEW_WIZARD);		
	}

}
