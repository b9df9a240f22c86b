/*
 * Reads payroll configuration of an R/3 system and writes changes to it. Every read goes through
 * readTable, which sends the field list and the condition (split by optionLines), runs the module
 * through execute, and cuts each returned work area into fields by the offsets and lengths the
 * system reports. A country becomes its MOLGA through getMolga. The instance keeps caches of
 * country groupings, text tables, rule names and DDIC texts for its whole life. Every change goes
 * through write, which adds the test flag and the transport target last set by
 * setTargetTransportSystem. The inner RuleTree turns T52C5 lines into numbered nodes linked by
 * parent, first-child and next-sibling ids.
 */
package com.sap.rnz.payroll.access;

import com.sap.mw.jco.JCO;
import com.sap.rnz.payroll.code.Country;
import com.sap.rnz.payroll.code.WageTypeCharacteristic;
import com.sap.rnz.payroll.exception.PayrollToolsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Access to the payroll configuration of an R/3 system: the tables are read
 * through RFC_READ_TABLE, changes are written through the ZRVC_HR_* function modules.
 * 
 * Countries are named as the tools name them: "*" (all countries), "99"
 * (international) or the ISO code of a country grouping (T500L-INTCA, e.g. "DE").
 */
public class R3Functions
{
	/** Tables and fields whose DDIC texts getDDICFieldName(int) returns */
	private static final String[][] DDIC_FIELDS = {
		{ "T52EL", "SEQNO" },	// 0
		{ "T52EL", "ENDDA" },
		{ "T52EL", "BEGDA" },
		{ "T52EL", "VORZN" },
		{ "T52EL", "SPPRC" },
		{ "T52EL", "SYMKO" },	// 5
		{ "T52EK", "KOART" },
		{ "T52EL", "LGART" },
		{ "T52EL", "EXTYP" },
		{ "T52EL", "MOLGA" },
		{ "T52EL", "NOC1S" },	// 10
		{ "T52EK", "MOMAG" },
		{ "T52EK", "SYMKO" },
		{ "T52EKT", "TEXT" },
		{ "T511", "OPKEN" },
		{ "T511", "ZEINH" },	// 15
		{ "T511", "KOMBI" },
		{ "T511", "BTMIN" },
		{ "T511", "BTMAX" },
		{ "T511", "ADSUM" },
		{ "T511", "MODNA" },	// 20
		{ "T511", "MODSP" },
		{ "T511", "RUTYP" },
		{ "T511", "RUDIV" },
		{ "T511", "PRMKZ" },
		{ "T511", "KUERZ" },	// 25
		{ "T511", "UEGRD" },
		{ "T511", "MOD01" },
		{ "T511", "ANMIN" },
		{ "T511", "ANMAX" }
	};

	/**
	 * Used both as the column order of the rows that getWageTypes returns and as the keys and
	 * column names that fill reads in setWageTypes, so the two directions stay in step only while
	 * this one list is shared.
	 */
	private static final String[] WAGETYPE_FIELDS = { "LGART", "BEGDA", "ENDDA", "VKLAS", "AKLAS", "KUMUL", "GVBLA", "GVALA", "GVPRO",
		"PZBLA", "PZALA", "PZPRO", "FZBLA", "FZALA", "FZPRO" };

	/**
	 * Shared in the same way as WAGETYPE_FIELDS, for the averages that getWageTypes reads and
	 * setWageTypes writes.
	 */
	private static final String[] AVERAGE_FIELDS = { "LGART", "BEGDA", "ENDDA", "AVBASE", "USE_RTE", "PERCENT_RTE", "USE_NUM",
		"PERCENT_NUM", "USE_AMT", "PERCENT_AMT" };

	/**
	 * The column order of the rows getTimeTypes returns: grouping, time type, end date, start
	 * date, then the other fields.
	 */
	private static final String[] TIMETYPE_FIELDS = { "MOBDE", "ZTART", "ENDDA", "BEGDA", "MOSUM", "VORMO", "EISUM", "JAUEB", "SAKOR",
		"ZTNXP", "ZTNXY", "B1SUM" };

	/**
	 * getWageTypeCharacteristics reads these columns by position (r[0] to r[20]), so a change in
	 * order or count must be matched in its constructor call.
	 */
	private static final String[] CHARACTERISTIC_FIELDS = { "LGART", "ENDDA", "BEGDA", "ESGPR", "PSAPR", "OPKEN", "ZEINH", "KOMBI",
		"BTMIN", "BTMAX", "ADSUM", "MODNA", "MODSP", "RUTYP", "RUDIV", "PRMKZ", "KUERZ", "UEGRD", "MOD01", "ANMIN", "ANMAX" };

	/** Width of an OPTIONS line of RFC_READ_TABLE */
	private static final int OPTION_LINE = 72;

	/**
	 * The language is normalised once: blank or null gives "EN", otherwise it is trimmed and
	 * upper-cased, e.g. " de" gives "DE". m_language_key then holds the one-letter key used in
	 * every SPRSL condition, "D" in this example.
	 */
	public R3Functions(R3Connection connection, String language)
	{
		m_connection = connection;
		m_language = language == null || language.trim().length() == 0 ? "EN" : language.trim().toUpperCase();
		m_language_key = languageKey(m_language);
	}

	//
	// Countries
	//

	public List getCountryList() throws PayrollToolsException
	{
		// All rows of T500L are read, since the condition is null. Blank codes and repeats are
		// skipped, so each code appears once, in the order of its first row.
		List<String> countries = new ArrayList<String>();
		for (Iterator<String[]> it = readTable("T500L", null, "INTCA").iterator(); it.hasNext();)
		{
			String code = it.next()[0];
			if (code.length() != 0 && !countries.contains(code))
				countries.add(code);
		}
		return countries;
	}

	public String getCountryDescription(String country)
	{
		// "*" is answered before getMolga runs. Any other unknown country makes getMolga throw
		// IllegalArgumentException, and a failed read comes back as RuntimeException, since this
		// method declares no checked exception.
		if (country.equals("*"))
			return null;
		List<String[]> rows = read("T500T", "SPRSL = " + quote(m_language_key) + " AND MOLGA = " + quote(getMolga(country)), "LTEXT");
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	public boolean isValidCountryName(String country) throws PayrollToolsException
	{
		// "*" and "99" need no lookup; any other name is upper-cased and is valid when T500L has
		// at least one row with it as INTCA.
		if (country.equals("*") || country.equals("99"))
			return true;
		return !readTable("T500L", "INTCA = " + quote(country.toUpperCase()), "MOLGA").isEmpty();
	}

	//
	// Schemas, rules, functions and operations
	//

	/**
	 * The schemas, rules, functions and operations of a country.
	 * @return String[] { program class, object type (SCHE, CYCL, FUNC, OPER), name }
	 */
	public List getObjectsByCountry(String country) throws PayrollToolsException
	{
		// The same MOLGA condition serves all three tables. The result holds the schemas first
		// (type SCHE), then the rules (CYCL), then the T52B5 rows, which carry their own object
		// type.
		String molga = "MOLGA = " + quote(getMolga(country));
		List<String[]> objects = new ArrayList<String[]>();
		for (Iterator<String[]> it = readTable("T52CC", molga, "PROGC", "SNAME").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			objects.add(new String[] { row[0], "SCHE", row[1] });
		}
		for (Iterator<String[]> it = readTable("T52CE", molga, "PROGC", "CYCLE").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			objects.add(new String[] { row[0], "CYCL", row[1] });
		}
		for (Iterator<String[]> it = readTable("T52B5", molga, "PROGC", "FOTYP", "FUNCO").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			objects.add(new String[] { row[0], row[1], row[2] });
		}
		return objects;
	}

	/**
	 * The lines of the schemas of a country, schema after schema, as SchemaService reads them.
	 */
	public Iterator getSchemasByCountry(String country, String language) throws PayrollToolsException
	{
		// The rule names cover every country, because getRuleNames reads T52CE without a
		// condition; a parameter is marked as a rule even when that rule belongs to another
		// country.
		String molga = getMolga(country);
		Set<String> rules = getRuleNames();
		List<DataSet> tokens = new ArrayList<DataSet>();
		// A TreeMap sorts the schemas by name; when a name appears twice, its last program class
		// wins.
		TreeMap<String, String> schemas = new TreeMap<String, String>();
		for (Iterator<String[]> it = readTable("T52CC", "MOLGA = " + quote(molga), "SNAME", "PROGC").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			schemas.put(row[0], row[1]);
		}
		for (Iterator<Map.Entry<String, String>> it = schemas.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> schema = it.next();
			// The lines are keyed by SEQNO as text, so they come out in string order of the
			// sequence numbers, and a repeated SEQNO keeps only its last line.
			TreeMap<String, String[]> lines = new TreeMap<String, String[]>();
			for (Iterator<String[]> lit = readTable("T52CD", "SNAME = " + quote(schema.getKey()), "SEQNO", "FUNCO", "PAR01", "PAR02",
					"PAR03", "PAR04", "PROTO", "DEAKT", "TEXID", "STEXT").iterator(); lit.hasNext();)
			{
				String[] line = lit.next();
				lines.put(line[0], line);
			}
			for (Iterator<String[]> lit = lines.values().iterator(); lit.hasNext();)
			{
				String[] line = lit.next();
				// Token columns: 0 language, 1 schema, 2 SEQNO, 3 function, 4 to 7 PAR01 to PAR04,
				// 8 PROTO, 9 DEAKT, 10 TEXID, 11 to 14 a rule flag per parameter, 15 country as
				// given, 16 program class, 17 STEXT.
				String[] token = new String[18];
				// A null language falls back to the ISO form in m_language, not to the one-letter
				// key.
				token[0] = language == null ? m_language : language;
				token[1] = schema.getKey();
				token[2] = line[0];
				token[3] = line[1];
				for (int i = 0; i < 4; i++)
				{
					token[4 + i] = line[2 + i];
					// The flag is "X" when the parameter is non-blank and names a rule. For
					// example, PAR02 holding an existing rule name sets token[12] to "X".
					token[11 + i] = line[2 + i].length() != 0 && rules.contains(line[2 + i]) ? "X" : "";
				}
				token[8] = line[6];
				token[9] = line[7];
				token[10] = line[8];
				token[15] = country;
				token[16] = schema.getValue();
				token[17] = line[9];
				tokens.add(new DataSet(token));
			}
		}
		return tokens.iterator();
	}

	/**
	 * The rules of a country as trees (rule, employee subgroup grouping, wage type,
	 * operations, variants of decisions), node after node as RuleService reads them.
	 */
	public Iterator getRulesByCountry(String country, String language) throws PayrollToolsException
	{
		List<DataSet> tokens = new ArrayList<DataSet>();
		TreeMap<String, String> rules = new TreeMap<String, String>();
		// Rules come out sorted by name. Each rule gets its own RuleTree, so node ids start again
		// at 1 for every rule in the returned token stream.
		for (Iterator<String[]> it = readTable("T52CE", "MOLGA = " + quote(getMolga(country)), "CYCLE", "PROGC").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			rules.put(row[0], row[1]);
		}
		for (Iterator<Map.Entry<String, String>> it = rules.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> rule = it.next();
			// Each rule reads the operation names of its program class again, because
			// getOperationNames keeps no cache.
			RuleTree tree = new RuleTree(rule.getKey(), rule.getValue(), getOperationNames(rule.getValue()));
			List<String[]> lines = readTable("T52C5", "CYCLE = " + quote(rule.getKey()), "ABART", "LGART", "VARGT", "SEQNO", "VINFO");
			tree.build(lines, getRuleShortDescription(rule.getKey()));
			tokens.addAll(tree.tokens);
		}
		return tokens.iterator();
	}

	/**
	 * Builds the node list of one rule. T52C5 holds the lines of a rule by employee
	 * subgroup grouping (ABART), wage type (LGART) and variable key (VARGT): the lines
	 * of key K carry on after the last operation of the lines of key K minus its last
	 * character, which is a decision whose outcome is that last character.
	 */
	private class RuleTree
	{
		/**
		 * State of one rule's build: m_nodes holds the nodes in creation order, so a node of id n
		 * sits at index n minus 1. tokens is filled from m_nodes only at the end of build.
		 */
		private final String m_rule;
		private final String m_program_class;
		private final Set<String> m_operations;
		private final List<DataSet> tokens = new ArrayList<DataSet>();
		private final List<String[]> m_nodes = new ArrayList<String[]>();

		RuleTree(String rule, String programClass, Set<String> operations)
		{
			m_rule = rule;
			m_program_class = programClass;
			m_operations = operations;
		}

		/**
		 * Adds a node and returns it. Its id is its position plus 1, and a parent of 0 marks the
		 * root. Columns: 0 rule, 1 id, 2 two-digit level ("04", "12"), 3 parent id, 4 first child
		 * id, 5 next sibling id (either "0" for none), 6 text, 7 length of the operation name or
		 * blank, 8 description, 9 operation name, 10 type ("D" for a decision), 11 blank, 12
		 * program class.
		 */
		private String[] node(int level, int parent, String text, String description, String name, String type)
		{
			String[] node = new String[13];
			node[0] = m_rule;
			node[1] = String.valueOf(m_nodes.size() + 1);
			node[2] = (level < 10 ? "0" : "") + level;
			node[3] = String.valueOf(parent);
			node[4] = "0";
			node[5] = "0";
			node[6] = text;
			node[7] = name.length() == 0 ? "" : String.valueOf(name.length());
			node[8] = description == null ? "" : description;
			node[9] = name;
			node[10] = type;
			node[11] = "";
			node[12] = m_program_class;
			// link to the parent and the previous sibling
			if (parent > 0)
			{
				// A parent without children takes this node as its first child. Otherwise the
				// sibling chain is walked to its end and this node is hung there. Example: parent
				// 2 with children 3 and 5, adding node 7: 3 points to 5, 5 has "0", so 5's next
				// becomes "7". The walk is linear in the number of existing siblings.
				String[] p = m_nodes.get(parent - 1);
				if (p[4].equals("0"))
					p[4] = node[1];
				else
				{
					String[] sibling = m_nodes.get(Integer.parseInt(p[4]) - 1);
					while (!sibling[5].equals("0"))
						sibling = m_nodes.get(Integer.parseInt(sibling[5]) - 1);
					sibling[5] = node[1];
				}
			}
			m_nodes.add(node);
			return node;
		}

		void build(List<String[]> lines, String description)
		{
			// The root is level 1, groupings level 2, wage types level 3; operations start at
			// level 4.
			String[] root = node(1, 0, m_rule, description, "", "");
			// TreeMaps on all three levels (ABART, then LGART, then VARGT) make groupings, wage
			// types and keys come out in sorted order.
			TreeMap<String, TreeMap<String, TreeMap<String, List<String[]>>>> groups = new TreeMap<String, TreeMap<String, TreeMap<String, List<String[]>>>>();
			for (Iterator<String[]> it = lines.iterator(); it.hasNext();)
			{
				String[] line = it.next();
				TreeMap<String, TreeMap<String, List<String[]>>> wageTypes = groups.get(line[0]);
				if (wageTypes == null)
				{
					wageTypes = new TreeMap<String, TreeMap<String, List<String[]>>>();
					groups.put(line[0], wageTypes);
				}
				TreeMap<String, List<String[]>> keys = wageTypes.get(line[1]);
				if (keys == null)
				{
					keys = new TreeMap<String, List<String[]>>();
					wageTypes.put(line[1], keys);
				}
				List<String[]> keyLines = keys.get(line[2]);
				if (keyLines == null)
				{
					keyLines = new ArrayList<String[]>();
					keys.put(line[2], keyLines);
				}
				keyLines.add(line);
			}
			for (Iterator<Map.Entry<String, TreeMap<String, TreeMap<String, List<String[]>>>>> git = groups.entrySet().iterator(); git.hasNext();)
			{
				Map.Entry<String, TreeMap<String, TreeMap<String, List<String[]>>>> group = git.next();
				String[] groupNode = node(2, Integer.parseInt(root[1]), group.getKey(), getESGComment(group.getKey()), "", "");
				for (Iterator<Map.Entry<String, TreeMap<String, List<String[]>>>> wit = group.getValue().entrySet().iterator(); wit.hasNext();)
				{
					Map.Entry<String, TreeMap<String, List<String[]>>> wageType = wit.next();
					String[] wageTypeNode = node(3, Integer.parseInt(groupNode[1]), wageType.getKey(), "", "", "");
					// Each wage type starts from the blank variable key. A key is reached only
					// through a chain of decisions from the blank key; when there are no blank-key
					// lines, no operation nodes are made for that wage type.
					operations(wageType.getValue(), "", 4, Integer.parseInt(wageTypeNode[1]));
				}
			}
			for (Iterator<String[]> it = m_nodes.iterator(); it.hasNext();)
				tokens.add(new DataSet(it.next()));
		}

		/** The operations of the lines of one variable key, with the variants of a closing decision. */
		private void operations(TreeMap<String, List<String[]>> keys, String key, int level, int parent)
		{
			// A key without lines gives no operations, so its variants are not reached either.
			List<String[]> lines = keys.get(key);
			List<String> ops = new ArrayList<String>();
			if (lines != null)
			{
				TreeMap<String, String> sorted = new TreeMap<String, String>();
				for (Iterator<String[]> it = lines.iterator(); it.hasNext();)
				{
					String[] line = it.next();
					// SEQNO orders the VINFO texts of a key as strings; a repeated SEQNO keeps the
					// last text.
					sorted.put(line[3], line[4]);
				}
				for (Iterator<String> it = sorted.values().iterator(); it.hasNext();)
					ops.addAll(splitOperations(it.next()));
			}
			TreeSet<String> variants = new TreeSet<String>();
			// Variants are the keys exactly one character longer that start with this key: for key
			// "" these are "A", "B"; for "A" they are "AX", "AY", but never "AXY".
			for (Iterator<String> it = keys.keySet().iterator(); it.hasNext();)
			{
				String k = it.next();
				if (k.length() == key.length() + 1 && k.startsWith(key))
					variants.add(k);
			}
			for (int i = 0; i < ops.size(); i++)
			{
				String op = ops.get(i);
				// Only the last operation of a key becomes a decision, and only when variants
				// exist. Example: key "" with operations [P, Q] and keys "1" and "2": Q gets type
				// "D". It receives variant nodes "1" and "2" at level 5, and their operations sit
				// at level 6 below them.
				boolean decision = i == ops.size() - 1 && !variants.isEmpty();
				String[] opNode = node(level, parent, op, "", operationName(op), decision ? "D" : "");
				if (decision)
				{
					for (Iterator<String> it = variants.iterator(); it.hasNext();)
					{
						String variant = it.next();
						// The variant node shows only the added character; the recursion goes one
						// character deeper each time, so its depth is bounded by the longest key.
						String[] variantNode = node(level + 1, Integer.parseInt(opNode[1]), variant.substring(key.length()), "", "", "");
						operations(keys, variant, level + 2, Integer.parseInt(variantNode[1]));
					}
				}
			}
		}

		/** The operations of a line: each starts with the name of an operation. */
		private List<String> splitOperations(String line)
		{
			List<String> ops = new ArrayList<String>();
			// An empty or blank VINFO splits into one empty word, which is skipped, giving no
			// operations.
			String[] words = line.trim().split("\\s+");
			StringBuffer current = null;
			for (int i = 0; i < words.length; i++)
			{
				if (words[i].length() == 0)
					continue;
				// A word that starts with a known operation name opens a new operation; other
				// words join the current one. The first word always opens one, known or not. With
				// names {ADDWT, NEXTR}, "ADDWT * NEXTR A" gives ["ADDWT *", "NEXTR A"].
				if (current == null || operationName(words[i]).length() != 0)
				{
					if (current != null)
						ops.add(current.toString());
					current = new StringBuffer(words[i]);
				}
				else
					current.append(' ').append(words[i]);
			}
			if (current != null)
				ops.add(current.toString());
			return ops;
		}

		/** The longest operation name the text starts with, or "". */
		private String operationName(String text)
		{
			// The names are upper-cased when read, and the text is upper-cased here, so the match
			// ignores case. The longest match wins: with names {ADD, ADDWT}, "addwt*" gives
			// "ADDWT".
			String name = "";
			for (Iterator<String> it = m_operations.iterator(); it.hasNext();)
			{
				String op = it.next();
				if (text.toUpperCase().startsWith(op) && op.length() > name.length())
					name = op;
			}
			return name;
		}
	}

	/**
	 * The tree of one rule as getRulesByCountry builds it, node after node (ids from 1,
	 * the rule first); empty when the system has no such rule.
	 */
	public List<RuleLine> getRule(String rule) throws PayrollToolsException
	{
		List<RuleLine> result = new ArrayList<RuleLine>();
		// The rule is looked up by name alone, without a country; the first directory row supplies
		// the program class.
		List<String[]> directory = readTable("T52CE", "CYCLE = " + quote(rule), "PROGC");
		if (directory.isEmpty())
			return result;
		RuleTree tree = new RuleTree(rule, directory.get(0)[0], getOperationNames(directory.get(0)[0]));
		tree.build(readTable("T52C5", "CYCLE = " + quote(rule), "ABART", "LGART", "VARGT", "SEQNO", "VINFO"), getRuleShortDescription(rule));
		// Copies the node columns into RuleLine fields by the layout of RuleTree.node; column 11
		// is not copied, and a blank name length becomes 0.
		for (Iterator<String[]> it = tree.m_nodes.iterator(); it.hasNext();)
		{
			String[] node = it.next();
			RuleLine line = new RuleLine();
			line.ruleName = node[0];
			line.id = Integer.parseInt(node[1]);
			line.tlevel = Integer.parseInt(node[2]);
			line.parentId = Integer.parseInt(node[3]);
			line.childId = Integer.parseInt(node[4]);
			line.nextId = Integer.parseInt(node[5]);
			line.text = node[6];
			line.textLength = node[7].length() == 0 ? 0 : Integer.parseInt(node[7]);
			line.text1 = node[8];
			line.text2 = node[9];
			line.text3 = node[10];
			line.text5 = node[12];
			result.add(line);
		}
		return result;
	}

	/**
	 * Saves (creates) a rule from its tree: RuleLine nodes as getRule returns them (rule,
	 * employee subgroup groupings, wage types, operations with the variants of their
	 * decisions, text3 "D" marking a decision).
	 * @param text the rule's short text, or null to keep it
	 */
	public void saveRule(String rule, String country, String programClass, String text, List lines, boolean create, boolean check)
	throws PayrollToolsException
	{
		// Only id, level, parent, text and type go to the system; the child and sibling ids of the
		// RuleLines are not sent. Every element of lines must be a RuleLine.
		JCO.Function f = createFunction("ZRVC_HR_SAVE_RULE");
		JCO.ParameterList in = f.getImportParameterList();
		in.setValue(rule, "IV_RULE");
		in.setValue(getMolga(country), "IV_MOLGA");
		in.setValue(programClass, "IV_PROGRAM_CLASS");
		in.setValue(m_language_key, "IV_SPRSL");
		// A null text is sent blank; any other text is trimmed and cut to 40 characters.
		in.setValue(text == null ? "" : cut(text, 40), "IV_TEXT");
		in.setValue(create ? "X" : "", "IV_CREATE");
		JCO.Table table = f.getTableParameterList().getTable("IT_NODES");
		for (Iterator it = lines.iterator(); it.hasNext();)
		{
			RuleLine line = (RuleLine) it.next();
			table.appendRow();
			table.setValue(String.valueOf(line.id), "ID");
			table.setValue(String.valueOf(line.tlevel), "TLEVEL");
			table.setValue(String.valueOf(line.parentId), "PARENT");
			table.setValue(line.text, "TEXT");
			table.setValue(line.text3 == null ? "" : line.text3, "OPTYPE");
		}
		write(f, check);
	}

	public void deleteRule(String rule, String programClass, boolean check) throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_DELETE_RULE");
		f.getImportParameterList().setValue(rule, "IV_RULE");
		f.getImportParameterList().setValue(programClass, "IV_PROGRAM_CLASS");
		write(f, check);
	}

	public Map<String, String> getRuleAttributes(String rule)
	{
		// The attribute names line up by position with the fields read, and only non-blank values
		// become "@" keys. For example, a blank ONLYR gives no "@modifiedbyowner".
		return attributes(read("T52CE", "CYCLE = " + quote(rule), "ONLYR", "CDATE", "RESPU", "AUNAM", "ADATE", "ATIME"),
				new String[] { "modifiedbyowner", "createdate", "owner", "updateuser", "updatedate", "updatetime" });
	}

	public String getRuleShortDescription(String rule)
	{
		// The whole T52C6 text table for the language is read once and cached; null when the rule
		// has no text.
		return text("T52C6", "CYCLE", "RTEXT").get(rule);
	}

	public Map<String, String> getSchemaAttributes(String schema)
	{
		return attributes(read("T52CC", "SNAME = " + quote(schema), "EXECU", "RESPU", "ONLYR", "ADATE", "AUNAM", "CDATE", "ATIME", "VERSN", "STAND"),
				new String[] { "executable", "owner", "modifiedbyowner", "updatedate", "updateuser", "createdate", "updatetime", "version", "standard" });
	}

	public String getSchemaShortDescription(String schema)
	{
		return text("T52C3", "SNAME", "STEXT").get(schema);
	}

	public String getFunctionShortDescription(String function, String programClass)
	{
		// The key matches how text joins FOTYP, PROGC and FUNCO with blanks, e.g. "FUNC 1 X" for
		// program class 1 and function X; trailing blanks were already cut from each field.
		return text("T52B6", "FOTYP PROGC FUNCO", "FTEXT").get("FUNC " + programClass + " " + function);
	}

	public String getOperationShortDescription(String operation, String programClass)
	{
		return text("T52B6", "FOTYP PROGC FUNCO", "FTEXT").get("OPER " + programClass + " " + operation);
	}

	/** Whether a schema function only sets up configuration (T52B5-CONFG). */
	public boolean isConfigFunction(String function, char programClass)
	{
		// The char program class is turned into a one-character string for the condition; a
		// missing row means false.
		List<String[]> rows = read("T52B5", "FOTYP = 'FUNC' AND PROGC = " + quote(String.valueOf(programClass)) + " AND FUNCO = " + quote(function),
				"CONFG");
		return !rows.isEmpty() && rows.get(0)[0].equals("X");
	}

	/** The info types that a function or operation ("FU", "OP") of a program class uses. */
	public List getUsedInfoTypes(String programClass, String objectKind, String name)
	{
		List<String> infoTypes = new ArrayList<String>();
		for (Iterator<String[]> it = read("T52B4", "PROGC = " + quote(programClass) + " AND OBJTY = " + quote(objectKind) + " AND OBJNM = "
				+ quote(name), "INFTY").iterator(); it.hasNext();)
		{
			// Repeats are dropped, so each info type appears once, in the order of its first row.
			String infoType = it.next()[0];
			if (!infoTypes.contains(infoType))
				infoTypes.add(infoType);
		}
		return infoTypes;
	}

	/**
	 * The documentation of an object (DOKTL, document class PY, object = type + name)
	 * in the language of the country's project, as HTML; null when there is none.
	 */
	public String getObjectHtmltext(String objectType, String objectName, Country country) throws PayrollToolsException
	{
		// The country's own language wins over the instance language; either is turned into the
		// one-letter key.
		String language = languageKey(country != null && country.getLanguage() != null ? country.getLanguage() : m_language);
		// Lines are keyed by LINE as text; a repeated LINE keeps the last row.
		TreeMap<String, String[]> lines = new TreeMap<String, String[]>();
		for (Iterator<String[]> it = readTable("DOKTL", "ID = 'PY' AND OBJECT = " + quote(objectType + objectName) + " AND LANGU = "
				+ quote(language), "LINE", "TDFORMAT", "TDLINE").iterator(); it.hasNext();)
		{
			String[] line = it.next();
			lines.put(line[0], line);
		}
		if (lines.isEmpty())
			return null;
		StringBuffer html = new StringBuffer("<HTML><BODY>\n");
		boolean paragraph = false;
		for (Iterator<String[]> it = lines.values().iterator(); it.hasNext();)
		{
			String[] line = it.next();
			String format = line[1].trim();
			// Formats starting with "U" become headings, "=" or blank continue the previous text
			// after a blank, and anything else opens a paragraph. Trace for formats U1, AS, =, U1:
			// <H3>, then <P> with the AS text, the = text appended, </P> before the second <H3>.
			if (format.startsWith("U"))
			{
				if (paragraph)
					html.append("</P>\n");
				paragraph = false;
				html.append("<H3>").append(escape(line[2])).append("</H3>\n");
			}
			else if (format.equals("=") || format.length() == 0)
			{
				html.append(' ').append(escape(line[2]));
			}
			else
			{
				if (paragraph)
					html.append("</P>\n");
				html.append("<P>").append(escape(line[2]));
				paragraph = true;
			}
		}
		if (paragraph)
			html.append("</P>\n");
		html.append("</BODY></HTML>");
		return html.toString();
	}

	//
	// Wage types
	//

	/**
	 * Reads the wage type valuations (T512W) and the averages (T539J, the new
	 * averages T51AV_B) of a country, of one wage type or of all (wageType null).
	 */
	public void getWageTypes(String country, String wageType, List<String[]> wageTypes, List<String[]> averages, boolean newAverages)
	throws PayrollToolsException
	{
		// One condition serves both tables; a null wage type drops the LGART part and reads all
		// wage types of the country.
		String where = "MOLGA = " + quote(getMolga(country)) + (wageType == null ? "" : " AND LGART = " + quote(wageType));
		// Rows are appended to the caller's lists, so earlier content stays.
		wageTypes.addAll(readTable("T512W", where, WAGETYPE_FIELDS));
		averages.addAll(readTable(newAverages ? "T51AV_B" : "T539J", where, AVERAGE_FIELDS));
	}

	public Map getWageTypeDescriptions(String country) throws PayrollToolsException
	{
		// A repeated wage type keeps its last text.
		Map<String, String> texts = new HashMap<String, String>();
		for (Iterator<String[]> it = readTable("T512T", "SPRSL = " + quote(m_language_key) + " AND MOLGA = " + quote(getMolga(country)), "LGART",
				"LGTXT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			texts.put(row[0], row[1]);
		}
		return texts;
	}

	/** @return String[] { wage type, wage type group } */
	public List getWageTypesGrouping(String country) throws PayrollToolsException
	{
		return readTable("T52D7", "MOLGA = " + quote(getMolga(country)), "LGART", "KOLGA");
	}

	public Map getWageTypesGroupingDescription(String country) throws PayrollToolsException
	{
		Map<String, String> texts = new HashMap<String, String>();
		for (Iterator<String[]> it = readTable("T52D6", "SPRSL = " + quote(m_language_key) + " AND MOLGA = " + quote(getMolga(country)), "KOLGA",
				"KOTXT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			texts.put(row[0], row[1]);
		}
		return texts;
	}

	/** @return String[] { wage type, model wage type, original wage type, copy date, copy time, user } */
	public List getWageTypeSource(String country) throws PayrollToolsException
	{
		return readTable("T52DZ", "MOLGA = " + quote(getMolga(country)), "CLART", "MLART", "OLART", "UDATE", "UTIME", "UNAME");
	}

	/** @return String[] { info type, wage type, start date, end date }, of one info type or of all (infoType null) */
	public List getInfoTypeWageTypeLinks(String country, String infoType) throws PayrollToolsException
	{
		return readTable("T512Z", "MOLGA = " + quote(getMolga(country)) + (infoType == null ? "" : " AND INFTY = " + quote(infoType)), "INFTY",
				"LGART", "BEGDA", "ENDDA");
	}

	/** @return String[] { wage type, sequence, end date, start date, sign, symbolic account, special processing, C1 splits, expenditure type } */
	public List<String[]> getFIPostingInfo(String country) throws PayrollToolsException
	{
		return readTable("T52EL", "MOLGA = " + quote(getMolga(country)), "LGART", "SEQNO", "ENDDA", "BEGDA", "VORZN", "SYMKO", "SPPRC", "NOC1S",
				"EXTYP");
	}

	public Map<String, WageTypeCharacteristic> getWageTypeCharacteristics(String country) throws PayrollToolsException
	{
		// The TreeMap sorts by wage type. Each T511 row becomes one config of its wage type, so
		// several validity periods collect on one characteristic.
		Map<String, WageTypeCharacteristic> characteristics = new TreeMap<String, WageTypeCharacteristic>();
		for (Iterator<String[]> it = readTable("T511", "MOLGA = " + quote(getMolga(country)), CHARACTERISTIC_FIELDS).iterator(); it.hasNext();)
		{
			String[] r = it.next();
			WageTypeCharacteristic c = characteristics.get(r[0]);
			if (c == null)
			{
				c = new WageTypeCharacteristic(r[0]);
				characteristics.put(r[0], c);
			}
			// OPKEN and KOMBI become their first character (blank gives ' '). ADSUM and UEGRD are
			// true only for "X". BTMIN, BTMAX, RUDIV, ANMIN and ANMAX go through number, where
			// blank or unparsable text gives 0.0 and "12.50" gives 12.5.
			c.addConfig(c.new WageTypeCharacteristicConfig(r[1], r[2], r[3], r[4], character(r[5]), r[6], character(r[7]), number(r[8]),
					number(r[9]), r[10].equals("X"), r[11], r[12], r[13], number(r[14]), r[15], r[16], r[17].equals("X"), r[18], number(r[19]),
					number(r[20])));
		}
		return characteristics;
	}

	/**
	 * The processing classes (T52D3, T52D4) or evaluation classes (T52DA, T52DB) of a country.
	 * @return String[] { class, class text, value, value text } by class and value; a class
	 *         without values has one row with a blank value
	 */
	public List getAttributesInformation(String country, boolean processingClasses) throws PayrollToolsException
	{
		// Only the table and field names differ between the two kinds; the language and country
		// condition is the same.
		String where = "SPRSL = " + quote(m_language_key) + " AND MOLGA = " + quote(getMolga(country));
		String classes = processingClasses ? "T52D3" : "T52DA";
		String values = processingClasses ? "T52D4" : "T52DB";
		String name = processingClasses ? "PRCLS" : "EVCLS";
		TreeMap<String, String> classTexts = new TreeMap<String, String>();
		for (Iterator<String[]> it = readTable(classes, where, name, processingClasses ? "PRCLT" : "EVCLT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			classTexts.put(row[0], row[1]);
		}
		TreeMap<String, TreeMap<String, String>> valueTexts = new TreeMap<String, TreeMap<String, String>>();
		for (Iterator<String[]> it = readTable(values, where, name, processingClasses ? "PRCLV" : "EVCLV", processingClasses ? "PRVLT" : "EVVLT")
				.iterator(); it.hasNext();)
		{
			String[] row = it.next();
			TreeMap<String, String> texts = valueTexts.get(row[0]);
			if (texts == null)
			{
				texts = new TreeMap<String, String>();
				valueTexts.put(row[0], texts);
			}
			texts.put(row[1], row[2]);
		}
		List<String[]> result = new ArrayList<String[]>();
		// Rows follow the class texts, so values of a class without a text row are left out.
		// Example: class "01" with values "1" and "2" gives two rows; class "02" with no values
		// gives one row with a blank value and text.
		for (Iterator<Map.Entry<String, String>> it = classTexts.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> c = it.next();
			TreeMap<String, String> texts = valueTexts.get(c.getKey());
			if (texts == null || texts.isEmpty())
			{
				result.add(new String[] { c.getKey(), c.getValue(), "", "" });
				continue;
			}
			for (Iterator<Map.Entry<String, String>> vit = texts.entrySet().iterator(); vit.hasNext();)
			{
				Map.Entry<String, String> v = vit.next();
				result.add(new String[] { c.getKey(), c.getValue(), v.getKey(), v.getValue() });
			}
		}
		return result;
	}

	//
	// Other configuration
	//

	/** @return String[] { constant, end date, start date, value, text } */
	public List getConstants(String country) throws PayrollToolsException
	{
		String molga = quote(getMolga(country));
		Map<String, String> texts = new HashMap<String, String>();
		for (Iterator<String[]> it = readTable("T511KT", "SPRSL = " + quote(m_language_key) + " AND MOLGA = " + molga, "KONST", "KTEXT").iterator(); it
				.hasNext();)
		{
			String[] row = it.next();
			texts.put(row[0], row[1]);
		}
		List<String[]> constants = new ArrayList<String[]>();
		for (Iterator<String[]> it = readTable("T511K", "MOLGA = " + molga, "KONST", "ENDDA", "BEGDA", "KWERT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			// The value is trimmed at both ends, and the text is null when the constant has none.
			// A constant with several validity periods gives one row per period.
			constants.add(new String[] { row[0], row[1], row[2], row[3].trim(), texts.get(row[0]) });
		}
		return constants;
	}

	/** @return String[] { symbolic account, account assignment type, determination, text } */
	public List getSymbolicAccounts() throws PayrollToolsException
	{
		Map<String, String> texts = new HashMap<String, String>();
		for (Iterator<String[]> it = readTable("T52EKT", "SPRSL = " + quote(m_language_key), "SYMKO", "TEXT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			texts.put(row[0], row[1]);
		}
		List<String[]> accounts = new ArrayList<String[]>();
		// T52EK is read for all rows, with no country; texts come from the language of the
		// instance.
		for (Iterator<String[]> it = readTable("T52EK", null, "SYMKO", "KOART", "MOMAG").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			accounts.add(new String[] { row[0], row[1], row[2], texts.get(row[0]) });
		}
		return accounts;
	}

	/** The DDIC text (DD03M) of one of the fields named by DDIC_FIELDS; the field name when it has none. */
	public String getDDICFieldName(int index) throws PayrollToolsException
	{
		// Valid indexes run from 0 to 29, one per entry of DDIC_FIELDS.
		if (index < 0 || index >= DDIC_FIELDS.length)
			throw new PayrollToolsException("No DDIC field number " + index);
		// All of DD03M for the language is read on the first call and kept for the life of the
		// instance; later calls only look up "TABNAME-FIELDNAME".
		if (m_ddic_texts == null)
		{
			Map<String, String> texts = new HashMap<String, String>();
			for (Iterator<String[]> it = readTable("DD03M", "DDLANGUAGE = " + quote(m_language_key), "TABNAME", "FIELDNAME", "DDTEXT").iterator(); it
					.hasNext();)
			{
				String[] row = it.next();
				texts.put(row[0] + "-" + row[1], row[2]);
			}
			m_ddic_texts = texts;
		}
		String text = m_ddic_texts.get(DDIC_FIELDS[index][0] + "-" + DDIC_FIELDS[index][1]);
		// Falls back to the field name, e.g. "SEQNO" for index 0, when the text is missing or
		// blank.
		return text == null || text.length() == 0 ? DDIC_FIELDS[index][1] : text;
	}

	/** The text of a value of the employee subgroup grouping for rules (domain ABRAR). */
	public String getESGComment(String value)
	{
		// The whole of DD07T for the language is read once through text, keyed "DOMNAME
		// DOMVALUE_L"; null when the value has no text.
		return text("DD07T", "DOMNAME DOMVALUE_L", "DDTEXT", "DDLANGUAGE").get("ABRAR " + value);
	}

	/**
	 * The employee subgroups of a country by their grouping for rules (T503Z, T503, T503T).
	 * @return grouping value -> List of "employee group/subgroup - text"
	 */
	public Map getESGElements(String country) throws PayrollToolsException
	{
		// The pairs "PERSG/PERSK" of the country decide which rows of T503, read for all
		// countries, are kept.
		Set<String> subgroups = new HashSet<String>();
		for (Iterator<String[]> it = readTable("T503Z", "MOLGA = " + quote(getMolga(country)), "PERSG", "PERSK").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			subgroups.add(row[0] + "/" + row[1]);
		}
		Map<String, String> texts = new HashMap<String, String>();
		for (Iterator<String[]> it = readTable("T503T", "SPRSL = " + quote(m_language_key), "PERSK", "PTEXT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			texts.put(row[0], row[1]);
		}
		Map<String, List<String>> elements = new TreeMap<String, List<String>>();
		for (Iterator<String[]> it = readTable("T503", null, "PERSG", "PERSK", "ABART").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			if (!subgroups.contains(row[0] + "/" + row[1]))
				continue;
			List<String> items = elements.get(row[2]);
			if (items == null)
			{
				items = new ArrayList<String>();
				elements.put(row[2], items);
			}
			String text = texts.get(row[1]);
			// Groupings are sorted by the TreeMap. An item reads e.g. "A/01 - text", or "A/01"
			// alone when the subgroup has no text.
			items.add(row[0] + "/" + row[1] + (text == null || text.length() == 0 ? "" : " - " + text));
		}
		return elements;
	}

	public Map<String, String> getInfoTypeTexts() throws PayrollToolsException
	{
		Map<String, String> texts = new TreeMap<String, String>();
		for (Iterator<String[]> it = readTable("T582S", "SPRSL = " + quote(m_language_key), "INFTY", "ITEXT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			texts.put(row[0], row[1]);
		}
		return texts;
	}

	/** @return String[] { grouping, time type, end date, start date, then the balance and transfer fields of T555A } */
	public List getTimeTypes() throws PayrollToolsException
	{
		return readTable("T555A", null, TIMETYPE_FIELDS);
	}

	/** @return grouping + time type -> text */
	public Map getTimeTypeDescriptions() throws PayrollToolsException
	{
		Map<String, String> texts = new HashMap<String, String>();
		for (Iterator<String[]> it = readTable("T555B", "SPRSL = " + quote(m_language_key), "MOBDE", "ZTART", "ZTEXT").iterator(); it.hasNext();)
		{
			String[] row = it.next();
			// The key joins grouping and time type with no separator, e.g. "01" and "0040" give
			// "010040".
			texts.put(row[0] + row[1], row[2]);
		}
		return texts;
	}

	//
	// Transport
	//

	/** The systems that changes can be transported to (TCESYST); a list that may be added to. */
	public List getTargetSystems() throws PayrollToolsException
	{
		// A Vector, with blank and repeated names dropped; every call reads TCESYST again.
		List<String> systems = new Vector<String>();
		for (Iterator<String[]> it = readTable("TCESYST", null, "SYSNAME").iterator(); it.hasNext();)
		{
			String name = it.next()[0];
			if (name.length() != 0 && !systems.contains(name))
				systems.add(name);
		}
		return systems;
	}

	/** Sets the transport target of the following changes; blank for local changes. */
	public void setTargetTransportSystem(String target) throws PayrollToolsException
	{
		// Null gives "", which means local changes. A non-blank target costs one more read of
		// TCESYST; an unknown one throws and the previous target stays. The stored value goes out
		// as IV_TARGET with every later write.
		String t = target == null ? "" : target.trim();
		if (t.length() != 0 && !getTargetSystems().contains(t))
			throw new PayrollToolsException("Unknown transport target system " + t);
		m_target = t;
	}

	//
	// Changes
	//

	/** Saves (creates) a schema from its lines; the lines name the schema. */
	public void saveSchema(List lines, String country, String programClass, boolean create, boolean check) throws PayrollToolsException
	{
		String schema = null;
		// The schema name comes from the first line whose name is not null, including a line
		// marked deleted.
		for (Iterator it = lines.iterator(); it.hasNext() && schema == null;)
			schema = ((SchemaLine) it.next()).schemaName;
		if (schema == null)
			throw new PayrollToolsException("A schema needs at least one line");
		JCO.Function f = createFunction("ZRVC_HR_SAVE_SCHEMA");
		JCO.ParameterList in = f.getImportParameterList();
		in.setValue(schema, "IV_SCHEMA");
		in.setValue(getMolga(country), "IV_MOLGA");
		in.setValue(programClass, "IV_PROGRAM_CLASS");
		in.setValue(create ? "X" : "", "IV_CREATE");
		JCO.Table table = f.getTableParameterList().getTable("IT_LINES");
		for (Iterator it = lines.iterator(); it.hasNext();)
		{
			SchemaLine line = (SchemaLine) it.next();
			// Deleted lines are not sent, so the saved schema holds only the remaining lines, in
			// list order.
			if (line.isDeleted)
				continue;
			table.appendRow();
			table.setValue(line.functionName, "FUNCO");
			for (int i = 0; i < 4; i++)
			{
				// a Java null parameter arrives as "NULL": a blank parameter in R/3
				String param = line.params[i];
				// Each line must hold four parameters; null or "NULL" is sent blank.
				table.setValue(param == null || param.equals("NULL") ? "" : param, "PAR0" + (i + 1));
			}
			table.setValue(line.longText == null ? "" : line.longText.trim(), "STEXT");
		}
		write(f, check);
	}

	public void deleteSchema(String schema, String programClass, boolean check) throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_DELETE_SCHEMA");
		f.getImportParameterList().setValue(schema, "IV_SCHEMA");
		f.getImportParameterList().setValue(programClass, "IV_PROGRAM_CLASS");
		write(f, check);
	}

	/** Creates a wage type as a copy of a model wage type, with its texts (25 and 15 characters). */
	public void createWageType(String country, String language, String wageType, String model, String description, String shortDescription,
			boolean check) throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_CREATE_WAGETYPE");
		JCO.ParameterList in = f.getImportParameterList();
		in.setValue(getMolga(country), "IV_MOLGA");
		// A null language falls back to the instance language; both texts are trimmed and cut
		// (null gives blank), e.g. a 30-character description keeps its first 25.
		in.setValue(languageKey(language == null ? m_language : language), "IV_SPRSL");
		in.setValue(wageType, "IV_WAGETYPE");
		in.setValue(model, "IV_MODEL");
		in.setValue(cut(description, 25), "IV_LONGTEXT");
		in.setValue(cut(shortDescription, 15), "IV_SHORTTEXT");
		write(f, check);
	}

	/**
	 * Replaces the valuations and averages of the wage types named in the data.
	 * @param wageTypes Maps of the T512W fields (LGART, BEGDA, ENDDA, VKLAS, AKLAS, KUMUL, GVBLA ...)
	 * @param averages Maps of LGART, BEGDA, ENDDA, AVBASE, USE_RTE, PERCENT_RTE ...
	 */
	public void setWageTypes(String country, List wageTypes, List averages, boolean newAverages) throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_SET_WAGETYPES");
		f.getImportParameterList().setValue(getMolga(country), "IV_MOLGA");
		f.getImportParameterList().setValue(newAverages ? "X" : "", "IV_NEW_AVERAGES");
		// fill sends no rows for a null list. This write always runs without the test flag.
		fill(f.getTableParameterList().getTable("IT_WAGETYPES"), wageTypes, WAGETYPE_FIELDS);
		fill(f.getTableParameterList().getTable("IT_AVERAGES"), averages, AVERAGE_FIELDS);
		write(f, false);
	}

	public void deleteWageType(String country, String wageType, boolean check) throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_DELETE_WAGETYPE");
		f.getImportParameterList().setValue(getMolga(country), "IV_MOLGA");
		f.getImportParameterList().setValue(wageType, "IV_WAGETYPE");
		write(f, check);
	}

	public void createProcessingClass(String country, String name, String text, boolean check) throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_CREATE_PROC_CLASS");
		processingClass(f, country, name, text);
		write(f, check);
	}

	/** Sets the text and the values (with their texts) of a processing class. */
	public void setProcessingClass(String country, String name, String text, Vector values, Vector valueTexts, boolean check)
	throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_SET_PROC_CLASS");
		processingClass(f, country, name, text);
		JCO.Table table = f.getTableParameterList().getTable("IT_VALUES");
		// Values and texts pair up by index; a missing or null text is sent blank.
		for (int i = 0; i < values.size(); i++)
		{
			table.appendRow();
			table.setValue(String.valueOf(values.get(i)), "PRCLV");
			Object valueText = i < valueTexts.size() ? valueTexts.get(i) : null;
			table.setValue(valueText == null ? "" : valueText.toString(), "PRVLT");
		}
		write(f, check);
	}

	public void deleteProcessingClass(String country, String name, boolean check) throws PayrollToolsException
	{
		JCO.Function f = createFunction("ZRVC_HR_DELETE_PROC_CLASS");
		f.getImportParameterList().setValue(getMolga(country), "IV_MOLGA");
		f.getImportParameterList().setValue(name, "IV_CLASS");
		write(f, check);
	}

	/**
	 * The import parameters shared by creating and changing a processing class.
	 */
	private void processingClass(JCO.Function f, String country, String name, String text) throws PayrollToolsException
	{
		JCO.ParameterList in = f.getImportParameterList();
		in.setValue(getMolga(country), "IV_MOLGA");
		in.setValue(m_language_key, "IV_SPRSL");
		in.setValue(name, "IV_CLASS");
		in.setValue(text == null ? "" : text, "IV_TEXT");
	}

	//
	// Helpers
	//

	private static void fill(JCO.Table table, List rows, String[] fields)
	{
		if (rows == null)
			return;
		for (Iterator it = rows.iterator(); it.hasNext();)
		{
			// Each row must be a Map keyed by the field names; a missing or null value is sent
			// blank and any other value as its toString.
			Map row = (Map) it.next();
			table.appendRow();
			for (int i = 0; i < fields.length; i++)
			{
				Object value = row.get(fields[i]);
				table.setValue(value == null ? "" : value.toString(), fields[i]);
			}
		}
	}

	private JCO.Function createFunction(String name) throws PayrollToolsException
	{
		// A null function (the module is not found) becomes a PayrollToolsException, so callers
		// never get null.
		JCO.Function f = m_connection.createFunction(name);
		if (f == null)
			throw new PayrollToolsException("Function module " + name + " does not exist in the R/3 system");
		return f;
	}

	private void execute(JCO.Function f) throws PayrollToolsException
	{
		JCO.Client client = null;
		try
		{
			// The client is released in finally, so it goes back even when execution fails; only
			// JCO.Exception is turned into PayrollToolsException.
			client = m_connection.getClient();
			client.execute(f);
		}
		catch (JCO.Exception e)
		{
			throw new PayrollToolsException(f.getName() + ": " + e.getMessage(), e);
		}
		finally
		{
			if (client != null)
				JCO.releaseClient(client);
		}
	}

	/** Runs a write function module with the test flag and transport target; fails unless EV_RC is 0. */
	private void write(JCO.Function f, boolean check) throws PayrollToolsException
	{
		// These parameters are set after the caller's own, so every write module must accept
		// IV_TEST, IV_TARGET and return EV_RC and EV_MSG.
		f.getImportParameterList().setValue(check ? "X" : "", "IV_TEST");
		f.getImportParameterList().setValue(m_target, "IV_TARGET");
		execute(f);
		JCO.ParameterList out = f.getExportParameterList();
		if (out.getInt("EV_RC") != 0)
			throw new PayrollToolsException(f.getName() + " failed: " + out.getString("EV_MSG"));
	}

	/**
	 * Reads fields of the rows of a table that meet an Open SQL condition, through RFC_READ_TABLE.
	 * @return String[] of the field values (trailing blanks removed) per row
	 */
	private List<String[]> readTable(String table, String where, String... fields) throws PayrollToolsException
	{
		JCO.Function f = createFunction("RFC_READ_TABLE");
		f.getImportParameterList().setValue(table, "QUERY_TABLE");
		JCO.ParameterList tables = f.getTableParameterList();
		JCO.Table fieldTable = tables.getTable("FIELDS");
		// The FIELDS rows follow the varargs order, which becomes the column order of each
		// returned String[].
		for (int i = 0; i < fields.length; i++)
		{
			fieldTable.appendRow();
			fieldTable.setValue(fields[i], "FIELDNAME");
		}
		// A null condition sends no OPTIONS, which reads every row of the table.
		if (where != null)
		{
			JCO.Table options = tables.getTable("OPTIONS");
			for (Iterator<String> it = optionLines(where).iterator(); it.hasNext();)
			{
				options.appendRow();
				options.setValue(it.next(), "TEXT");
			}
		}
		execute(f);

		// FIELDS is fetched again after execution to read the OFFSET and LENGTH the system filled
		// in for each field.
		fieldTable = tables.getTable("FIELDS");
		int[] offsets = new int[fieldTable.getNumRows()];
		int[] lengths = new int[fieldTable.getNumRows()];
		for (int i = 0; i < offsets.length; i++)
		{
			fieldTable.setRow(i);
			offsets[i] = Integer.parseInt(fieldTable.getString("OFFSET").trim());
			lengths[i] = Integer.parseInt(fieldTable.getString("LENGTH").trim());
		}
		JCO.Table data = tables.getTable("DATA");
		List<String[]> rows = new ArrayList<String[]>(data.getNumRows());
		for (int r = 0; r < data.getNumRows(); r++)
		{
			data.setRow(r);
			String wa = data.getString("WA");
			String[] row = new String[offsets.length];
			for (int i = 0; i < offsets.length; i++)
			{
				// The work area may be shorter than the last field's end, so both bounds are
				// clamped. Example: offsets 0 and 4, lengths 4 and 2: "DE  01" gives "DE" and
				// "01", while "DE" gives "DE" and "".
				int start = Math.min(offsets[i], wa.length());
				int end = Math.min(offsets[i] + lengths[i], wa.length());
				row[i] = rtrim(wa.substring(start, end));
			}
			rows.add(row);
		}
		return rows;
	}

	/** readTable for the callers that take no checked exception. */
	private List<String[]> read(String table, String where, String... fields)
	{
		try
		{
			return readTable(table, where, fields);
		}
		catch (PayrollToolsException e)
		{
			// Wraps failures for methods without a throws clause, such as getMolga and the text
			// lookups.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * A language-dependent text table as a map, read once: the key fields (separated
	 * by blanks in keyFields) joined by blanks -> the text field.
	 */
	private Map<String, String> text(String table, String keyFields, String textField)
	{
		return text(table, keyFields, textField, "SPRSL");
	}

	private Map<String, String> text(String table, String keyFields, String textField, String languageField)
	{
		// The cache id is table, key fields and text field; the first call for an id reads the
		// table with the language condition and later calls reuse the map.
		String id = table + "." + keyFields + "." + textField;
		Map<String, String> texts = m_texts.get(id);
		if (texts == null)
		{
			String[] keys = keyFields.split(" ");
			String[] fields = new String[keys.length + 1];
			System.arraycopy(keys, 0, fields, 0, keys.length);
			fields[keys.length] = textField;
			texts = new HashMap<String, String>();
			for (Iterator<String[]> it = read(table, languageField + " = " + quote(m_language_key), fields).iterator(); it.hasNext();)
			{
				String[] row = it.next();
				// Key values are joined by blanks in the order of keyFields, e.g. "FOTYP PROGC
				// FUNCO" with row {"FUNC", "1", "X", text} gives "FUNC 1 X".
				StringBuffer key = new StringBuffer(row[0]);
				for (int i = 1; i < keys.length; i++)
					key.append(' ').append(row[i]);
				texts.put(key.toString(), row[keys.length]);
			}
			m_texts.put(id, texts);
		}
		return texts;
	}

	/** The names of all rules, read once. */
	private Set<String> getRuleNames() throws PayrollToolsException
	{
		// Read once, for every country, and kept for the life of the instance.
		if (m_rule_names == null)
		{
			Set<String> names = new HashSet<String>();
			for (Iterator<String[]> it = readTable("T52CE", null, "CYCLE").iterator(); it.hasNext();)
				names.add(it.next()[0]);
			m_rule_names = names;
		}
		return m_rule_names;
	}

	/** The names of the operations of a program class. */
	private Set<String> getOperationNames(String programClass) throws PayrollToolsException
	{
		Set<String> names = new HashSet<String>();
		// Upper-cased so that operationName can compare against upper-cased text; this set is not
		// cached.
		for (Iterator<String[]> it = readTable("T52B5", "FOTYP = 'OPER' AND PROGC = " + quote(programClass), "FUNCO").iterator(); it.hasNext();)
			names.add(it.next()[0].toUpperCase());
		return names;
	}

	private static Map<String, String> attributes(List<String[]> rows, String[] names)
	{
		Map<String, String> attributes = new TreeMap<String, String>();
		// No row gives an empty map; otherwise only the first row is used.
		if (rows.isEmpty())
			return attributes;
		String[] row = rows.get(0);
		for (int i = 0; i < names.length; i++)
		{
			if (row[i].length() != 0)
				attributes.put("@" + names[i], row[i]);
		}
		return attributes;
	}

	/** The country grouping (MOLGA) of a country: "*" and "99" stay, an ISO code is looked up in T500L. */
	private String getMolga(String country)
	{
		// The country is trimmed and upper-cased before lookup, so " de" and "DE" share one cache
		// entry. An unknown country throws IllegalArgumentException and is not cached, and with
		// several rows the first MOLGA is taken.
		String c = country.trim().toUpperCase();
		if (c.equals("*") || c.equals("99"))
			return c;
		String molga = m_molgas.get(c);
		if (molga == null)
		{
			List<String[]> rows = read("T500L", "INTCA = " + quote(c), "MOLGA");
			if (rows.isEmpty())
				throw new IllegalArgumentException("Unknown country " + country);
			molga = rows.get(0)[0];
			m_molgas.put(c, molga);
		}
		return molga;
	}

	/** Splits a condition into OPTIONS lines of at most 72 characters, between words outside of literals. */
	private static List<String> optionLines(String where)
	{
		List<String> lines = new ArrayList<String>();
		StringBuffer line = new StringBuffer();
		StringBuffer word = new StringBuffer();
		boolean literal = false;
		// The loop runs one step past the end with a pretend blank, so the last word is flushed. A
		// quote toggles literal mode, so blanks inside quotes stay part of the word; a doubled
		// quote toggles twice and leaves the mode as it was.
		for (int i = 0; i <= where.length(); i++)
		{
			char c = i < where.length() ? where.charAt(i) : ' ';
			if (c == '\'')
				literal = !literal;
			if (c != ' ' || literal)
			{
				word.append(c);
				continue;
			}
			if (word.length() == 0)
				continue;
			// Words are joined by single blanks while the line stays within 72 characters. "SPRSL
			// = 'E' AND MOLGA = '01'" is 28 characters and gives one line; a single word longer
			// than 72 still gets a line of its own.
			if (line.length() != 0 && line.length() + 1 + word.length() > OPTION_LINE)
			{
				lines.add(line.toString());
				line.setLength(0);
			}
			if (line.length() != 0)
				line.append(' ');
			line.append(word);
			word.setLength(0);
		}
		if (line.length() != 0)
			lines.add(line.toString());
		return lines;
	}

	private static String quote(String value)
	{
		// Doubles embedded quotes for the condition syntax, e.g. A'B gives 'A''B'.
		return "'" + value.replace("'", "''") + "'";
	}

	private static String rtrim(String s)
	{
		int end = s.length();
		// Only trailing blanks go; leading blanks of a field stay.
		while (end > 0 && s.charAt(end - 1) == ' ')
			end--;
		return s.substring(0, end);
	}

	private static String cut(String s, int length)
	{
		// Trims before cutting, e.g. "  abc  " with length 2 gives "ab"; null gives "".
		if (s == null)
			return "";
		s = s.trim();
		return s.length() > length ? s.substring(0, length) : s;
	}

	private static String escape(String s)
	{
		// The ampersand is replaced first, so the entities added for < and > are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static char character(String s)
	{
		return s.length() == 0 ? ' ' : s.charAt(0);
	}

	private static double number(String s)
	{
		String t = s.trim();
		if (t.length() == 0)
			return 0.0;
		try
		{
			return Double.parseDouble(t);
		}
		catch (NumberFormatException e)
		{
			return 0.0;
		}
	}

	/** The one-letter SAP language key (SPRSL) of an ISO language: EN -> E. */
	private static String languageKey(String language)
	{
		String l = language.trim().toUpperCase();
		// One letter or less is taken as already a key and returned as it is. The eight listed
		// codes map to their keys, and any other code gives its first letter, e.g. "ZH" gives "Z".
		if (l.length() <= 1)
			return l;
		String[][] keys = { { "EN", "E" }, { "DE", "D" }, { "FR", "F" }, { "ES", "S" }, { "IT", "I" }, { "JA", "J" }, { "PT", "P" }, { "NL", "N" } };
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i][0].equals(l))
				return keys[i][1];
		}
		return l.substring(0, 1);
	}

	private final R3Connection m_connection;
	private final String m_language;
	private final String m_language_key;
	/**
	 * Blank means local changes; setTargetTransportSystem changes it, and write sends it with
	 * every change.
	 */
	private String m_target = "";
	/**
	 * Caches filled on first use and never refreshed: changes made in the system later are not
	 * seen by this instance.
	 */
	private Map<String, String> m_ddic_texts = null;
	private Set<String> m_rule_names = null;
	/**
	 * Text maps by the id that text builds from table, key fields and text field.
	 */
	private final Map<String, Map<String, String>> m_texts = new HashMap<String, Map<String, String>>();
	/**
	 * ISO country code (trimmed, upper case) to MOLGA, filled by getMolga.
	 */
	private final Map<String, String> m_molgas = new HashMap<String, String>();
}
