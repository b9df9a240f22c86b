/*
 * Models a wage type's characteristic settings as a configuration element that can be compared
 * with another instance to produce a list of differences. registerModel makes the class known to
 * ElementFactory under a wage-type key. The static fields table names each scalar setting to
 * compare, and getDiffs walks it in order. The ESG and PSA permissible entries come from nested
 * type elements, are collected lazily into sorted maps cached on the instance, and are compared as
 * whole maps before their differences are added.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jdt.core.Signature;

public class Characteristic extends ConfigurationElement {
   /**
    * Registers this class under "WageType:" followed by the JDT type signature built from the
    * simple name "Characteristic" with isResolved false, so it is an unresolved signature rather
    * than a qualified one.
    */
   public static void registerModel()
   {
      ElementFactory.registerFactory("WageType:" 
            + Signature.createTypeSignature("Characteristic", false), Characteristic.class);
   }
	/**
	 * Evaluates to "Characteristic" and is the value getConfigurationType returns.
	 */
	public static final String CONFIGURATION_TYPE = Characteristic.class.getSimpleName();
	
	public static final String ESG_PERMISSIBLE = "ESGPermissible";
	public static final String PSA_PERMISSIBLE = "PSAPermissible";

	public static final String MIN_AMOUNT = "MIN_AMOUNT"; 
	public static final String MAX_AMOUNT = "MAX_AMOUNT"; 
	public static final String DEDUCTION_WAGETYPE = "OP_INDICATOR"; 
	public static final String ADD_TO_TOTAL_AMOUNT = "ADD_TO_TOTAL_AMOUNT"; 
	public static final String INDIRECT_EVALUATION_MODULE = "INDIRECT_EVALUATION_MODULE";
	public static final String TIME_UNIT = "TIME_UNIT"; 
	public static final String INPUT_COMBINATION = "INPUT_COMBINATION";
	public static final String INPUT_COMBINATION_AMOUNT = "INPUT_COMBINATION_AMOUNT"; 
	public static final String INPUT_COMBINATION_NUMBER = "INPUT_COMBINATION_NUMBER"; 

	public static final String MODULE_SPEC = "MODULE_SPEC";
	public static final String ROUND_TYPE= "ROUND_TYPE";
	public static final String ROUND_DIVISOR= "ROUND_DIVISOR";

	public static final String BONUS_INDICATOR = "BONUS_INDICATOR";
	public static final String REDUCTION_METHOD = "REDUCTION_METHOD";
	public static final String OVERWRITE_BASIC_PAY = "OVERWRITE_BASIC_PAY"; 
	public static final String MODULE_VARIANT = "MODULE_VARIANT_VALUATION";
	public static final String MIN_NUMBER_AMOUNT = "MIN_NUMBER_AMOUNT";
	public static final String MAX_NUMBER_AMOUNT = "MAX_NUMBER_AMOUNT";
	
	/**
	 * Ties a field name used for lookup to the label shown in a diff and the value type the field
	 * holds.
	 */
	public static class CharacteristicsField
	{
		public String fname;
		public String description;
		public Class type;
		
		public CharacteristicsField(String description, String fname, Class type)
		{
			this.type = type;
			this.fname = fname;
			this.description = description;
		}
	}
	
	/**
	 * Drives getDiffs: its order is the order in which field differences are reported, and a
	 * setting is compared only if it has an entry here.
	 */
	public static final CharacteristicsField[] fields = {

		new CharacteristicsField("Deduction WT",DEDUCTION_WAGETYPE,Boolean.class),
		new CharacteristicsField("Minimum amount",MIN_AMOUNT,String.class),
		new CharacteristicsField("Maximum amount",MAX_AMOUNT,String.class),
		new CharacteristicsField("Add to total",ADD_TO_TOTAL_AMOUNT,Boolean.class),
		new CharacteristicsField("Input combination", INPUT_COMBINATION,Character.class),
		new CharacteristicsField("Amount input", INPUT_COMBINATION_AMOUNT,String.class),
		new CharacteristicsField("Number/unit input", INPUT_COMBINATION_NUMBER,String.class),
		new CharacteristicsField("Basic hours", BONUS_INDICATOR,String.class),
		new CharacteristicsField("Time Unit", TIME_UNIT,String.class),
		new CharacteristicsField("Minimum number amount",MIN_NUMBER_AMOUNT,String.class),
		new CharacteristicsField("Maximum number amount",MAX_NUMBER_AMOUNT,String.class),
		new CharacteristicsField("Indirect evaluation module", INDIRECT_EVALUATION_MODULE,String.class),
		new CharacteristicsField("Module Variant",MODULE_VARIANT, String.class),
		new CharacteristicsField("Module specification", MODULE_SPEC,String.class),
		new CharacteristicsField("Reduction method", REDUCTION_METHOD,String.class),
		new CharacteristicsField("Round type", ROUND_TYPE,String.class),
		new CharacteristicsField("Round divisor", ROUND_DIVISOR,String.class),
		new CharacteristicsField("Rewritable flag", OVERWRITE_BASIC_PAY,Boolean.class),

	};
	
	/**
	 * Both caches start null and are filled on first access by their getters; they are keyed by
	 * field name, so iteration is in sorted name order.
	 */
	SortedMap<String,IElement> esgForPrimeWT = null;
	SortedMap<String,IElement> psaForPrimeWT = null;
	
	public SortedMap<String,IElement> getPsaForPrimeWT() {
		
		// An empty map counts the same as null here, so an element with no matching entries
		// rescans its children on every call.
		if(psaForPrimeWT == null || psaForPrimeWT.isEmpty()) {
					 
			psaForPrimeWT = new TreeMap<String,IElement>();
			
			for(Object el: getChildrenMap().values())
			{
				if(!(el instanceof ILightWeightJavaTypeElement))  continue;
				ILightWeightJavaTypeElement jtElement = (ILightWeightJavaTypeElement)el;
				
				// Only a child type element named exactly PSAPermissible contributes; other type
				// children are skipped.
				if(!(jtElement.getName().equals(PSA_PERMISSIBLE))) continue;
				
				for(Object el2 : jtElement.getChildrenMap().values())
				{
					if(!(el2 instanceof ILightWeightJavaFieldElement)) continue;
					ILightWeightJavaFieldElement fld = (ILightWeightJavaFieldElement)el2;
					
					// Fields inside PSAPermissible are kept only if their names start with "PSA";
					// a repeated name replaces the earlier entry.
					if(fld.getName().startsWith("PSA"))psaForPrimeWT.put(fld.getName(), fld);
				}
			}
		}
		
		return psaForPrimeWT;
	}

	public SortedMap<String,IElement> getEsgForPrimeWT() {
					// Mirrors getPsaForPrimeWT, but reads the ESGPermissible type element and
					// keeps fields whose names start with "ESG".
					if(esgForPrimeWT == null || esgForPrimeWT.isEmpty()) {
				 
					esgForPrimeWT = new TreeMap<String,IElement>();
					for(Object el: getChildrenMap().values())
					{
						if(!(el instanceof ILightWeightJavaTypeElement))  continue;
						ILightWeightJavaTypeElement jtElement = (ILightWeightJavaTypeElement)el;
						
						if(!(jtElement.getName().equals(ESG_PERMISSIBLE))) continue;
						
						for(Object el2 : jtElement.getChildrenMap().values())
						{
							if(!(el2 instanceof ILightWeightJavaFieldElement)) continue;
							ILightWeightJavaFieldElement fld = (ILightWeightJavaFieldElement)el2;
							
							if(fld.getName().startsWith("ESG"))esgForPrimeWT.put(fld.getName(), fld);
						}
					}
					}
		
		return esgForPrimeWT;
	}


	/**
	 * Returns true when the ESG maps match and false when they differ, despite the name; a null
	 * model counts as matching.
	 */
	public boolean getEsgForPrimeWTDiff(Characteristic model) {
		
		if (model == null) return true;
			
		if(getEsgForPrimeWT() == null) return true;
			
		// Equal sizes plus every local key being present in the model means both maps hold the
		// same key set.
		if (getEsgForPrimeWT().size() == model.getEsgForPrimeWT().size())
		{
			
			for (Iterator iterator = getEsgForPrimeWT().keySet().iterator(); iterator.hasNext();) {
				
				String s = (String) iterator.next();
				
				ILightWeightJavaFieldElement fld = (ILightWeightJavaFieldElement)model.getEsgForPrimeWT().get(s);
			
				ILightWeightJavaFieldElement fld1 = (ILightWeightJavaFieldElement)getEsgForPrimeWT().get(s);
			
				if (fld == null) return false; 
			
				// Compares constants by their string forms. For example, {ESG1:"A"} against
				// {ESG1:"B"} returns false, while {ESG1:"A"} against {ESG1:"A"} returns true.
				if (!fld.getConstant().toString().equals(fld1.getConstant().toString())) return false;
			
			}
		}
		else return false;
		
		return true;
	}

	/**
	 * Same rules as getEsgForPrimeWTDiff, applied to the PSA maps: true means equal, and false is
	 * returned on a size mismatch, a missing key or a different constant string.
	 */
	public boolean getPsaForPrimeWTDiff(Characteristic model) {
		
		if (model == null) return true;
		
		if(getPsaForPrimeWT() == null) return true;
		
		
		if (getPsaForPrimeWT().size() == model.getPsaForPrimeWT().size())
		{
			for (Iterator iterator = getPsaForPrimeWT().keySet().iterator(); iterator.hasNext();) {
				
				String s = (String) iterator.next();
				
				ILightWeightJavaFieldElement fld = (ILightWeightJavaFieldElement)model.getPsaForPrimeWT().get(s);
			
				ILightWeightJavaFieldElement fld1 = (ILightWeightJavaFieldElement)getPsaForPrimeWT().get(s);
			
				if (fld == null) return false; 
			
				if (!fld.getConstant().toString().equals(fld1.getConstant().toString())) return false;
			
			}
		}
		else return false;
		
		return true;
	}

	@Override
	public List<DiffDescriptor> getDiffs(ILightWeightJavaTypeElement m1) throws PayrollToolsException {
		// Comparing with any other element type is rejected with PayrollToolsException.
		if (!(m1 instanceof Characteristic)) {
			throw new PayrollToolsException(
					"Attempt to compare characteristic to "
							+ m1.getClass().getCanonicalName());
		}
		Characteristic m = (Characteristic) m1;
		if (m == null) {
			return null;
		}
 
		List<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();
		String location = this.getClass().getSimpleName();
		// For each entry where getFieldDiff returns false, a descriptor records this element's
		// value first and the other element's value second, labelled with the field description.
		for(CharacteristicsField fld : fields){
			if(!getFieldDiff(m, fld.fname)){
				 DiffDescriptor diff =new DiffDescriptor(location, fld.description, getValue(fld.fname), m.getValue(fld.fname));
				// Tags the difference with the JDT handle identifier of this side's field.
				diff.elementId = getField(fld.fname).getJavaElement().getHandleIdentifier();
				 diffs.add(diff);
			}
		}
		
		
		
		// Map-level differences are computed by getClassDiffs only when the quick equality check
		// fails, and PSA differences are appended before ESG ones.
		if(!getPsaForPrimeWTDiff(m)){
			diffs.addAll(getClassDiffs(getPsaForPrimeWT(), m.getPsaForPrimeWT(), location));
		}
		
		if(!getEsgForPrimeWTDiff(m)){
			diffs.addAll(getClassDiffs(getEsgForPrimeWT(), m.getEsgForPrimeWT(), location));
		}
		
		// Returns an empty list when no field or map differs.
		return diffs;
	}

   
   @Override
   public String getConfigurationType()
   {
      return CONFIGURATION_TYPE;
   }

}
