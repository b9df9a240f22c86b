/*
 * Translates payroll table references between single-character ABAP codes and table field names,
 * and writes the Java source of the generated Tables class that those names refer to. A static
 * block fills three code-to-name maps, indexed by MAP_NAR, MAP_ADDWT and MAP_CONST, and derives a
 * name-to-code map from each one. generateInitCode writes Tables.java with stub table classes and
 * one static field per entry of m_tables and per period indicator that has a table, and
 * generateExecCode emits calls into that class. The static lookups getTableByCode,
 * getAbapCodeByTable and getAbapParameter convert between the two forms during import and export.
 * One shared instance is handed out by getInstance.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Table extends DefaultOperationProcessor {

	/**
	 * Single shared processor returned by getInstance; the private constructor means no other
	 * instance is created.
	 */
	private static OperationProcessor m_processor = new Table();

//table types
	//{abap.Code,javaName}
	private static Map m_code2table[] = new HashMap[3];
	//{javaName,abap.Code}
	private static Map m_table2code[] = new HashMap[3];
	//table fields: {name, description, table class}
	private static String[][] m_tables = {
		{"VAG",	"Previous employee data", 				"WageTypeTable"},
		{"CRT",	"Cumulative wage types", 				"CumulationWageTypeTable"},
		{"RT",	"Result wage types", 					"ResultWageTypeTable"},
		{"AIT",	"Alternative IT", 						"WageTypeTable"},
		{"LRT",	"Last RT", 								"LastResultWageTypeTable"},
		{"MV",	"Cumulations for averages",				"WageTypeTable"},
		{"LO",	"Loans", 								"WageTypeTable"},
		{"LE",	"Incentive wage time ticket", 			"WageTypeTable"},
		{"GT",	"Group attendance", 					"WageTypeTable"},
		{"VORT",	"Summarized ORT", 					"CumulationWageTypeTable"},
		{"OCRT",	"Old cumulative wage types", 		"CumulationWageTypeTable"},
		{"ZL",	"Time wage types", 						"WageTypeTable"},
		{"OT",	"Output table", 						"ResultWageTypeTable"},
		{"IT",	"Input table", 							"WageTypeTable"},
		{"DT",	"Difference table", 					"WageTypeTable"},
		{"DFT",	"Difference table", 					"WageTypeTable"},
		{"VD",	"Wage maintenance table", 				"WageTypeTable"},
		{"LS",	"Incentive wages results", 				"WageTypeTable"},
		{"GRT",	"Gross results table", 					"WageTypeTable"},
		{"SCRT",	"Cumulated tax table", 			"WageTypeTable"},
		{"WPBP",	"Work Center/Basic Pay", 		"WPBPTable"},
		{"SV",	"Social Insurance", 	"WageTypeTimeTable"},
		{"T51P1",	"Wage type assignement", 		"T51P1Table"},
		{"VSCRT",	"Cumulated tax table, country-specific processing", "WageTypeTable"},
	};

//period indicators and names
	//{period indicator, name, table}
	private static String[][] m_period_indicators = {{"R", "Employee subgroup grouping", "T503"},
				            				{"A", "Work center period", "WPBP"},
				            				{"1", "1st national split /SI)", "SV"},
				            				{"2", "2nd national split (Tax)", "XST"},
				            				{"3", "3rd national split (not used)", null},
				            				{"T", "Alternative payment", "ALP"},
				            				{"K", "Cost accounting", "C1"},
				            				{"U", "Bank transfer", "BT"},
				            				{"X", "Variable assignment", "V0"},
				            				{"Y", "Absence assignment", null},
				            				{"Z", "Time unit", null}};

	/**
	 * Indexes into m_code2table and m_table2code. Both arrays have exactly three slots, so only 0,
	 * 1 and 2 are valid type arguments to the lookup methods, and any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static short MAP_NAR = 0;
	public final static short MAP_ADDWT = 1;
	public final static short MAP_CONST = 2;

	static {
//generate mapping maps
		m_code2table[MAP_NAR] = new HashMap();
			// Both E and R resolve to RT in this map, and a blank code selects IT. In MAP_ADDWT
			// below, a blank selects OT instead, so the same code can name different tables
			// depending on the map.
			m_code2table[MAP_NAR].put("A", "VAG");
			m_code2table[MAP_NAR].put("C", "CRT");
			m_code2table[MAP_NAR].put("E", "RT");
			m_code2table[MAP_NAR].put("H", "AIT");
			m_code2table[MAP_NAR].put("L", "LRT");
			m_code2table[MAP_NAR].put("M", "MV");
			m_code2table[MAP_NAR].put("N", "LO");
			m_code2table[MAP_NAR].put("O", "VORT");
			m_code2table[MAP_NAR].put("Q", "OCRT");
			m_code2table[MAP_NAR].put("R", "RT");
			m_code2table[MAP_NAR].put("W", "ZL");
			m_code2table[MAP_NAR].put("Z", "OT");
			m_code2table[MAP_NAR].put(" ", "IT");
			m_code2table[MAP_NAR].put("S", "SCRT");
			m_code2table[MAP_NAR].put("V", "SV");
			m_code2table[MAP_NAR].put("X", "VSCRT");

		m_code2table[MAP_ADDWT] = new HashMap();
			m_code2table[MAP_ADDWT].put("A", "VAG");
			m_code2table[MAP_ADDWT].put("C", "CRT");
			m_code2table[MAP_ADDWT].put("D", "DT");
			m_code2table[MAP_ADDWT].put("E", "RT");
			m_code2table[MAP_ADDWT].put("G", "GRT");
			m_code2table[MAP_ADDWT].put("H", "AIT");
			m_code2table[MAP_ADDWT].put("I", "IT");
			m_code2table[MAP_ADDWT].put("L", "LRT");
			m_code2table[MAP_ADDWT].put("M", "LS");
			m_code2table[MAP_ADDWT].put("N", "LO");
			m_code2table[MAP_ADDWT].put(" ", "OT");
			m_code2table[MAP_ADDWT].put("U", "DFT");
			m_code2table[MAP_ADDWT].put("W", "VD");
			m_code2table[MAP_ADDWT].put("X", "SCRT");
			m_code2table[MAP_ADDWT].put("Z", "ZL");

		m_code2table[MAP_CONST] = new HashMap();
			m_code2table[MAP_CONST].put("K", "T511K");
			m_code2table[MAP_CONST].put("I", "T511P");
			m_code2table[MAP_CONST].put("J", "T510H");
			// B and & map to names that the generated class declares outside m_tables, namely
			// CURRENT_TABLE and the VAR TempTable; & matches TABLE_VARIABLE_CODE.
			m_code2table[MAP_CONST].put("B", "CURRENT_TABLE");
			m_code2table[MAP_CONST].put("&", "VAR");//TABLE_VARIABLE_CODE

		// Builds each reverse map by swapping keys and values. Where two codes share a table, as E
		// and R both do with RT in MAP_NAR, the reverse map keeps only the code iterated last, and
		// HashMap iteration order is not defined, so getAbapCodeByTable("RT", MAP_NAR) returns one
		// of the two.
		for(int i=0; i<m_code2table.length; i++){
			Iterator it = m_code2table[i].entrySet().iterator();
			m_table2code[i] = new HashMap();
			while(it.hasNext()){
				Map.Entry element = (Map.Entry)it.next();
				m_table2code[i].put(element.getValue(), element.getKey());
			}
		}
	}
	
	private Table(){}
	
	/**
	 * Used both as the generated file name and as the prefix that getTableByCode adds.
	 * generateInitCode and generateExecCode write the literal Tables, so changing this value alone
	 * would make prefixed names point at a class that is not generated.
	 */
	public final static String GENERATED_CLASS_NAME = "Tables";

	/**
	 * Table variable indicator.
	 */
	final static char TABLE_VARIABLE_CODE = '&';
	/**
	 * Output indicators.
	 */
	final static char ADDWT_TABLE_SPECIAL1_CODE = 'M';
	final static char ADDWT_TABLE_SPECIAL2_CODE = 'W';
	
	/**
	 * Result table indicators.
	 */
	final static char ADDWT_TABLE_CODE_RT_NO_SPLIT = 'R';
	final static char ADDWT_TABLE_CODE_RT_SPLIT = 'E';
	/**
	 * The default result code is the split code E. In MAP_ADDWT, E resolves to RT, while R has no
	 * entry.
	 */
	final static char ADDWT_TABLE_CODE_RT_DEFUALT = ADDWT_TABLE_CODE_RT_SPLIT ;

	/**
	 * Output table indicator.
	 */
	final static char ADDWT_TABLE_OUTPUT_CODE = ' ';

	/**
	 * Additional indicators.
	 */
	final static char ADDWT_TABLE_GVALA = 'G';
	/**
	 * Of G, P and F, only G has a MAP_ADDWT entry (GRT), so getTableByCode returns null for P and
	 * F with that map.
	 */
	final static char ADDWT_TABLE_PZALA = 'P';
	final static char ADDWT_TABLE_FZALA = 'F';

	/**
	 * Adds one statement per operation. A parameter RT yields Tables.activateTable("RT"), with the
	 * parameter inserted verbatim between the quotes.
	 */
	public void generateExecCode(OperationStructure op, List output) {
		output.add("Tables.activateTable(\"" + op.getParam() + "\")");
	}
	
	/**
	 * Writes Tables.java under path through Util.getOutputWriter and closes the writer at the end;
	 * the parser and function arguments are not read here. Stub classes come first, then table
	 * fields, payroll constants, the VAR variable, period characters and the static split methods,
	 * and every generated method returns a default or does nothing.
	 */
	public void generateInitCode(OpParser parser, String path, String function)throws Exception{
		PrintWriter out = Util.getOutputWriter(path, GENERATED_CLASS_NAME+".java");
		out.println("package operations;");
		out.println("public final class Tables {");
		out.println("	public static class Table {");
		out.println("		public String readField(String fieldName){return null;}");
		out.println("		public void setField(String fieldName, String value){}");
		out.println();
		out.println("		final String m_abap_name;");
		out.println("		Table(String abap_name){");
		out.println("			m_abap_name = abap_name;");
		out.println("		}");
		out.println("	}");
		out.println("	public static class WageTypeTable extends Table{");
		out.println("		WageTypeTable(String abap_name){");
		out.println("			super(abap_name);");
		out.println("		}");
		out.println("		public void addWageType("+NameProvider.WAGETYPE.getFullClassName()+" wagetype){}");
		out.println("		public void addCumulativeWageTypes("+NameProvider.WAGETYPE.getFullClassName()+" wagetype){}");
		out.println("		public void subtractWageType("+NameProvider.WAGETYPE.getFullClassName()+" wagetype){}");
		out.println("		public "+NameProvider.WAGETYPE.getFullClassName()+" readWageType("+NameProvider.WAGETYPE.getFullClassName()+".ID wagetype){return null;}");
		out.println("		public "+NameProvider.WAGETYPE.getFullClassName()+" currentWageType(){return null;}");
		out.println("	}");
		out.println("	public interface TimeTable {");
		out.println("		public void eliminateSplits();");
		out.println("		public void resetSplits();");
		out.println("	}");
		out.println();
		out.println("	public final static class TimeTableImpl extends Table implements TimeTable {");
		out.println("		TimeTableImpl(String abap_name){");
		out.println("		super(abap_name);");
		out.println("		}");
		out.println("		public void eliminateSplits(){};");
		out.println("		public void resetSplits(){};");
		out.println("	}");
		out.println();
		out.println("	public final static class WageTypeTimeTable extends WageTypeTable implements TimeTable{");
		out.println("		WageTypeTimeTable(String abap_name){");
		out.println("			super(abap_name);");
		out.println("		}");
		out.println("		public void eliminateSplits(){};");
		out.println("		public void resetSplits(){};");
		out.println("	}");
		out.println();
		out.println("	public final static class CumulationWageTypeTable extends WageTypeTable{");
		out.println("		CumulationWageTypeTable(String abap_name){");
		out.println("			super(abap_name);");
		out.println("		}");
		out.println("		/** Special case 1 */");
		out.println("		public "+NameProvider.WAGETYPE.getFullClassName()+" readWageType("+NameProvider.WAGETYPE.getFullClassName()+".ID wagetype, String cumulation){return null;}");
		out.println("	}");
		out.println("	public final static class ResultWageTypeTable extends WageTypeTable{");
		out.println("		ResultWageTypeTable(String abap_name){");
		out.println("			super(abap_name);");
		out.println("		}");
		out.println("		/** Field rate is used once only, it is not cumulated. The number and amount fields are cumulated. */");
		out.println("		public "+NameProvider.WAGETYPE.getFullClassName()+" readWageType("+NameProvider.WAGETYPE.getFullClassName()+".ID wagetype, boolean includeSplit){return null;}");
		out.println("		public void addNumberAmountWageType("+NameProvider.WAGETYPE.getFullClassName()+" wagetype){}");
		out.println("	}");
		out.println("	public final static class LastResultWageTypeTable extends WageTypeTable{");
		out.println("		LastResultWageTypeTable(String abap_name){");
		out.println("			super(abap_name);");
		out.println("		}");
		out.println("		private String m_status = \"N\";");
		out.println("		/** The previous month falls in the current year */");
		out.println("		public static final String Y = \"Y\";");
		out.println("		/** The previous month falls in the previous year */");
		out.println("		public static final String V = \"V\";");
		out.println("		/** No previous month result */");
		out.println("		public static final String N = \"N\";");
		out.println();
		out.println("		public void setStatus(String status){m_status = status;}");
		out.println("		public String getStatus(){return m_status;}");
		out.println("	}");
		out.println("	public final static class TempTable extends Table {");
		out.println("		TempTable(String abap_name){");
		out.println("			super(abap_name);");
		out.println("		}");
		out.println("		public void delete(String key){}");
		out.println("		public void addWageType(String name, "+NameProvider.WAGETYPE.getFullClassName()+" wagetype){};");
		out.println("		public void subtractWageType(String name, "+NameProvider.WAGETYPE.getFullClassName()+" wagetype){};");
		out.println("	}");
		out.println();
		out.println("	/** Wage Type Assignment */");
		out.println("	public final static class T51P1Table extends Table {");
		out.println("		public T51P1Table(String abap_name){super(abap_name);};");
		out.println("		public String hasLinkedWageType("+NameProvider.WAGETYPE.getFullClassName()+" wtype, String indicator, boolean rejectMissing) {return null;};");
		out.println("		public "+NameProvider.WAGETYPE.getFullClassName()+" getLinkedWageType("+NameProvider.WAGETYPE.getFullClassName()+" wtype, String indicator, boolean rejectMissing) {return null;};");
		out.println("	}");
		out.println("	public final static class WPBPTable extends Table implements TimeTable {");
		out.println("		WPBPTable(String abap_name){");
		out.println("		super(abap_name);");
		out.println("		}");
		out.println("		/** @deprecated */");
		out.println("		public void setField(String fieldName, String value){}");
		out.println("		public void eliminateSplits(){};");
		out.println("		public void resetSplits(){};");
		out.println();
		// Each entry of the map from OutWP.getWPBPFields becomes a String constant inside
		// WPBPTable. The constant's name and value are both the key, and its javadoc is the entry
		// value.
		Iterator it =  OutWP.getWPBPFields().entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry = (Map.Entry)it.next();
			out.println("		/** "+entry.getValue()+"*/");
			out.println("		public static final String "+entry.getKey()+" = \""+entry.getKey()+"\";");
		}
		out.println("	}");
		out.println();
		// Declares each table with its own class as both the field type and the constructed type.
		// For example, the RT row gives public static final ResultWageTypeTable RT = new
		// ResultWageTypeTable("RT");.
		for(int i=0; i<m_tables.length; i++ ){
			addTable(out, m_tables[i][2], m_tables[i][2], m_tables[i][0], m_tables[i][1]);
		}
		out.println();

		// WPBP and SV are skipped because the loop above already declared fields with those names,
		// and a second declaration would not compile in the generated class. Indicators without a
		// table get no field here. The rest, such as T503 or XST, become TimeTable fields backed
		// by TimeTableImpl.
		for(int i=0; i<m_period_indicators.length; i++ ){
			if(m_period_indicators[i][2] != null
				&& !m_period_indicators[i][2].equalsIgnoreCase("WPBP")
				&& !m_period_indicators[i][2].equalsIgnoreCase("SV")){
				addTable(out, "TimeTable", "TimeTableImpl", m_period_indicators[i][2], m_period_indicators[i][1]);
			}
		}
		out.println();
		out.println("	/**Payroll Constants*/");
		out.println("	public static final Table T511K = new Table(\"T511K\");");
		out.println("	public static final Table T511P = new Table(\"T511P\");");
		out.println("	public static final Table T510H = new Table(\"T510H\");");
		out.println();
		out.println("	/**Variables*/");
		out.println("	public static final TempTable VAR = new TempTable(\"VAR\");");
		
		out.println();
		// Every indicator gets a char constant, and the table reference is added to the javadoc
		// only when one exists. For example, the A row yields public static final char PeriodA =
		// 'A'.
		for(int i=0; i<m_period_indicators.length; i++ ){
			if(m_period_indicators[i][2] != null){				
				addPeriodType(out, m_period_indicators[i][0], m_period_indicators[i][1]+", table @see Tables."+m_period_indicators[i][2]);
			}else {
				addPeriodType(out, m_period_indicators[i][0], m_period_indicators[i][1]);
			}
		}
		// Emitted as null; MAP_CONST maps code B to this name.
		out.println("	public static final Table CURRENT_TABLE = null;");
		out.println();
		out.println("	public static void activateTable(String table){}");
		out.println();
		out.println("	public static void eliminateSplits(){}");
		out.println("	public static void eliminateSplits(char indicator1){}");
		out.println("	public static void eliminateSplits(char indicator1, char indicator2){}");
		out.println("	public static void eliminateSplits(char indicator1, char indicator2, char indicator3){}");
		out.println("	public static void eliminateSplits(char indicator1, char indicator2, char indicator3, char indicator4){}");
		out.println();
		out.println("	public static void resetSplits(){}");
		out.println("	public static void resetSplits(char indicator1){}");
		out.println("	public static void resetSplits(char indicator1, char indicator2){}");
		out.println("	public static void resetSplits(char indicator1, char indicator2, char indicator3){}");
		out.println("	public static void resetSplits(char indicator1, char indicator2, char indicator3, char indicator4){}");
		out.println("}");
		out.close();
	}
	
	/**
	 * Writes a javadoc line with the description, then a field whose name is also passed to the
	 * constructor as the ABAP name.
	 */
	private void addTable(PrintWriter out, String tableType, String tableImplType, String name, String description){
		out.println("	/** "+description+"*/");
		out.println("	public static final "+tableType+" "+name+" = new "+tableImplType+"(\""+name+"\");");
	}
	
	private void addPeriodType(PrintWriter out, String name, String description){
		out.println("	/**"+description+"*/");
		out.println("	public static final char Period"+name+" = '"+name+"';");
	}


	/**
	 * To be used during import/export
	 */
	public static String getTableByCode(String abapCode, short type){
		// Returns the name qualified with the generated class. For example, code C with MAP_NAR
		// gives Tables.CRT. An unknown code gives null rather than a bare prefix.
		String name = (String)m_code2table[type].get(abapCode);
		return name == null ? null : GENERATED_CLASS_NAME + "." + name;
	}

	public static String getAbapCodeByTable(String javaCode, short type){
		// Keys of the reverse maps are bare table names such as CRT, not the Tables-qualified form
		// that getTableByCode returns. An unknown name returns null.
		return (String)m_table2code[type].get(javaCode);
	}

	public static String getAbapParameter(String javaTable){
		// Names found in the NAR or ADDWT reverse maps pass through unchanged. Otherwise, a name
		// shorter than five characters that starts with T, or any name starting with 5, gains a
		// leading space: T51 becomes " T51", while T511K, being five characters long, stays as it
		// is. When Util.isEmptyString reports true, the value is returned as given and charAt is
		// never reached.
		if(m_table2code[MAP_NAR].containsKey(javaTable) 
			|| m_table2code[MAP_ADDWT].containsKey(javaTable))return javaTable;
		if(!Util.isEmptyString(javaTable) && javaTable.length()<5 && javaTable.charAt(0)=='T')javaTable = " " + javaTable;
		else if(!Util.isEmptyString(javaTable) && javaTable.charAt(0)=='5')javaTable = " " + javaTable;
		return javaTable;
	}

	/**
	 * The environment argument is ignored; every caller gets the same instance.
	 */
	public static OperationProcessor getInstance(Object environment){
		return m_processor;
	}
}
