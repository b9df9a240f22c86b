/*
 * Declares a payroll configuration that is both a lightweight Java-type element and a period. It
 * knows its owning configurable element and its type, and shares date variable names, a default id
 * and a display date format.
 */
package com.sap.rnz.payrollconfigurator.model;

import com.sap.rnz.text.SimpleDateFormat;
import com.sap.rnz.util.IPeriod;

import java.util.TimeZone;

/**
 * A Payroll Configuration
 */
public interface IConfiguration extends ILightWeightJavaTypeElement,
		IPeriod {
	public static final String START_DATE_VARIABLE_NAME = "START_DATE";
	public static final String END_DATE_VARIABLE_NAME = "END_DATE";
	public static final String INTERFACE_NAME = "config.IConfiguration";
	public static final String DEFAULT_ID = "CONFIG_99991231";
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"MMM dd,yyyy",TimeZone.getDefault());
	IConfigurablePayrollElement getOwner();
	String getConfigurationType();
	void setOwner(IConfigurablePayrollElement owner);
}
