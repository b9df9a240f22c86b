/*
 * Gives the deletions, additions and changes of one resource group as untyped collections.
 */
package com.sap.rnz.javatopayroll.interfaces;

import java.util.Collection;

public interface IPayrollCommitResources 
{
	public Collection getDeletions();
	public Collection getAdditions();
	public Collection getChanges();
}
