/*
 * Callback that receives progress as a current count out of a total.
 */
package com.sap.rnz.payroll.code;

public interface IProgressListener {
	public void notify(int current, int total); 
}
