/*
 * Holds a configuration's validity range as hyphen-free date strings (YYYY-MM-DD becomes YYYYMMDD)
 * and writes the opening of a nested Java class named after the end date. A range missing either
 * date gets the name CONFIG_DEPRECATED, and the end date doubles as the lookup key.
 */
package com.sap.rnz.payroll.code;

import java.io.PrintWriter;

public class DateBasedConfiguration 
{
	private final String m_start_date;
	private final String m_end_date;
	
	public DateBasedConfiguration(String start_date, String end_date)
	{
		m_start_date = start_date == null ? null : start_date.replaceAll("-", "");
		m_end_date = end_date == null ? null : end_date.replaceAll("-", "");
	}		

	public final String getNormilizedJavaName() 
	{ 
		if(m_start_date == null || m_end_date == null)
			return "CONFIG_DEPRECATED";
		
		return "CONFIG_"+m_end_date;
	}
	
	/**
	 * Opens the class and its date constants but leaves the class body open; the caller must write
	 * the closing brace.
	 */
	public void toJavaHeader(PrintWriter out, String identation)
	{
		out.print(identation);
		out.println("public static final class "+getNormilizedJavaName()+" extends Configuration {");			
		
		out.print(identation);
		out.println("\tpublic static final String START_DATE = \""+getStartDate()+"\";");
		out.print(identation);
		out.println("\tpublic static final String END_DATE = \""+getEndDate()+"\";");	
		out.println();		
	}
	
	public final String getStartDate()
	{
		return m_start_date;
	}
	
	public final String getEndDate()
	{
		return m_end_date;
	}
	
	public final String getKey()
	{
		return m_end_date;
	}
	
}
