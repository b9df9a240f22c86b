/*
 * Models a single FI/CO posting as a Java type element whose members are named by the string
 * constants below. getMember turns the ACCOUNT member into a SymbolicAccount by parsing the text
 * of its constant expression. getDiffs compares the account name, and then every entry of the
 * fields table, against another Posting. It emits a DiffDescriptor for each mismatch, carrying the
 * Java handle identifier of the member involved.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.internal.JavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.symbolicaccount.SymbolicAccount;

import java.util.LinkedList;

import org.eclipse.jdt.core.Signature;

/**
 * Represents an FI/CO posting in the wage type model.
 */
public class Posting extends JavaTypeElement {
   /**
    * Joins "WageType:" with the unresolved JDT type signature of Posting, and registerModel uses
    * this key.
    */
   public static final String FACTORY_KEY = "WageType:" + Signature.createTypeSignature("Posting", false); //$NON-NLS-1$ //$NON-NLS-2$

   public static final String ACCOUNT = "ACCOUNT"; //$NON-NLS-1$

   public static final String SIGN = "SIGN"; //$NON-NLS-1$
   public static final String SEQUENCE_NUMBER = "SEQUENCE_NUMBER"; //$NON-NLS-1$
   public static final String IGNORE_C1_SPLITS = "IGNORE_C1_SPLITS"; //$NON-NLS-1$
   public static final String SPECIAL_POSTING = "SPECIAL_POSTING"; //$NON-NLS-1$
   public static final String EXPENDITURE_TYPE = "EXPENDITURE_TYPE"; //$NON-NLS-1$
 
   /**
    * Pairs a human-readable label with a member name. Note that the constructor takes the
    * description first and the name second.
    */
   public static class PostingField {
	   public String name, description;
	   
	   public PostingField (String description, String name) {
		   this.name = name;
		   this.description = description;
	   }
   }
   
   /**
    * These are the members getDiffs compares one by one. ACCOUNT is absent because getDiffs
    * compares it separately, by symbolic account name.
    */
   public static final PostingField[] fields = {
	      new PostingField("Sign", SIGN),  //$NON-NLS-1$
	      new PostingField("Sequence number", SEQUENCE_NUMBER),  //$NON-NLS-1$
	      new PostingField("Ignore splits indicator", IGNORE_C1_SPLITS), //$NON-NLS-1$
	      new PostingField("Special posting indicator", SPECIAL_POSTING), //$NON-NLS-1$
	      new PostingField("Expenditure type", EXPENDITURE_TYPE)   //$NON-NLS-1$
	   };
   /*
    * (non-Javadoc)
    * 
    * @see com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement#getMember(java.lang.String)
    */
   public ILightWeightJavaElement getMember(String name) {
      // Only ACCOUNT is converted; name must be non-null because equals is called on it.
      if (name.equals(ACCOUNT)) {
         // Return an exact match
         ILightWeightJavaElement el = super.getMember(name);
         if (el == null) {
            return null;
         }
         // A member that is already a SymbolicAccount is returned unchanged.
         if (el instanceof SymbolicAccount) {
            return el;
         }

         // Transform the Java element into a SymbolicAccount element
         // e.g. "public final String ACCOUNT 	=
         // ELEMENT.SymbolicAccounts.SymbolicAccountsCompensation._300
         // .GWI.toString()\n"
         ILightWeightJavaFieldElement fe = (ILightWeightJavaFieldElement) el;
         // A new SymbolicAccount is built on every call; the result is not cached on this posting.
         SymbolicAccount acct = new SymbolicAccount();
         // Assumes the ACCOUNT field has a constant value; the parse below works on that
         // constant's text.
         String s = fe.getConstant().toString();
         try {
			acct.setJavaElement(el.getJavaElement());
		} catch (Exception e) {
			// A failure to attach the Java element is only printed, and the account is still named
			// and returned.
			e.printStackTrace();
		}
         // Account name follows the class name prefix, e.g. "symbolicaccounts.SymbolicAccountGWI.id"
         String prefix = NameProvider.SYMBOLICACCOUNTS.getClassName();
         // The name starts right after the class-name prefix. For example, with prefix "Acct" and
         // text "pkg.AcctGWI.id", nameStart points at "G". If the prefix is absent, indexOf gives
         // -1 and the start falls one short of the prefix length.
         int nameStart = s.indexOf(prefix) + prefix.length();
         // Without a following dot, the name runs to the end of the text. In the example above it
         // ends before ".id", giving "GWI".
         int nameEnd = s.indexOf('.', nameStart);
         s = s.substring(nameStart, nameEnd < 0 ? s.length() : nameEnd);
         acct.setName(s);
         return acct;
      }
      // All other type leave alone
      return super.getMember(name);
   }

   public Posting() {
      // empty
   }

   /**
    * Register this class as a model for elements of supertype
    * WageType.Wagetype$FIPosting$Posting
    */
   public static void registerModel() {
      // Binds FACTORY_KEY to this class so the factory creates Posting models for matching
      // elements.
      ElementFactory.registerFactory(FACTORY_KEY, Posting.class);
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement#getDiffs(com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement)
    */
   public LinkedList<DiffDescriptor> getDiffs(ILightWeightJavaTypeElement other) throws PayrollToolsException {

      // Returns null rather than an empty list when there is no model; the FIPosting comparison
      // skips null results.
      if (other == null) {
         return null; // no model
      }
      if (!(other instanceof Posting)) {
         throw new PayrollToolsException("Attempt to compare postings to " + other.getClass().getCanonicalName());
      }
      Posting model = (Posting) other;

      LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();
      String location = getClass().getSimpleName();

      // The symbolic account name
      ILightWeightJavaElement acct = getMember(ACCOUNT);
      // Since other is a Posting, this also goes through the ACCOUNT conversion above.
      ILightWeightJavaElement modelAcct = other.getMember(ACCOUNT);

      // The sequence number must be a String; it only labels each diff message.
      String seqN = (String) getValue(SEQUENCE_NUMBER);
      // There are four cases: both accounts present with differing names, only this side present,
      // only the model present, and neither present. The last case records no diff, and a missing
      // side is reported as an empty string.
      if ((modelAcct != null) && (acct != null)) {
         if (!acct.getName().equals(modelAcct.getName())) {
            // --------------------------- name
            DiffDescriptor diff = new DiffDescriptor(location, "Posting " + seqN + ":" + "Symbolic account", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                  acct.getName(), modelAcct.getName());
            // Appending '^' and the member name points the diff at the ACCOUNT member inside this
            // posting's type.
            diff.elementId = getJavaElement().getHandleIdentifier() + '^' + ACCOUNT;
            diffs.add(diff);
         }
      }
      else if ((modelAcct == null) && (acct != null)) {
         // model missing
         DiffDescriptor diff = new DiffDescriptor(location, "Posting " + seqN + ":" + "Symbolic account", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               acct.getName(), ""); //$NON-NLS-1$
         diff.elementId = getJavaElement().getHandleIdentifier() + '^' + ACCOUNT;
         diffs.add(diff);

      }
      else if ((modelAcct != null) && (acct == null)) {
         // code missing
         DiffDescriptor diff = new DiffDescriptor(location, "Posting " + seqN + ":" + "Symbolic account", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               "", modelAcct.getName()); //$NON-NLS-1$
         diff.elementId = getJavaElement().getHandleIdentifier() + '^' + ACCOUNT;
         diffs.add(diff);
      }

      // The remaining posting fields
      for (PostingField fld : fields) {
		// A diff is recorded whenever getFieldDiff returns false for the field, with this
		// posting's value first and the model's value second.
		if (!this.getFieldDiff(model, fld.name)) {
			// record the differing field
			DiffDescriptor diff = new DiffDescriptor(location, "Posting " + seqN + ":" + fld.description, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.getValue(fld.name), model.getValue(fld.name));
			// Requires getField to return an element for every entry of fields, or this line
			// throws.
			diff.elementId = this.getField(fld.name).getJavaElement().getHandleIdentifier();
			diffs.add(diff);
    	  
         }
      }

      // An empty list means the two postings match in the account and in every listed field.
      return diffs;
   }
}
