/*
 * Models one String constant field of a symbolic account type. The factory maps it by a key that
 * joins the owning kind with the field's type signature. getName and getValue read the field's
 * constant value once and cache it. getSymbolicAccount resolves the declaring type back into a
 * SymbolicAccount through the same factory.
 */
package com.sap.rnz.payrollconfigurator.model.symbolicaccount;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;
import com.sap.rnz.util.Logger;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class SymbolicAccountValue extends PayrollElement
{
   public static void registerModel()
   {
      // With false (unresolved), the signature of String is "QString;", so the key is
      // "SymbolicAccount:QString;".
      ElementFactory.registerFactory("SymbolicAccount:" + Signature.createTypeSignature("String", false), SymbolicAccountValue.class);
   }

   private SymbolicAccount saccount = null;
   private String value = null;
   
	@Override
	public String getName() {
      return ((IField)getJavaElement()).getElementName() + " = " + getValue();
	}

	public String getValue()
	{
	   // The constant is read once and cached; on a JavaModelException an empty string is cached,
	   // so later calls return "" without retrying.
	   if (value == null)
	   {
	      IField field = (IField)getJavaElement();
	      try {
	         value = field.getConstant().toString(); 
	      } catch (JavaModelException e) {
	         value = "";
	      }
	   }
	   return value;
	}

	
	
	public SymbolicAccount getSymbolicAccount() {
	   if (saccount == null)
	   {
	      try {
	         // On any failure the error is logged and saccount stays null, so null is returned and
	         // the lookup runs again on the next call.
	         saccount = (SymbolicAccount)ElementFactory.getElement(getPrimaryType());
	      } catch (Exception e) {
	         Logger.getDefault().error(null, e);
	      }
	   }
	   return saccount;
	}

	@Override
	public String getObjectName() {
		return "Symbolic Account";
	}
	

	@Override
	public Object getReferencedElement() {
		// Defaults the referenced element to the field itself, so the inherited getter never sees
		// null here.
		if (referencedElement == null)
		{
			referencedElement = getJavaElement();
		}
		return super.getReferencedElement();
	}

	public Image getImage() {
		return PlatformUI.getWorkbench().getSharedImages().getImage(
				"IMG_OBJS_BKMRK_TSK");
	}

   @Override
   public int getResourceType()
   {
      return -1;
   }
}
