/*
 * Reads symbolic account rows from the country's R3Functions into a sorted map and writes them out
 * as Java source. The output is one empty base class plus one subclass per account, holding its
 * id, assignment and determination as string constants. toJavaFiles loads the map on first use
 * through read, so callers need only the constructor and toJavaFiles. A failed read leaves the map
 * null and surfaces as an IOException.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class SymbolicAccounts {
	protected Country country; 
	/**
	 * Keyed by account name, taken from the first column. A null value means the map has not been
	 * read yet or the last read failed.
	 */
	protected TreeMap<String, SymbolicAccount> accounts;
	
	protected class SymbolicAccount{
		protected String name; 
		protected String assignment;
		protected String determination; 
		protected String description;
		
		protected SymbolicAccount(String name, 
						String assignment,
						String determination, 
						String description){
			this.name = name;
			this.assignment=assignment;
			this.determination=determination;
			this.description = description;
		}
		
		protected void toJava(PrintWriter out){
			try{			
				out.println("/* Start Attribute Section - DO NOT DELETE");
				// With a null description the name attribute is the account name alone. Otherwise
				// name and description are joined by a dash, e.g. A1 with description Wages gives
				// A1-Wages.
				out.println("@name(\""+name+(description==null?"":"-"+description)+"\")");  
				out.println("End Attribute Section */");			
				out.println("public class "+NameProvider.SYMBOLICACCOUNTS.getClassName()+
						Util.normalizeJavaName(name)+" extends SymbolicAccount {");
				// Each constant is preceded by a doc comment naming its dictionary field as
				// returned by getDDICFieldName. If that lookup throws, output stops at that point
				// in the class and only a warning is logged.
				out.println("\t/**"+country.getR3Functions().getDDICFieldName(5)+" = '"+name+"'*/");
				out.println("	public static final String id = \""+name+"\";");
				out.println("\t/**"+country.getR3Functions().getDDICFieldName(6)+" = '"+assignment+"'*/");
				out.println("	public static final String ASSIGNEMNT = \""+assignment+"\";");
				out.println("\t/**"+country.getR3Functions().getDDICFieldName(11)+" = '"+determination+"'*/");				
				out.println("	public static final String DETERMINATION = \""+determination+"\";");						
				out.println("}");						
			}catch(PayrollToolsException pte){
				Logger.getDefault().warning("Error creating symbolic account "+name, pte);				
			}	
		}
	}
		  
	public SymbolicAccounts(Country cntr){
		country = cntr;
	}
	
	void read(){
		try{
			R3Functions r3func = country.getR3Functions();	
			List ic = r3func.getSymbolicAccounts();
			// An existing map is cleared rather than replaced, so a repeated read drops all
			// earlier entries.
			if (accounts == null ){
				accounts = new TreeMap<String, SymbolicAccount>();
			}else{
				accounts.clear();
			}

			String[] cols;
			for (Iterator it = ic.iterator(); it.hasNext();){
				cols = (String[])it.next();
				// One short row aborts the whole read, and the catch below then discards the
				// partly filled map.
				if (cols.length < 4){
					throw new PayrollToolsException("Unable to read constants data");
				}
				// A repeated name replaces the account built from the earlier row.
				accounts.put(cols[0], new SymbolicAccount(cols[0],
														cols[1],
														cols[2],
														cols[3]));				
			}
		}catch(PayrollToolsException pe){
			Logger.getDefault().error("Critical error reading constants!", pe );
			// Null signals failure to toJavaFiles, which retries the read once and then throws.
			accounts = null;
			return;
		}
	}
	
	public void toJavaFiles(String outputDir) throws IOException{
		if (accounts == null) read();
		if (accounts == null) throw new IOException("Unable to read symbolic accounts");
		String packageName = NameProvider.SYMBOLICACCOUNTS.getPackageName().toLowerCase();
		String outputPath = outputDir + File.separator + 
						packageName.replace('.', File.separatorChar);
		new File(outputPath).mkdirs();
		String fileName = null;
		PrintWriter out = null;
		fileName = NameProvider.SYMBOLICACCOUNTS.getClassName()+".java";
		out = country.getOutputWriter(outputPath, fileName);
		out.println("package "+packageName+";");
		out.println("public class "+NameProvider.SYMBOLICACCOUNTS.getClassName()+" {");
		out.println("}");
		out.flush();
		out.close();
		
		// The TreeMap yields accounts in name order, one file each, and each file is named like
		// the class it holds.
		for (Iterator<SymbolicAccount> it = accounts.values().iterator(); it.hasNext();){			
			SymbolicAccount c =  it.next();
			fileName = NameProvider.SYMBOLICACCOUNTS.getClassName()+
				Util.normalizeJavaName(c.name)+".java";
			out = country.getOutputWriter(outputPath, fileName);		
			out.println("package "+packageName+";");
			c.toJava(out);
			out.flush();
			out.close();
		}
	}
}
