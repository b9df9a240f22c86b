/*
 * Presents a payroll commit as four resource groups, each with its own deletions, additions and
 * changes.
 */
package com.sap.rnz.javatopayroll.interfaces;

public interface IPayrollCommit 
{
	public IPayrollCommitResources getProcessingClasses();
	public IPayrollCommitResources getWageTypes();
	public IPayrollCommitResources getRules();
	public IPayrollCommitResources getSchemas();
}
