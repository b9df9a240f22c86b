/*
 * Models an average base: a type whose child fields RATE, NAME, AMOUNT and NUMBER hold percentages
 * and the wage type they apply to. The factory maps it under "WageType:" plus the signature
 * "QAverageBase;". Each getter reads its child from the children map on first use and caches the
 * result. refresh clears those caches. getName and equals build on the getters, so they load
 * values lazily as well.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.graphics.Image;

public class AverageBase extends PayrollElement {
   public static void registerModel()
   {
      ElementFactory.registerFactory("WageType:" 
            + Signature.createTypeSignature("AverageBase", false), AverageBase.class);
   }

	// properties 
	public static final String RATE = "RATE"; //$NON-NLS-1$
	public static final String NAME = "NAME"; //$NON-NLS-1$
	public static final String AMOUNT = "AMOUNT"; //$NON-NLS-1$
	public static final String NUMBER = "NUMBER"; //$NON-NLS-1$

	private WageType wageType;
	/**
	 * A value of -1 means "not loaded or absent". A stored constant of -1 therefore looks absent:
	 * it is reread on every call and left out of the name.
	 */
	private double rate = -1;
	private double number = -1;
	private double amount = -1;

	
	@Override
	public void refresh()
	{
	   super.refresh();
	   // Resets every cached child value, so the next getter call reads the children map again.
	   wageType = null;
	   rate = -1;
	   number = -1;
	   amount = -1;
	}
	

	/**
	 * @return a displayable name for this element i.e. to use in the
	 *         TreeViewer
	 */
	@Override
	public String getName() {
		// The text is cached in name, and this method never clears it. For wage type WT1 with
		// amount 50 and no number or rate, it gives "WT1 =  amount x 50.0% ". The double space
		// comes from " = " followed by " amount x ".
		if (name == null) {
			StringBuffer sb = new StringBuffer();
			WageType wt = getWageType();
			sb.append(wt.getName()); 
			sb.append(" = "); 
			double val = getAmount();
			if (val != -1) {
				sb.append((" amount x ")); 
				sb.append(val);
				sb.append("% ");
			}
			val = getNumber();
			if (val != -1) {
				sb.append((" number x ")); 
				sb.append(val);
				sb.append("% ");
			}
			val = getRate();
			if (val != -1) {
				sb.append((" rate x ")); 
				sb.append(val);
				sb.append("% ");
			}
			name = sb.toString();
		}
		return name;
	}

	public double getAmount() {
		if (amount == -1) {
			ILightWeightJavaFieldElement je = (ILightWeightJavaFieldElement) getChildrenMap().get(AMOUNT);
			if (je != null) {
				// The cast requires the constant to be a Double. A missing child or a null
				// constant leaves amount at -1. getNumber and getRate below work the same way.
				Double dbl = (Double) je.getConstant();
				if(dbl != null){
					amount = dbl.doubleValue();
				}
			}
		}
		return amount;
	}

	public double getNumber() {
		if (number == -1) {
			ILightWeightJavaFieldElement je = (ILightWeightJavaFieldElement) getChildrenMap().get(NUMBER);
			if (je != null) {
				Double dbl = (Double) je.getConstant();
				if(dbl != null){
					number = dbl.doubleValue();
				}
			}
		}
		return number;
	}

	public double getRate() {
		if (rate == -1) {
			ILightWeightJavaFieldElement je = (ILightWeightJavaFieldElement) getChildrenMap().get(RATE);
			if (je != null) {
				Double dbl = (Double) je.getConstant();
				if(dbl != null){
					rate = dbl.doubleValue();
				}
			}
		}
		return rate;
	}
	
	public WageType getWageType()
	{
	   if (wageType == null)
	   {
	      // The wage type is the child stored under NAME. A null result is not cached, so the
	      // lookup repeats.
	      wageType = (WageType)getChildrenMap().get(NAME);
	   }
	   return wageType;
	}

	@Override
	public IType getPrimaryType() {
		// The element's own Java element is taken as the type, by casting it to IType.
		return (IType)super.getJavaElement();
	}
	

	public Image getImage() {
		return JavaUI.getSharedImages().getImage(
				"org.eclipse.jdt.ui.jar_lsrc_obj.gif");
	}

   @Override
   public int getResourceType()
   {
      return -1;
   }

	@Override
	public void delete() throws CoreException {
	      ((IMember)getJavaElement()).delete(true, null);
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		// Refuses to adapt to IResource by returning null; every other adapter request goes to the
		// superclass.
		if (IResource.class.equals(adapter)) {
			return null;
		}
		return super.getAdapter(adapter);
	}
	
  	@Override
  	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AverageBase)) {
			return false;
		}

		AverageBase model = (AverageBase) obj;
 
		// Two bases are equal when all three percentages match and their wage types have the same
		// id. Each comparison loads values lazily through the getters.
		if (getAmount() != model.getAmount()) {
			return false;
		}
		if (getNumber() != model.getNumber()) {
			return false;
		}
		if (getRate() != model.getRate()) {
			return false;
		}
		if (!getWageType().getId().equals(model.getWageType().getId())) {
			return false;
		}
  
		return true;
  	}
  	
}
