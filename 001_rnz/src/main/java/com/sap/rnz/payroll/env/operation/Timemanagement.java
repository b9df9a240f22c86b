/*
 * Converts time-management operands between their mask form, such as KSOLL or KAU12, and calls on
 * a generated TimeManagement class, which this code also writes. m_operations lists the known
 * operation names. generateInitCode emits a Period field for each five-character name and a
 * PersonalizedPeriod field for each shorter one, and generateCodeByMask applies the same length
 * rule when deciding whether to pass a quoted argument. getAbapParameter reverses
 * generateCodeByMask's output, generateExecCode emits nothing, and getInstance returns one shared
 * instance.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Timemanagement extends DefaultOperationProcessor {

	private static OperationProcessor m_processor = new Timemanagement();
	
	private Timemanagement(){}

	public void generateExecCode(OperationStructure op, List output) {
		//no execution code is generated
	}
	
	/**
	 * Matches the longest known operation prefix, trying 5, then 4, then 3 characters, so value
	 * must be at least five characters long or substring throws. With operand G, value KSOLL gives
	 * TimeManagement.KSOLL.getValue(true). With operand T, value KAU12 matches KAU and gives
	 * TimeManagement.KAU.getValue("12", false). Value TA P* matches nothing and gives
	 * TimeManagement.getValue("TA P*", false).
	 */
	public static String generateCodeByMask(String value, char operand){
		StringBuffer result  = new StringBuffer();
		String timeManagementOp = value.substring(0, 5);
		if(!m_operation_set.contains(timeManagementOp)){
			timeManagementOp = value.substring(0, 4);
			if(!m_operation_set.contains(timeManagementOp)){
				timeManagementOp = value.substring(0, 3);
				if(!m_operation_set.contains(timeManagementOp))
					timeManagementOp = null;
			}
		}
		if(timeManagementOp != null){
			result.append("TimeManagement.");
			result.append(timeManagementOp);
			result.append(".getValue(");
		}else {//handle special cases
			//"TA P*"
			result.append("TimeManagement.getValue(");
		}
//Write ("Arg1") as args		
		if(timeManagementOp == null || timeManagementOp.length() != 5){
			// Only five-character operations take no string argument, which mirrors the Period
			// versus PersonalizedPeriod choice in addOperation.
			result.append('\"');
			if(timeManagementOp == null){
				result.append(value);
			}else {
				result.append(value.substring(timeManagementOp.length()));
			}
			result.append("\", ");
		}
		
		// Any operand other than G is written as false.
		if(operand == 'G'){
			result.append("true)");
		}else result.append("false)");
		
		return result.toString();
	}
	
	public void generateInitCode(OpParser parser, String path, String function)throws Exception{
		PrintWriter out = Util.getOutputWriter(path, "TimeManagement.java");
		out.println("package operations;");
		out.println("public final class TimeManagement {");
		out.println("	public static class Period{");
		out.println("		final String m_abap_name;");
		out.println("		Period(String abap_name){");
		out.println("			m_abap_name = abap_name;");
		out.println("		}");
		out.println("		public double getValue(boolean cumulate ){return 0;}");
		out.println("	}");
		out.println("	public final static class PersonalizedPeriod{");
		out.println("		final String m_abap_name;");
		out.println("		PersonalizedPeriod(String abap_name){");
		out.println("			m_abap_name = abap_name;");
		out.println("		}");
		out.println("		public double getValue(String periodLength, boolean cumulate){return 0;}");
		out.println("	}");
		out.println();
		out.println("	/** Handles special cases like \"TA P*\", mostly for Italy */");
		out.println("	public static double getValue(String expression, boolean cumulate){return 0;}");
		out.println();
		for(int i=0; i< m_operations.length; i++){
			addOperation(out, m_operations[i][0], m_operations[i][1]);
		}
		out.println("}");
		out.close();
	}

	private void addOperation(PrintWriter out, String name, String description){
		// Length five selects Period, whose getValue takes only the cumulate flag. The four- and
		// three-character names get PersonalizedPeriod, which also takes the period-length string
		// that generateCodeByMask supplies.
		String className = name.length() != 5 ? "PersonalizedPeriod" : "Period";
		out.println("	/**"+description+"*/");
		out.println("	public static final "+className+" "+name+" = new "+className+"(\""+name+"\");");
	}

//fields
	private static String[][] m_operations = {
		{"KSOLL",	"Planned working time measured in calendar days"},
		{"ASOLL",	"Planned working time measured in work days"},
		{"SSOLL",	"Planned working time measured in working hours"},
		{"KDIVI",	"Total working time measured in calendar days"},
		{"ADIVI",	"Total working time measured in working days"},
		{"SDIVI",	"Total working time measured in working hours"},
		{"KDIVP",	"Total working time measured in calendar days"},
		{"ADIVP",	"Total working time measured in working days"},
		{"SDIVP",	"Total working time measured in working hours"},
		{"KWKD",	"Total working time in calender days"},
		{"AWKD",	"Total working time in working days"},
		{"SWKD",	"Total working time in working hours"},		
		{"KAU", 	"Unpaid absence measured in calendar days"},
		{"AAU", 	"Unpaid absence measured in working days"},
		{"SAU", 	"Unpaid absence measured in working hours"},
		{"KAP", 	"Paid absence measured in calendar days"},
		{"AAP", 	"Paid absence measured in working days"},
		{"SAP", 	"Paid absence measured in working hours"},
		{"KAX", 	"Paid public holidays measured in calendar days"},
		{"AAX", 	"Paid public holidays measured in working days"},
		{"SAX", 	"Paid public holidays measured in working hours"},
		{"KAL", 	"RWH measured in calendar days"},
		{"AAL", 	"RWH measured in working days"},
		{"SAL", 	"RWH measured in working hours"},
		{"KAK", 	"RWH in calendar days"},
		{"AAK", 	"RWH in working days"},
		{"SAK", 	"RWH in working hours"},
		{"KAS", 	"BWC time measured in calender days"},
		{"AAS", 	"BWC time measured in working days"},
		{"SAS", 	"BWC time measured in working hours"},
		{"KAT", 	"BWC time measured in calender days"},
		{"AAT", 	"BWC time measured in working days"},
		{"SAT",	"BWC time measured in working hours"}};

	/**
	 * Lookup set of the names in m_operations. Its static block follows m_operations in the class
	 * text, so the array is already filled when the set is built.
	 */
	private static Set m_operation_set = new HashSet();
	static{
		for(int i=0; i<m_operations.length; i++)m_operation_set.add(m_operations[i][0]);
	}

	public static String getAbapParameter(String javaCode){
		//input looks like TimeManagement.KSOLL.getValue(true)
		javaCode = javaCode.trim().substring("TimeManagement.".length());

		// Once the prefix is stripped, idx marks the end of the operation name, or 0 for the
		// unnamed getValue call. For TimeManagement.KAU.getValue("12", false), idx is 3 and no
		// true follows, so the result starts as TKAU and the quoted 12 is appended, giving TKAU12.
		// TimeManagement.KSOLL.getValue(true) gives GKSOLL, and TimeManagement.getValue("TA P*",
		// true) gives GTA P*.
		int idx = javaCode.startsWith("getValue(") ? 0 : javaCode.indexOf('.');

		String result = (javaCode.indexOf("true", idx) > -1 ? "G" : "T") + javaCode.substring(0, idx);
		idx = javaCode.indexOf('\"', idx);
		if(idx >= 0){
			result += javaCode.substring(idx+1, javaCode.indexOf('\"', idx+1));
		}
		return result;
	}

	public static OperationProcessor getInstance(Object environment){
		return m_processor;
	}
}
