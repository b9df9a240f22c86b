/*
 * Registers this model with ElementFactory under the Integer key 7 and supplies the workbench's
 * shared elements icon; names, ids and children come from PayrollElement.
 */
package com.sap.rnz.payrollconfigurator.model.symbolicaccount;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import java.util.TreeMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class SymbolicAccount extends PayrollElement
{
   public static final String SUPERCLASS = "SymbolicAccount";

   public static void registerModel()
   {
      // The key is an Integer, unlike the string keys used for value fields, wage-type fields and
      // the Tables.java file.
      ElementFactory.registerFactory(new Integer(7), SymbolicAccount.class);
   }
   
   TreeMap mychildren = null;

   
	public Image getImage() {
		return PlatformUI.getWorkbench().getSharedImages().getImage(
				"IMG_OBJ_ELEMENTS");
	}
}
