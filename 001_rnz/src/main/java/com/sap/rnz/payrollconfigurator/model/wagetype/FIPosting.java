package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.Signature;

/**
 * Holds a set of FI/CO postings for a wage type.
 */
public class FIPosting extends ConfigurationElement {

	/**
	 * Register this class as a model for elements of supertype WageType.Wagetype$FIPosting
	 */
	public static void registerModel() {
		ElementFactory.registerFactory("WageType" + ":" + Signature.createTypeSignature("FIPosting", false), //$NON-NLS-1$ //$NON-NLS-2$
				FIPosting.class);
	}

	SortedMap<String, Posting> postings = new TreeMap<String, Posting>();

	/*
	 * @see com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement#getConfigurationType()
	 */
	public static final String CONFIGURATION_TYPE = FIPosting.class.getSimpleName();

	public FIPosting() {
	}

	/**
	 * Create a FI/CO posting container from the Java code
	 * 
	 * @param wageType
	 *          parent wage type object
	 * @param configElement
	 * @throws Exception
	 */
	public FIPosting(WageType wageType, IJavaElement configElement) throws Exception {
		super(configElement, wageType);
	}

	/**
	 * @return a map of all postings
	 */
	public SortedMap<String, Posting> getPostings() {
		if (postings.size() == 0) {
			Iterator iter = getChildrenMap().values().iterator();
			while (iter.hasNext()) {
				Object element = iter.next();
				if (element instanceof Posting) {
					postings.put(((Posting) element).getName(), (Posting) element);
				}
			}
		}
		return postings;
	}

	/*
	 * @see com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement#getDiffs(com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement)
	 */
	public LinkedList<DiffDescriptor> getDiffs(ILightWeightJavaTypeElement other) throws PayrollToolsException {
		if (other == null) {
			return null; // no model
		}
		if (!(other instanceof FIPosting)) {
			throw new PayrollToolsException("Attempt to compare FI/CO postings to " + other.getClass().getCanonicalName());
		}
		FIPosting model = (FIPosting) other;

		LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();
		String location = getClass().getSimpleName();

		SortedMap<String, Posting> modelPstMap = model.getPostings();
		SortedMap<String, Posting> thisPstMap = this.getPostings();

		// Compare the two postings map individually.
		Object[] modelPsts = modelPstMap.values().toArray();
		Object[] thisPsts = thisPstMap.values().toArray();
		int minCount = Math.min(modelPsts.length, thisPsts.length);

		// First compare the postings that exist in both
		for (int i = 0; i < minCount; i++) {
			List<DiffDescriptor> lst = ((Posting) thisPsts[i]).getDiffs((Posting) modelPsts[i]);
			if (lst != null) {
				diffs.addAll(lst);
			}
		}

		if (thisPsts.length < modelPsts.length) {
			for (int i = thisPsts.length; i < modelPsts.length; i++) {
				Posting mPst = (Posting) modelPsts[i];
				DiffDescriptor diff = new DiffDescriptor(2, "Posting "
						+ mPst.getValue(Posting.SEQUENCE_NUMBER) + " has been deleted", location);

				diff.elementId = mPst.getJavaElement().getHandleIdentifier();
				diffs.add(diff);
			}
		} else if (thisPsts.length > modelPsts.length) {
			for (int i = modelPsts.length; i < thisPsts.length; i++) {
				Posting pst = (Posting) thisPsts[i];
				DiffDescriptor diff = new DiffDescriptor(1, "Posting "
						+ pst.getValue(Posting.SEQUENCE_NUMBER) + " has been added", location);

				diff.elementId = pst.getJavaElement().getHandleIdentifier();
				diffs.add(diff);
			}
		}
		return diffs;
	}

	/**
	 * @return a unique string naming the configuration type
	 */
	public String getConfigurationType() {
		return CONFIGURATION_TYPE;
	}
}
