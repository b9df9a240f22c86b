/*
 * Part of the stand-in R/3 system behind the SAP JCo stand-in (see JCO.java):
 * the function modules it serves, their parameters and what they do on the tables.
 *
 *   RFC_READ_TABLE                    reads a table: OPTIONS (WHERE lines), FIELDS, DATA, DELIMITER,
 *                                     ROWSKIPS, ROWCOUNT, NO_DATA
 *   ZRVC_HR_ADMIN_AUTHORITY_CHECK     the user's read/write/execute rights (table ZRVC_HR_AUTH)
 *   ZRVC_HR_OBJECT_AUTHORITY_CHECK    the user's rights on one object (table ZRVC_HR_AUTH)
 *   ZRVC_GET_HR_OPERATION_STRUCS      all operation models, texts and parameters (T52B5, T52B6, T52BP)
 *   ZRVC_GET_HR_OPERATION_STRUC       one operation model
 *   ZRVC_HR_SAVE_SCHEMA, ZRVC_HR_DELETE_SCHEMA                   schemas (T52CC, T52CD, T52C3)
 *   ZRVC_HR_SAVE_RULE, ZRVC_HR_DELETE_RULE                       personnel calculation rules (T52CE, T52C5,
 *                                     T52C6): a rule arrives as its tree (IT_NODES), as R3Functions reads it
 *   ZRVC_HR_CREATE_WAGETYPE, ZRVC_HR_SET_WAGETYPES, ZRVC_HR_DELETE_WAGETYPE  wage types (T512W, T512T,
 *                                     T52DZ, T539J / T51AV_B and the other tables keyed by MOLGA and LGART)
 *   ZRVC_HR_CREATE_PROC_CLASS, ZRVC_HR_SET_PROC_CLASS, ZRVC_HR_DELETE_PROC_CLASS  processing classes
 *                                     (T52D3, T52D4)
 *   ZRVC_GET_PAYROLL_LOG              the log of a payroll program run with a variant: the stand-in runs
 *                                     no payroll, it answers the logs recorded in ZRVC_PLOG_ENTRIES and
 *                                     ZRVC_PLOG_LINES (needs the execute right)
 *   ZRVC_GET_ICE_LICENSES, ZRVC_MODIFY_ICE_LICENSES, ZRVC_DELETE_ICE_LICENSE  the licence store: it
 *                                     always refuses (no licence is ever returned or stored)
 *
 * The writes need the write right, take IV_TEST = 'X' for a check without changes and
 * IV_TARGET for the transport target (blank: local, else a system of table TCESYST);
 * they answer EV_RC (0 done, 4 not found / already there / invalid, 8 refused) and EV_MSG.
 */
package stubs.r3;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

final class FunctionModules {

	private interface Handler {
		void run(R3Session session, JCO.Function f);
	}

	/** A function module: its parameters and its implementation. */
	private static final class Definition implements IFunctionTemplate {
		final String name;
		final JCO.MetaData imports;
		final JCO.MetaData exports;
		final JCO.MetaData tables;
		final Handler handler;

		Definition(String name, JCO.MetaData imports, JCO.MetaData exports, JCO.MetaData tables, Handler handler) {
			this.name = name;
			this.imports = imports;
			this.exports = exports;
			this.tables = tables;
			this.handler = handler;
		}

		public JCO.Function getFunction() {
			return new JCO.Function(name, imports, exports, tables);
		}
	}

	/** A table or structure parameter. */
	private static final class Sub {
		final int type;
		final JCO.MetaData meta;

		Sub(int type, String name, String[] fields) {
			this.type = type;
			this.meta = new JCO.MetaData(name, fields);
		}
	}

	private static final Map<String, Definition> definitions = new HashMap<String, Definition>();

	private static final String[] RC = { "EV_RC:I", "EV_MSG" };
	private static final String[] WAGETYPE_FIELDS = { "LGART", "BEGDA", "ENDDA", "VKLAS", "AKLAS", "KUMUL", "GVBLA", "GVALA", "GVPRO", "PZBLA", "PZALA",
			"PZPRO", "FZBLA", "FZALA", "FZPRO" };
	private static final String[] AVERAGE_FIELDS = { "LGART", "BEGDA", "ENDDA", "AVBASE", "USE_RTE", "PERCENT_RTE", "USE_NUM", "PERCENT_NUM", "USE_AMT",
			"PERCENT_AMT" };
	private static final String[] PARAMETER_FIELDS = { "PROCL", "OPNAM", "OPFLD", "OPTXT", "OSIGN", "TYPEV", "REACT", "COUNTRY" };

	private FunctionModules() {
	}

	private static JCO.MetaData list(String name, Object... items) {
		if (items.length == 0) {
			return null;
		}
		JCO.MetaData meta = new JCO.MetaData(name);
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof Sub) {
				Sub sub = (Sub) items[i];
				meta.addInfo(sub.meta.getName(), sub.type, sub.meta);
			} else if (items[i] instanceof String[]) {
				String[] specs = (String[]) items[i];
				for (int k = 0; k < specs.length; k++) {
					addField(meta, specs[k]);
				}
			} else {
				addField(meta, (String) items[i]);
			}
		}
		return meta;
	}

	private static void addField(JCO.MetaData meta, String spec) {
		if (spec.endsWith(":I")) {
			meta.addInfo(spec.substring(0, spec.length() - 2), JCO.TYPE_INT);
		} else if (spec.endsWith(":D")) {
			meta.addInfo(spec.substring(0, spec.length() - 2), JCO.TYPE_DATE);
		} else {
			meta.addInfo(spec, JCO.TYPE_CHAR);
		}
	}

	private static Sub table(String name, String... fields) {
		return new Sub(JCO.TYPE_TABLE, name, fields);
	}

	private static Sub structure(String name, String... fields) {
		return new Sub(JCO.TYPE_STRUCTURE, name, fields);
	}

	private static void define(String name, Object[] imports, Object[] exports, Object[] tables, Handler handler) {
		definitions.put(name, new Definition(name, list(name + ".IMPORT", imports), list(name + ".EXPORT", exports), list(name + ".TABLES", tables),
				handler));
	}

	private static Object[] of(Object... items) {
		return items;
	}

	static IFunctionTemplate template(String name) {
		return definitions.get(name);
	}

	static void call(R3Session session, JCO.Function f) {
		Definition d = definitions.get(f.getName().toUpperCase());
		if (d == null) {
			throw new JCO.Exception(JCO.JCO_ERROR_FUNCTION_NOT_FOUND, "FU_NOT_FOUND", "Function module " + f.getName() + " not found");
		}
		synchronized (session.getSystem()) {
			d.handler.run(session, f);
		}
	}

	/** The one-letter SAP language key of an ISO language (EN -> E). */
	static String languageKey(String language) {
		if (language == null || language.trim().length() == 0) {
			return "E";
		}
		String l = language.trim().toUpperCase();
		if (l.length() == 1) {
			return l;
		}
		String[][] keys = { { "EN", "E" }, { "DE", "D" }, { "FR", "F" }, { "ES", "S" }, { "IT", "I" }, { "JA", "J" }, { "PT", "P" }, { "NL", "N" } };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i][0].equals(l)) {
				return keys[i][1];
			}
		}
		return l.substring(0, 1);
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private static String now() {
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	private static String in(JCO.Function f, String name) {
		return R3Table.rtrim(f.getImportParameterList().getString(name)).trim();
	}

	private static boolean flag(JCO.Function f, String name) {
		return f.getImportParameterList().getChar(name) == 'X';
	}

	private static void answer(JCO.Function f, int rc, String message) {
		f.getExportParameterList().setValue(rc, "EV_RC");
		f.getExportParameterList().setValue(message, "EV_MSG");
	}

	// ------------------------------------------------------------------ rights

	private static final int READ = 0, WRITE = 1, EXECUTE = 2;

	/** The user's rights on an object (type and name '*' for the rights in general). */
	private static boolean[] rights(R3Session session, String type, String name) {
		R3Table auth = session.getSystem().table("ZRVC_HR_AUTH");
		boolean[] granted = new boolean[3];
		for (String[] row : auth.select("BNAME", session.getUser())) {
			String otype = auth.value(row, "OTYPE");
			String oname = auth.value(row, "ONAME");
			boolean typeMatches = otype.equals("*") || otype.equalsIgnoreCase(type);
			boolean nameMatches = oname.equals("*") || oname.equalsIgnoreCase(name)
					|| (oname.endsWith("*") && name.toUpperCase().startsWith(oname.substring(0, oname.length() - 1).toUpperCase()));
			if (type.equals("*") ? otype.equals("*") && oname.equals("*") : typeMatches && nameMatches) {
				granted[READ] |= auth.value(row, "READ").equals("X");
				granted[WRITE] |= auth.value(row, "WRITE").equals("X");
				granted[EXECUTE] |= auth.value(row, "EXECUTE").equals("X");
			}
		}
		return granted;
	}

	/** Checks a write: right, test run and transport target. Returns false when answered already. */
	private static boolean writeAllowed(R3Session session, JCO.Function f, String type, String name) {
		if (!rights(session, type, name)[WRITE]) {
			answer(f, 8, "User " + session.getUser() + " has no authorization to change " + type + " " + name);
			return false;
		}
		String target = in(f, "IV_TARGET");
		if (target.length() != 0 && session.getSystem().table("TCESYST").select("SYSNAME", target).isEmpty()) {
			answer(f, 8, "Transport target " + target + " is not known");
			return false;
		}
		return true;
	}

	/** Ends a write: a test run changes nothing, a real one keeps the changed tables. */
	private static void commit(R3Session session, JCO.Function f, Map<String, List<String[]>> changes, String done) {
		if (flag(f, "IV_TEST")) {
			answer(f, 0, "Test run: " + done + " (nothing changed)");
			return;
		}
		for (Map.Entry<String, List<String[]>> change : changes.entrySet()) {
			session.getSystem().table(change.getKey()).setRows(change.getValue());
		}
		session.getSystem().save(changes.keySet());
		answer(f, 0, done);
	}

	/** A row for a table, from field/value pairs; fields not named stay blank. */
	private static String[] row(R3Table table, String... fieldValues) {
		String[] row = new String[table.getFields().size()];
		for (int i = 0; i < row.length; i++) {
			row[i] = "";
		}
		for (int k = 0; k + 1 < fieldValues.length; k += 2) {
			int i = table.fieldIndex(fieldValues[k]);
			if (i >= 0) {
				row[i] = fieldValues[k + 1] == null ? "" : R3Table.rtrim(fieldValues[k + 1]);
			}
		}
		return row;
	}

	/** The rows of a table without those whose fields equal the given values. */
	private static List<String[]> without(R3Table table, List<String[]> rows, String... keyValues) {
		List<String[]> result = new ArrayList<String[]>();
		for (String[] r : rows) {
			boolean match = true;
			for (int k = 0; k + 1 < keyValues.length; k += 2) {
				if (!table.value(r, keyValues[k]).equals(keyValues[k + 1])) {
					match = false;
				}
			}
			if (!match) {
				result.add(r);
			}
		}
		return result;
	}

	/** The country code used by the tools ('DE') for a country grouping ('01'); '*' and '99' stay. */
	private static String country(R3Session session, String molga) {
		if (molga.equals("*") || molga.equals("99")) {
			return molga;
		}
		R3Table t500l = session.getSystem().table("T500L");
		List<String[]> rows = t500l.select("MOLGA", molga);
		return rows.isEmpty() ? molga : t500l.value(rows.get(0), "INTCA");
	}

	static {
		define("RFC_READ_TABLE", of("QUERY_TABLE", "DELIMITER", "NO_DATA", "ROWSKIPS:I", "ROWCOUNT:I"), of(), of(table("OPTIONS", "TEXT"),
				table("FIELDS", "FIELDNAME", "OFFSET", "LENGTH", "TYPE", "FIELDTEXT"), table("DATA", "WA")), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				readTable(session, f);
			}
		});
		define("ZRVC_HR_ADMIN_AUTHORITY_CHECK", of(), of("EV_READ", "EV_WRITE", "EV_EXECUTE", RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				boolean[] granted = rights(session, "*", "*");
				JCO.ParameterList out = f.getExportParameterList();
				out.setValue(granted[READ] ? "X" : " ", "EV_READ");
				out.setValue(granted[WRITE] ? "X" : " ", "EV_WRITE");
				out.setValue(granted[EXECUTE] ? "X" : " ", "EV_EXECUTE");
				answer(f, 0, "");
			}
		});
		define("ZRVC_HR_OBJECT_AUTHORITY_CHECK", of("IV_OBJECT_TYPE", "IV_OBJECT_NAME", "IV_READ", "IV_WRITE"), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				String type = in(f, "IV_OBJECT_TYPE");
				String name = in(f, "IV_OBJECT_NAME");
				boolean[] granted = rights(session, type, name);
				if (flag(f, "IV_READ") && !granted[READ]) {
					answer(f, 4, "User " + session.getUser() + " has no read authorization for " + type + " " + name);
				} else if (flag(f, "IV_WRITE") && !granted[WRITE]) {
					answer(f, 4, "User " + session.getUser() + " has no write authorization for " + type + " " + name);
				} else {
					answer(f, 0, "");
				}
			}
		});
		define("ZRVC_GET_PAYROLL_LOG", of("IV_PROJECT", "IV_COUNTRY", "IV_PROGRAM", "IV_VARIANT", "IV_TABLES", "IV_TIMEOUT"), of(RC, table("ET_ENTRIES",
				"ID", "DESCRIPTION"), table("ET_LINES", "ID", "LINE")), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				payrollLog(session, f);
			}
		});
		define("ZRVC_GET_ICE_LICENSES", of("IV_PRODUCT_ID", "IV_USER_ID"), of(RC, "EV_CURRDATE:D", table("ET_LICENSES", "PRODUCT_ID", "USER_ID", "LICENSE")),
				of(), new Handler() {
					public void run(R3Session session, JCO.Function f) {
						// the licence store of the stand-in is empty and stays so
						f.getExportParameterList().setValue(new Date(), "EV_CURRDATE");
						answer(f, 4, "No licenses installed");
					}
				});
		define("ZRVC_MODIFY_ICE_LICENSES", of(structure("IS_LICENSE", "PRODUCT_ID", "USER_ID", "LICENSE")), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				answer(f, 8, "The license store of this system accepts no licenses");
			}
		});
		define("ZRVC_DELETE_ICE_LICENSE", of("IV_PRODUCT_ID", "IV_USER_ID"), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				answer(f, 4, "No licenses installed");
			}
		});
		define("ZRVC_GET_HR_OPERATION_STRUCS", of(), of(RC, table("ET_OPMODELS", "OPERATION_NAME", "OPERATION_MODEL", "PROGRAM_CLASS"),
				table("ET_OPTEXTS", "PROGRAM_CLASS", "OPERATION_NAME", "OPERATION_LTEXT"), table("ET_PARAMETERS", PARAMETER_FIELDS)), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				operations(session, f, null, null);
			}
		});
		define("ZRVC_GET_HR_OPERATION_STRUC", of("IV_OPERATION_NAME", "IV_PROGRAM_CLASS", "IV_LANGUAGE"), of(RC, "EV_LONGTEXT", "EV_MODEL",
				table("ET_PARAMETERS", PARAMETER_FIELDS)), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				operations(session, f, in(f, "IV_OPERATION_NAME").toUpperCase(), in(f, "IV_PROGRAM_CLASS").toUpperCase());
			}
		});
		define("ZRVC_HR_SAVE_SCHEMA", of("IV_SCHEMA", "IV_MOLGA", "IV_PROGRAM_CLASS", "IV_CREATE", "IV_TEST", "IV_TARGET"), of(RC), of(table("IT_LINES",
				"FUNCO", "PAR01", "PAR02", "PAR03", "PAR04", "DEAKT", "STEXT")), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				saveSchema(session, f);
			}
		});
		define("ZRVC_HR_DELETE_SCHEMA", of("IV_SCHEMA", "IV_PROGRAM_CLASS", "IV_TEST", "IV_TARGET"), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				deleteSchema(session, f);
			}
		});
		define("ZRVC_HR_SAVE_RULE", of("IV_RULE", "IV_MOLGA", "IV_PROGRAM_CLASS", "IV_SPRSL", "IV_TEXT", "IV_CREATE", "IV_TEST", "IV_TARGET"), of(RC),
				of(table("IT_NODES", "ID", "TLEVEL", "PARENT", "TEXT", "OPTYPE")), new Handler() {
					public void run(R3Session session, JCO.Function f) {
						saveRule(session, f);
					}
				});
		define("ZRVC_HR_DELETE_RULE", of("IV_RULE", "IV_PROGRAM_CLASS", "IV_TEST", "IV_TARGET"), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				deleteRule(session, f);
			}
		});
		define("ZRVC_HR_CREATE_WAGETYPE", of("IV_MOLGA", "IV_SPRSL", "IV_WAGETYPE", "IV_MODEL", "IV_LONGTEXT", "IV_SHORTTEXT", "IV_TEST", "IV_TARGET"),
				of(RC), of(), new Handler() {
					public void run(R3Session session, JCO.Function f) {
						createWageType(session, f);
					}
				});
		define("ZRVC_HR_SET_WAGETYPES", of("IV_MOLGA", "IV_NEW_AVERAGES", "IV_TEST", "IV_TARGET"), of(RC), of(table("IT_WAGETYPES", WAGETYPE_FIELDS),
				table("IT_AVERAGES", AVERAGE_FIELDS)), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				setWageTypes(session, f);
			}
		});
		define("ZRVC_HR_DELETE_WAGETYPE", of("IV_MOLGA", "IV_WAGETYPE", "IV_TEST", "IV_TARGET"), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				deleteWageType(session, f);
			}
		});
		define("ZRVC_HR_CREATE_PROC_CLASS", of("IV_MOLGA", "IV_SPRSL", "IV_CLASS", "IV_TEXT", "IV_TEST", "IV_TARGET"), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				processingClass(session, f, true, false);
			}
		});
		define("ZRVC_HR_SET_PROC_CLASS", of("IV_MOLGA", "IV_SPRSL", "IV_CLASS", "IV_TEXT", "IV_TEST", "IV_TARGET"), of(RC), of(table("IT_VALUES", "PRCLV",
				"PRVLT")), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				processingClass(session, f, false, false);
			}
		});
		define("ZRVC_HR_DELETE_PROC_CLASS", of("IV_MOLGA", "IV_CLASS", "IV_TEST", "IV_TARGET"), of(RC), of(), new Handler() {
			public void run(R3Session session, JCO.Function f) {
				processingClass(session, f, false, true);
			}
		});
	}

	// ------------------------------------------------------------------ RFC_READ_TABLE

	private static final Set<String> PROTECTED = new HashSet<String>();
	static {
		PROTECTED.add("USR02");
		PROTECTED.add("ZRVC_HR_AUTH");
	}

	private static void readTable(R3Session session, JCO.Function f) {
		String name = in(f, "QUERY_TABLE").toUpperCase();
		R3System system = session.getSystem();
		if (!system.hasTable(name)) {
			throw new JCO.AbapException("TABLE_NOT_AVAILABLE", "Table " + name + " is not available");
		}
		// The real module checks table authorization against SAP authorization objects. Here USR02
		// and ZRVC_HR_AUTH are always refused, and any other table needs the general read right,
		// which rights() looks up in ZRVC_HR_AUTH for the rows with type and name '*'.
		if (PROTECTED.contains(name) || !rights(session, "*", "*")[READ]) {
			throw new JCO.AbapException("NOT_AUTHORIZED", "User " + session.getUser() + " may not read table " + name);
		}
		R3Table table = system.table(name);
		JCO.ParameterList imports = f.getImportParameterList();
		JCO.ParameterList tables = f.getTableParameterList();
		String delimiter = imports.getString("DELIMITER");
		if (delimiter.length() > 1) {
			delimiter = delimiter.substring(0, 1);
		}

		// the fields asked for, all when none
		JCO.Table fields = tables.getTable("FIELDS");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < fields.getNumRows(); i++) {
			fields.setRow(i);
			String field = fields.getString("FIELDNAME").trim().toUpperCase();
			if (table.fieldIndex(field) < 0) {
				throw new JCO.AbapException("FIELD_NOT_VALID", "Field " + field + " is not a field of " + name);
			}
			names.add(field);
		}
		if (names.isEmpty()) {
			names.addAll(table.getFields());
		}

		// the WHERE condition of the OPTIONS lines
		JCO.Table options = tables.getTable("OPTIONS");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < options.getNumRows(); i++) {
			options.setRow(i);
			text.append(options.getString("TEXT")).append(' ');
		}
		Where.Condition condition;
		try {
			condition = Where.compile(table, text.toString());
		} catch (IllegalArgumentException e) {
			throw new JCO.AbapException("OPTION_NOT_VALID", e.getMessage());
		}

		List<String[]> rows = table.getRows();
		int[] index = new int[names.size()];
		int[] length = new int[names.size()];
		// The real module takes each field's length from the dictionary. Here it is the longest
		// value stored in that field, at least 1, so lengths and offsets change with the data.
		// Example: a field holding "A" and "ABC" gets length 3. With delimiter "|" the next field
		// then starts at offset 000004, and one holding only blank values gets length 1.
		for (int k = 0; k < index.length; k++) {
			index[k] = table.fieldIndex(names.get(k));
			length[k] = 1;
			for (String[] row : rows) {
				length[k] = Math.max(length[k], row[index[k]].length());
			}
		}

		// the field list with offsets and lengths in the work area
		Map<String, String> texts = new HashMap<String, String>();
		if (system.hasTable("DD03M")) {
			R3Table dd03m = system.table("DD03M");
			for (String[] row : dd03m.select("TABNAME", name, "DDLANGUAGE", session.getLanguageKey())) {
				texts.put(dd03m.value(row, "FIELDNAME"), dd03m.value(row, "DDTEXT"));
			}
		}
		fields.deleteAllRows();
		int offset = 0;
		for (int k = 0; k < index.length; k++) {
			fields.appendRow();
			fields.setValue(names.get(k), "FIELDNAME");
			fields.setValue(String.format("%06d", Integer.valueOf(offset)), "OFFSET");
			fields.setValue(String.format("%06d", Integer.valueOf(length[k])), "LENGTH");
			// Always C here, whereas the real module reports the dictionary's internal type of
			// each field, such as N, D or P.
			fields.setValue("C", "TYPE");
			fields.setValue(texts.containsKey(names.get(k)) ? texts.get(names.get(k)) : "", "FIELDTEXT");
			offset += length[k] + delimiter.length();
		}
		if (offset - delimiter.length() > 512) {
			throw new JCO.AbapException("DATA_BUFFER_EXCEEDED", "The fields of " + name + " take more than 512 characters");
		}
		if (imports.getChar("NO_DATA") == 'X') {
			return;
		}

		JCO.Table data = tables.getTable("DATA");
		int skip = imports.getInt("ROWSKIPS");
		int count = imports.getInt("ROWCOUNT");
		int found = 0;
		for (String[] row : rows) {
			if (!condition.matches(row)) {
				continue;
			}
			if (found++ < skip) {
				continue;
			}
			if (count > 0 && data.getNumRows() >= count) {
				break;
			}
			StringBuilder wa = new StringBuilder();
			for (int k = 0; k < index.length; k++) {
				if (k > 0) {
					wa.append(delimiter);
				}
				String value = row[index[k]];
				wa.append(value);
				for (int p = value.length(); p < length[k]; p++) {
					wa.append(' ');
				}
			}
			data.appendRow();
			data.setValue(wa.toString(), "WA");
		}
	}

	// ------------------------------------------------------------------ operations

	private static void operations(R3Session session, JCO.Function f, String name, String programClass) {
		R3System system = session.getSystem();
		R3Table t52b5 = system.table("T52B5");
		R3Table t52b6 = system.table("T52B6");
		R3Table t52bp = system.table("T52BP");
		JCO.ParameterList out = f.getExportParameterList();
		String language = session.getLanguageKey();
		if (name != null) {
			String sprsl = in(f, "IV_LANGUAGE").length() == 0 ? language : languageKey(in(f, "IV_LANGUAGE"));
			List<String[]> ops = t52b5.select("FOTYP", "OPER", "FUNCO", name, "PROGC", programClass);
			if (ops.isEmpty()) {
				answer(f, 4, "Operation " + name + " of program class " + programClass + " does not exist");
				return;
			}
			out.setValue(t52b5.value(ops.get(0), "MODEL"), "EV_MODEL");
			List<String[]> texts = t52b6.select("SPRSL", sprsl, "FOTYP", "OPER", "PROGC", programClass, "FUNCO", name);
			out.setValue(texts.isEmpty() ? "" : t52b6.value(texts.get(0), "FTEXT"), "EV_LONGTEXT");
			parameters(session, out.getTable("ET_PARAMETERS"), t52bp.select("PROGC", programClass, "OPNAM", name));
			answer(f, 0, "");
			return;
		}
		JCO.Table models = out.getTable("ET_OPMODELS");
		Set<String> seen = new LinkedHashSet<String>();
		for (String[] op : t52b5.select("FOTYP", "OPER")) {
			String key = t52b5.value(op, "PROGC") + "/" + t52b5.value(op, "FUNCO");
			if (seen.add(key)) {
				models.appendRow();
				models.setValue(t52b5.value(op, "FUNCO"), "OPERATION_NAME");
				models.setValue(t52b5.value(op, "MODEL"), "OPERATION_MODEL");
				models.setValue(t52b5.value(op, "PROGC"), "PROGRAM_CLASS");
			}
		}
		JCO.Table texts = out.getTable("ET_OPTEXTS");
		for (String[] text : t52b6.select("SPRSL", language, "FOTYP", "OPER")) {
			texts.appendRow();
			texts.setValue(t52b6.value(text, "PROGC"), "PROGRAM_CLASS");
			texts.setValue(t52b6.value(text, "FUNCO"), "OPERATION_NAME");
			texts.setValue(t52b6.value(text, "FTEXT"), "OPERATION_LTEXT");
		}
		parameters(session, out.getTable("ET_PARAMETERS"), t52bp.getRows());
		answer(f, 0, "");
	}

	private static void parameters(R3Session session, JCO.Table out, List<String[]> rows) {
		R3Table t52bp = session.getSystem().table("T52BP");
		for (String[] p : rows) {
			out.appendRow();
			out.setValue(t52bp.value(p, "PROGC"), "PROCL");
			out.setValue(t52bp.value(p, "OPNAM"), "OPNAM");
			out.setValue(t52bp.value(p, "OPFLD"), "OPFLD");
			out.setValue(t52bp.value(p, "OPTXT"), "OPTXT");
			out.setValue(t52bp.value(p, "OSIGN"), "OSIGN");
			out.setValue(t52bp.value(p, "TYPEV"), "TYPEV");
			out.setValue(t52bp.value(p, "REACT"), "REACT");
			out.setValue(country(session, t52bp.value(p, "MOLGA")), "COUNTRY");
		}
	}

	// ------------------------------------------------------------------ payroll logs

	private static void payrollLog(R3Session session, JCO.Function f) {
		String program = in(f, "IV_PROGRAM").toUpperCase();
		String variant = in(f, "IV_VARIANT").toUpperCase();
		if (!rights(session, "*", "*")[EXECUTE]) {
			answer(f, 8, "User " + session.getUser() + " may not run payroll program " + program);
			return;
		}
		R3Table entries = session.getSystem().table("ZRVC_PLOG_ENTRIES");
		R3Table lines = session.getSystem().table("ZRVC_PLOG_LINES");
		Map<String, String[]> byNumber = new java.util.TreeMap<String, String[]>();
		for (String[] entry : entries.select("PROGRAM", program, "VARIANT", variant)) {
			byNumber.put(entries.value(entry, "SEQNO"), entry);
		}
		if (byNumber.isEmpty()) {
			answer(f, 4, "Program " + program + " with variant " + variant + " wrote no log");
			return;
		}
		JCO.Table outEntries = f.getExportParameterList().getTable("ET_ENTRIES");
		JCO.Table outLines = f.getExportParameterList().getTable("ET_LINES");
		for (String[] entry : byNumber.values()) {
			String id = entries.value(entry, "ID");
			outEntries.appendRow();
			outEntries.setValue(id, "ID");
			outEntries.setValue(entries.value(entry, "DESCRIPTION"), "DESCRIPTION");
			Map<String, String> text = new java.util.TreeMap<String, String>();
			for (String[] line : lines.select("PROGRAM", program, "VARIANT", variant, "ID", id)) {
				text.put(lines.value(line, "LINENO"), lines.value(line, "LINE"));
			}
			for (String line : text.values()) {
				outLines.appendRow();
				outLines.setValue(id, "ID");
				outLines.setValue(line, "LINE");
			}
		}
		answer(f, 0, "");
	}

	// ------------------------------------------------------------------ schemas

	private static void saveSchema(R3Session session, JCO.Function f) {
		R3System system = session.getSystem();
		String schema = in(f, "IV_SCHEMA").toUpperCase();
		String molga = in(f, "IV_MOLGA");
		String programClass = in(f, "IV_PROGRAM_CLASS");
		boolean create = flag(f, "IV_CREATE");
		if (!writeAllowed(session, f, "SCHE", schema)) {
			return;
		}
		if (schema.length() == 0 || schema.length() > 4) {
			answer(f, 4, "Invalid schema name '" + schema + "'");
			return;
		}
		R3Table directory = system.table("T52CC");
		R3Table lines = system.table("T52CD");
		List<String[]> existing = directory.select("SNAME", schema);
		if (create && !existing.isEmpty()) {
			answer(f, 4, "Schema " + schema + " already exists");
			return;
		}
		if (!create && existing.isEmpty()) {
			answer(f, 4, "Schema " + schema + " does not exist");
			return;
		}
		if (!existing.isEmpty() && directory.value(existing.get(0), "STAND").equals("X")) {
			answer(f, 8, "Schema " + schema + " is an SAP standard schema and cannot be changed");
			return;
		}
		if (!existing.isEmpty() && directory.value(existing.get(0), "ONLYR").equals("X")
				&& !directory.value(existing.get(0), "RESPU").equalsIgnoreCase(session.getUser())) {
			answer(f, 8, "Schema " + schema + " may be changed only by " + directory.value(existing.get(0), "RESPU"));
			return;
		}
		List<String[]> dirRows = without(directory, directory.getRows(), "SNAME", schema);
		String[] entry;
		if (existing.isEmpty()) {
			entry = row(directory, "SNAME", schema, "PROGC", programClass, "MOLGA", molga, "EXECU", "", "RESPU", session.getUser(), "ONLYR", "", "CDATE",
					today(), "VERSN", "1", "STAND", "");
		} else {
			entry = existing.get(0);
		}
		entry[directory.fieldIndex("ADATE")] = today();
		entry[directory.fieldIndex("ATIME")] = now();
		entry[directory.fieldIndex("AUNAM")] = session.getUser();
		dirRows.add(entry);

		List<String[]> lineRows = without(lines, lines.getRows(), "SNAME", schema);
		JCO.Table in = f.getTableParameterList().getTable("IT_LINES");
		for (int i = 0; i < in.getNumRows(); i++) {
			in.setRow(i);
			String function = in.getString("FUNCO").trim().toUpperCase();
			if (function.length() == 0 || function.length() > 5) {
				answer(f, 4, "Line " + (i + 1) + " of schema " + schema + ": invalid function '" + function + "'");
				return;
			}
			lineRows.add(row(lines, "SNAME", schema, "SEQNO", String.format("%04d", Integer.valueOf((i + 1) * 10)), "FUNCO", function, "PAR01",
					in.getString("PAR01"), "PAR02", in.getString("PAR02"), "PAR03", in.getString("PAR03"), "PAR04", in.getString("PAR04"), "DEAKT",
					in.getString("DEAKT"), "STEXT", in.getString("STEXT")));
		}
		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		changes.put("T52CC", dirRows);
		changes.put("T52CD", lineRows);
		commit(session, f, changes, "Schema " + schema + " saved with " + in.getNumRows() + " lines");
	}

	private static void deleteSchema(R3Session session, JCO.Function f) {
		R3System system = session.getSystem();
		String schema = in(f, "IV_SCHEMA").toUpperCase();
		if (!writeAllowed(session, f, "SCHE", schema)) {
			return;
		}
		R3Table directory = system.table("T52CC");
		List<String[]> existing = directory.select("SNAME", schema, "PROGC", in(f, "IV_PROGRAM_CLASS"));
		if (existing.isEmpty()) {
			answer(f, 4, "Schema " + schema + " does not exist");
			return;
		}
		if (directory.value(existing.get(0), "STAND").equals("X")) {
			answer(f, 8, "Schema " + schema + " is an SAP standard schema and cannot be deleted");
			return;
		}
		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		changes.put("T52CC", without(directory, directory.getRows(), "SNAME", schema));
		R3Table lines = system.table("T52CD");
		changes.put("T52CD", without(lines, lines.getRows(), "SNAME", schema));
		R3Table texts = system.table("T52C3");
		changes.put("T52C3", without(texts, texts.getRows(), "SNAME", schema));
		commit(session, f, changes, "Schema " + schema + " deleted");
	}

	// ------------------------------------------------------------------ rules

	/** Width of the operation text of one rule line (T52C5-VINFO) */
	private static final int RULE_LINE = 72;

	/** A node of a rule tree as ZRVC_HR_SAVE_RULE receives it. */
	private static final class RuleNode {
		final int level;
		final String text;
		final boolean decision;
		final List<RuleNode> children = new ArrayList<RuleNode>();

		RuleNode(int level, String text, boolean decision) {
			this.level = level;
			this.text = text;
			this.decision = decision;
		}
	}

	/**
	 * Saves a rule from its tree: rule, employee subgroup groupings, wage types, then the
	 * operations of each wage type. A decision is the last operation of its level; its
	 * children are the variants, whose operations are the lines of the variable key of
	 * the decision's key plus the variant. Each key's operations fill lines of 72 characters.
	 */
	private static void saveRule(R3Session session, JCO.Function f) {
		R3System system = session.getSystem();
		String rule = in(f, "IV_RULE").toUpperCase();
		String molga = in(f, "IV_MOLGA");
		String programClass = in(f, "IV_PROGRAM_CLASS");
		boolean create = flag(f, "IV_CREATE");
		if (!writeAllowed(session, f, "CYCL", rule)) {
			return;
		}
		if (rule.length() == 0 || rule.length() > 4) {
			answer(f, 4, "Invalid rule name '" + rule + "'");
			return;
		}
		R3Table directory = system.table("T52CE");
		List<String[]> existing = directory.select("CYCLE", rule);
		if (create && !existing.isEmpty()) {
			answer(f, 4, "Rule " + rule + " already exists");
			return;
		}
		if (!create && existing.isEmpty()) {
			answer(f, 4, "Rule " + rule + " does not exist");
			return;
		}
		if (!existing.isEmpty() && directory.value(existing.get(0), "ONLYR").equals("X")
				&& !directory.value(existing.get(0), "RESPU").equalsIgnoreCase(session.getUser())) {
			answer(f, 8, "Rule " + rule + " may be changed only by " + directory.value(existing.get(0), "RESPU"));
			return;
		}

		// the tree
		JCO.Table in = f.getTableParameterList().getTable("IT_NODES");
		Map<String, RuleNode> nodes = new HashMap<String, RuleNode>();
		RuleNode root = null;
		for (int i = 0; i < in.getNumRows(); i++) {
			in.setRow(i);
			RuleNode node = new RuleNode(Integer.parseInt(in.getString("TLEVEL").trim()), R3Table.rtrim(in.getString("TEXT")), in.getString("OPTYPE")
					.trim().equals("D"));
			String parent = in.getString("PARENT").trim();
			RuleNode p = nodes.get(parent);
			if (p != null && p.level + 1 == node.level) {
				p.children.add(node);
			} else if (root == null && node.level == 1 && node.text.trim().equalsIgnoreCase(rule)) {
				root = node;
			} else {
				answer(f, 4, "Rule " + rule + ": node " + in.getString("ID").trim() + " '" + node.text + "' is out of place");
				return;
			}
			nodes.put(in.getString("ID").trim(), node);
		}
		if (root == null) {
			answer(f, 4, "Rule " + rule + ": the tree has no root");
			return;
		}
		R3Table lines = system.table("T52C5");
		List<String[]> lineRows = without(lines, lines.getRows(), "CYCLE", rule);
		int count = 0;
		for (RuleNode group : root.children) {
			if (group.text.length() != 1) {
				answer(f, 4, "Rule " + rule + ": invalid employee subgroup grouping '" + group.text + "'");
				return;
			}
			for (RuleNode wageType : group.children) {
				if (wageType.text.length() == 0 || wageType.text.length() > 4) {
					answer(f, 4, "Rule " + rule + ": invalid wage type '" + wageType.text + "'");
					return;
				}
				List<String[]> keyLines = new ArrayList<String[]>();
				String error = ruleLines(wageType, "", keyLines);
				if (error != null) {
					answer(f, 4, "Rule " + rule + ", " + group.text + " " + wageType.text + ": " + error);
					return;
				}
				for (String[] keyLine : keyLines) {
					lineRows.add(row(lines, "CYCLE", rule, "ABART", group.text, "LGART", wageType.text, "VARGT", keyLine[0], "SEQNO", keyLine[1], "VINFO",
							keyLine[2]));
					count++;
				}
			}
		}

		List<String[]> dirRows = without(directory, directory.getRows(), "CYCLE", rule);
		String[] entry;
		if (existing.isEmpty()) {
			entry = row(directory, "CYCLE", rule, "PROGC", programClass, "MOLGA", molga, "ONLYR", "", "CDATE", today(), "RESPU", session.getUser());
		} else {
			entry = existing.get(0);
		}
		entry[directory.fieldIndex("AUNAM")] = session.getUser();
		entry[directory.fieldIndex("ADATE")] = today();
		entry[directory.fieldIndex("ATIME")] = now();
		dirRows.add(entry);

		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		changes.put("T52CE", dirRows);
		changes.put("T52C5", lineRows);
		String text = in(f, "IV_TEXT");
		if (text.length() != 0) {
			R3Table texts = system.table("T52C6");
			String sprsl = languageKey(in(f, "IV_SPRSL"));
			List<String[]> textRows = without(texts, texts.getRows(), "SPRSL", sprsl, "CYCLE", rule);
			textRows.add(row(texts, "SPRSL", sprsl, "CYCLE", rule, "RTEXT", text.length() > 40 ? text.substring(0, 40) : text));
			changes.put("T52C6", textRows);
		}
		commit(session, f, changes, "Rule " + rule + " saved with " + count + " lines");
	}

	/** The lines (variable key, sequence number, operations) of a node's operations and of their variants; an error text if the tree is not a rule. */
	private static String ruleLines(RuleNode parent, String key, List<String[]> result) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < parent.children.size(); i++) {
			RuleNode op = parent.children.get(i);
			if (op.text.trim().length() == 0) {
				return "empty operation";
			}
			if (!op.children.isEmpty() && i != parent.children.size() - 1) {
				return "decision " + op.text.trim() + " is not the last operation of its line";
			}
			texts.add(op.text.trim());
		}
		StringBuffer line = new StringBuffer();
		int seqno = 1;
		for (String text : texts) {
			if (line.length() != 0 && line.length() + 1 + text.length() > RULE_LINE) {
				result.add(new String[] { key, String.format("%02d", Integer.valueOf(seqno++)), line.toString() });
				line.setLength(0);
			}
			if (line.length() != 0) {
				line.append(' ');
			}
			line.append(text);
		}
		// a key without operations keeps a blank line: the variant stays
		result.add(new String[] { key, String.format("%02d", Integer.valueOf(seqno)), line.toString() });
		if (!parent.children.isEmpty()) {
			RuleNode decision = parent.children.get(parent.children.size() - 1);
			Set<String> seen = new HashSet<String>();
			for (RuleNode variant : decision.children) {
				if (variant.text.length() != 1 || !seen.add(variant.text)) {
					return "invalid or repeated variant '" + variant.text + "' of " + decision.text.trim();
				}
				String error = ruleLines(variant, key + variant.text, result);
				if (error != null) {
					return error;
				}
			}
		}
		return null;
	}

	private static void deleteRule(R3Session session, JCO.Function f) {
		R3System system = session.getSystem();
		String rule = in(f, "IV_RULE").toUpperCase();
		if (!writeAllowed(session, f, "CYCL", rule)) {
			return;
		}
		R3Table directory = system.table("T52CE");
		if (directory.select("CYCLE", rule, "PROGC", in(f, "IV_PROGRAM_CLASS")).isEmpty()) {
			answer(f, 4, "Rule " + rule + " does not exist");
			return;
		}
		R3Table schemaLines = system.table("T52CD");
		for (String[] line : schemaLines.getRows()) {
			for (int i = 1; i <= 4; i++) {
				if (schemaLines.value(line, "PAR0" + i).equalsIgnoreCase(rule)) {
					answer(f, 8, "Rule " + rule + " is still used by schema " + schemaLines.value(line, "SNAME"));
					return;
				}
			}
		}
		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		changes.put("T52CE", without(directory, directory.getRows(), "CYCLE", rule));
		R3Table lines = system.table("T52C5");
		changes.put("T52C5", without(lines, lines.getRows(), "CYCLE", rule));
		R3Table texts = system.table("T52C6");
		changes.put("T52C6", without(texts, texts.getRows(), "CYCLE", rule));
		commit(session, f, changes, "Rule " + rule + " deleted");
	}

	// ------------------------------------------------------------------ wage types

	/** Customer wage types start with a digit; the others belong to SAP. */
	private static boolean customerWageType(String wageType) {
		return wageType.length() == 4 && Character.isDigit(wageType.charAt(0));
	}

	private static void createWageType(R3Session session, JCO.Function f) {
		R3System system = session.getSystem();
		String molga = in(f, "IV_MOLGA");
		String wageType = in(f, "IV_WAGETYPE").toUpperCase();
		String model = in(f, "IV_MODEL").toUpperCase();
		if (!writeAllowed(session, f, "WTYP", wageType)) {
			return;
		}
		if (!customerWageType(wageType)) {
			answer(f, 8, "Wage type " + wageType + " is not in the customer name range (four characters, starting with a digit)");
			return;
		}
		R3Table t512w = system.table("T512W");
		R3Table t512t = system.table("T512T");
		if (!t512w.select("MOLGA", molga, "LGART", wageType).isEmpty() || !t512t.select("MOLGA", molga, "LGART", wageType).isEmpty()) {
			answer(f, 4, "Wage type " + wageType + " already exists");
			return;
		}
		List<String[]> modelRows = t512w.select("MOLGA", molga, "LGART", model);
		if (modelRows.isEmpty()) {
			answer(f, 4, "Model wage type " + model + " does not exist");
			return;
		}
		List<String[]> valuations = t512w.getRows();
		for (String[] r : modelRows) {
			r[t512w.fieldIndex("LGART")] = wageType;
			valuations.add(r);
		}
		List<String[]> texts = t512t.getRows();
		texts.add(row(t512t, "SPRSL", languageKey(in(f, "IV_SPRSL")), "MOLGA", molga, "LGART", wageType, "LGTXT", in(f, "IV_LONGTEXT"), "KZTXT",
				in(f, "IV_SHORTTEXT")));
		R3Table log = system.table("T52DZ");
		List<String[]> copied = log.select("MOLGA", molga, "CLART", model);
		String original = copied.isEmpty() ? model : log.value(copied.get(0), "OLART");
		List<String[]> logRows = log.getRows();
		logRows.add(row(log, "MOLGA", molga, "CLART", wageType, "MLART", model, "OLART", original, "UDATE", today(), "UTIME", now(), "UNAME",
				session.getUser()));
		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		changes.put("T512W", valuations);
		changes.put("T512T", texts);
		changes.put("T52DZ", logRows);
		commit(session, f, changes, "Wage type " + wageType + " copied from " + model);
	}

	private static void setWageTypes(R3Session session, JCO.Function f) {
		R3System system = session.getSystem();
		String molga = in(f, "IV_MOLGA");
		R3Table t512w = system.table("T512W");
		R3Table t512t = system.table("T512T");
		JCO.Table in = f.getTableParameterList().getTable("IT_WAGETYPES");
		Set<String> wageTypes = new LinkedHashSet<String>();
		List<String[]> given = new ArrayList<String[]>();
		for (int i = 0; i < in.getNumRows(); i++) {
			in.setRow(i);
			String wageType = in.getString("LGART").trim().toUpperCase();
			String begda = in.getString("BEGDA").trim();
			String endda = in.getString("ENDDA").trim();
			if (!begda.matches("[0-9]{8}") || !endda.matches("[0-9]{8}") || begda.compareTo(endda) > 0) {
				answer(f, 4, "Wage type " + wageType + ": invalid validity period " + begda + " - " + endda);
				return;
			}
			for (String[] other : given) {
				if (t512w.value(other, "LGART").equals(wageType) && t512w.value(other, "BEGDA").compareTo(endda) <= 0
						&& begda.compareTo(t512w.value(other, "ENDDA")) <= 0) {
					answer(f, 4, "Wage type " + wageType + ": validity periods overlap at " + begda + " - " + endda);
					return;
				}
			}
			String[] r = row(t512w, "MOLGA", molga);
			for (int k = 0; k < WAGETYPE_FIELDS.length; k++) {
				r[t512w.fieldIndex(WAGETYPE_FIELDS[k])] = R3Table.rtrim(in.getString(WAGETYPE_FIELDS[k]));
			}
			r[t512w.fieldIndex("LGART")] = wageType;
			given.add(r);
			wageTypes.add(wageType);
		}
		List<String[]> valuations = t512w.getRows();
		for (String wageType : wageTypes) {
			if (!writeAllowed(session, f, "WTYP", wageType)) {
				return;
			}
			if (t512w.select("MOLGA", molga, "LGART", wageType).isEmpty() && t512t.select("MOLGA", molga, "LGART", wageType).isEmpty()) {
				answer(f, 4, "Wage type " + wageType + " does not exist");
				return;
			}
			valuations = without(t512w, valuations, "MOLGA", molga, "LGART", wageType);
		}
		valuations.addAll(given);

		String averagesTable = flag(f, "IV_NEW_AVERAGES") ? "T51AV_B" : "T539J";
		R3Table averages = system.table(averagesTable);
		List<String[]> averageRows = averages.getRows();
		for (String wageType : wageTypes) {
			averageRows = without(averages, averageRows, "MOLGA", molga, "LGART", wageType);
		}
		JCO.Table avg = f.getTableParameterList().getTable("IT_AVERAGES");
		for (int i = 0; i < avg.getNumRows(); i++) {
			avg.setRow(i);
			String wageType = avg.getString("LGART").trim().toUpperCase();
			if (!wageTypes.contains(wageType)) {
				answer(f, 4, "Average of wage type " + wageType + " without its valuation");
				return;
			}
			String[] r = row(averages, "MOLGA", molga);
			for (int k = 0; k < AVERAGE_FIELDS.length; k++) {
				r[averages.fieldIndex(AVERAGE_FIELDS[k])] = R3Table.rtrim(avg.getString(AVERAGE_FIELDS[k]));
			}
			r[averages.fieldIndex("LGART")] = wageType;
			averageRows.add(r);
		}
		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		changes.put("T512W", valuations);
		changes.put(averagesTable, averageRows);
		commit(session, f, changes, wageTypes.size() + " wage types saved");
	}

	private static void deleteWageType(R3Session session, JCO.Function f) {
		R3System system = session.getSystem();
		String molga = in(f, "IV_MOLGA");
		String wageType = in(f, "IV_WAGETYPE").toUpperCase();
		if (!writeAllowed(session, f, "WTYP", wageType)) {
			return;
		}
		if (!customerWageType(wageType)) {
			answer(f, 8, "Wage type " + wageType + " belongs to SAP and cannot be deleted");
			return;
		}
		if (system.table("T512W").select("MOLGA", molga, "LGART", wageType).isEmpty()
				&& system.table("T512T").select("MOLGA", molga, "LGART", wageType).isEmpty()) {
			answer(f, 4, "Wage type " + wageType + " does not exist");
			return;
		}
		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		String[] keyed = { "T512W", "T512T", "T512Z", "T511", "T52D7", "T52EL", "T539J", "T51AV_B" };
		for (int i = 0; i < keyed.length; i++) {
			if (system.hasTable(keyed[i])) {
				R3Table t = system.table(keyed[i]);
				changes.put(keyed[i], without(t, t.getRows(), "MOLGA", molga, "LGART", wageType));
			}
		}
		R3Table log = system.table("T52DZ");
		changes.put("T52DZ", without(log, log.getRows(), "MOLGA", molga, "CLART", wageType));
		commit(session, f, changes, "Wage type " + wageType + " deleted");
	}

	// ------------------------------------------------------------------ processing classes

	private static void processingClass(R3Session session, JCO.Function f, boolean create, boolean delete) {
		R3System system = session.getSystem();
		String molga = in(f, "IV_MOLGA");
		String pclass = in(f, "IV_CLASS").toUpperCase();
		if (!writeAllowed(session, f, "PRCL", pclass)) {
			return;
		}
		if (pclass.length() != 2) {
			answer(f, 4, "Invalid processing class '" + pclass + "'");
			return;
		}
		R3Table classes = system.table("T52D3");
		R3Table values = system.table("T52D4");
		boolean exists = !classes.select("MOLGA", molga, "PRCLS", pclass).isEmpty();
		if (create && exists) {
			answer(f, 4, "Processing class " + pclass + " already exists");
			return;
		}
		if (!create && !exists) {
			answer(f, 4, "Processing class " + pclass + " does not exist");
			return;
		}
		Map<String, List<String[]>> changes = new HashMap<String, List<String[]>>();
		if (delete) {
			int position = Integer.parseInt(pclass) - 1;
			R3Table t512w = system.table("T512W");
			for (String[] r : t512w.select("MOLGA", molga)) {
				String vklas = t512w.value(r, "VKLAS");
				if (position >= 0 && position < vklas.length() && vklas.charAt(position) != ' ') {
					answer(f, 8, "Processing class " + pclass + " is still used by wage type " + t512w.value(r, "LGART"));
					return;
				}
			}
			changes.put("T52D3", without(classes, classes.getRows(), "MOLGA", molga, "PRCLS", pclass));
			changes.put("T52D4", without(values, values.getRows(), "MOLGA", molga, "PRCLS", pclass));
			commit(session, f, changes, "Processing class " + pclass + " deleted");
			return;
		}
		String sprsl = languageKey(in(f, "IV_SPRSL"));
		List<String[]> classRows = without(classes, classes.getRows(), "SPRSL", sprsl, "MOLGA", molga, "PRCLS", pclass);
		classRows.add(row(classes, "SPRSL", sprsl, "MOLGA", molga, "PRCLS", pclass, "PRCLT", in(f, "IV_TEXT")));
		changes.put("T52D3", classRows);
		if (!create) {
			List<String[]> valueRows = without(values, values.getRows(), "SPRSL", sprsl, "MOLGA", molga, "PRCLS", pclass);
			JCO.Table in = f.getTableParameterList().getTable("IT_VALUES");
			Set<String> seen = new HashSet<String>();
			for (int i = 0; i < in.getNumRows(); i++) {
				in.setRow(i);
				String value = in.getString("PRCLV");
				if (value.length() != 1 || !seen.add(value)) {
					answer(f, 4, "Processing class " + pclass + ": invalid or repeated value '" + value + "'");
					return;
				}
				valueRows.add(row(values, "SPRSL", sprsl, "MOLGA", molga, "PRCLS", pclass, "PRCLV", value, "PRVLT", in.getString("PRVLT")));
			}
			changes.put("T52D4", valueRows);
		}
		commit(session, f, changes, "Processing class " + pclass + " saved");
	}
}
