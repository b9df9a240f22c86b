/*
 * Models one value of a processing class as a single char, backed by a Java field whose primary
 * type is the owning processing class. The owner is found through ElementFactory and cached, as
 * are the display name and the char value. The three referenced-element setters update both this
 * element and the owner, so they rely on the owner lookup succeeding. Two values are equal when
 * their owners are equal and their chars match.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;
import com.sap.rnz.util.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Value of a processing class 
 */
public class ProcessingClassValue extends PayrollElement {
   /*
    * @see IElement#getReferencedElement()
    */
   public Object getReferencedElement() {
      // Defaults the referenced element to this value's own Java element before the superclass
      // reads it.
      if (referencedElement == null) {
         referencedElement = getJavaElement();
      }
      return super.getReferencedElement();
   }

   /**
    * @return Returns the abap name
    */
   public String getObjectName() {
      // Every value of one processing class reports that class's object name.
      return getProcessingClass().getObjectName();
   }

   /**
    * Register this class as a model for processing class values.
    */
   public static void registerModel() {
      // "C" is the JDT type signature of char, so the key pairs processing classes with their char
      // fields.
      ElementFactory.registerFactory(
            "ProcessingClass:C", ProcessingClassValue.class); //$NON-NLS-1$
   }
   
   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.PayrollElement#getName()
    */
   public String getName() {
      // Computed once and cached; later calls skip the documentation parsing.
      if (name == null) {
         // Combine value and documentation from class
         String doc = getDocumentation();
         if (doc != null) {
            if (isDeprecated()) {
               // remove deprecated from doc
               doc = doc.replaceAll("@deprecated", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Find index of <br> tag
            int eol = doc.indexOf("<br>"); //$NON-NLS-1$
            // The case-insensitive <HTML> position competes with <br>, and the earlier one wins.
            // For "Base<HTML>x<br>", eol is 4 and the name is "Base".
            int eol1 = doc.toUpperCase().indexOf("<HTML>"); //$NON-NLS-1$
            if (eol1 != -1) {
               if (eol == -1) {
                  eol = eol1;
               }
               else {
                  eol = Math.min(eol, eol1);
               }
            }
            // A tag at index 0 fails this test, so the whole documentation is kept with its CR and
            // LF removed.
            if (eol > 0) {
               // strip line
               name = doc.substring(0, eol).trim();
            }
            else {
               // just remove the line breaks
               name = doc.replaceAll("[\\r\\n]", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
         }
         // Without documentation, the single value character becomes the name.
         if (name == null) {
            name = String.valueOf(getValue());
         }
         else {
            // Removes bare opening and closing tags only; tags carrying attributes are left in
            // place.
            name = name.replaceAll("<\\w*>|</\\w*>", ""); //$NON-NLS-1$ //$NON-NLS-2$
         }
      }
      return name;
   }

   /**
    * @return Returns the value.
    */
   public char getValue() {
      // Char 0 marks an underived value, so a value that truly maps to char 0 would be derived
      // again on each call.
      if (value == 0) {
         IField field = (IField) getJavaElement();
         // Maps everything after the first five characters of the field name and keeps the first
         // character of the result. A name shorter than five characters, or an empty mapped
         // result, throws.
         value = Util.javaName2AbapName(field.getElementName().substring(5)).charAt(0);
      }
      return value;
   }

   /**
    * @return Returns the processing class.
    */
   public ProcessingClass getProcessingClass() {
      if (processingClass == null) {
         try {
            // The primary type of this field is expected to map to a ProcessingClass; any failure
            // is logged below and leaves null.
            processingClass = (ProcessingClass) ElementFactory.getElement(getPrimaryType());
         }
         catch (Exception e) {
            // After a logged failure the field stays null, so the lookup is retried on the next
            // call.
            Logger.getDefault().error(null, e);
         }
      }
      return processingClass;
   }

   /*
    * @see java.lang.Object#clone()
    */
   public Object clone() throws CloneNotSupportedException {
      // Clone this object
      ProcessingClassValue cloned = (ProcessingClassValue)super.clone();
   
      // Clone the referenced field
      cloned.processingClass = (ProcessingClass)cloned.getProcessingClass()
            .clone();
      // The copy gets its own clone of the processing class instead of sharing the original's.
      return cloned;
   }
   
   /**
    * Mirrors each referenced-element update onto the owning processing class so both point at the
    * same source range.
    */
   public void setReferencedElement(IJavaElement value) {
      super.setReferencedElement(value);
      getProcessingClass().setReferencedElement(value);
   }

   public void setReferencedElementLength(int value) {
      super.setReferencedElementLength(value);
      getProcessingClass().setReferencedElementLength(value);
   }
   
   public void setReferencedElementOffset(int value) {
      super.setReferencedElementOffset(value);
      getProcessingClass().setReferencedElementOffset(value);
   }
   
   /*
    * @see com.sap.rnz.payrollconfigurator.model.IElement#delete()
    */
   public void delete() throws CoreException {
      ((IMember)getJavaElement()).delete(true, null);
   }
   
   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.JavaElement#getImage()
    */
   public Image getImage() {
      return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_BKMRK_TSK");
   }
   
   /*
    * @see com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement#getResourceType()
    */
   public int getResourceType() {
      return -1;
   }

   /**
    * A value of 0 means the char has not been derived yet.
    */
   private char value = 0;
   private ProcessingClass processingClass;

	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof ProcessingClassValue)) {
			return false;
		}
		ProcessingClassValue model = (ProcessingClassValue) obj;
		
		if (!model.getProcessingClass().equals(this.getProcessingClass())) {
			return false;
		}
		// Compares the raw chars with ==.
		if (model.getValue() != this.getValue()) {
			return false;
		}

		return true;
	}
}
