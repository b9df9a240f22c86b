/*
 * Loads a country's payroll constants from the R3 function layer and generates Java source files
 * from them. read() turns each returned row into a Constant and groups rows under their name in a
 * sorted map, keeping the order in which the rows arrive. toJavaFiles() calls read() only if
 * nothing is loaded yet. It then writes one holder class with a nested Configuration type, plus
 * one file per constant name that holds a nested class for each period.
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
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class Constants {
	
	public static class Constant {
		
		public String name;
		public double value;
		public String startDate;
		public String endDate;
		public String description;
		
		protected Constant(String n, double v, String sd, String ed, String ds) {
			name = n;
			value = v;
			startDate = sd;
			endDate = ed;
			description = ds;
		}
		
		protected void toJava(PrintWriter out) {
			// The nested class name comes from the end date with every dash removed, and both date
			// fields are written without dashes.
			out.println("\tpublic static final class CONFIG_"+endDate.replaceAll("-", "")+" extends Configuration "+"{");
			out.println("\t\tpublic static final String START_DATE = \""+startDate.replaceAll("[-]", "")+"\";");
			out.println("\t\tpublic static final String END_DATE = \""+endDate.replaceAll("[-]", "")+"\";");
			out.println("\t\tpublic static final double Value = "+Double.toString(value)+"d;");
			out.println("\t}");
		}
		
		protected void toJava(PrintWriter out, String ident, String help) {
			out.print(ident);
			out.print("/** " + name);
			if(!Util.isEmptyString(description))
				out.print(" - " + description);
			// Help text is printed straight after the description with no separator; when help is
			// empty, the closing marker stays on the same line.
			if(!Util.isEmptyString(help))
				out.println(help);
			out.println(" */");
		}		
	}
	
	public Constants(final Country country) {
		this.country = country;
	}

	protected Country country;
	
	/**
	 * Creates the map on first use so it can be called before read() has set one up, and appends
	 * to an existing list when a name repeats.
	 */
	private void addNewConstant(Constant c) {
		if (constants == null)
			constants = new TreeMap<String,List<Constant>>();
		List<Constant> l = constants.get(c.name);
		if (l == null) {
			l = new LinkedList<Constant>();
			constants.put(c.name, l);
		}
		l.add(c);

	}
	
	protected TreeMap<String,List<Constant>> constants;
	
	void read() {
		try {
			R3Functions r3func = country.getR3Functions();
			java.util.List ic =r3func.getConstants(this.country.getCountryName());
			if (constants == null)
				constants = new TreeMap<String,List<Constant>>();
			else
				constants.clear();
			for(Iterator it = ic.iterator();it.hasNext();) {
				// Columns are mapped as name at 0, end date at 1, start date at 2, value at 3 and
				// description at 4.
				String[] cols= (String[])it.next();
				// A short row aborts the whole read, and the catch below discards any rows already
				// added.
				if (cols.length < 5)
					throw new PayrollToolsException("Unable to read constants data");
				// An unparsable value is only logged and is stored as 0.0, so the row is still
				// kept.
				double d = 0.0;
				try {
					d = Double.parseDouble(cols[3]);
				} catch (NumberFormatException ne) {
					Logger.getDefault().warning("Bad constant value for constant "+cols[0],null);
				}
				addNewConstant(new Constant(cols[0],d , cols[2] , cols[1] , cols[4]));
			}
		} catch (PayrollToolsException pe) {
			Logger.getDefault().error("Critical error reading constants!",pe);			
			// A null map tells toJavaFiles() that reading failed.
			constants = null;
		}
	}
	
	public void toJavaFiles(String outputDir) throws IOException {

		if (constants == null)
			read();
		// Checked again because read() may leave the map null after an error.
		if (constants == null)
			throw new IOException("Unable to read constants data");
		
		String packageName = NameProvider.CONSTANTS.getPackageName().toLowerCase();
		// The lowercased package name with dots replaced by path separators gives the output
		// subdirectory.
		String outputPath = outputDir + File.separator + packageName.replace('.', File.separatorChar);

		new File(outputPath).mkdirs();
		String fileName = null;
		PrintWriter out = null;
		
		fileName = NameProvider.CONSTANTS.getClassName()+".java";
		out = country.getOutputWriter(outputPath, fileName);				
		out.println("package " + packageName + ";");
		out.println("public class "+NameProvider.CONSTANTS.getClassName()+" {");
		out.println("\tpublic static class Configuration implements config.IConfiguration {};");
		out.println("}");
		out.flush();
		out.close();
		
		
		for(Iterator<List<Constant>> it = constants.values().iterator();it.hasNext();) {
			List<Constant> lc = it.next();
			
			// One file per constant name, holding a configuration class per period
			boolean createfile = true;
			for(Iterator<Constant> ilc = lc.iterator();ilc.hasNext();) {
				Constant c = ilc.next();
				// The file header and class declaration are written only for the first period in
				// the list; later periods only add nested classes.
				if (createfile)
				{
					fileName =  NameProvider.CONSTANTS.getClassName()+Util.normalizeJavaName(c.name)+".java";
					out = country.getOutputWriter(outputPath, fileName);				
					out.println("package " + packageName + ";");
					out.println("/* Start Attribute Section - DO NOT DELETE");				
					out.println("@name(\""+c.name+(c.description == null ? ("") : ("-"+c.description))+"\")");
					out.println("End Attribute Section */");
					
					String help = country.getHelpCache().provideHelp(NameProvider.CONSTANTS.getHrCode(), c.name);
					c.toJava(out, "", help);
					out.println("public class "+NameProvider.CONSTANTS.getClassName()+Util.normalizeJavaName(c.name)+
							" extends Constant "+" {");
				}
				c.toJava(out);
				createfile = false;
			}
			// Each list has at least one entry because addNewConstant creates a list only when it
			// adds to it, so a writer is always open here.
			out.println("}");
			out.flush();
			out.close();
		}
		
	}
}
