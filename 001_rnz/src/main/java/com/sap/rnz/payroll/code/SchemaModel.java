/*
 * Generates one Java source file per payroll schema from its XML element. convertSchema picks the
 * output package from the program type and writes a class header. It then walks the element tree
 * depth first with an explicit stack, turning block, comment and function nodes into Java
 * statements and writing closing text as each node's children run out. Function parameters come
 * from convertParameters and are rendered by handleParam as object constructions or quoted
 * strings. When EXTRAT_CONFIG_CODE is set, calls that the country reports as configuration
 * functions are moved into a generated initialize method.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class SchemaModel {
	private static final String SCH_ENDIF = "endif";
	private static final String SCH_SCHEMA_CALL = "COPY";
	private static final String SCH_SCHEMA_TM_CALL = "DAYPR";
	private static final String SCH_ELSE = "else";
	private static final String SCH_LOOP = "loop";
	private static final String SCH_LPEND = "lpend";
	private static final String SCH_IF = "if";
	private static final String SCH_FUNCTION = "function";
	private static final String SCH_COMMENT_BLOCK = "comment";
	private static final String SCH_COMMENT_ELEMENT = "description";
	private static final String SCH_BLOCK = "block";

	/**
	 * Global switch read by putSchemaHeader, convertSchema and convertFunction; when true,
	 * configuration function calls are collected into an initialize() method and the main function
	 * calls it first.
	 */
	public static boolean EXTRAT_CONFIG_CODE = false;

	/**
	 * Holds what convertParameters reads from one node: up to four parameter values in slots 0 to
	 * 3 for param_1 to param_4, an optional comment text, and whether the node is active.
	 */
	class Parameters {
		String[] params = new String[4];
		private String comment;
		boolean active = true;

		public Parameters() {
		}

		/**
		 * Ends the current output line, printing the comment after the given prefix only when one
		 * is present, so callers print the statement first and let this finish the line.
		 */
		public void dumpComment(PrintWriter out, String ident) {
			if (comment != null) {
				out.print(ident);
				out.print("//");
				out.println(comment);
			} else
				out.println();
		}

		/**
		 * Unlike the PrintWriter variant, this always appends the newline itself after the
		 * optional comment.
		 */
		public void dumpComment(StringBuffer out, String ident) {
			if (comment != null) {
				out.append(ident);
				out.append("//");
				out.append(comment);
			}
			out.append("\n");
		}
	}

	/**
	 * Records a converted node and the indentation it added, so the walk in convertSchema can
	 * close it and subtract exactly that amount when its children run out.
	 */
	class Level {
		Node node;
		int ident;

		public Level(Node n, int i) {
			node = n;
			ident = i;
		}
	}

	/** static path */
	static String path = null;
	private Country m_country = null;

	/**
	 * Sets the static path shared by all instances, defaulting to the current directory when
	 * basePath is null; each new instance replaces it for every other one.
	 */
	public SchemaModel(String basePath, Country country) {
		super();
		if (basePath != null) {
			path = basePath;
		} else {
			path = "./";
		}
		m_country = country;
	}

	/**
	 * Writes the package and import lines, a header built from the schema's attributes, its help
	 * text, the class declaration, the id constant and the opening of the main function, which
	 * convertSchema closes later.
	 */
	private void putSchemaHeader(PrintWriter out, NameProvider.NAME naming,
			NameProvider.NAME ruleNaming, String originalschemaname) {
		String schemaname = Util.normalizeJavaName(originalschemaname);
		out.println("package " + naming.getPackageName() + ';');
		out.println("import " + ruleNaming.getPackageName() + ".*;");

		Attributes attr = new Attributes();
		attr.addAttributes(m_country.getR3Functions().getSchemaAttributes(
				originalschemaname));
		{
			String descr = m_country.getR3Functions()
					.getSchemaShortDescription(originalschemaname);
			// Example: schema X with description D gets the name attribute "X - D"; with an empty
			// description it gets just "X".
			if (Util.isEmptyString(descr)) {
				attr.addAttribute("name", originalschemaname);
			} else {
				attr.addAttribute("name", originalschemaname
						+ " - "
						+ descr);
			}
		}
		attr.toJavaHeaderStream(out);

		Util.printHelp(out, m_country.getHelpCache().provideHelp("SCHE",
				originalschemaname));
		out.println("public final class " + naming.getClassName() + schemaname
				+ " extends " + naming.getFullClassName() + " {");
		out.println();
		out.print("public final static String id = \"" + originalschemaname);
		out.println("\";");
		out.println();
		out.println("public static void " + naming.getMainFunction() + "() {");
		if (SchemaModel.EXTRAT_CONFIG_CODE) {
			out.println("\tinitialize();");
		}
	}

	/**
	 * Builds the target directory from the base path plus the package with dots turned into
	 * separators, e.g. package a.b gives path/a/b, creates it if needed and opens ClassName plus
	 * schemaname plus .java in it.
	 */
	private PrintWriter getSchemaOutputWriter(NameProvider.NAME naming,
			String schemaname) throws IOException {
		String dirname = path + File.separator
				+ naming.getPackageName().replace('.', File.separatorChar);
		new File(dirname).mkdirs();
		return Util.getOutputWriter(dirname, naming.getClassName() + schemaname
				+ ".java");
	}

	/** Converts a Schema from XML to Java
	 * @param schema*/
	public void convertSchema(Node schema) {
		Stack<Level> levels = new Stack<Level>();
		int currentlevel = 1;
		// schema must be an Element, since its attributes are read below without a null check.
		Element el = schema instanceof Element ? (Element) schema : null;

		String originalname = el.getAttribute("name");
		String schemaName = Util.normalizeJavaName(originalname);
		String programTypeText = el.getAttribute("programtype").toUpperCase();
		// An absent programtype attribute yields an empty string, so the type defaults to 'C';
		// otherwise the first uppercased letter is used, e.g. "t" becomes 'T' and is skipped for a
		// country that is not TM.
		char programType = programTypeText != null
				&& programTypeText.length() > 0 ? programTypeText.charAt(0)
				: 'C';
		StringBuffer configText = new StringBuffer();
		// if we are processing only payroll country skip tm schemas.
		if (!m_country.isTM() && programType == 'T')
			return;

		try {
			NameProvider.NAME naming;
			NameProvider.NAME ruleNaming;

			// different destination based on program type.

			naming = Util.isPayrollObject(programType) ? NameProvider.SCHEMA
					: NameProvider.SCHEMA_TM;
			ruleNaming = Util.isPayrollObject(programType) ? NameProvider.RULE
					: NameProvider.RULE_TM;

			PrintWriter out = getSchemaOutputWriter(naming, schemaName);
			putSchemaHeader(out, naming, ruleNaming, originalname);

			// Depth-first walk without recursion: recognised nodes are converted, pushed with
			// their indent increment and descended into, while other nodes, such as parameter and
			// text children, are passed over to the next sibling.
			for (Node codeUnit = schema.getFirstChild(); codeUnit != null;) {
				boolean b = false;
				int l = 0;
				if (codeUnit.getNodeName().equalsIgnoreCase(SCH_BLOCK)) {
					l = convertBlock(codeUnit, out, currentlevel);
				} else if (codeUnit.getNodeName().equalsIgnoreCase(SCH_COMMENT_BLOCK)) {
					l = convertComment(codeUnit, out, currentlevel);
				} else if (codeUnit.getNodeName().equalsIgnoreCase(SCH_FUNCTION)) {
					l = convertFunction(codeUnit, out, currentlevel, 
										configText, programType);
				} else {
					b = true;
				}

				if (b) {
					codeUnit = codeUnit.getNextSibling();
				} else {
					// The increment is applied before descending, so the node's children are
					// written one level deeper.
					currentlevel += l;
					levels.push(new Level(codeUnit, l));
					codeUnit = codeUnit.getFirstChild();
				}

				// When a branch ends, finished nodes are popped until one has a next sibling; each
				// pop writes that node's closing text at the still-raised level and only then
				// removes its increment.
				if (codeUnit == null) {
					while (levels.size() > 0 && codeUnit == null) {
						Level lv = levels.pop();
						codeUnit = lv.node;
						handleCloseStatement(codeUnit, out, currentlevel);
						currentlevel -= lv.ident;

						codeUnit = codeUnit.getNextSibling();
					}

				}
				out.flush();
			}

			// Closes the main function opened by putSchemaHeader; the final brace closes the
			// class, with initialize() placed between them when configuration code was collected.
			out.println("}");
			if (SchemaModel.EXTRAT_CONFIG_CODE && configText.length() != 0) {
				out.println();
				out.println("public static void initialize(){");
				out.println("\tif (m_initialized) return;");
				out.println(configText.toString());
				out.println("\tSchema.initialize();");
				out.println("}");
			}
			out.println("}");
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			Logger.getDefault().log(ILogger.Severity.WARNING, e);
		} catch (IOException io) {
			Logger.getDefault().log(ILogger.Severity.WARNING, io);
		}

	}

	/**
	 * Writes the comment text of a comment element at the current indentation and returns 1, so
	 * its children are walked one level deeper.
	 */
	private int convertComment(Node f, PrintWriter out, int ident) {
		Element el = f instanceof Element ? (Element) f : null;
		if (el != null) {
			Parameters p = convertParameters(el);
			p.dumpComment(out, Util.getIdentation(ident));
		}
		return 1; // this will increase identation
	}

	/**
	 * Renders one function element into a buffer; the finally block sends that buffer to
	 * configText or directly to out, so the early returns for else, lpend, endif and schema calls
	 * still emit their line.
	 */
	private int convertFunction(Node f, PrintWriter out, int ident,
			StringBuffer configText, char progType) {
		Element el = f instanceof Element ? (Element) f : null;
		if (el != null) {
			StringBuffer output = new StringBuffer();
			boolean config_function = false;
			try {
				String realfname = el.getAttribute("name");
				String fname = Util.normalizeJavaName(realfname, true);
				Parameters p = convertParameters(el);
				output.append(Util.getIdentation(ident));
				// An inactive function is emitted as a commented-out line.
				if (!p.active) {
					output.append("//");
				}
				if (fname.equalsIgnoreCase(SCH_IF)) {
					output.append("if( checkCondition(");
				} else if (fname.equalsIgnoreCase(SCH_LOOP)) {
					output.append("while( " + fname + "(");
				} else if (fname.equalsIgnoreCase(SCH_ELSE)) {
					output.append("} else {");
					p.dumpComment(output, " ");
					return 0;
				} else if (fname.equalsIgnoreCase(SCH_LPEND)) {
					output.append("}");
					p.dumpComment(output, " ");
					return 0;
				} else if (fname.equalsIgnoreCase(SCH_ENDIF)) {
					output.append("}");
					p.dumpComment(output, " ");
					return 0;
				} else if (fname.equalsIgnoreCase(SCH_SCHEMA_CALL)) {
					// A schema call becomes a static call of the named schema's main function,
					// e.g. params[0] S gives S followed by the main function name and ();.
					output.append(p.params[0] + "."
							+ NameProvider.SCHEMA.getMainFunction() + "();");
					p.dumpComment(output, " ");
					return 0;
				} else if (fname.equalsIgnoreCase(SCH_SCHEMA_TM_CALL)) {
					if (m_country.isTM()) {
						output.append(NameProvider.SCHEMA_TM.getPackageName()
								+ '.' + p.params[0] + '.'
								+ NameProvider.SCHEMA_TM.getMainFunction()
								+ "();");
						p.dumpComment(output, " ");
						return 0;
					} else { // common function with quoted parameters.
						// Outside a TM country the TM schema call is emitted as an ordinary
						// four-argument call whose non-null parameters are quoted verbatim without
						// handleParam, e.g. fname("X",null,null,null);.
						config_function = EXTRAT_CONFIG_CODE
								&& m_country.getR3Functions()
										.isConfigFunction(realfname, progType);
						output.append(fname + "(");
						for (int i = 0; i < 4; i++) {
							if (p.params[i] == null) {
								output.append("null");
							} else {
								output.append("\"" + p.params[i] + "\"");
							}
							if (i != 3) {
								output.append(",");
							}
						}
						output.append(");");
						p.dumpComment(output, " ");
						return 0;
					}
				} else {
					config_function = EXTRAT_CONFIG_CODE
							&& m_country.getR3Functions().isConfigFunction(
									realfname, progType);
					output.append(fname + "(");
				}
				// All four slots are always written, missing ones as null, so generated calls have
				// exactly four arguments.
				for (int i = 0; i < 4; i++) {
					if (p.params[i] == null) {
						output.append("null");
					} else {
						output.append(handleParam(p.params[i], realfname));
					}
					if (i != 3) {
						output.append(",");
					}
				}
				// if and loop open a Java block with a brace; the matching brace comes from an
				// endif or lpend function or, for loop, also from handleCloseStatement.
				if (el.getAttribute("name").equalsIgnoreCase(SCH_IF)
						|| el.getAttribute("name").equalsIgnoreCase(SCH_LOOP)) {
					output.append(") ) {");
				} else {
					output.append(");");
				}
				p.dumpComment(output, " ");
			} finally {
				if (config_function) {
					configText.append(output);
				} else {
					out.print(output.toString());
				}
			}
			// Returning 1 indents this function's own children one level while they are visited;
			// the walk removes that level again when they are exhausted.
			return 1; // this will increase identation
		}
		return 0; // this will not change identation
	}

	/**
	 * Scans the direct children: names containing deactive clear the active flag, names containing
	 * description supply the comment from their first text child, and names containing param are
	 * stored by the number after their last underscore.
	 */
	private Parameters convertParameters(Element fNode) {
		Parameters p = new Parameters();
		for (Node node = fNode.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeName().indexOf("deactive") != -1) {
				p.active = false;
			}
			if (node.getNodeName().indexOf(SCH_COMMENT_ELEMENT) != -1) {
				Node n1 = node.getFirstChild();
				p.comment = n1 instanceof Text ? ((Text) n1).getNodeValue()
						: null;
			} else if (node.getNodeName().indexOf("param") != -1) {
				String pnum = node.getNodeName().substring(
						node.getNodeName().lastIndexOf("_") + 1);
				int i = -1;
				try {
					// A non-numeric suffix is logged and leaves i at -1, so that child is ignored,
					// as are numbers outside 1 to 4.
					i = Integer.parseInt(pnum);
				} catch (NumberFormatException e) {
					Logger.getDefault().log(ILogger.Severity.WARNING, e);
				}
				if (i >= 1 && i <= 4) {
					Element el = (Element) node;
					String idref = el.getAttribute("idref");
					// An idref attribute takes precedence over text content; its colons are
					// removed before normalizing, e.g. param_3 with idref A:B stores the
					// normalized form of AB in slot 2.
					if (idref != null && idref.trim().length() > 0) {
						p.params[i - 1] = Util.normalizeJavaName(Util.replace(
								idref, ":", ""));
					} else {
						Node n1 = node.getFirstChild();
						Text t = n1 instanceof Text ? (Text) n1 : null;
						if (t != null) {
							p.params[i - 1] = t.getNodeValue();
						}

					}
				}
			}

		}
		return p;
	}

	/**
	 * Turns a parameter into Java source: three-character P or E codes become new PCLASS or ECLASS
	 * instances with the numeric suffix, names matching a rule or schema become constructor calls,
	 * and anything else becomes a quoted string.
	 */
	private String handleParam(String value, String function) {
		try {
			switch (value.charAt(0)) {
			// A P code of length 3 falls through to the E case, which repeats the length check and
			// shares the numeric conversion.
			case 'P':
				if (value.length() != 3)
					break;
			case 'E':
				if (value.length() != 3)
					break;

				int i = Integer.parseInt(value.substring(1));
				String id = null;
				// Example: P05 parses to 5 and is padded back to id 05, giving new plus the PCLASS
				// full name plus 05(); the id is also registered with the country.
				if (i < 10) {
					id = "0" + Integer.toString(i);
				} else {
					id = Integer.toString(i);
				}
				m_country.addProcessingClassValue(id, null);
				return "new "
						+ (value.charAt(0) == 'P' ? NameProvider.PCLASS
								.getFullClassName() : NameProvider.ECLASS
								.getFullClassName()) + id + "()";
			case 'R':
				if (NameProvider.RULE.matches(value)
						|| NameProvider.RULE_TM.matches(value)) {
					return "new " + value + "()";
				}
				break;
			case 'S':
				if (NameProvider.SCHEMA.matches(value)
						|| NameProvider.SCHEMA_TM.matches(value)) {
					return "new " + value + "()";
				}
				break;
			}
		} catch (Exception e) {
			/* nothing do here. function will return the value */
		}

		// Reached for unmatched values and after any exception above, e.g. an empty value whose
		// charAt(0) throws or PAB whose suffix does not parse.
		return "\"" + Util.abapString2Java(value) + "\"";

	}

	/**
	 * An else block prints "else {" one level out to line up with its if, a block named block
	 * prints its name followed by (); and other names print nothing; returning 0 keeps children at
	 * the same level.
	 */
	private int convertBlock(Node f, PrintWriter out, int ident) {
		Element el = f instanceof Element ? (Element) f : null;
		if (el != null) {
			if (el.getAttribute("name").equalsIgnoreCase(SCH_ELSE)) {
				out.print(Util.getIdentation(ident - 1) + SCH_ELSE + " {");
				Parameters p = convertParameters(el);
				p.dumpComment(out, " ");
			} else if (el.getAttribute("name").equalsIgnoreCase(SCH_BLOCK)) {
				out.print(Util.getIdentation(ident) + el.getAttribute("name")
						+ "();");
				Parameters p = convertParameters(el);
				p.dumpComment(out, " ");
			}
		}
		return 0; // this will not change identation
	}

	/**
	 * Called when convertSchema pops a node, with ident still including that node's increment: if
	 * and else blocks and loop functions get a brace one level out, and a block named block gets
	 * an ENDBLOCK(); call.
	 */
	private void handleCloseStatement(Node n, PrintWriter out, int ident) {
		Element el = n instanceof Element ? (Element) n : null;
		if (el != null) {
			if (el.getNodeName().equalsIgnoreCase(SCH_BLOCK)) {
				if (el.getAttribute("name").equalsIgnoreCase(SCH_IF)) {
					out.println(Util.getIdentation(ident - 1) + "}");
				} else if (el.getAttribute("name").equalsIgnoreCase(SCH_ELSE)) {
					out.println(Util.getIdentation(ident - 1) + "}");
				}

				if (el.getAttribute("name").equalsIgnoreCase(SCH_BLOCK))
					out.println(Util.getIdentation(ident) + "ENDBLOCK();");
			}
			if (el.getNodeName().equalsIgnoreCase(SCH_FUNCTION)) {
				if (el.getAttribute("name").equalsIgnoreCase(SCH_LOOP)) {
					out.println(Util.getIdentation(ident - 1) + "}");
				}
			}
		}
	}
}
