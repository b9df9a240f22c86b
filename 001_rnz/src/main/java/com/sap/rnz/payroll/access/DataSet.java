/*
 * Gives indexed and length access to a string array held without copying.
 */
package com.sap.rnz.payroll.access;

public class DataSet
{
	protected DataSet(String[] data)
	{
		m_data = data;
	}
	
	public String getValue(int index)
	{
		return m_data[index];
	}
	
	public int getElementCount()
	{
		return m_data.length;
	}
	
	private String[] m_data;
}
