/*
 * Models a wage type's valuation base as a Java type whose child members NAME, TYPE and PERCENT
 * give the referenced wage type, the valuation type and the percentage. The id, display name,
 * percentage and valuation type are each read lazily and then cached. The display name joins the
 * wage type's name with the type, the percentage and the documentation. Static tables turn the
 * BASIS, FIRST and SECOND indices into an internal name and a description.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Valuation base of a wage type
 */
public class ValuationBase extends PayrollElement {
   /**
    * Register this class as a model for elements of supertype
    * WageType.WageType$Valuationbase
    */
   public static void registerModel() {
      // Joins "WageType:" with the unresolved JDT type signature of ValuationBase to form the
      // factory key.
      ElementFactory.registerFactory("WageType:" + Signature.createTypeSignature("ValuationBase", false), //$NON-NLS-1$ //$NON-NLS-2$
         ValuationBase.class);
   }

   public static final String NAME = "NAME"; //$NON-NLS-1$

   public static final String TYPE = "TYPE"; //$NON-NLS-1$

   public static final String PERCENT = "PERCENT"; //$NON-NLS-1$

   /**
    * -1 marks a percentage not yet read; without a PERCENT constant it stays -1 and is looked up
    * again on each call.
    */
   private double             percent = -1;

   private String             valuationType;

   /**
    * valuationName and valuationDescription are indexed by BASIS, FIRST and SECOND, so the two
    * tables must stay aligned. Any other index throws ArrayIndexOutOfBoundsException.
    */
   private static final String[] valuationName = {
      "GVALA", //$NON-NLS-1$
      "PZALA", //$NON-NLS-1$
      "FZALA" //$NON-NLS-1$
   };
   private static final String[] valuationDescription = {
	      "Basis wage type", //$NON-NLS-1$
	      "First derived wage type", //$NON-NLS-1$
	      "Second derived wage type" //$NON-NLS-1$
	   };

   public static final int BASIS = 0;
   public static final int FIRST = 1;
   public static final int SECOND = 2;
   
   public static final String getValuationName(int which) {
      return valuationName[which];
   }

   public static final String getValuationDescription(int which) {
      return valuationDescription[which];
   }

   /*
    * @see IElement#getId()
    */
   public String getId() {
      // The id is the Java element's simple name, read once and cached.
      if (id == null) {
         id = getJavaElement().getElementName();
      }
      return id;
   }

   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.PayrollElement#getName()
    */
   public String getName() {
      if (name == null) {
         String doc = getDocumentation();
         StringBuffer sb = new StringBuffer();
         // Requires a NAME child that is a WageType, and non-null documentation (trimmed below).
         WageType wt = getWageType();
         sb.append(wt.getName());
         String type = getValuationType();
         // Skips the type and percentage when the type is the two-character text of two double
         // quotes. For wage type "X", type "T", percent 50.0 and doc " base ", the name is "X - T
         // - 50.0% (base)".
         if (!"\"\"".equals(type)) { //$NON-NLS-1$
            sb.append(" - "); //$NON-NLS-1$
            sb.append(type);
            sb.append(" - "); //$NON-NLS-1$
            sb.append(getValuationPercent());
            sb.append("%"); //$NON-NLS-1$
         }
         sb.append(" ("); //$NON-NLS-1$
         sb.append(doc.trim());
         sb.append(")"); //$NON-NLS-1$
         name = sb.toString();
      }
      return name;
   }

   /**
    * @return Returns the valuation percentage
    */
   public double getValuationPercent() {
      // Reads the PERCENT field's constant, which must be a Double when present.
      if (percent == -1) {
         ILightWeightJavaFieldElement je = (ILightWeightJavaFieldElement)getChildrenMap()
               .get(PERCENT);
         if (je != null) {
            Double dbl = (Double)je.getConstant();
            if (dbl != null) {
               percent = dbl.doubleValue();
            }
         }
      }
      return percent;
   }

   /**
    * @return the valuation type
    */
   public String getValuationType() {
      if (valuationType == null) {
         IElement child = getChildrenMap()
               .get(TYPE);
         // A field child supplies its String constant; any other element supplies its id instead.
         if (child instanceof ILightWeightJavaFieldElement) {
            ILightWeightJavaFieldElement je = (ILightWeightJavaFieldElement)getChildrenMap()
                  .get(TYPE);
            if (je != null) {
               valuationType = (String)je.getConstant();
            }
         }
         else if (child != null) {
            valuationType = child.getId();
         }
      }
      return valuationType;
   }

   /**
    * @return Returns the wage type.
    */
   public WageType getWageType() {
      // Returns null when there is no NAME child; the cast assumes that child is a WageType.
      return (WageType)getChildrenMap().get(NAME);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement#getPrimaryType()
    */
   public IType getPrimaryType() {
      // The valuation base's Java element is itself the type, so it is returned directly.
      return (IType) super.getJavaElement();
   }

   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.JavaElement#getImage()
    */
   public Image getImage() {
      return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_UP");
   }

   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement#getResourceType()
    */
   public int getResourceType() {
      return -1;
   }
   
   /*
    * @see com.sap.rnz.payrollconfigurator.model.IElement#delete()
    */
   public void delete() throws CoreException {
      ((IMember)getJavaElement()).delete(true, null);
   }
   
	/**
	 * @see com.sap.rnz.payrollconfigurator.model.internal.PayrollElement#getAdapter(java.lang.Class)
	 */
	public Object getAdapter(Class adapter) {
		// Answers null for IResource so no workspace resource is offered; every other adapter goes
		// to the superclass.
		if (IResource.class.equals(adapter)) {
			return null; // no resource adapter for a valuation base
		}
		return super.getAdapter(adapter);
	}

   /**
    * Equal when the percentages, the valuation types and the wage types all match. The other
    * object's type and wage type must be non-null here.
    */
   public boolean equals(Object obj) {
      if ((obj == null) || !(obj instanceof ValuationBase)) {
         return false;
      }
      ValuationBase model = (ValuationBase) obj;
      
      if (model.getValuationPercent() != this.getValuationPercent()) {
         return false;
      }
      if (!model.getValuationType().equals(this.getValuationType())) {
         return false;
      }
      if (!model.getWageType().equals(this.getWageType())) {
         return false;
      }

      return true;
   }
}
