/*
 * Maps Java identifiers to ABAP names and HR element codes through a fixed set of descriptors. A
 * NAME recognizes a Java name by its short or package-qualified class prefix. It strips that
 * prefix and passes the rest to Util.javaName2AbapName. NAME2 instead takes the text after a value
 * segment. RULE_TM and SCHEMA_TM copy the main function and HR code from RULE and SCHEMA, so those
 * must be built first, as the declaration order ensures.
 */
package com.sap.rnz.payroll;

import com.sap.rnz.payroll.code.Util;

/**
 * Name provider class.
 * This class provides translation between java names and ABAP or Human Resources elements names
 *
 */
public class NameProvider {

	public static class NAME {
		private final String m_class_name;
		private final String m_package_name;
		private final String m_main_function;
		private final String m_full_class_name;
		private final String m_hr_code;

		protected NAME(String class_name, String package_name, String main_function, String hr_code) {
			m_class_name=class_name;
			m_package_name=package_name;
			m_main_function=main_function;
			m_hr_code=hr_code;
			m_full_class_name=new StringBuilder(String.valueOf(package_name)).append('.').append(m_class_name).toString();
		}

		protected String extractJavaName(String javaName, boolean strictExtraction) {
			if (Util.isEmptyString(javaName)) return null;
			String returnValue;
			// The short prefix is tried before the qualified one. For class Rule, "RuleFoo.bar()"
			// leaves "Foo.bar()", and a name with neither prefix gives null.
			if (javaName.startsWith(m_class_name))
				returnValue=javaName.substring(m_class_name.length());
			else if (javaName.startsWith(m_full_class_name))
				returnValue=javaName.substring(m_full_class_name.length());
			else
				return null;
			// Strict mode cuts at the first dot, or at the first parenthesis if there is no dot,
			// so "Foo.bar()" and "Foo()" both become "Foo". An input equal to the prefix leaves an
			// empty rest and gives null.
			if (strictExtraction) {
				int index=returnValue.indexOf('.');
				if (index==-1) index=returnValue.indexOf('(');
				if (index!=-1) returnValue=returnValue.substring(0, index);
			    if (returnValue.length()==0) return null;
			}
			return returnValue;
		}
		public boolean matches(String javaName) {
			if (extractJavaName(javaName, true)!=null)
				return true;
			else
				return false;
		}
		public String getAbapName(String javaName) {
			String extractedName=extractJavaName(javaName, true);
			if (Util.isEmptyString(extractedName)) return null;
			return Util.javaName2AbapName(extractedName);
		}
		public String getMainFunction() { return m_main_function; }
		public String getClassName() { return m_class_name; }
		public String getFullClassName() { return m_full_class_name; }
		public String getPackageName() { return m_package_name; }
		public String getHrCode() { return m_hr_code; }
	}

	/**
	 * The value is found by the segment formed from a dot and m_value_name, searched in the
	 * unstripped remainder.
	 */
	public static class NAME2 extends NAME {
		final String m_value_name;
		protected NAME2(String class_name, String package_name, String main_function, String hr_code, String value_name) {
			super(class_name, package_name, main_function, hr_code);
			m_value_name=value_name;
		}
		@Override
		public String getAbapName(String javaName) {
			String extractedName=extractJavaName(javaName, false);
			if (Util.isEmptyString(extractedName)) return null;
			// With value name Value, "ProcessingClassP01.ValueX1" extracts to "P01.ValueX1". The
			// segment sits at index 3, and skipping 3+5+1 characters leaves "X1".
			int index=extractedName.indexOf(new StringBuilder().append('.').append(m_value_name).toString());
			if (index>=0) {
				extractedName=extractedName.substring(index+m_value_name.length()+1);
				return Util.javaName2AbapName(extractedName);
			} else
				return null;
		}
		public String getValueName() { return m_value_name; }
	}

	/**
	 * Payroll and time-management rules share the class name Rule, so short-name input matches
	 * both; only the package-qualified form tells them apart.
	 */
	public static final NAME RULE=new NAME("Rule", "payroll.rules", "doRule", "CYCL");
	public static final NAME RULE_TM=new NAME("Rule", "timemanagement.rules", RULE.getMainFunction(), RULE.getHrCode());

	public static final NAME SCHEMA=new NAME("Schema", "payroll.schemas", "doSchema", "SCHE");
	public static final NAME SCHEMA_TM=new NAME("Schema", "timemanagement.schemas", SCHEMA.getMainFunction(), SCHEMA.getHrCode());

	/**
	 * A null main function marks a descriptor with no entry routine. A null HR code is simply
	 * returned by getHrCode.
	 */
	public static final NAME INFOTYPE=new NAME("InfoType", "infotypes", null, "ITYP");
	public static final NAME WAGETYPE=new NAME("WageType", "wagetypes", null, "WTYP");
	public static final NAME TIMETYPE=new NAME("TimeType", "timetypes", null, "TTYP");
	public static final NAME CONSTANTS=new NAME("Constant", "constants", null, "SKON");
	public static final NAME SYMBOLICACCOUNTS=new NAME("SymbolicAccount", "symbolicaccounts", null, null);
	public static final NAME TEMPTIMETYPE=new NAME("TimeObject", "timetypes", null, "TTYP");

	public static final NAME EMPSUBGROUP=new NAME("EmployeeSubgroupGroup", "wagetypes", null, null);
	public static final NAME PCLASS=new NAME("ProcessingClass", "processingclasses", null, "PRCL");
	public static final NAME ECLASS=new NAME("EvaluationClass", "evaluationclasses", null, "EVCL");
	public static final NAME2 PCLASSVALUE=new NAME2("ProcessingClass", "processingclasses", null, "PRCV", "Value");
	public static final NAME2 ECLASSVALUE=new NAME2("EvaluationClass", "evaluationclasses", null, "EVCV", "Value");
}
