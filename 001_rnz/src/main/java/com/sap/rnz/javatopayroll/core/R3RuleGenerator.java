package com.sap.rnz.javatopayroll.core;

import com.sap.rnz.javatopayroll.JavaToPayrollPlugin;
import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.access.RuleLine;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.SpecialOperationParseResults;
import com.sap.rnz.payroll.env.operation.r3.SpecialOperationTransformer;
import com.sap.rnz.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.EmptyStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * Turns the Java code of a personnel calculation rule (a Rule*.java class as the
 * generator writes it) back into the rule of R/3: the tree of employee subgroup
 * groupings (switch cases), wage types (if instanceof chains), operations and
 * decisions (variant = ...) with their variants (if variant.equals(...)).
 * Each operation line goes back to its R/3 text through the special operation
 * transformations (specialtrans.xml). The tree is also what the rule editor pages,
 * the debugger and the player walk.
 */
public class R3RuleGenerator extends R3CodeGenerator {

	private static final Pattern file_name_pattern = Pattern.compile(".*[\\\\|/]src[.]code[\\\\|/](payroll|timemanagement)[\\\\|/]rules[\\\\|/]Rule(.*)[.]java.?");

	private static final Pattern NAME_ATTRIBUTE = Pattern.compile("@name\\(\"(.*)\"\\)");

	/** The variable the generated code keeps the outcome of a decision in */
	private static final String VARIANT_KEY = "variant";

	/** Operations made of several java statements (OPIND) take at most this many */
	private static final int MAX_STATEMENTS_PER_OPERATION = 3;

	// node types
	private static final int RULE = 0;
	private static final int GROUP = 1;
	private static final int WAGETYPE = 2;
	private static final int DECISION = 3;
	private static final int OPERATION = 4;
	private static final int VARIANT = 5;

	/**
	 * A node of the rule tree. type: 0 rule, 1 employee subgroup grouping, 2 wage type,
	 * 3 decision, 4 operation, 5 variant. Nodes are numbered (id) in document order,
	 * siblingId is the first number after the node's subtree. stmtStart/stmtEnd is the
	 * source range of the node's own statement (case label, wage type condition,
	 * operation, variant condition), blockStart/blockEnd the range of all it covers.
	 */
	public static class RuleASTNode {
		public int type;
		public String name;
		public String optext;
		public int id;
		public int parentId = -1;
		public int siblingId;
		public int stmtStart;
		public int stmtEnd;
		public int blockStart;
		public int blockEnd;
		public LinkedList childs = new LinkedList();

		RuleASTNode(int type, String name) {
			this.type = type;
			this.name = name;
		}

		/**
		 * Whether the other node holds the same code: the same children (type, name and
		 * operation text), down the whole subtree. The nodes' own names do not count.
		 */
		public boolean childsCompare(RuleASTNode other) {
			if (other == null || childs.size() != other.childs.size()) {
				return false;
			}
			Iterator it = childs.iterator();
			Iterator ot = other.childs.iterator();
			while (it.hasNext()) {
				RuleASTNode child = (RuleASTNode) it.next();
				RuleASTNode otherChild = (RuleASTNode) ot.next();
				if (child.type != otherChild.type || !equal(child.name, otherChild.name) || !equal(child.optext, otherChild.optext)
						|| !child.childsCompare(otherChild)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The node with the given number in this subtree, or null.
		 */
		public RuleASTNode findNode(int nodeId) {
			if (nodeId == id) {
				return this;
			}
			if (nodeId < id || nodeId >= siblingId) {
				return null;
			}
			for (Iterator it = childs.iterator(); it.hasNext();) {
				RuleASTNode found = ((RuleASTNode) it.next()).findNode(nodeId);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		/** The text R/3 shows for the node: the operation or the name */
		String getText() {
			return optext != null ? optext : name;
		}

		/** The subtree, a node a line, indented by depth */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			append(sb, 0);
			return sb.toString();
		}

		private void append(StringBuffer sb, int depth) {
			for (int i = 0; i < depth; i++) {
				sb.append("  ");
			}
			sb.append(getText()).append('\n');
			for (Iterator it = childs.iterator(); it.hasNext();) {
				((RuleASTNode) it.next()).append(sb, depth + 1);
			}
		}

		private static boolean equal(String a, String b) {
			return a == null ? b == null : a.equals(b);
		}
	}

	private String ruleName = null;
	private String programClass = null;
	private String ruleText = null;
	private RuleASTNode root = null;
	private OpParser opParser = null;
	private int nextId;

	public R3RuleGenerator(ProjectEnvironment projectEnvironment, R3Functions r3func, boolean checkMode) {
		super(projectEnvironment, r3func, checkMode);
		useOwnParserOutsideWorkbench();
	}

	public R3RuleGenerator(IProject project) {
		super(project);
		useOwnParserOutsideWorkbench();
	}

	/**
	 * Outside the workbench (the player, the command line) there is no plug-in to share
	 * its parser: the generator parses with its own one.
	 */
	private void useOwnParserOutsideWorkbench() {
		if (JavaToPayrollPlugin.getDefault() == null) {
			parser = ASTParser.newParser(AST.JLS2);
		}
	}

	@Override
	protected void init() {
		this.parser.setResolveBindings(false);
		this.parser.setKind(ASTParser.K_COMPILATION_UNIT);
		root = null;
		ruleName = null;
		programClass = null;
		ruleText = null;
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
		ruleName = getAbapName(element);
		if (!Util.isPayrollObject(programClass.charAt(0))) {
			addWarning(new StringBuilder("Timemenagement is not allowed for commit, rule: ").append(ruleName).toString());
			return false;
		}
		try {
			getR3Functions().deleteRule(ruleName, programClass, isCheckMode());
		} catch (Exception e) {
			Logger.getDefault().warning(null, e);
			addWarning("Unable to delete rule", e.getMessage());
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
			programClass = m.group(1).equals("payroll") ? "C" : "T";
			name = Util.javaName2AbapName(m.group(2));
			if (Util.isEmptyStringOrSpaces(name) || name.length() > 4) {
				throw new RuntimeException(new StringBuilder().append("Incorrect name format:").append(element).toString());
			}
		} else if (element instanceof ICompilationUnit) {
			try {
				name = NameProvider.RULE.getAbapName(((ICompilationUnit) element).getTypes()[0].getFullyQualifiedName());
			} catch (JavaModelException e) {
				return null;
			}
		}
		return name;
	}

	@Override
	public String getHrType() {
		return NameProvider.RULE.getHrCode();
	}

	/**
	 * The tree of the rule last generated
	 * @return the root node (type 0), null before a generation
	 */
	public RuleASTNode getRuleTreeRepresentation() {
		return root;
	}

	/**
	 * The innermost node of the rule last generated that covers a source position
	 * @param position offset in the rule's source
	 * @return the node or null when no node covers the position
	 */
	public RuleASTNode findNode(int position) {
		if (root == null) {
			return null;
		}
		return findNode(root, position);
	}

	private RuleASTNode findNode(RuleASTNode node, int position) {
		for (Iterator it = node.childs.iterator(); it.hasNext();) {
			RuleASTNode found = findNode((RuleASTNode) it.next(), position);
			if (found != null) {
				return found;
			}
		}
		if ((position >= node.stmtStart && position < node.stmtEnd) || (position >= node.blockStart && position < node.blockEnd)) {
			return node;
		}
		return null;
	}

	/**
	 * Writes the rule as R/3 holds it (left) and as the rule last generated would be
	 * (right), a node a line, indented by level, in the same order.
	 * @throws RuntimeException when R/3 cannot be read or has no such rule
	 */
	public void compare(StringBuffer left, StringBuffer right) {
		List r3lines;
		try {
			r3lines = getR3Functions().getRule(ruleName);
		} catch (Exception e) {
			Logger.getDefault().warning(null, e);
			throw new RuntimeException("Unable to read rule " + ruleName + " from R/3: " + e.getMessage(), e);
		}
		if (r3lines.isEmpty()) {
			throw new RuntimeException("Rule " + ruleName + " does not exist in R/3");
		}
		render(r3lines, left);
		render(getRuleLines(), right);
	}

	private static void render(List lines, StringBuffer out) {
		for (Iterator it = lines.iterator(); it.hasNext();) {
			RuleLine line = (RuleLine) it.next();
			for (int i = 1; i < line.tlevel; i++) {
				out.append("  ");
			}
			out.append(line.text).append('\n');
		}
	}

	@Override
	protected void parse(TypeDeclaration t) {
		super.parse(t);
		nextId = 0;

		String typeName = t.getName().getFullyQualifiedName();
		ruleName = NameProvider.RULE.getAbapName(typeName);
		if (Util.isEmptyString(ruleName)) {
			throw new RuntimeException("Unable to extract rule name from \"" + typeName + "\"");
		}
		String packageName = getCompilationUnit().getPackage() == null ? "" : getCompilationUnit().getPackage().getName().getFullyQualifiedName();
		programClass = packageName.startsWith(ProjectEnvironment.TIMEMANAGEMENT_DIRECTORY) ? "T" : "C";

		FieldDeclaration[] fields = t.getFields();
		for (int i = 0; i < fields.length; i++) {
			for (Iterator it = fields[i].fragments().iterator(); it.hasNext();) {
				VariableDeclarationFragment fragment = (VariableDeclarationFragment) it.next();
				if (fragment.getName().getIdentifier().equals("id") && fragment.getInitializer() instanceof StringLiteral) {
					String id = ((StringLiteral) fragment.getInitializer()).getLiteralValue();
					if (!id.equals(ruleName)) {
						addWarning("Rule name mismatch", id + "\" and \"" + ruleName);
					}
				}
			}
		}

		Matcher m = NAME_ATTRIBUTE.matcher(buffer.getContents());
		if (m.find()) {
			ruleText = m.group(1).trim();
			if (ruleText.startsWith(ruleName + " - ")) {
				ruleText = ruleText.substring(ruleName.length() + 3).trim();
			} else if (ruleText.equals(ruleName)) {
				ruleText = null;
			}
		}

		root = newNode(RULE, ruleName, null);
		root.stmtStart = t.getStartPosition();
		root.stmtEnd = t.getStartPosition() + t.getLength();
		MethodDeclaration[] md = t.getMethods();
		for (int i = 0; i < md.length; i++) {
			if (md[i].getName().getIdentifier().equals(NameProvider.RULE.getMainFunction()) && md[i].getBody() != null) {
				root.stmtStart = md[i].getStartPosition();
				root.stmtEnd = md[i].getStartPosition() + md[i].getLength();
				root.blockStart = md[i].getBody().getStartPosition();
				root.blockEnd = root.blockStart + md[i].getBody().getLength();
				parseRuleBody(md[i].getBody());
			}
		}
		close(root);
	}

	private RuleASTNode newNode(int type, String name, RuleASTNode parent) {
		RuleASTNode node = new RuleASTNode(type, name);
		node.id = nextId++;
		if (parent != null) {
			node.parentId = parent.id;
			parent.childs.add(node);
		}
		return node;
	}

	/** Sets the end of the node's numbering once its subtree is complete */
	private RuleASTNode close(RuleASTNode node) {
		node.siblingId = nextId;
		return node;
	}

	private static int end(ASTNode node) {
		return node.getStartPosition() + node.getLength();
	}

	private String source(int start, int end) {
		return buffer.getText(start, end - start);
	}

	private void parseRuleBody(Block body) {
		for (Iterator it = body.statements().iterator(); it.hasNext();) {
			Statement st = (Statement) it.next();
			if (st instanceof SwitchStatement) {
				parseGroups((SwitchStatement) st);
			} else if (!isVariantDeclaration(st)) {
				addWarning("Statement outside of the employee subgroup groupings", source(st.getStartPosition(), end(st)));
			}
		}
	}

	private static boolean isVariantDeclaration(Statement st) {
		if (!(st instanceof VariableDeclarationStatement)) {
			return false;
		}
		List fragments = ((VariableDeclarationStatement) st).fragments();
		return fragments.size() == 1 && ((VariableDeclarationFragment) fragments.get(0)).getName().getIdentifier().equals(VARIANT_KEY);
	}

	/**
	 * The cases of the switch are the employee subgroup groupings. Case labels that
	 * follow each other share the statements after the last one: each grouping gets
	 * the code, the labels before the last cover only themselves.
	 */
	private void parseGroups(SwitchStatement sw) {
		List statements = sw.statements();
		int i = 0;
		while (i < statements.size()) {
			List labels = new ArrayList();
			while (i < statements.size() && statements.get(i) instanceof SwitchCase) {
				labels.add(statements.get(i++));
			}
			List body = new ArrayList();
			while (i < statements.size() && !(statements.get(i) instanceof SwitchCase)) {
				body.add(statements.get(i++));
			}
			if (labels.isEmpty()) {
				continue;
			}
			for (int l = 0; l < labels.size(); l++) {
				SwitchCase label = (SwitchCase) labels.get(l);
				RuleASTNode group = newNode(GROUP, groupName(label), root);
				group.stmtStart = label.getStartPosition();
				group.stmtEnd = end(label);
				group.blockStart = group.stmtStart;
				group.blockEnd = l == labels.size() - 1 && !body.isEmpty() ? end((ASTNode) body.get(body.size() - 1)) : group.stmtEnd;
				parseWageTypes(body, group);
				close(group);
			}
		}
	}

	private String groupName(SwitchCase label) {
		if (label.isDefault()) {
			return "*";
		}
		Expression e = label.getExpression();
		String name = e instanceof Name ? lastSegment((Name) e) : e.toString();
		if (name.startsWith("ESG")) {
			name = name.substring(3);
		}
		if (name.equals("ANY")) {
			return "*";
		}
		return Util.javaName2AbapName(name);
	}

	private static String lastSegment(Name name) {
		return name instanceof QualifiedName ? ((QualifiedName) name).getName().getIdentifier() : ((SimpleName) name).getIdentifier();
	}

	/** The code of a grouping: a chain of if (wtype instanceof ...) {} else ..., ended by break */
	private void parseWageTypes(List body, RuleASTNode group) {
		for (Iterator it = body.iterator(); it.hasNext();) {
			Statement st = (Statement) it.next();
			if (st instanceof BreakStatement || st instanceof EmptyStatement) {
				continue;
			}
			if (!(st instanceof IfStatement)) {
				addWarning("Statement outside of a wage type", source(st.getStartPosition(), end(st)));
				continue;
			}
			Statement next = st;
			while (next instanceof IfStatement) {
				IfStatement ist = (IfStatement) next;
				String name = wageTypeName(ist.getExpression());
				if (name == null) {
					addWarning("Unknown wage type condition", ist.getExpression().toString());
					name = ist.getExpression().toString();
				}
				RuleASTNode wt = newNode(WAGETYPE, name, group);
				wt.stmtStart = ist.getExpression().getStartPosition();
				wt.stmtEnd = end(ist.getExpression());
				wt.blockStart = ist.getStartPosition();
				wt.blockEnd = end(ist.getThenStatement());
				parseOperations(statements(ist.getThenStatement()), wt);
				close(wt);
				next = ist.getElseStatement();
			}
			if (next != null) {
				// the final else: the wage types not named before
				RuleASTNode wt = newNode(WAGETYPE, "****", group);
				wt.stmtStart = next.getStartPosition();
				wt.stmtEnd = end(next);
				wt.blockStart = wt.stmtStart;
				wt.blockEnd = wt.stmtEnd;
				parseOperations(statements(next), wt);
				close(wt);
			}
		}
	}

	private static List statements(Statement st) {
		if (st instanceof Block) {
			return ((Block) st).statements();
		}
		List list = new ArrayList();
		list.add(st);
		return list;
	}

	/**
	 * The wage type (or time type) of a condition: wtype instanceof wagetypes.WageType1100
	 * is 1100, the class itself (wagetypes.WageType) any wage type "****";
	 * wtype == timetypes.TimeObject.getInstance("XX") is XX.
	 */
	private String wageTypeName(Expression e) {
		if (e instanceof InstanceofExpression) {
			String type = ((InstanceofExpression) e).getRightOperand().toString();
			type = type.substring(type.lastIndexOf('.') + 1);
			NameProvider.NAME[] namings = { NameProvider.WAGETYPE, NameProvider.TIMETYPE, NameProvider.TEMPTIMETYPE };
			for (int i = 0; i < namings.length; i++) {
				if (type.equals(namings[i].getClassName())) {
					return "****";
				}
				String name = namings[i].getAbapName(type);
				if (name != null) {
					return name;
				}
			}
		} else if (e instanceof InfixExpression && ((InfixExpression) e).getOperator() == InfixExpression.Operator.EQUALS
				&& ((InfixExpression) e).getRightOperand() instanceof MethodInvocation) {
			MethodInvocation mi = (MethodInvocation) ((InfixExpression) e).getRightOperand();
			if (mi.getName().getIdentifier().equals("getInstance") && mi.arguments().size() == 1 && mi.arguments().get(0) instanceof StringLiteral) {
				return ((StringLiteral) mi.arguments().get(0)).getLiteralValue();
			}
		}
		return null;
	}

	/**
	 * The operations of one variable key: operation statements, a decision
	 * (variant = ...) being the last one, followed by the ifs of its variants.
	 */
	private void parseOperations(List statements, RuleASTNode parent) {
		RuleASTNode decision = null;
		int i = 0;
		while (i < statements.size()) {
			Statement st = (Statement) statements.get(i);
			if (st instanceof EmptyStatement || isVariantDeclaration(st)) {
				i++;
				continue;
			}
			if (st instanceof IfStatement && decision != null) {
				parseVariants((IfStatement) st, decision);
				decision.blockEnd = end(st);
				i++;
				continue;
			}
			if (decision != null) {
				addWarning("Operation after the decision " + decision.optext, source(st.getStartPosition(), end(st)));
				close(decision);
				decision = null;
			}
			Expression assigned = decisionExpression(st);
			if (assigned != null) {
				decision = newNode(DECISION, null, parent);
				decision.stmtStart = st.getStartPosition();
				decision.stmtEnd = end(st);
				decision.blockStart = decision.stmtStart;
				decision.blockEnd = decision.stmtEnd;
				translate(decision, source(assigned.getStartPosition(), end(assigned)));
				i++;
				continue;
			}
			if (!(st instanceof ExpressionStatement)) {
				addWarning("Statement is no operation", source(st.getStartPosition(), end(st)));
				i++;
				continue;
			}
			// an operation may take some statements (OPIND): the fewest that translate,
			// none of the following ones being an operation of its own
			int taken = 1;
			SpecialOperationParseResults result = null;
			for (int n = 1; n <= MAX_STATEMENTS_PER_OPERATION && i + n <= statements.size(); n++) {
				Statement last = (Statement) statements.get(i + n - 1);
				if (!(last instanceof ExpressionStatement) || decisionExpression(last) != null
						|| (n > 1 && transform(operationText(source(last.getStartPosition(), end(last)))) != null)) {
					break;
				}
				result = transform(operationText(source(st.getStartPosition(), end(last))));
				if (result != null) {
					taken = n;
					break;
				}
			}
			Statement last = (Statement) statements.get(i + taken - 1);
			RuleASTNode op = newNode(OPERATION, null, parent);
			op.stmtStart = st.getStartPosition();
			op.stmtEnd = end(last);
			op.blockStart = op.stmtStart;
			op.blockEnd = op.stmtEnd;
			set(op, result, source(op.stmtStart, op.stmtEnd));
			close(op);
			i += taken;
		}
		if (decision != null) {
			close(decision);
		}
	}

	/** The expression of variant = expression; or null */
	private static Expression decisionExpression(Statement st) {
		if (st instanceof ExpressionStatement && ((ExpressionStatement) st).getExpression() instanceof Assignment) {
			Assignment a = (Assignment) ((ExpressionStatement) st).getExpression();
			if (a.getLeftHandSide() instanceof SimpleName && ((SimpleName) a.getLeftHandSide()).getIdentifier().equals(VARIANT_KEY)) {
				return a.getRightHandSide();
			}
		}
		return null;
	}

	/** if (variant.equals(X)) {...} else if (variant.equals(Y)) {...} */
	private void parseVariants(IfStatement ist, RuleASTNode decision) {
		Statement next = ist;
		while (next instanceof IfStatement) {
			IfStatement vst = (IfStatement) next;
			String name = variantName(vst.getExpression());
			if (name == null) {
				addWarning("Unknown variant of " + decision.optext, vst.getExpression().toString());
				name = vst.getExpression().toString();
			}
			RuleASTNode variant = newNode(VARIANT, name, decision);
			variant.stmtStart = vst.getExpression().getStartPosition();
			variant.stmtEnd = end(vst.getExpression());
			variant.blockStart = vst.getThenStatement().getStartPosition();
			variant.blockEnd = end(vst.getThenStatement());
			parseOperations(statements(vst.getThenStatement()), variant);
			close(variant);
			next = vst.getElseStatement();
		}
		if (next != null) {
			addWarning("Variant without condition in " + decision.optext, source(next.getStartPosition(), end(next)));
		}
	}

	/**
	 * The variant of a condition variant.equals(v): a string literal is the variant,
	 * a constant (Absence.undefined, Absence.historyX, Tables.LRT.X) names it.
	 */
	private static String variantName(Expression e) {
		if (!(e instanceof MethodInvocation)) {
			return null;
		}
		MethodInvocation mi = (MethodInvocation) e;
		if (!mi.getName().getIdentifier().equals("equals") || mi.arguments().size() != 1 || !(mi.getExpression() instanceof SimpleName)
				|| !((SimpleName) mi.getExpression()).getIdentifier().equals(VARIANT_KEY)) {
			return null;
		}
		Expression value = (Expression) mi.arguments().get(0);
		if (value instanceof StringLiteral) {
			return ((StringLiteral) value).getLiteralValue();
		}
		if (value instanceof Name) {
			String name = lastSegment((Name) value);
			if (name.equals("undefined")) {
				return "*";
			}
			if (name.startsWith("history")) {
				return name.substring("history".length());
			}
			if (name.startsWith("current")) {
				return name.substring("current".length());
			}
			return name;
		}
		return null;
	}

	/** The java text of an operation without its closing semicolon */
	private static String operationText(String text) {
		String t = text.trim();
		while (t.endsWith(";")) {
			t = t.substring(0, t.length() - 1).trim();
		}
		return t;
	}

	private void translate(RuleASTNode node, String javaText) {
		set(node, transform(operationText(javaText)), javaText);
	}

	private void set(RuleASTNode node, SpecialOperationParseResults result, String javaText) {
		if (result == null) {
			addWarning("Unable to translate to an R/3 operation", operationText(javaText));
			node.name = operationText(javaText);
			return;
		}
		node.name = result.opname;
		node.optext = rtrim(result.optext);
	}

	/** The R/3 operation of a java text, null when it is none */
	private SpecialOperationParseResults transform(String javaText) {
		OpParser operations = getOpParser();
		try {
			return SpecialOperationTransformer.transform(javaText, getProjectEnvironment().getCountryCode(), operations);
		} catch (RuntimeException e) {
			// the parameter conversions refuse what they cannot take back: no operation
			return null;
		}
	}

	private OpParser getOpParser() {
		if (opParser == null) {
			try {
				opParser = getProjectEnvironment().getClientEnvironment().getOpParser();
			} catch (Exception e) {
				throw new RuntimeException("Unable to get the operations of R/3", e);
			}
		}
		return opParser;
	}

	private static String rtrim(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == ' ') {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * The rule as R/3 holds it: its tree node after node, groupings, wage types and
	 * variants in R/3's order (sorted by name), operations in the order of the code.
	 */
	List getRuleLines() {
		List lines = new Vector();
		if (root != null) {
			addLines(root, 0, 1, lines);
		}
		return lines;
	}

	private static final Comparator BY_NAME = new Comparator() {
		public int compare(Object o1, Object o2) {
			return ((RuleASTNode) o1).name.compareTo(((RuleASTNode) o2).name);
		}
	};

	private RuleLine addLines(RuleASTNode node, int parentId, int level, List lines) {
		RuleLine line = new RuleLine();
		line.ruleName = ruleName;
		line.id = lines.size() + 1;
		line.tlevel = level;
		line.parentId = parentId;
		line.text = node.getText();
		line.text1 = node.type == RULE ? ruleText : "";
		line.text2 = node.type == OPERATION || node.type == DECISION ? node.name : "";
		line.textLength = line.text2.length();
		line.text3 = node.type == DECISION ? "D" : "";
		line.text5 = programClass;
		lines.add(line);

		List children = new ArrayList(node.childs);
		if (node.type == RULE || node.type == GROUP || node.type == DECISION) {
			Collections.sort(children, BY_NAME);
		}
		RuleLine previous = null;
		for (Iterator it = children.iterator(); it.hasNext();) {
			RuleLine child = addLines((RuleASTNode) it.next(), line.id, level + 1, lines);
			if (previous == null) {
				line.childId = child.id;
			} else {
				previous.nextId = child.id;
			}
			previous = child;
		}
		return line;
	}

	/**
	 * Performs commit to SAP R/3
	 */
	protected boolean commitToR3(boolean create) {
		if (!Util.isPayrollObject(programClass.charAt(0))) {
			addWarning(new StringBuilder("Timemenagement is not allowed for commit, rule: ").append(ruleName).toString());
			return false;
		}
		if (getWarnings() != null) {
			return false;
		}
		try {
			getR3Functions().saveRule(ruleName, getProjectEnvironment().getCountryCode(), programClass, ruleText, getRuleLines(), create,
					isCheckMode());
		} catch (Exception e) {
			Logger.getDefault().warning(null, e);
			addWarning("Unable to save rule", e.getMessage());
			return false;
		}
		return true;
	}
}
