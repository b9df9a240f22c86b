/*
 * Collects function names and schema names for one country and type, then writes them out as
 * abstract Java classes that stand in for schema code. toJavaFiles makes the package folder and
 * hands off to createSuperClass. That method picks one level of a CommonSchema, BaseSchema, Schema
 * chain from the kind of country. It writes one static boolean stub per collected function, and
 * for the common level it adds the control stubs. The country object supplies the writers, the
 * descriptions, the help text and the infotype lists, and it also records each infotype link.
 */
package com.sap.rnz.payroll.code;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Schemas {

	private String m_type;
	private Country m_country;
	private Set<String> m_functions;
	/**
	 * Only the keys are used; addSchema stores null values, so this map works as a set of names.
	 */
	private Map m_schemas;

	public Schemas(Country country, String type) {
		m_country = country;
		// Interned because getHrTypeName compares the type with == rather than equals.
		m_type = type.intern(); //$NON-NLS-1$ 
		m_functions = new HashSet<String>();
		m_schemas = new HashMap();
	}

	public void addFunction(String name) {
		if (!Util.isEmptyString(name)) {
			// The HashSet merges duplicate names, and its iteration order decides the order of the
			// generated methods, which is not fixed.
			m_functions.add(name); 
		}
	}

	public void addSchema(String name) {
		m_schemas.put(name, null); //$NON-NLS-1$ 
	}

	/**
	 * Example: outputDir "out" with packageName "Com.Rnz" becomes package "com.rnz" in folder
	 * out/com/rnz; mkdirs also succeeds silently when the folder already exists.
	 */
	public void toJavaFiles(String outputDir, String packageName)
			throws IOException {
		packageName = packageName.toLowerCase();

		String outputPath = outputDir + File.separator
				+ packageName.replace('.', File.separatorChar);
		new File(outputPath).mkdirs();
		createSuperClass(outputPath, packageName);
	}

	/**
	 * The extends clause written here names the class one level up, so the three levels form one
	 * chain. The whole file is written before the optional extra classes are generated.
	 */
	protected void createSuperClass(String outputDir, String packageName)
			throws IOException {
		String fileName;

		if (m_country.isAllCountries()) {
			fileName = "CommonSchema.java"; //$NON-NLS-1$
		} else if (m_country.isInternationalCountry()) {
			fileName = "BaseSchema.java"; //$NON-NLS-1$ 
		} else {
			fileName = "Schema.java"; //$NON-NLS-1$ 
		}

		PrintWriter out = m_country.getOutputWriter(outputDir, fileName);
		out.println("package " + packageName + ";"); //$NON-NLS-1$ //$NON-NLS-2$ 

		if (m_country.isAllCountries()) {
			out.println("public abstract class CommonSchema {"); //$NON-NLS-1$ 
		} else if (m_country.isInternationalCountry()) {
			out.println("public abstract class " + "BaseSchema" + " extends " + packageName + "." + "CommonSchema " + " {"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ 
		} else {
			out.println("public abstract class " + "Schema" + " extends " + packageName + "." + "BaseSchema" + " {"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ 
		}
			
		out.println("	public static void doSchema(){};"); //$NON-NLS-1$ 

		Iterator it = m_functions.iterator();
		while (it.hasNext()) {
			// The raw name keys the description and infotype lookups, while the normalized name
			// becomes the method name and the help key.
			String original_name = (String) it.next();
			String name = Util.normalizeJavaName(original_name, true);
			{
				String description = m_country.getR3Functions()
						.getFunctionShortDescription(original_name, m_type);
				if (!Util.isEmptyString(description)) {
					out.println("	/** " + description + " */");
				}
			}
			// Help is looked up under "FUNC" for payroll and under "FUNT" for other types.
			Util.printHelp(out, m_country.getHelpCache().provideHelp(
					getHrTypeName(), name));
			out.println("	public static boolean " + name //$NON-NLS-1$ 
					+ "(Object o1, Object o2, Object o3, Object o4) {"); //$NON-NLS-1$ 
			List info_types = m_country.getR3Functions().getUsedInfoTypes(
					m_type, "FU", original_name);
			// A null list leaves the stub with only its return statement. Each infotype, for
			// example 0014, is first registered on the country and then emitted as
			// "infotypes.InfoType0014 it0014 = new infotypes.InfoType0014();".
			if (info_types != null) {
				Iterator iter = info_types.iterator();
				while (iter.hasNext()) {
					String info_type = (String) iter.next();
					m_country.addInfoTypeLink(null, info_type, null);
					out.println("		infotypes.InfoType" + info_type + " it"
							+ info_type + " = new infotypes.InfoType"
							+ info_type + "();");
				}
			}
			out.println("		return false;"); //$NON-NLS-1$ 
			out.println("	}"); //$NON-NLS-1$ 
		}

		// These stubs are written only into CommonSchema; the lower classes reach them through
		// static method inheritance.
		if (m_country.isAllCountries()) {
			out.println("	public static boolean BLOCK() {"); //$NON-NLS-1$ 
			out.println("		return false;"); //$NON-NLS-1$ 
			out.println("	}"); //$NON-NLS-1$ 
			out.println("	public static boolean ENDBLOCK() {"); //$NON-NLS-1$ 
			out.println("		return false;"); //$NON-NLS-1$ 
			out.println("	}"); //$NON-NLS-1$ 
			out.println("	public static boolean checkCondition(Object o1, Object o2, Object o3, Object o4) { return false; } ;"); //$NON-NLS-1$ 
			out.println("	public static boolean LOOP(Object o1, Object o2, Object o3, Object o4) { return false; } ;"); //$NON-NLS-1$ 
			// With this flag set, a run-once initialize method and the static flag that guards it
			// are added.
			if (SchemaModel.EXTRAT_CONFIG_CODE) {
				out.println();
				out.println("	public static void initialize(){");
				out.println("		if (m_initialized) return;");
				out.println("		m_initialized = true;");
				out.println("	}");
				out.println("	protected static boolean m_initialized = false;");
			}
		}

		out.println("}"); //$NON-NLS-1$ 
		out.flush();
		out.close();

		if (m_type.equalsIgnoreCase(Country.TYPE_PAYROLL)
				&& m_country.isInternationalCountry()) {
			// this means that this call is not from allcountries but
			// from international country
			generateBaseClass("Schema", "BaseSchema", packageName, outputDir); //$NON-NLS-1$ //$NON-NLS-2$ 
		}

		// A non-payroll pass for all countries writes the empty BaseSchema and Schema levels
		// itself, so the chain is complete after that one pass.
		if (m_country.isAllCountries()
				&& !m_type.equalsIgnoreCase(Country.TYPE_PAYROLL)) {
			// for all countries with a non-payroll type the intermediate
			// classes are generated here as well
			generateBaseClass("BaseSchema", "CommonSchema", packageName, //$NON-NLS-1$ //$NON-NLS-2$ 
					outputDir);
			generateBaseClass("Schema", "BaseSchema", packageName, outputDir); //$NON-NLS-1$ //$NON-NLS-2$ 
		}
	}

	private void generateBaseClass(String className, String baseClassName,
			String packageName, String outputDirName) throws IOException {
		PrintWriter out = m_country.getOutputWriter(outputDirName, className
				+ ".java"); //$NON-NLS-1$
		out.println("package " + packageName + ";"); //$NON-NLS-1$ //$NON-NLS-2$
		out.print("public abstract class " + className); //$NON-NLS-1$ 
		// A null base name yields a class with no extends clause; each class written this way
		// holds only an empty doSchema.
		if (baseClassName != null) {
			out.print(" extends " + packageName + "." + baseClassName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		out.println("{"); //$NON-NLS-1$ 
		out.println("	public static void doSchema(){};"); //$NON-NLS-1$ 
		out.println("}"); //$NON-NLS-1$ 
		out.flush();
		out.close();
	}

	/**
	 * True for any name passed to addSchema, since the values are always null.
	 */
	protected boolean containsSchema(String schema) {
		return m_schemas.containsKey(schema);
	}

	protected String getHrTypeName() {
		return m_type == Country.TYPE_PAYROLL ? "FUNC" : "FUNT";
	}

}
