/*
 * Turns a Java schema class into an ordered list of schema lines and saves or deletes that schema
 * through the functions returned by getR3Functions(). commitCreate and commitUpdate run the
 * inherited generate step first; this class supplies the parse hook. parse sets schemaName,
 * programClass and country, clears the shared list, and walks the body of the main schema method.
 * generateSchemaBlock and generateSchemaMethod translate calls, if/else and while statements into
 * lines such as COPY, IF, ELSE, ENDIF, LPBEG, LPEND and BLOCK. commitToR3 then sends the list, and
 * it refuses time-management schemas and any run that recorded warnings.
 */
package com.sap.rnz.javatopayroll.core;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.access.SchemaLine;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

public class R3SchemaGenerator extends R3CodeGenerator { 


	/**
	 * Matches a file path containing src.code, then payroll or timemanagement, then schemas, then
	 * Schema<name>.java with one optional trailing character. Group 1 picks the program class and
	 * group 2 is the raw schema name; for example .../src.code/payroll/schemas/SchemaX000.java
	 * gives "payroll" and "X000". Each [\\|/] class accepts a backslash, a pipe or a slash.
	 */
	private static final Pattern file_name_pattern = Pattern.compile(".*[\\\\|/]src[.]code[\\\\|/](payroll|timemanagement)[\\\\|/]schemas[\\\\|/]Schema(.*)[.]java.?");

	String schemaName = null;
	String programClass;
	String country;

	/**
	 * Schema lines in source order, appended by addSchemaLine and sent whole by saveSchema.
	 */
	private List list = new Vector();

	public R3SchemaGenerator(ProjectEnvironment projectEnvironment, R3Functions r3func, boolean checkMode) {
		super(projectEnvironment, r3func, checkMode);
	}

	public R3SchemaGenerator(IProject project) {
		super(project);
	}

	@Override
	public boolean commitUpdate(ICompilationUnit element) {
		generate(element);
		return commitToR3(false);
	}

	@Override
	public boolean commitCreate(ICompilationUnit element) {
		generate(element);
		return commitToR3(true);
	}

	@Override
	public boolean commitDelete(String element) {

		// getAbapName with a String also sets programClass as a side effect, which the next check
		// relies on.
		schemaName = getAbapName(element);
		if (!Util.isPayrollObject(programClass.charAt(0))) {
			addWarning(
					new StringBuilder("Timemenagement is not allowed for commit, schema: ").append(schemaName).toString());
			return false;
		}
		try {
			getR3Functions().deleteSchema(schemaName, programClass, isCheckMode());
		} catch (Exception e) {
			Logger.getDefault().warning(null, e);
			addWarning("Unable to save schema", e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public String getAbapName(Object element) {
		String name = null;
		if (element instanceof String) {
			Matcher m = file_name_pattern.matcher((String) element);
			if (!m.matches()) {
				throw new RuntimeException(new StringBuilder().append("Incorrect name format:").append(element).toString());
			}
			// Time-management paths get "T", so the check in commitDelete rejects them.
			programClass = m.group(1).equals("payroll") ? "C" : "T";
			name = Util.javaName2AbapName(m.group(2));
			// After conversion the name must hold 1 to 4 characters that are not all spaces.
			if (Util.isEmptyStringOrSpaces(name) || name.length() > 4) {
				throw new RuntimeException(new StringBuilder().append("Incorrect name format:").append(element).toString());
			}
		} else if (element instanceof ICompilationUnit) {
			// For a compilation unit only its first type is used: the payroll schema naming is
			// tried first and the time-management naming second. A model exception yields null,
			// and any other element type also yields null.
			try {ICompilationUnit u = (ICompilationUnit) element;
			String typeName=u.getTypes()[0].getFullyQualifiedName();
			name = NameProvider.SCHEMA.getAbapName(typeName);
			if (Util.isEmptyStringOrSpaces(name)) 
				name = NameProvider.SCHEMA_TM.getAbapName(typeName);
			} catch (JavaModelException e) {
				return null;
			}
		}

		return name;
	}

	@Override
	protected void parse(TypeDeclaration t) {
		super.parse(t);
		// Clearing keeps lines from an earlier generate run from being saved again.
		list.clear();

		this.schemaName = NameProvider.SCHEMA.getAbapName(t.getName().getFullyQualifiedName());
		if (Util.isEmptyString(schemaName)) {
			throw new RuntimeException("Unable to extract schema name: " + t.toString());
		}
		// resource map 2 holds payroll schemas, 9 time management schemas
		ResourceEnvironment env = (ResourceEnvironment) getProjectEnvironment().getResourceMap(ResourceEnvironment.SCHEMA).get(schemaName);
		if (env == null) {
			env = (ResourceEnvironment) getProjectEnvironment().getResourceMap(ResourceEnvironment.TMSCHEMA).get(schemaName);
		}
		// Time-management schemas use class "T" and country "*". Every other resource uses class
		// "C" and the resource's own country code.
		if (env.getResourceType() == ResourceEnvironment.TMSCHEMA) {
			this.programClass = "T";
			this.country = "*";
		} else {
			this.programClass = "C";
			this.country = env.getCountryCode();
		}

		Name sclass = t.getSuperclass();
		if (sclass != null) {
			sclass.getFullyQualifiedName();
		}
		MethodDeclaration[] md = t.getMethods();

		// Every method whose name equals the main schema function is translated, in declaration
		// order, into the same list.
		for (int i = 0; i < md.length; i++) {
			if (md[i].getName().getFullyQualifiedName().equals(NameProvider.SCHEMA.getMainFunction())) {
				generateSchemaBlock(md[i].getBody());
			}

		}

	}

	/**
	 * Recursively emits lines for each statement in order. An if writes its condition line, the
	 * then block, an optional ELSE with the else block, and then ENDIF. A while writes its
	 * condition line, the body, and then LPEND. Branches and loop bodies are cast to Block, so
	 * they must be braced blocks. Statements of any other kind only print a message and are
	 * skipped.
	 */
	void generateSchemaBlock(Block block) {

		Iterator it = block.statements().iterator();

		while (it.hasNext()) {
			Statement st = (Statement) it.next();

			if (st instanceof ExpressionStatement) {
				ExpressionStatement es = (ExpressionStatement) st;
				Expression expr = es.getExpression();
				if (expr instanceof MethodInvocation) {
					MethodInvocation mi = (MethodInvocation) expr;
					generateSchemaMethod(mi);
				}
			} else if (st instanceof IfStatement) {
				IfStatement ist = (IfStatement) st;
				if (ist.getExpression() instanceof MethodInvocation) {
					MethodInvocation mi = (MethodInvocation) ist.getExpression();
					generateSchemaMethod(mi);
				}

				Statement tst = ist.getThenStatement();
				generateSchemaBlock((Block) tst);

				Statement est = ist.getElseStatement();
				// These source offsets locate the comments. The ELSE text is searched from the
				// start of the then block, and the ENDIF text from the end of the then block.
				int start = tst.getStartPosition();
				int length = tst.getLength();
				if (est != null) {
					String comment = getFollowingComment(start);
					SchemaLine tmpl = addSchemaLine("ELSE");
					tmpl.longText = comment;
					generateSchemaBlock((Block) est);
					comment = getFollowingComment(start + length);
					tmpl = addSchemaLine("ENDIF");
					tmpl.longText = comment;
				} else {
					String comment = getFollowingComment(start + length);
					SchemaLine tmpl = addSchemaLine("ENDIF");
					tmpl.longText = comment;
				}
			} else if (st instanceof WhileStatement) {
				WhileStatement wst = (WhileStatement) st;
				if (wst.getExpression() instanceof MethodInvocation) {
					MethodInvocation mi = (MethodInvocation) wst.getExpression();
					generateSchemaMethod(mi);
				}
				generateSchemaBlock((Block) wst.getBody());
				addSchemaLine("LPEND");
			} else {
				System.err.println("Non allowed Statement.");
			}
		}
	}

	/**
	 * Each line carries the current schemaName. The line is returned so the caller can fill params
	 * and longText in place.
	 */
	SchemaLine addSchemaLine(String name) {
		SchemaLine tmpl = new SchemaLine();
		tmpl.schemaName  = this.schemaName;
		tmpl.functionName = name;
		list.add(tmpl);
		return tmpl;
	}

	/**
	 * A call to the main schema function on a class name becomes COPY for a payroll schema or
	 * DAYPR for a time-management schema. checkCondition becomes IF and LOOP becomes LPBEG. BLOCK
	 * and ENDBLOCK become BLOCK with BEG or END, and their arguments are ignored. Any other method
	 * name is used as the function name verbatim.
	 */
	void generateSchemaMethod(MethodInvocation mi) {
		SchemaLine tmpl;
		String tmp;
		String name = mi.getName().getFullyQualifiedName();
		Iterator ita = mi.arguments().iterator();

		tmpl = null;
		int start = mi.getStartPosition();
		int length = mi.getLength();
		// The trailing comment after the call becomes the line's long text.
		String comment = getFollowingComment(start + length);
		if (name.equalsIgnoreCase(NameProvider.SCHEMA.getMainFunction())) {
			name = null;
			Expression tmpexpr = mi.getExpression();
			if (tmpexpr instanceof Name) {
				name = ((Name) tmpexpr).getFullyQualifiedName();
				if ((tmp = NameProvider.SCHEMA.getAbapName(name))!=null) {
					tmpl = addSchemaLine("COPY");
					tmpl.params[0] = tmp;
				}else if ((tmp = NameProvider.SCHEMA_TM.getAbapName(name))!=null) {
					tmpl = addSchemaLine("DAYPR");
					tmpl.params[0] = tmp;
				}
				tmpl.longText = comment;
			} else {
				throw new RuntimeException("Invalid schema code at doSchema (" + mi.toString() + ")");
			}
		} else if (name.equals("checkCondition")) {
			tmpl = addSchemaLine("IF");
		} else if (name.equals("LOOP")) {
			tmpl = addSchemaLine("LPBEG");
		} else if (name.equals("BLOCK")) {
			tmpl = addSchemaLine("BLOCK");
			tmpl.params[0] = "BEG";
			tmpl.longText = comment;
			return;
		} else if (name.equals("ENDBLOCK")) {
			tmpl = addSchemaLine("BLOCK");
			tmpl.params[0] = "END";
			tmpl.longText = comment;
			return;
		} else {
			tmpl = addSchemaLine(name);
		}

		// Up to four arguments fill params. For a five-argument call, params 0 to 3 are set, and
		// the fifth argument causes the message and the return. longText is set only inside this
		// loop, so a line without arguments gets no comment here.
		int i = 0;
		while (ita.hasNext()) {
			if (i < 4) {
				tmpl.params[i++] = generateSchemaParameter((Expression) ita.next());
				tmpl.longText = comment;
			} else {
				System.err.println("To many parameters.");
				return;
			}
		}
	}

	/**
	 * null becomes "NULL", a string literal becomes its unescaped value, and new X() becomes X's
	 * short name. Lookup order is payroll schema, time schema, payroll rule, time rule, processing
	 * class (prefixed "P") and evaluation class (prefixed "E"). For example, a processing class
	 * named 10 gives "P10". An unknown class throws, and any other expression logs a warning and
	 * yields null.
	 */
	String generateSchemaParameter(Expression e) {
		if (e instanceof NullLiteral) {
			return "NULL";
		} else if (e instanceof ClassInstanceCreation) {
			ClassInstanceCreation ce = (ClassInstanceCreation) e;
			String name = ce.getName().getFullyQualifiedName();
			String returnName;
			if ((returnName = NameProvider.SCHEMA.getAbapName(name)) != null) {
			} else if ((returnName = NameProvider.SCHEMA_TM.getAbapName(name)) != null) {
			} else if ((returnName = NameProvider.RULE.getAbapName(name)) != null) {
			} else if ((returnName = NameProvider.RULE_TM.getAbapName(name)) != null) {
			} else if ((returnName = NameProvider.PCLASS.getAbapName(name)) != null) {
				returnName = new StringBuilder().append("P").append(returnName).toString();
			} else if ((returnName = NameProvider.ECLASS.getAbapName(name)) != null) {
				returnName = new StringBuilder().append("E").append(returnName).toString();
			} else {
				throw new RuntimeException(new StringBuilder().append("Unknown class, ").append(name).toString());
			}
			return returnName;

		} else if (e instanceof StringLiteral) {
			StringLiteral sl = (StringLiteral) e;
			return sl.getLiteralValue();
		} else {
			Logger.getDefault().warning("Not allowed parameter in R3SchemaGenerator.generateSchemaParameter", null);
		}

		return null;
	}

	@Override
	protected void init() {
		// Without bindings, parsing is purely syntactic, so classes are recognised only by the
		// names written in the source.
		this.parser.setResolveBindings(false);

	}

	/**
	 * Performs commit to SAP R/3
	 */
	protected boolean commitToR3(boolean create) {
		// An exception from saveSchema is rethrown, whereas the same failure in commitDelete
		// returns false.
		if (!Util.isPayrollObject(programClass.charAt(0))) {
			addWarning(
					new StringBuilder("Timemenagement is not allowed for commit, schema: ").append(schemaName).toString());
			return false;
		}
		if ((getWarnings() != null)) {
			return false;
		}
		try {
			getR3Functions().saveSchema(list, country, programClass, create, isCheckMode());
		} catch (Exception e) {
			Logger.getDefault().error(null, e);
			throw new RuntimeException("Unable to save schema", e);
		}
		return true;
	}

	@Override
	public String getHrType() {
		return NameProvider.SCHEMA.getHrCode();
	}
}
