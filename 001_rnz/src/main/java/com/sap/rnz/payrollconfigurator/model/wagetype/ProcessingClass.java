package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Represents a processing class in the wage type model
 */
public class ProcessingClass extends PayrollElement {
   public static final String    SUPERCLASS   = "ProcessingClass"; //$NON-NLS-1$
   public static final String    PACKAGE      = "processingclasses";  //$NON-NLS-1$
   /**
    * Register this class as a model for elements of category 3
    */
   public static void registerModel() {
      ElementFactory.registerFactory(new Integer(3), ProcessingClass.class);
   }

   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement#canDelete()
    */
   public boolean canDelete() {
      if (getId().charAt(0) == '9') {
         return true;
      }
      return false;
   }
 
   /**
    * Add an attribute field to its java type
    */
   public void addProcessingClassValue(char value) throws JavaModelException {
      IType javaType = getPrimaryType();
      StringBuffer sb = new StringBuffer();
      sb.append("\tpublic final static char Value"); //$NON-NLS-1$
      sb.append(Util.normalizeJavaName(String.valueOf(value)));
      sb.append(" = '"); //$NON-NLS-1$
      sb.append(value);
      sb.append("';\n"); //$NON-NLS-1$
      javaType.createField(sb.toString(), null, false, null);
      children.clear();
   }   
   
   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.JavaElement#getImage()
    */
   public Image getImage() {
      return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_ELEMENTS");
   }
   
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof ProcessingClass) {
			return getId().equals(((ProcessingClass) obj).getId());
		}
		return false;
	}

}
