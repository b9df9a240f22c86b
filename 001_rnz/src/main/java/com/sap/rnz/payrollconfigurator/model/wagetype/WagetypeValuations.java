/*
 * Holds one wage type's valuation data as members of a generated Java type: processing and
 * evaluation class values, cumulation wage types, average bases and valuation bases. Each category
 * is cached in a sorted map that is filled from getChildrenMap() whenever it is empty. Each add
 * method writes a new field or nested type into the underlying Java type through JDT, then clears
 * the matching cache so the next getter call rescans the children. getDiffs compares two instances
 * category by category through getClassDiffs. getClassDiffs walks two sorted maps together and
 * reports additions, deletions and value changes as DiffDescriptor entries.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class WagetypeValuations extends ConfigurationElement {

	public static final String CONFIGURATION_TYPE = WagetypeValuations.class.getSimpleName();
	
	public static void registerModel()
	{
		// The key is "WageType:" followed by the unresolved JDT type signature of Configuration,
		// which is "QConfiguration;".
		StringBuffer key = new StringBuffer(WageType.SUPERCLASS);
		key.append(':');
		key.append(Signature.createTypeSignature("Configuration", false));
		ElementFactory.registerFactory(key.toString(), WagetypeValuations.class);
	}
	
	/**
	 * An empty map counts as not yet loaded, so a category with no children is rescanned on every
	 * getter call.
	 */
	SortedMap<String, ProcessingClassValue> processingClassValues = new TreeMap<String, ProcessingClassValue>();
	SortedMap<String, WageType> cumulationWageTypes = new TreeMap<String, WageType>();
	SortedMap<String, EvaluationClassValue> evaluationClassValues = new TreeMap<String, EvaluationClassValue>();
	SortedMap<String, AverageBase> averageBases = new TreeMap<String, AverageBase>();
	SortedMap<String, ValuationBase> valuationBases = new TreeMap<String, ValuationBase>();
	
	public WagetypeValuations() {
		
	}
	
    WagetypeValuations(WageType wageType)
    {
    	super("CONFIG_99991231", wageType);
    }
    
    /**
     * Builds the configuration from an existing Java element; any exception from the superclass
     * propagates to the caller.
     */
    WagetypeValuations(WageType wageType, IJavaElement configrationElement) throws Exception {
		super(configrationElement, wageType);
	}

	public SortedMap getProcessingClassValues() {
    	if (processingClassValues.size() == 0) {
    		Iterator iter = getChildrenMap().values().iterator();
    		while (iter.hasNext()) {
    			IElement element = (IElement) iter.next();
    			if (element instanceof ProcessingClassValue) {
    				// Keyed by the fully qualified name of the child's primary type, so a later
    				// child with the same primary type replaces an earlier one.
    				processingClassValues.put(((ProcessingClassValue)element).getPrimaryType().getFullyQualifiedName(), (ProcessingClassValue)element);
    			}
    		}
    	}
    	return processingClassValues;
    }
    
    public SortedMap getEvaluationClassValues() {
		if (evaluationClassValues.size() == 0) {
			Iterator iter = getChildrenMap().values().iterator();
			while (iter.hasNext()) {
				IElement element = (IElement) iter.next();
				if (element instanceof EvaluationClassValue) {
					evaluationClassValues.put(((EvaluationClassValue)element).getPrimaryType().getFullyQualifiedName(), (EvaluationClassValue)element);
				}
			}
		}
		return evaluationClassValues;
	}

	public SortedMap getCumulationWageTypes() {
		if (cumulationWageTypes.size() == 0) {
			// Unlike the class-value maps, this map keeps the children map's own keys.
			Map childrenMap = getChildrenMap();
			Iterator iter = childrenMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				IElement element = (IElement) childrenMap.get(key);
				if (element instanceof WageType) {
					cumulationWageTypes.put(key, (WageType)element);
				}
			}
		}
		return cumulationWageTypes;
	}

	public SortedMap getAverageBases()
	{
		if (averageBases.size() == 0) {
			Map childrenMap = getChildrenMap();
			Iterator iter = childrenMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				IElement element = (IElement) childrenMap.get(key);
				if (element instanceof AverageBase) {
					averageBases.put(key, (AverageBase) element);
				}
			}
		}
		return averageBases;
	}
	
	public SortedMap getValuationBases()
	{
		if (valuationBases.size() == 0) {
			Map childrenMap = getChildrenMap();
			Iterator iter = childrenMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				IElement element = (IElement) childrenMap.get(key);
				if (element instanceof ValuationBase) {
					valuationBases.put(key, (ValuationBase) element);
				}
			}
		}
		return valuationBases;
	}
	
	/**
	 * Generates a field such as "public static final char <processing class name> = <this value's
	 * qualified name>;", so the constant refers to the value's own definition.
	 */
	public void addProcessingClassValue(ProcessingClassValue pcv) throws JavaModelException {
		IType javaType = getJavaType();
		StringBuffer sb = new StringBuffer();
		sb.append("\t\tpublic static final char ");
		sb.append(pcv.getProcessingClass().getPrimaryType().getElementName());
		sb.append(" = ");
		sb.append(pcv.getFullyQualifiedName());
		sb.append(";\n");
		// A null sibling appends the field at the end, and force false makes JDT throw
		// JavaModelException if a field with that name already exists, so a processing class can
		// be set only once.
		javaType.createField(sb.toString(), null, false, null);
		// Clearing the cache makes the next getProcessingClassValues call rebuild it from the
		// children.
		processingClassValues.clear();
	}      

	public void addAverageBase(WageType wt, double rate, double number, double amount) throws JavaModelException {
		IType javaType = getJavaType();
		StringBuffer sb = new StringBuffer();
		// The generated nested class is named Average plus the normalized wage type id, so each
		// wage type can be an average base only once per configuration.
		sb.append("\tpublic static final class Average");
		sb.append(Util.normalizeJavaName(wt.getId()));
		sb.append(" extends AverageBase {\n");
		sb.append("\t\tpublic static final String NAME = ");
		sb.append(wt.getFullyQualifiedName()); 
		sb.append(".id;\n");
		sb.append("\t\tpublic static final double NUMBER = ");
		// StringBuffer.append(double) prints values such as 1.0 or 1.0E-4, both valid Java double
		// literals.
		sb.append(number);
		sb.append(";\n");
		sb.append("\t\tpublic static final double RATE = ");
		sb.append(rate);
		sb.append(";\n");
		sb.append("\t\tpublic static final double AMOUNT = ");
		sb.append(amount);
		sb.append(";\n\t}\n");
		// With force false, adding a second average base for the same wage type fails with
		// JavaModelException.
		javaType.createType(sb.toString(), null, false, null);
		averageBases.clear();
	}

	public void addEvaluationClassValue(EvaluationClassValue ecv) throws JavaModelException {
		IType javaType = getJavaType();
		StringBuffer sb = new StringBuffer();
		sb.append("\t\tpublic static final String ");
		// Unlike processing class values, the generated constant is a String.
		sb.append(ecv.getEvaluationClass().getPrimaryType().getElementName());
		sb.append(" = ");
		sb.append(ecv.getFullyQualifiedName());
		sb.append(";\n");
		javaType.createField(sb.toString(), null, false, null);
		evaluationClassValues.clear();	
	}     

	public void addValuationBase(int which, WageType wt, String type, double percent) throws JavaModelException {
		IType javaType = getJavaType();
		StringBuffer sb = new StringBuffer();
		// The comment text and the class header are appended without a newline between them, so
		// they end up on one source line.
		sb.append("\t/** ");
		sb.append(ValuationBase.getValuationDescription(which));
		sb.append("\t */");
		sb.append("\tpublic static final class ");
		// The class name depends only on which, so each valuation slot can hold at most one base;
		// a second add for the same slot fails.
		sb.append(ValuationBase.getValuationName(which));
		sb.append(" extends ValuationBase {\n");
		sb.append("\t\tpublic static final String NAME = ");
		sb.append(wt.getFullyQualifiedName()); 
		sb.append(".id;\n");
		sb.append("\t\tpublic static final String TYPE = \"");
		sb.append(type);
		sb.append("\";\n");
		sb.append("\t\tpublic static final double PERCENT = ");
		sb.append(percent);
		sb.append(";\n\t}\n");
		javaType.createType(sb.toString(), null, false, null);
		valuationBases.clear();
	}  

	public void addCumulation(WageType wt) throws JavaModelException {
		IType javaType = getJavaType();
		StringBuffer sb = new StringBuffer();
		sb.append("\tpublic static final String KUMUL");
		// Drops the first two characters of the id, for example "XY100" gives KUMUL100; ids
		// shorter than two characters throw StringIndexOutOfBoundsException.
		sb.append(wt.getId().substring(2));
		sb.append(" = ");
		sb.append(wt.getFullyQualifiedName());
		sb.append(".id;\n");
		javaType.createField(sb.toString(), null, false, null);
		cumulationWageTypes.clear();
	}
	
	/**
	 * Merge walk over two sorted maps, where map1 is the new side and map2 the old side. Each
	 * entry is matched by a derived name, and the walk assumes each map's key order matches the
	 * order of these names. Example with names [A, C] against [A, B]: A matches and its values are
	 * compared; C is greater than B, so B is reported deleted and only map2 advances; C is then
	 * compared with an exhausted map2 and reported added; finally both sides are empty and the
	 * method returns.
	 */
	public void getClassDiffs(	LinkedList<DiffDescriptor> diffs, 
									String location,
									String objname, 
									SortedMap map1, 
									SortedMap map2)
	{
		Iterator keys1 = map1.keySet().iterator();
		Iterator keys2 = map2.keySet().iterator();
		
		// The fetch flags choose which side advances; on a mismatch only the side with the smaller
		// name moves forward.
		boolean fetch1 = true;
		boolean fetch2 = true;
		
		ILightWeightJavaElement element1 = null;
		ILightWeightJavaElement element2 = null;
		
		String name1 = null;
		String name2 = null;
		
		while (true) {
			
			if (fetch1) {
				if (keys1.hasNext()) {
					Object key = keys1.next();
					// Each map value is passed through ElementFactory.getElement before its name
					// is derived.
					element1 = (ILightWeightJavaElement) ElementFactory.getElement(map1.get(key));
					// The name is the wage type id for an average base, the element's own id for a
					// wage type, and otherwise the id of the element built from its primary type.
					if (element1 instanceof AverageBase) {
						name1 = ((AverageBase)element1).getWageType().getId();
					} else if (element1 instanceof WageType) {
						name1 = element1.getId();
					} else {
						name1 = ElementFactory.getElement(element1.getPrimaryType()).getId();
					}
				} else {
					// A null name marks an exhausted side; element1 still holds the last element
					// but is no longer used.
					name1 = null;
				}
			}
			
			if (fetch2) {
				if (keys2.hasNext()) {
					Object key = keys2.next();
					element2 = (ILightWeightJavaElement) ElementFactory.getElement(map2.get(key));
					if (element2 instanceof AverageBase) {
						name2 = ((AverageBase)element2).getWageType().getId();
					} else if (element2 instanceof WageType) {
						name2 = element2.getId();
					} else {
						name2 = ElementFactory.getElement(element2.getPrimaryType()).getId();
					}			
				} else {
					name2 = null;
				}
			}
			
			if (name1 == null && name2 == null) 
				return;
			
			int comparison = 0;
			// A null name sorts after every real name, so once one map runs out, each remaining
			// entry of the other map is reported as added or deleted.
			if (name1 == null) {
				comparison = 1;
			} else if (name2 == null) {
				comparison = -1;
			} else {
				comparison = name1.compareTo(name2);
			}
			
			String val1 = null;
			String val2 = null;

			// Equal names are compared according to element1's type, and element2 is cast to the
			// same type.
			if (comparison == 0) {
				if (element1 instanceof ProcessingClassValue) {
					ProcessingClassValue pcv1 = (ProcessingClassValue) element1;
					ProcessingClassValue pcv2 = (ProcessingClassValue) element2;
					val1 = Character.toString(pcv1.getValue());
					val2 = Character.toString(pcv2.getValue());
					// The comparison ignores case, so values 'a' and 'A' produce no diff.
					if (!val1.equalsIgnoreCase(val2)) {
						// Code 3 marks a change, 1 an addition and 2 a deletion, and the text
						// reads from the old value to the new one.
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " changed from value " + val2 + " to " + val1, location);
						Object ref = element1.getReferencedElement();
						if (ref instanceof IJavaElement)
							diff.elementId = ((IJavaElement)ref).getHandleIdentifier();
						diffs.add(diff);
					}
				} else if (element1 instanceof EvaluationClassValue) {
					EvaluationClassValue ecv1 = (EvaluationClassValue) element1;
					EvaluationClassValue ecv2 = (EvaluationClassValue) element2;
					val1 = ecv1.getValue();
					val2 = ecv2.getValue();
					if (!val1.equalsIgnoreCase(val2)) {
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " changed from value " + val2 + " to " + val1, location);
						Object ref = element1.getReferencedElement();
						if (ref instanceof IJavaElement)
							diff.elementId = ((IJavaElement)ref).getHandleIdentifier();
						diffs.add(diff);
					}
					// a missing value on either side is an error
					if (val1 == null || val2 == null)
						throw new NullPointerException();
				} else if (element1 instanceof AverageBase) {
					AverageBase av1 = (AverageBase) element1;
					AverageBase av2 = (AverageBase) element2;
					// Doubles are compared exactly, so any difference in the stored literal is
					// reported.
					if (av1.getRate() != av2.getRate()) {
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " rate changed from value " + av2.getRate() + " to " + av1.getRate(), location);
					    diff.elementId = av1.getJavaElement().getHandleIdentifier();
						diffs.add(diff);
					}
					if (av1.getAmount() != av2.getAmount()) {
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " amount changed from value " + av2.getAmount() + " to " + av1.getAmount(), location);
					    diff.elementId = av1.getJavaElement().getHandleIdentifier();
						diffs.add(diff);
					}
					if (av1.getNumber() != av2.getNumber()) {
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " number changed from value " + av2.getNumber() + " to " + av1.getNumber(), location);
					    diff.elementId = av1.getJavaElement().getHandleIdentifier();
						diffs.add(diff);
					}
				} else if (element1 instanceof ValuationBase) {
					ValuationBase vb1 = (ValuationBase) element1;
					ValuationBase vb2 = (ValuationBase) element2;
					// The wage type is compared by name, not by id.
					if (!vb1.getWageType().getName().equals(vb2.getWageType().getName())) {
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " wage type changed from " + vb2.getWageType().getName() + " to " + vb1.getWageType().getName(), location);
					    diff.elementId = vb1.getJavaElement().getHandleIdentifier();
						diffs.add(diff);
					}
					if (vb1.getValuationPercent() != vb2.getValuationPercent()) {
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " percent changed from " + vb2.getValuationPercent() + " to " + vb1.getValuationPercent(), location);
					    diff.elementId = vb1.getJavaElement().getHandleIdentifier();
						diffs.add(diff);
					}
					if (!vb1.getValuationType().equals(vb2.getValuationType())) {
						DiffDescriptor diff = new DiffDescriptor(3, objname + " " + name1 + " valuation type changed from " + vb2.getValuationType() + " to " + vb1.getValuationType(), location);
					    diff.elementId = vb1.getJavaElement().getHandleIdentifier();
						diffs.add(diff);
					}
				} else if (element1 instanceof WageType) {
				} else {
					// Any other element type reaches this check with both values still null, so it
					// throws NullPointerException.
					if (val1 == null || val2 == null)
						throw new NullPointerException();
				}
				fetch1 = true;
				fetch2 = true;
			} else if (comparison < 0) {
				DiffDescriptor diff = new DiffDescriptor(1, objname + " " + name1 + " has been added", location);
				// The diff points at the referenced Java element when there is one, otherwise at
				// the element's own Java element.
				Object ref = element1.getReferencedElement();
				if (ref instanceof IJavaElement)
					diff.elementId = ((IJavaElement)ref).getHandleIdentifier();
				else
					diff.elementId = element1.getJavaElement().getHandleIdentifier();
				diffs.add(diff);
				fetch1 = true;
				fetch2 = false;
			} else {
				// name2 comes from the old map, so an entry present only there is reported as
				// deleted.
				DiffDescriptor diff = new DiffDescriptor(2, objname + " " + name2 + " has been deleted", location);
				Object ref = element2.getReferencedElement();
				if (ref instanceof IJavaElement)
					diff.elementId = ((IJavaElement)ref).getHandleIdentifier();
				else
					diff.elementId = element2.getJavaElement().getHandleIdentifier();
				diffs.add(diff);
				
				fetch1 = false;
				fetch2 = true;
			}
		}
	}
	
	@Override
	public LinkedList<DiffDescriptor> getDiffs(ILightWeightJavaTypeElement other) throws PayrollToolsException {
		// A null argument gives null rather than an empty list.
		if (other == null) 
			return null;

		// Any argument that is not a WagetypeValuations throws PayrollToolsException.
		if (!(other instanceof WagetypeValuations))
			throw new PayrollToolsException("Attempt to compare characteristic to " + other.getClass().getCanonicalName());
		
		WagetypeValuations model = (WagetypeValuations) other;
			
		LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();
		
		String location = this.getClass().getSimpleName();
		
		// this is the new side and model the old side. Diffs are listed in this category order.
		getClassDiffs(diffs, location, "Processing Class", this.getProcessingClassValues(), model.getProcessingClassValues());
		getClassDiffs(diffs, location, "Evaluation Class", this.getEvaluationClassValues(), model.getEvaluationClassValues());
		getClassDiffs(diffs, location, "Averages Base", this.getAverageBases(), model.getAverageBases());
		getClassDiffs(diffs, location, "Valuation Base", this.getValuationBases(), model.getValuationBases());
		getClassDiffs(diffs, location, "Cumulation Wage Type", this.getCumulationWageTypes(), model.getCumulationWageTypes());
		
		return diffs;
	}
	@Override
	public String getConfigurationType() {
		// Returns the simple class name, the same string WageType passes to getCurrentConfig to
		// find this configuration.
		return CONFIGURATION_TYPE;
	}
}
