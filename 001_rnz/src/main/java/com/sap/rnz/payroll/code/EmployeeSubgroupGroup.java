/*
 * Records employee subgroup keys passed through getName, then writes a Java source file with one
 * int constant for each digit 0 to 9. Each constant gets a Javadoc built from the R3 comment and
 * element lookups, followed by ESGANY and a public value field. getName must run before
 * toJavaFiles for recorded keys to reach the output. The Country supplies the R3 functions, the
 * writer and the country name.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmployeeSubgroupGroup 
{
	public static boolean GENERATE_ALTERNATIVE_NAMING = false;	
	public static int MAX_ELEMENT_COUNT = 9;

	private Set<String> m_elements;
	
	public EmployeeSubgroupGroup(Country country)
	{
		m_country = country;
	}
	
	/**
	 * Only the first character goes into the label, so "12" gives "ESG1:", or "ESG1: //text" if a
	 * comment is found; the full name is still recorded.
	 */
	public String getName(String name)
	{
		// Created on first use; the set collapses duplicate names.
		if(m_elements == null)
		{
			m_elements = new HashSet<String>();
		}
		
		m_elements.add(name);
		
		String descr = m_country.getR3Functions().getESGComment(name);
		
		if(Util.isEmptyString(descr))
			return "ESG" + name.charAt(0) + ":";
		else
			return "ESG" + name.charAt(0) + ": //" + descr;
	}
	
	public void toJavaFiles(String outputPath) throws Exception
	{
		String
			fileName = NameProvider.EMPSUBGROUP.getClassName() + ".java",
			packageName = NameProvider.EMPSUBGROUP.getPackageName().toLowerCase();
		
		outputPath += File.separator + packageName;
		
		new File(outputPath).mkdirs();
		
		PrintWriter out = m_country.getOutputWriter(outputPath, fileName);
		
		// Looked up by digit strings "0" to "9"; a missing key leaves that constant with only its
		// comment lines.
		Map groupDetails = m_country.getR3Functions().getESGElements(m_country.getCountryName());
		
		out.println("package "+packageName+";");
		out.println("public class " + NameProvider.EMPSUBGROUP.getClassName() + " {");
		out.println("\tpublic "+NameProvider.EMPSUBGROUP.getClassName()+"(int groupValue) { value = groupValue; }");
		
		
		// The ten digit constants are written whatever names getName has recorded.
		for(int i = 0; i < 10; i++)
		{
			String value = String.valueOf(i);
			
			out.println("\t/** ");

  	                String descr = m_country.getR3Functions().getESGComment(value);

  	                if(!Util.isEmptyString(descr))
				out.println("\t* " + descr + " <br>");
  	                
  	                List items = (List) groupDetails.get(value);
  	                if(items != null)
  	                {
	  	                for(Iterator it = items.iterator(); it.hasNext(); )
	  	                {
	  	                	out.println("\t* " + it.next()+ " <br>");	  	                	
	  	                }
  	                }
	  	                
			out.println("\t*/");  	                
  	                			
			out.println("\tpublic final static int ESG"+ value +" = " + value + ";");
		}

		out.println();
		out.println("\tpublic final static int ESGANY = -1; // represents star if necessary");
		out.println("\tpublic int value;");
		
 		if(m_elements != null)
 		{
			for(Iterator it = m_elements.iterator(); it.hasNext(); )
	 		{
				String value = (String)it.next();
				
				// values outside -1..9 (or non-numeric) are emitted as deprecated constants
				try
				{
					int i = Integer.parseInt(value);
				
					if(i < -1 || i > 9)
						throw new RuntimeException();
					
				} catch(Throwable t)
				{
					out.println("\t/** @deprecated */");
					// The value is written as a char literal, so the key "A" yields a constant
					// equal to the character code of 'A'.
					out.println("\tpublic final static int ESG"+ Util.normalizeJavaName(value) + " = '" + value + "';");
				}
	 		}
 		}
		
		out.println("}");
		out.flush();
		out.close();
	}
	
	private Country m_country;
}
