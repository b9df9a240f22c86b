/*
 * Callback told which drop-down entry was chosen when it runs.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

public interface IPeriodsDropDownListener {
	void doAction( PeriodsDropDownActionItem value );
}
