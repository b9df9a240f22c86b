/*
 * Declares what a country's reference data accepts and answers: processing class values, wage
 * types, time types and info type links.
 */
package com.sap.rnz.payroll.code;

public interface ICountryReference {
	public void addProcessingClassValue(String pcn, String pcv);
	public void addWT(String wt);
	public void addTT(String tt);
	public void addInfoTypeLink(String itn, String start_date, String end_date);
	public boolean isWT(String wt);
	public boolean isTT(String tt);
	public boolean isPCV(String pcn, String pcv);
	public String getCountryName();
}
