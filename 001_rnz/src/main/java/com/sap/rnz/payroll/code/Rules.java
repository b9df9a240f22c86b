package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for generating Java Base Rule classes.
 */
public class Rules {

	/** Names of the collected functions */
	protected Set<String> m_functions = new HashSet<String>();
	/** Names of the collected rules */
	protected Map m_rules = new HashMap();

	/** Reference to current country */
	protected Country m_country;
	/** Rule type */
	protected String m_type;

    /**
     * Assigns current country and rule type.
     * @param country	current country 
     * @param type		rule type, e.g. Country.TYPE_PAYROLL
     */
    public Rules(Country country, String type) {
        // getHrTypeName compares m_type by reference, which relies on this interning.
        m_type = type.intern();
        m_country = country;
    }

	/**
	 * Adds function name to collection.
	 * @param name name of the function
	 */
	public void addFunction(String name) {
		m_functions.add(name);
	}

	/**
	 * Adds rule name to collection.
	 * @param name name of the rule
	 */
	public void addRule(String name) {
		// Only the keys matter; the value is always null here.
		m_rules.put(name, null);
	}

	/**
	 * Creates the package output folder and generates the rule super class in it.
	 * @param outputDir  full path to output folder
	 * @param packageName java package that contains generated class
	 * @throws IOException if an I/O error occurs
	 */
	public void toJavaFiles(String outputDir, String packageName)
		throws IOException {
		// Init package name
		packageName = packageName.toLowerCase();
		// Create output folder if it doesn't exist yet
		String outputPath =
			outputDir + File.separator + packageName.replace('.', File.separatorChar);
		new File(outputPath).mkdirs();

		// The lower-cased package name is used for both the directory and the package declaration,
		// so the two agree.
		createSuperClass(outputPath, packageName);
	}

	/**
	 * Generates the rule super class with a stub method for each collected function.
	 * @param packageName java package that contains generated class
	 */
	protected void createSuperClass(String outputDir, String packageName) throws IOException {

            String fileName = null;
            
            // Hierarchy CommonRule <- BaseRule <- Rule in one package. An all-countries run writes
            // CommonRule, international payroll writes BaseRule, and any other run writes Rule.
            if (m_country.isAllCountries()) {
                fileName = "CommonRule.java";
            } else if (m_country.isInternationalCountry() && m_type.equalsIgnoreCase(Country.TYPE_PAYROLL)) {
                fileName = "BaseRule.java";
            } else {
                fileName = "Rule.java";
            }
		
		PrintWriter out = m_country.getOutputWriter(outputDir, fileName);
		out.println("package " + packageName + ";");
		if (m_country.isAllCountries()) {
                out.println("public abstract class CommonRule {");
            } else if (m_country.isInternationalCountry() && m_type.equalsIgnoreCase(Country.TYPE_PAYROLL)) {
                out.println("public abstract class BaseRule extends " + packageName + ".CommonRule {");
            } else {			
                out.println("public abstract class Rule extends " + packageName + ".BaseRule {");
            }

		NameProvider.NAME naming = null;
		// The first character of the type selects wage types or time types for the doRule
		// parameter.
		if (Util.isPayrollObject(m_type.charAt(0))) {
			naming = NameProvider.WAGETYPE;
		} else {
			naming = TimeTypes.ACTIVE ? NameProvider.TIMETYPE : NameProvider.TEMPTIMETYPE;
		}

		out.println("	public static void doRule(wagetypes.EmployeeSubgroupGroup group, "
			+ naming.getFullClassName()
			+ " wtype) {}");

		String description;
		String original_name;

		// HashSet iteration order is unspecified, so stub order in the file can differ between
		// runs.
		for (Iterator it = m_functions.iterator(); it.hasNext(); ) {
			original_name = (String) it.next();
			// "*" is not a valid Java identifier, so no stub is generated for it.
			if (original_name.equalsIgnoreCase("*"))
				continue;

			String name = Util.normalizeJavaName(original_name, true);
			description =
				m_country
					.getR3Functions()
					.getOperationShortDescription(original_name, m_type);
			if (!Util.isEmptyString(description))
				out.println("	/** " + description + " */");

			Util.printHelp(
				out,
				m_country.getHelpCache().provideHelp(getHrTypeName(), original_name));

			// Stub with five Object parameters that returns an empty string.
			out.println(
				"	public static String "
					+ name
					+ "(Object sign, Object field, Object react, Object parameter, Object additional) {return \"\";};");
			out.println();
		}

		out.println("}");
		out.flush();
		out.close();

		// These extra classes complete the chain in the same package: international payroll adds
		// Rule over BaseRule, and all-countries non-payroll adds BaseRule and Rule over
		// CommonRule.
		if (m_type.equalsIgnoreCase(Country.TYPE_PAYROLL) && m_country.isInternationalCountry()) {
			this.generateBaseClass("Rule", "BaseRule", packageName, outputDir, naming);
		}
		if (m_country.isAllCountries() && !m_type.equalsIgnoreCase(Country.TYPE_PAYROLL)) {
                    this.generateBaseClass("BaseRule", "CommonRule", packageName, outputDir, naming);
			this.generateBaseClass("Rule", "BaseRule", packageName, outputDir, naming);
		}
	}
        
        private void generateBaseClass(String className, String baseClassName, String packageName, String outputDirName, NameProvider.NAME naming) throws IOException {
            PrintWriter out = m_country.getOutputWriter(outputDirName, className + ".java");
            
            out.println("package " + packageName + ";");
            out.print("public abstract class " + className);			
		// A null baseClassName yields a class with no extends; the callers here always pass one.
		if (baseClassName != null) {
			out.print(" extends " + packageName + "." + baseClassName);
		}
		out.println("{");
            out.println("	public static void doRule(wagetypes.EmployeeSubgroupGroup group, "
                    + naming.getFullClassName()
                    + " wtype) {}");
		
		out.println("}");
		out.flush();
		out.close();
        }

	protected String getHrTypeName() {
		// Help category key passed to provideHelp for function stubs: "OPEC" for payroll, "OPET"
		// otherwise.
		return m_type == Country.TYPE_PAYROLL ? "OPEC" : "OPET";
	}
}
