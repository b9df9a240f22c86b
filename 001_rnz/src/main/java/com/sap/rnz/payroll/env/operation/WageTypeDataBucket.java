package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specific operation code generator needed for Wage Type data bucket
 * processing.
 */
public class WageTypeDataBucket extends DefaultOperationProcessor {


	/**
	 * Private constructor disables constructor calling.
	 */
	private WageTypeDataBucket(){};

	/**
	 * @see com.sap.rnz.payroll.env.operation.DefaultOperationProcessor#generateExecCode(OperationStructure, List)
	 */
    public void generateExecCode(OperationStructure op, List exec){}

	/**
	 * Method generates code which represents this operation.
	 * @param abapParser which encapsulates information about just parsed ABAP program.
	 * @param javaPath destination path where java file should be generated.
	 */
	public void generateInitCode(OpParser   abapParser, String javaPath, String packetName) throws Exception {
		PrintWriter javacode = Util.getOutputWriter(javaPath, "WageTypeDataBucket.java");
		javacode.println("package "+"operations"+";");
		javacode.println("public final class WageTypeDataBucket {");
		javacode.println("\tpublic WageTypeDataBucket(short dataType) {");
		javacode.println("\t\tm_type = dataType;");
		javacode.println("\t}");

		// Each table row yields four overloads, taking double, WageType, Constant and String
		// arguments. Rows typed "D" return String and the rest return void, so "compare" becomes
		// "public String compare(double value){return null;}".
		for(int i=0; i<m_elements.length; i++){

            String returnType = "void";
            String body = "{}";
            if(m_elements[i][2].equalsIgnoreCase("D")) {
                returnType = "String";
                body = "{return null;}";
            }
            String signature = "\tpublic "+returnType+" ";


			javacode.println(signature+m_elements[i][0]+"(double value)"+body);
			javacode.println(signature+m_elements[i][0]+"("+"wagetypes"+".WageType value)"+body);
			javacode.println(signature+m_elements[i][0]+"("+"constants"+".Constant value)"+body);
            javacode.println(signature+m_elements[i][0]+"(String value)"+body);

			javacode.println();
		}
		javacode.println("\tpublic void multiplyAndAssign(WageTypeDataBucket factor1, WageTypeDataBucket factor2){}");
		javacode.println("\tpublic void divideAndAssign(WageTypeDataBucket dividend, WageTypeDataBucket divisor){}");
		javacode.println();
		javacode.println("\tpublic void restore(){}");
		javacode.println("\tpublic void invert(){}");
		javacode.println();
		javacode.println("\tprivate short m_type;");
		javacode.println("\tprivate double m_value;");
		javacode.println("\tpublic double getValue(){ return m_value ;}");
		javacode.println();
		javacode.println("\tpublic static final short NUM = 0; ");
		javacode.println("\tpublic static final short RTE = 1; ");
		javacode.println("\tpublic static final short AMT = 2; ");
		javacode.println();
		javacode.println("}");
		javacode.close();
	}

	/**
	 * Returns name of the problem oriented java implementation method which
	 * corresponding to the abap operation's name.
	 * @param abapOperation name
	 * @return java problem oriented method
	 */
	public static String getJavaName(String abapOperation){
		// Keys are the one-character ABAP signs from m_elements, and an unknown sign gives null.
		return (String)m_abap2java.get(abapOperation);
	}

	/**
	 * Returns java field name corresponding to the one char abap field code.
	 * @param abapField	one char abap field code.
	 * @return	corresponding java field name, or null if unknown.
	 */
	public static String getJavaField(char abapField){
		switch(abapField){
			case 'A' : return "amount";
			// 'H' and 'N' both map to "number", but getAbapField maps "number" back to 'N' only,
			// so 'H' does not survive a round trip.
			case 'H' :
			case 'N' : return "number";
			case 'R' : return "rate";
			default : return null;
		}
	}

	/**
	 * Returns corresponding to the java field name one char abap code.
	 * @param javaField	java name of the needed field type.
	 * @return	corresponding one char abap code, or 0 if unknown.
	 */
	public static char getAbapField(String javaField){
		if(javaField.equals("amount")){
			return 'A';
		}
		else{
			if(javaField.equals("number")){
				return 'N';
			}
			else{
				if(javaField.equals("rate")){
					return 'R';
				}
			}
		}
		return 0;
	}

	/**
	 * Returns corresponding to the java operation name abap sign.
	 * @param javaOperation	java name of the needed operation.
	 * @return	corresponding abap operation sign.
	 */
	public static String getAbapSign(String javaOperation){
		// Returns null when the name is not in m_elements.
		return (String)m_java2abap.get(javaOperation);
	}

	/**
	 * @param javaField java field name.
	 * @return abap operation
	 */
	public static String getAbapOperation(String javaField){
		// Only the first character is checked, so any name starting with a, n or r matches, and an
		// empty string throws.
		switch(javaField.charAt(0)){
			case 'a' : return "AMT";
			case 'n' : return "NUM";
			case 'r' : return "RTE";
			default: {return null;}
		}
	}

	/**
	 * Method returns abap code of specified wage type appropriate to
	 * <code>javaParameter</code>.
 	 * @param javaParameter which describes wage type.
	 * @return abap representation of <code>javaParameter</code>.
	 */
	public static String getAbapParameter(String javaOperation, String javaParameter){
        // Null or blank input is rejected here, before charAt(0) would fail on an empty string.
        if(javaParameter == null || javaParameter.trim().length()==0)
            throw new RuntimeException("Invalid Wage Type. Details: Invalid javaParameter in WageTypeDataBucket.getAbapParameter.");
        javaParameter = javaParameter.trim();
		char firstChar = javaParameter.charAt(0);
        // Every branch below still passes through the Constant and number handling at the end,
        // except the currentWageType case, which returns at once.
        if(firstChar=='"'){
            //this is a quotation
            if(javaParameter.length()>0 && javaParameter.charAt(0)=='"') javaParameter=javaParameter.substring(1);
            if(javaParameter.length()>0 && javaParameter.charAt(javaParameter.length()-1)=='"') javaParameter=javaParameter.substring(0, javaParameter.length()-1);
        }
        else
		if(javaParameter.indexOf("TimeManagement.")==0){
			javaParameter = Timemanagement.getAbapParameter(javaParameter);
		}
		else
		if(javaParameter.indexOf(".currentWageType")>0){
			return "*";
		}
		else
		if(javaParameter.indexOf("Tables.")==0){
			// The table name runs from after "Tables." to the next dot and must be at least one
			// character long.
			String abapTable=javaParameter.substring(
				"Tables.".length(),
				javaParameter.indexOf('.', "Tables.".length()+1)
			);
			String tablePrefix = Table.getAbapCodeByTable(abapTable, (short) 0);
			// The lookup tries type 0 first, then falls back to type 2.
			if(tablePrefix==null) tablePrefix = Table.getAbapCodeByTable(abapTable, (short) 2);
			
			String fieldName=null;			
			//We need also to differ different types of accessed table and different Special cases			
			int startIndex = javaParameter.indexOf(".readField(");
			if(startIndex<0){
				startIndex = javaParameter.indexOf(".readWageType(");
				if(startIndex>=0){
					// A table prefix starting with 'E' becomes "R" unless the text "true" appears
					// after the readWageType call.
					if(tablePrefix.length()>0 && tablePrefix.charAt(0)=='E' && javaParameter.indexOf("true", startIndex)==-1) tablePrefix="R";
					startIndex = startIndex + ".readWageType(".length();
					int tableStartIndex = javaParameter.indexOf("WageType", startIndex);
					if(tableStartIndex==-1){
						if(javaParameter.indexOf("wtype.ID", startIndex)>=0) fieldName = "*";
						else{
							tableStartIndex = javaParameter.indexOf('\"', startIndex);
							if(tableStartIndex == -1) fieldName="";
							else{
								tableStartIndex = tableStartIndex+1;
								int tableEndIndex = javaParameter.indexOf('\"', tableStartIndex);
								fieldName = javaParameter.substring(tableStartIndex, tableEndIndex);
								javaParameter = javaParameter.substring(javaParameter.indexOf('\"', tableStartIndex));
							}
						}
					}
					else{
						tableStartIndex = tableStartIndex+"WageType".length();
						int tableEndIndex = javaParameter.indexOf('.', tableStartIndex+1);
						String field = javaParameter.substring(tableStartIndex, tableEndIndex);
						fieldName = Util.javaName2AbapName(field);
						javaParameter = javaParameter.substring(tableEndIndex+1);
					}
					// The special-case prefix goes before the field name found above. That name is
					// "*" for wtype.ID, the quoted literal, the converted WageType field, or ""
					// when no quote is present.
					fieldName = NumRteAmt.extractAbapSpecialCase(tablePrefix, javaParameter)+fieldName;
				}
			}
			else{
				startIndex = startIndex + ".readField(".length();
				startIndex = javaParameter.indexOf('\"', startIndex);
				fieldName = javaParameter.substring(startIndex+1, javaParameter.indexOf('\"', startIndex+1));
				// Prefixes starting with '&' get a space between the prefix and the field name.
				if(tablePrefix.charAt(0)=='&') fieldName = ' '+fieldName;
			}

			javaParameter = tablePrefix+fieldName;
		}
		else
		if(javaParameter.indexOf("OperationEnvironment.")==0){	
			// The variable name is the first quoted string. The prefix is "F" for calculateDate,
			// "Y" for system variables and a space otherwise, so
			// getDoubleSystemVariableValue("XYZ") gives "YXYZ".
			int abapStartIndex = javaParameter.indexOf('"', "OperationEnvironment.".length());
			String tablePrefix = "F";
			if(javaParameter.indexOf("calculateDate")==-1){
				if (javaParameter.indexOf("getDoubleSystemVariableValue")>=0) tablePrefix = "Y";
				else tablePrefix = " ";
			}
			javaParameter = tablePrefix+javaParameter.substring(abapStartIndex+1, javaParameter.indexOf('"', abapStartIndex+1));
		}
		// The ABAP name is the text between "Constant" (8 characters) and the first '(', and it is
		// returned with a 'K' prefix.
		if(javaParameter.indexOf("Constant")>0){
			String value = javaParameter.substring(
				javaParameter.indexOf("Constant")+8, 
				javaParameter.indexOf("(")
			);
			value = Util.javaName2AbapName(value);
			javaParameter = 'K'+value;
		}
		else{
			//not constant - should be variant
			try{
				// A Java double literal such as "12.5d" loses its trailing 'd' and is kept
				// unformatted once it parses.
				if(javaParameter.charAt(javaParameter.length()-1)!='d') throw new RuntimeException("not default variant");
				//java default variant - the trailing 'd' is dropped
				javaParameter = javaParameter.substring(0, javaParameter.length()-1);
				Double.parseDouble(
					javaParameter.substring(0, javaParameter.length())
				);
			}
			catch(Throwable ex1){
				//should be a digit, if not - exception will occurs
				try{
					// Other numbers are formatted with up to two decimals. Results longer than six
					// characters keep only their first five, so 1234.567 formats as "1234.57" and
					// then becomes "1234.".
					double value =Double.parseDouble(javaParameter);
					javaParameter = doubleFormat.format(value);
					if(javaParameter.length()>6) javaParameter=javaParameter.substring(0,5);
				}
				catch(NumberFormatException ex){
					//not a digit - kept as it is
				}
			}
		}		
		return javaParameter;
	}

	/**
	 * @see com.sap.rnz.payroll.env.operation.DefaultOperationProcessor#getInstance(Object)
	 */
	public static OperationProcessor getInstance(Object object){
		return m_processor;
	}


	/**
	 * Used as a singletone for the java code generation.
	 */
	private static OperationProcessor m_processor = new WageTypeDataBucket() ;

	/**
	 * Map of abap to java data buckets operations correspondence table.
	 */
	private static Map m_abap2java = new HashMap();

	/**
	 * Map of java to abap data buckets operations correspondence table.
	 */
	private static Map m_java2abap = new HashMap();


	/**
	 * Two dimentional array of data buckets operations encoding correspondence table.
	 */
	private static String[][] m_elements = {
		{"add", 		"+","o"},
		{"assign", 		"=","o"},
		{"divide",		"/","o"},
		{"divide_no_round",		"$","o"},
		{"multiply", 	"*","o"},
		{"percentage", 	"%","o"},
		{"subtract", 	"-","o"},
		{"subtract_to_0",	"S","o"},
		{"min", 		"<","o"},
		{"max", 		">","o"},
		{"square_root", 	"W","o"},
        {"compare",      "?","d"},
		{"substring", 	"V","d"}
	};

	/**
	 * To format wagetypes values.
	 */
	private static NumberFormat doubleFormat;

	/**
	 * Initilizing of the data used as correspondence tables.
	 */
	static{
		for(int i=0; i<m_elements.length; i++){
			m_java2abap.put(m_elements[i][0], m_elements[i][1]);
			// Signs in m_elements are unique, so both maps are one-to-one.
			m_abap2java.put(m_elements[i][1], m_elements[i][0]);
		}
		// The US locale keeps '.' as the decimal separator whatever the default locale is. The
		// pattern drops trailing zeros, so 1.0 formats as "1", and half-even rounding turns 0.125
		// into "0.12".
		doubleFormat= NumberFormat.getInstance(java.util.Locale.US);
		((DecimalFormat)doubleFormat).applyPattern("######0.##");
	}

}
