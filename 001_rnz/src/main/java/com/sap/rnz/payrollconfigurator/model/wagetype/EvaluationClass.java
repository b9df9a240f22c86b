/*
 * Models an evaluation class, registered with ElementFactory under the Integer key 4. canDelete
 * always returns false. addValue writes a new char constant into the primary type's source and
 * then clears the cached children. Two instances are equal when their ids match.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class EvaluationClass extends PayrollElement
{
   public static final String SUPERCLASS = "EvaluationClass";

   public static void registerModel()
   {
      ElementFactory.registerFactory(new Integer(4), EvaluationClass.class);
   }
   
   @Override
   public boolean canDelete()
   {
      return false;
   }

	public void addValue(char value)
		throws
			JavaModelException
	{
		IType javaType = getPrimaryType();
		StringBuffer sb = new StringBuffer();
		// For value 'A' the source is "\tpublic final static char Value" + normalizeJavaName("A")
		// + " = 'A';\n".
		sb.append(
			"\tpublic final static char Value"
				+ Util.normalizeJavaName(String.valueOf(value))
				+ " = '")
			.append(value)
			.append("';\n");
		// With force false, JDT throws JavaModelException if a field of that name already exists.
		// The children are then not cleared.
		javaType.createField(sb.toString(), null, false, null);
		// Force a reload of the children list
		children.clear();
	}
	
	public Image getImage() {
		return PlatformUI.getWorkbench().getSharedImages().getImage(
				"IMG_OBJ_ELEMENTS");
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj != null && obj instanceof EvaluationClass){
			// Equality depends only on the id, not on the values held.
			return getId().equals(((EvaluationClass)obj).getId());
		}
		return false;
	}


}
