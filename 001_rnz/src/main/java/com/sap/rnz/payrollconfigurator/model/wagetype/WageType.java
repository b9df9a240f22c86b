/*
 * A payroll element whose data lives in named configurations held by its superclass. Most getters
 * fetch the current WagetypeValuations configuration by its simple class name and forward the
 * call, returning null when there is none. The overloads that take a String fetch a configuration
 * by that name instead. The add methods forward to the current valuations configuration, which
 * writes generated Java into its own type. Two wage types are equal when their ids are equal.
 */
package com.sap.rnz.payrollconfigurator.model.wagetype;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.ConfigurablePayrollElement;

import java.util.Collection;
import java.util.Date;
import java.util.SortedMap;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class WageType extends ConfigurablePayrollElement {

	/**
	 * Used as the base of the file name and as the prefix of the factory key that
	 * WagetypeValuations registers under.
	 */
	public static final String SUPERCLASS = "WageType";
	public static final String WAGETYPE_FILE_NAME = SUPERCLASS + ".java";
	public static final String PACKAGE = "wagetypes";

	public static void registerModel()
	{
		// The key here is an Integer, while WagetypeValuations registers under a String key.
		ElementFactory.registerFactory(new Integer(0), WageType.class);
	}

	public Collection getFIPostings()
	{
		// Configurations are grouped by the simple class name of their type, so the same string
		// must be used when they are stored and looked up.
		return getConfigurations(FIPosting.class.getSimpleName());
	}
	
	public Collection getConfigs()
	{
		return getConfigurations(WagetypeValuations.class.getSimpleName());
	}
	
	public Collection getCharacteristics()
	{
		return getConfigurations(Characteristic.class.getSimpleName());
	}
	
	public SortedMap getCumulationWageTypes()
	{
		// A null current configuration gives the caller null, not an empty map, so callers must
		// check for null before iterating.
		WagetypeValuations cfg = (WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName());
		if (cfg != null)
			return cfg.getCumulationWageTypes();
		else
			return null;
	}

	public SortedMap getCumulationWageTypes(String config)
	{
		// The name selects one configuration directly, without a type filter, so the cast requires
		// the named configuration to be a WagetypeValuations.
		WagetypeValuations cfg = (WagetypeValuations) getConfiguration(config);
		if (cfg != null)
			return cfg.getCumulationWageTypes();
		else
			return null;
	}
	
	public SortedMap getEvaluationClassValues() {
		WagetypeValuations cfg = (WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName());
		if (cfg != null)
			return cfg.getEvaluationClassValues();
		else
			return null;
	}

	public SortedMap getEvaluationClassValues(String config)
	{
		WagetypeValuations cfg = (WagetypeValuations) getConfiguration(config);
		if (cfg != null)
			return cfg.getEvaluationClassValues();
		else
			return null;
	}
	
	public SortedMap getProcessingClassValues() {
		WagetypeValuations config = (WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName());
		if (config != null)
			return config.getProcessingClassValues();
		else
			return null;
	}

	public SortedMap getProcessingClassValues(String config)
	{
		WagetypeValuations cfg = (WagetypeValuations) getConfiguration(config);
		if (cfg != null)
			return cfg.getProcessingClassValues();
		else
			return null;
	}
	
	public SortedMap getAverageBases()
	{
		WagetypeValuations cfg = (WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName());
		if (cfg != null)
			return cfg.getAverageBases();
		else
			return null;
	}

	public SortedMap getAverageBases(String config)
	{
		WagetypeValuations cfg = (WagetypeValuations) getConfiguration(config);
		if (cfg != null)
			return cfg.getAverageBases();
		else
			return null;
	}

	public SortedMap getValuationBases()
	{
		WagetypeValuations cfg = (WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName());
		if (cfg != null)
			return cfg.getValuationBases();
		else
			return null;
	}

	public SortedMap getValuationBases(String config)
	{
		WagetypeValuations cfg = (WagetypeValuations) getConfiguration(config);
		if (cfg != null)
			return cfg.getValuationBases();
		else
			return null;
	}

	/**
	 * @return Returns the Postings.
	 */
	public SortedMap<String, Posting> getPostings() {
		// Postings come from the FIPosting configuration, not from the valuations configuration
		// used by the other getters.
		FIPosting cfg = (FIPosting) getCurrentConfig(FIPosting.class.getSimpleName());
		if (cfg != null)
			return cfg.getPostings();
		else
			return null;
	}

	public Date getStartDate() {
		// Unlike the map getters there is no null check, so this requires a current valuations
		// configuration to exist.
		return ((WagetypeValuations)getCurrentConfig(WagetypeValuations.class.getSimpleName())).getStartDate();
	}

	public Date getEndDate() {
		return ((WagetypeValuations)getCurrentConfig(WagetypeValuations.class.getSimpleName())).getEndDate();
	}

	@Override
	public boolean canDelete() {
		// Only ids whose first character is an ASCII digit are deletable, for example "1000" gives
		// true and "/101" gives false; the id must be non-empty.
		char c = this.getId().charAt(0);
		if (c >= '0' && c <= '9')
			return true;
		return false;
	}

	public Image getImage()	{
		// Uses the workbench's shared file icon, so a running workbench is required.
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
	}

	/**
	 * All add methods require a current valuations configuration and pass on any
	 * JavaModelException from the source edit.
	 */
	public void addProcessingClassValue(ProcessingClassValue pcv) throws JavaModelException {
		((WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName())).addProcessingClassValue(pcv);
	}
	
	public void addEvaluationClassValue(EvaluationClassValue ecv) throws JavaModelException {
		((WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName())).addEvaluationClassValue(ecv);
	}     

	public void addAverageBase(WageType wt, double rate, double number, double amount) throws JavaModelException {
		((WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName())).addAverageBase(wt, rate, number, amount);     
	}

	/**
	 * The which value selects the generated class name and its description in WagetypeValuations.
	 */
	public void addValuationBase(int which, WageType wt, String type, double percent) throws JavaModelException {
		((WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName())).addValuationBase(which, wt, type, percent);
	}

	public void addCumulation(WageType wt) throws JavaModelException {
		((WagetypeValuations) getCurrentConfig(WagetypeValuations.class.getSimpleName())).addCumulation(wt);    
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality is by id alone, so two instances with the same id compare equal whatever their
		// configurations hold.
		if (obj != null && obj instanceof WageType)
		{
			WageType other = (WageType) obj;
			return other.getId().equals(this.getId());
		}
		return false;
	}
}
