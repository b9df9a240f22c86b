/*
 * Models one payroll configuration as a Java type element with a validity period and an owning
 * configurable payroll element. Construction starts with the widest period. setJavaElement then
 * narrows it from the START_DATE and END_DATE string constants of the backing type, and takes the
 * id and owner from the type and its parent. The dates feed getName and are kept out of the
 * children map, and getAdapter falls back to the owner.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfigurablePayrollElement;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.text.SimpleDateFormat;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;

public class ConfigurationElement extends JavaTypeElement implements IConfiguration {
	
	public static final String CONFIGURATION_TYPE = ConfigurationElement.class.getSimpleName();
	
	protected Date startDate;
	protected Date endDate;
	protected IConfigurablePayrollElement owner; 
	
	public static void registerModel() {
		ElementFactory.registerFactory(Signature.createTypeSignature("Configuration", false), ConfigurationElement.class);
	}
	
	public ConfigurationElement() {
		this("CONFIG_99991231");
	}
	
	public ConfigurationElement(String configId) {
		setId(configId);
		// Calendar.set keeps the current time of day, and months are zero-based, so 0 and 11 give
		// the first and last month of the default span.
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(1901, 0, 1);
		startDate = cal.getTime();
		cal.set(9999, 11, 31);
		endDate = cal.getTime();
	}
	
	public ConfigurationElement(String configId, IConfigurablePayrollElement element) {
		this(configId);
		setOwner(element);
	}

	/**
	 * The id and owner set by the delegated constructor may be replaced by setJavaElement from the
	 * Java element itself.
	 */
	public ConfigurationElement(IJavaElement configElement, IConfigurablePayrollElement element) throws Exception {
		this(configElement.getElementName(), element);
		setJavaElement(configElement);	
	}

	@Override
	public void setJavaElement(IJavaElement element) throws Exception {
		super.setJavaElement(element);
		if (element instanceof IType) {
			// substring(1,9) keeps the eight yyyyMMdd characters after the opening quote. A
			// missing field, a non-String constant, a shorter literal or a parse failure is
			// swallowed and leaves the default date.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", TimeZone.getDefault());
			// constant values are quoted source literals, so skip the leading quote
			try {
				IField startDateField = this.getJavaType().getField("START_DATE");
				String startDateVal = (String) startDateField.getConstant();
				this.setStartDate(df.parse(startDateVal.substring(1,9)));
				
			} catch (Exception e) { }							
			try {
				IField endDateField = this.getJavaType().getField("END_DATE");
				String endDateVal = (String) endDateField.getConstant();
				this.setEndDate(df.parse(endDateVal.substring(1,9)));
			} catch (Exception e) { }
			// The owner only changes when the parent maps through the factory to a configurable
			// payroll element; otherwise the earlier owner stays.
			setId(element.getElementName());
			IElement parent = ElementFactory.getElement(element.getParent());
			if(parent instanceof IConfigurablePayrollElement) {
				setOwner((IConfigurablePayrollElement) parent);				
			}
		}
	}
	
	public Map<String, IElement> getChildrenMap() {
		// The map is filled lazily the first time. The inherited children are built, then the two
		// date constants are removed so they show only as the period and not as child elements.
		if (children.size()==0&&getJavaType()!=null) {
			super.getChildrenMap();
			children.remove("START_DATE");
			children.remove("END_DATE");
		}
		return children;
	}
	
	/**
	 * Formats the dates in the default locale's medium style as start, " - ", end. With only an
	 * end date the text begins with " - ", and with neither date the id is returned.
	 */
	public String getName() {
		StringBuffer sb = new StringBuffer();
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		
		if(getStartDate()!=null)
			sb.append(df.format(getStartDate()));
		if(getEndDate()!=null) {
			sb.append(" - ");
			sb.append(df.format(getEndDate()));
		}
		
		if(sb.length()==0) sb.append(id);
		
		return sb.toString();
	}
	
	public IConfigurablePayrollElement getOwner() {
		return this.owner;
	}
	
	/**
	 * Returns itself when it already is the requested type, otherwise asks the owner, so a
	 * configuration can be adapted to its owner's types.
	 */
	public Object getAdapter(Class adapter) {
		if(adapter.isInstance(this)) return this;
		else if(owner!=null) return owner.getAdapter(adapter);
		return null;
	}
	
	/**
	 * Orders configurations by id only; any other object gets -1.
	 */
	public int compareTo(Object o) {
		if(o instanceof IConfiguration)
			return getId().compareTo(((IConfiguration)o).getId());
		else return -1;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setOwner(IConfigurablePayrollElement owner) {
		this.owner = owner;
	}
	
	public int getDiffType(IJavaElement je) {
		return DiffUtils.getDiffType(je);
	}

	public Date getEndDate() {
		return this.endDate;
	}
	
	public Date getStartDate() {
		return this.startDate;
	}
	
	public void setEndDate(Date d) {
		this.endDate = d;
	}
	
	public void setStartDate(Date d) {
		this.startDate = d;
	}
	public String getConfigurationType() {
		return CONFIGURATION_TYPE;
	}
	
	
}
