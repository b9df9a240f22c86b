/*
 * Annotates a payroll log held as a DOM tree with source positions, so each logged step can be
 * shown against the Java code it came from. Schema logs go through walkSchemaLog, which pairs
 * Function nodes with the statements of a JDT Block in order and hands each pairing to a
 * WalkAction. Marker writes the rnz position attributes or a skip flag, while PathFinder does a
 * dry run that only answers whether a branch or loop body ran. Rule logs go through walkRuleTree
 * against a cached rule tree from R3RuleGenerator, first without updating to test whether a path
 * matches and then again to write positions.
 */
package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.javatopayroll.core.R3RuleGenerator;
import com.sap.rnz.payroll.debugger.SchemaFunction;
import com.sap.rnz.payroll.debugger.XmlUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;
import org.w3c.dom.Node;

public class PayrollLog
{
	/**
	 * Keys for names in the log DOM, several of which this class writes as attributes or operation
	 * names.
	 */
	public interface Name
	{
		String Log = "log";
		String Source = "rnz.source";
		String XmlLineNumber = "rnz.ln";
		String XmlSourceStartPosition = "rnz.startP";
		String XmlSourceEndPosition = "rnz.endP";
		String Skip = "rnz.skip";
		String EmployeeSG = "rnz.ESG";
		String VariandNode = "rnz.VSWT";
		String RnzInternal = "rnz.internal";
	}

	/**
	 * Rule trees keyed by rule name, shared by all instances and filled by getRuleAST.
	 */
	protected static Hashtable ruleASTs = new Hashtable();

	/**
	 * Strategy called by walkSchemaLog for each log node it meets.
	 */
	protected static interface WalkAction
	{
		/**
		 * Called for a log function that has no matching statement; returning true ends the
		 * current walk at this node.
		 */
		boolean codeNotFound(Node xmlN, boolean wasPerformed);

		void commentFound(Node xmlN);

		/**
		 * Called when a log node is paired with AST code; in is true at the opening of the
		 * construct and false at its close, and returning true ends the walk.
		 */
		boolean codeFound(Node xmlN, ASTNode s, boolean wasPerformed, boolean in);

		/**
		 * True makes walkSchemaLog descend into nested Schema nodes instead of passing over them.
		 */
		boolean goInSchema();
	}

	protected static class Marker implements WalkAction
	{
		public boolean goInSchema()
		{
			return false;
		}

		/**
		 * Writes -1 for line and positions so the node carries no source location; the skip flag
		 * is added only when the surrounding path did not run. Always returns false, so marking
		 * never stops a walk.
		 */
		public boolean codeNotFound(Node xmlN, boolean wasPerformed)
		{
			XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlLineNumber, -1);
			XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceStartPosition, -1);
			XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceEndPosition, -1);

			if (!wasPerformed) {
				XmlUtil.setAttribute(xmlN, PayrollLog.Name.Skip, null);
			}
			return false;
		}

		/**
		 * Comment functions never map to code and are always flagged as skipped.
		 */
		public void commentFound(Node xmlN)
		{
			XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlLineNumber, -1);
			XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceStartPosition, -1);
			XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceEndPosition, -1);
			XmlUtil.setAttribute(xmlN, PayrollLog.Name.Skip, null);
		}

		/**
		 * Points the node at a single offset: the start of the code when entering, its end when
		 * leaving. For code at offset 120 with length 30, in gives 120 for start and end, out
		 * gives 150 for both, each with the matching line.
		 */
		public boolean codeFound(Node xmlN, ASTNode code, boolean wasPerformed, boolean in)
		{
			if (wasPerformed) {
				CompilationUnit cu = (CompilationUnit) code.getRoot();
				if (in) {
					XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceStartPosition, code.getStartPosition());
					XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceEndPosition, code.getStartPosition());
					XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlLineNumber, cu.lineNumber(code.getStartPosition()));
				} else {
					XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceStartPosition, code.getStartPosition() + code.getLength());
					XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceEndPosition, code.getStartPosition() + code.getLength());
					XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlLineNumber, cu.lineNumber(code.getStartPosition() + code.getLength()));
				}
			} else {
				// Code on a path that did not run gets the same -1 marking as unmatched code,
				// including the skip flag.
				codeNotFound(xmlN, wasPerformed);
			}
			return false;
		}
	}

	/**
	 * Dry-run action whose fPerformed flag, once the walk stops, tells the caller whether the
	 * walked branch ran. Callers seed the flag with the negation of the outer performed value
	 * before walking.
	 */
	protected static class PathFinder implements WalkAction
	{
		private boolean fPerformed;

		public PathFinder()
		{
			setPerformed(false);
		}

		public boolean goInSchema()
		{
			return true;
		}

		public boolean codeNotFound(Node xmlN, boolean wasPerformed)
		{
			// Inside a path that did not run, the branch cannot have run either, so the flag is
			// cleared and the walk stops.
			if (!wasPerformed) {
				setPerformed(false);
				return true; // stop process
			}
			// Otherwise the first node that is not a comment proves the branch ran: the flag turns
			// true and the true return ends the dry run. A walk that reaches its end marker
			// without such a node leaves the seeded value.
			if (!isPerformed() && !XmlUtil.checkNodeName(xmlN, (String) null, "comment", (String) null)) {
				setPerformed(true);
			}
			return isPerformed();
		}

		public void commentFound(Node xmlN)
		{
		}

		/**
		 * Same decision as codeNotFound, so matched and unmatched nodes count alike.
		 */
		public boolean codeFound(Node xmlN, ASTNode s, boolean wasPerformed, boolean in)
		{
			if (!wasPerformed) {
				setPerformed(false);
				return true; // stop process
			}
			if (!isPerformed() && !XmlUtil.checkNodeName(xmlN, (String) null, "comment", (String) null)) {
				setPerformed(true);
			}
			return isPerformed();
		}

		public void setPerformed(boolean value)
		{
			fPerformed = value;
		}

		public boolean isPerformed()
		{
			return fPerformed;
		}
	}

	/**
	 * Marker keeps no state, so one shared instance serves all schema walks.
	 */
	public static Marker marker = new Marker();

	/**
	 * Passed to SchemaLogThread.fillDebugInfo when a rule log contains a nested GCY or PCY call.
	 */
	protected IDebugTarget target;

	public PayrollLog(IDebugTarget target)
	{
		this.target = target;
	}

	/**
	 * Treats the top-level steps as executed and gives no end marker, so the whole sibling chain
	 * is walked.
	 */
	public static Node fillSchemaDebugInfo(Node xmlN, Block b)
	{
		return walkSchemaLog(xmlN, b, marker, true, null);
	}

	/**
	 * Each top-level rule tree node whose name equals the log node's group attribute is walked
	 * with wg_type as the selector for variant branches. Returns the log node where matching
	 * stopped, or null when the log was fully consumed.
	 */
	public Node fillRuleDebugInfo(Node xmlN, IJavaProject project, ICompilationUnit unit, TypeDeclaration t, String wg_type, String rule_name)
	{
		R3RuleGenerator.RuleASTNode rule_tree = getRuleAST(project, unit, rule_name);

		Iterator groupIt = rule_tree.childs.iterator();
		// The log node must carry a group attribute; getNamedItem returns null otherwise and the
		// call fails.
		String group_value = xmlN.getAttributes().getNamedItem("group").getNodeValue();
		Node save_xmlN = xmlN;
		CompilationUnit cu = (CompilationUnit) t.getRoot();

		while (groupIt.hasNext()) {
			R3RuleGenerator.RuleASTNode n = (R3RuleGenerator.RuleASTNode) groupIt.next();
			if (group_value.compareTo(n.name) == 0) {
				// An EmployeeSG operation is inserted before the log so the group start can be
				// located in the source. If the node already is one, it is not duplicated, the
				// walk starts after it and no closing node is added below.
				if (!XmlUtil.checkNodeName(xmlN, "Operation", "name", PayrollLog.Name.EmployeeSG)) {
					Node temp = xmlN.getOwnerDocument().createElement("Operation");
					XmlUtil.setAttribute(temp, "name", PayrollLog.Name.EmployeeSG);
					XmlUtil.setAttribute(temp, "group", group_value);
					XmlUtil.setAttribute(temp, PayrollLog.Name.XmlSourceStartPosition, n.stmtStart);
					XmlUtil.setAttribute(temp, PayrollLog.Name.XmlSourceEndPosition, n.stmtEnd);
					XmlUtil.setAttribute(temp, PayrollLog.Name.XmlLineNumber, cu.lineNumber(n.stmtStart));
					xmlN.getParentNode().insertBefore(temp, xmlN);
				} else {
					save_xmlN = null;
					xmlN = XmlUtil.getNextSibling(xmlN);
				}
				// The group is known, so positions are written directly; a non-null result means
				// log nodes remained unmatched.
				xmlN = walkRuleTree(xmlN, n.childs, wg_type, cu, true);
				if (xmlN != null) {
					System.err.println("Could not match rule to the log.");
					System.err.println(xmlN);
				}
			}
		}

		// Unless the log already began with an EmployeeSG node, a second one is appended as the
		// parent's last child, spanning the whole type declaration and carrying the line of its
		// end.
		if (save_xmlN != null) {
			Node temp = save_xmlN.getOwnerDocument().createElement("Operation");
			XmlUtil.setAttribute(temp, "name", PayrollLog.Name.EmployeeSG);
			XmlUtil.setAttribute(temp, "group", group_value);
			XmlUtil.setAttribute(temp, PayrollLog.Name.XmlSourceStartPosition, t.getStartPosition());
			XmlUtil.setAttribute(temp, PayrollLog.Name.XmlSourceEndPosition, t.getStartPosition() + t.getLength());
			XmlUtil.setAttribute(temp, PayrollLog.Name.XmlLineNumber, cu.lineNumber(t.getStartPosition() + t.getLength()));
			save_xmlN.getParentNode().appendChild(temp);
		}

		return xmlN;
	}

	/**
	 * Walks op_list and the sibling chain from xmlN together. param selects a branch by name
	 * suffix; update false makes a trial run that writes no positions, though skip flags are still
	 * set. Returns the first unmatched log node, or null when the log is used up.
	 */
	protected Node walkRuleTree(Node xmlN, List op_list, String param, CompilationUnit cu, boolean update)
	{
		R3RuleGenerator.RuleASTNode def_var = null;
		Iterator it = op_list.iterator();

		while (it.hasNext()) {
			R3RuleGenerator.RuleASTNode n = (R3RuleGenerator.RuleASTNode) it.next();

			// Types 0 and 1, like unknown types, end this list and hand the current node back to
			// the caller.
			switch (n.type) {
				case 0:
				case 1:
					return xmlN;

				// Types 2 and 5 are named branches. With param set, only the branch whose name
				// ends param is followed, for example param Z01 picks a branch named 01; a branch
				// whose name starts with * is kept as the default for when none matches.
				case 2:
				case 5:
					if (param != null) //already in group or variant
					{
						if (param.endsWith(n.name)) {
							return walkRuleTree(xmlN, n.childs, param, cu, update);
						} else {
							if (n.name.startsWith("*")) {
								def_var = n;
							}
						}
						continue;
					}

					// Without param, a * branch is also only remembered as the default.
					if (n.name.startsWith("*")) {
						def_var = n;
						continue;
					}

					//We cross our fingures and make no difference between if and while that diverge.
					Node temp = walkRuleTree(xmlN, n.childs, param, cu, false); //not update before paths find
					if (temp == null) {
						walkRuleTree(xmlN, n.childs, param, cu, update);
						return null;
					} else {
						System.err.println("Could not match...");
						System.err.println(temp.toString());
					}
					continue;

				// Type 3 consumes a log node like type 4 and then picks a variant below; with no
				// log left there is nothing to match.
				case 3:
					if (xmlN == null) {
						return null;
					}
					break;

				case 4:
					break;

				default:
					return xmlN;
			}

			if (xmlN == null) {
				System.err.println("Log data is not consistant with source: " + n.optext + "," + param);
				return null;
			}

			String log_op = null;
			Node node = xmlN.getAttributes().getNamedItem("name");
			if (node != null) {
				log_op = node.getNodeValue();
			}

			// Nodes named * or starting with NEXTR are flagged as skipped and passed over before
			// matching.
			while (log_op != null && ("*".equals(log_op) || log_op.startsWith("NEXTR"))) {
				XmlUtil.setAttribute(xmlN, PayrollLog.Name.Skip, null);
				xmlN = XmlUtil.getNextSibling(xmlN);
				if (xmlN == null) {
					return null;
				}
				node = xmlN.getAttributes().getNamedItem("name");
				log_op = (node != null) ? node.getNodeValue() : null;
			}

			// A node without a name is taken as a default else: it is flagged as skipped and the
			// current rule node is passed over with it.
			if (log_op == null || log_op.length() == 0) {
				// Default Else
				XmlUtil.setAttribute(xmlN, PayrollLog.Name.Skip, null);
				xmlN = XmlUtil.getNextSibling(xmlN);
				continue;
			}

			boolean gcy = false, pcy = false;
			// GCY and PCY calls match any rule node; every other log name must be a prefix of the
			// rule node's operation text, or matching stops at this node.
			if (!(gcy = log_op.startsWith("GCY")) && !(pcy = log_op.startsWith("PCY")) && !n.optext.startsWith(log_op)) {
				return xmlN;
			}

			if (update) {
				XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceStartPosition, n.stmtStart);
				XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlSourceEndPosition, n.stmtEnd);
				XmlUtil.setAttribute(xmlN, PayrollLog.Name.XmlLineNumber, cu.lineNumber(n.stmtStart));
			}

			Node savedNode = xmlN;
			// A GCY or PCY node holds the log of the called rule as its first child, which is
			// filled through SchemaLogThread with the same debug target.
			if (gcy || pcy) {
				Node rule = XmlUtil.getFirstChild(xmlN, true);
				SchemaLogThread.fillDebugInfo(this.target, rule);
			}

			xmlN = XmlUtil.getNextSibling(xmlN);

			// After a type 3 node, the next log node's variant attribute selects the child branch.
			// Without one, the children are tried with no selector and walked with update only if
			// that trial consumes the whole log; otherwise the loop goes on with the next rule
			// node.
			if (3 == n.type) {
				Node variantAttr = (xmlN != null) ? xmlN.getAttributes().getNamedItem("variant") : null;
				String variant = (variantAttr != null) ? variantAttr.getNodeValue() : null;
				if (variant == null) {
					Node temp = walkRuleTree(xmlN, n.childs, variant, cu, false); //not update before paths find
					if (temp == null) {
						return walkRuleTree(xmlN, n.childs, variant, cu, update); // false variant
					}
				} else {
					return walkRuleTree(xmlN, n.childs, variant, cu, update);
				}
			}
		}

		// When the log is used up or no default branch was seen, trailing nameless nodes are
		// flagged as skipped and the first named one, or null, is returned.
		if (xmlN == null || def_var == null) {
			while (xmlN != null && xmlN.getAttributes().getNamedItem("name") == null) {
				XmlUtil.setAttribute(xmlN, PayrollLog.Name.Skip, null);
				xmlN = XmlUtil.getNextSibling(xmlN);
			}

			return xmlN;
		}

		// Otherwise the default branch is taken: in an update pass a VSWT operation named after it
		// is inserted before the log so the default variant shows in the source; an existing VSWT
		// node is stepped over instead.
		if (!XmlUtil.checkNodeName(xmlN, "Operation", "name", PayrollLog.Name.VariandNode)) {
			if (update) {
				Node temp = xmlN.getOwnerDocument().createElement("Operation");
				XmlUtil.setAttribute(temp, "name", PayrollLog.Name.VariandNode);
				XmlUtil.setAttribute(temp, PayrollLog.Name.VariandNode, def_var.name);
				XmlUtil.setAttribute(temp, PayrollLog.Name.XmlSourceStartPosition, def_var.stmtStart);
				XmlUtil.setAttribute(temp, PayrollLog.Name.XmlSourceEndPosition, def_var.stmtEnd);
				XmlUtil.setAttribute(temp, PayrollLog.Name.XmlLineNumber, cu.lineNumber(def_var.stmtStart));
				xmlN.getParentNode().insertBefore(temp, xmlN);
			}
		} else {
			xmlN = XmlUtil.getNextSibling(xmlN);
		}

		xmlN = walkRuleTree(xmlN, def_var.childs, param, cu, update);
		return xmlN;
	}

	/**
	 * Pairs the sibling chain from xmlN with the statements of b in order. performed tells whether
	 * this path ran; end is a function name or array of names at which the walk returns that node
	 * so the caller can continue from it. A null b gives no statements, so every function is
	 * reported as unmatched.
	 */
	protected static Node walkSchemaLog(Node xmlN, Block b, WalkAction action, boolean performed, Object end)
	{
		Iterator elements = null;
		elements = (b != null) ? b.statements().iterator() : null;

		while (xmlN != null) {
			boolean isSchema = "Schema".equals(xmlN.getNodeName());

			// Only Function nodes are processed, plus Schema nodes when the action enters schemas;
			// anything else is passed over.
			if ((!isSchema && XmlUtil.checkNodeName(xmlN, "Function", (String) null, (String) null)) || (isSchema && action.goInSchema())) {
				if (end != null) {
					if (end instanceof String) {
						if (XmlUtil.checkNodeName(xmlN, "Function", "name", (String) end)) {
							return xmlN;
						}
					} else {
						if (end instanceof String[]) {
							if (XmlUtil.checkNodeName(xmlN, "Function", "name", (String[]) end)) {
								return xmlN;
							}
						}
					}
				}

				// Entering a schema replaces the rest of this walk with a walk of its children,
				// with no statements to pair.
				if (isSchema && action.goInSchema()) {
					// get the first node of the Schema
					return walkSchemaLog(XmlUtil.getFirstChild(xmlN), null, action, performed, end);
				}

				// Comment functions consume no statement.
				if (XmlUtil.checkNodeName(xmlN, "Function", "name", SchemaFunction.Comments)) {
					action.commentFound(xmlN);
					xmlN = XmlUtil.getNextSibling(xmlN);
					continue;
				}

				// Each further log function takes the next statement; once they run out, the
				// action decides whether to stop.
				Statement stmt = null;
				if (elements != null && elements.hasNext()) {
					stmt = (Statement) elements.next();
				}
				if (stmt == null) {
					if (action.codeNotFound(xmlN, performed)) {
						return xmlN;
					}
					xmlN = XmlUtil.getNextSibling(xmlN);
					continue;
				}

				Block nb = null; //might be AST Block or other
				if (XmlUtil.checkNodeName(xmlN, "Function", "name", "IF")) {
					if (!(stmt instanceof IfStatement)) {
						// A mismatching statement is consumed while the log node stays, so the IF
						// is retried against the next statement.
						continue; // skip to next statement
					}
					IfStatement istmt = (IfStatement) stmt;
					if (action.codeFound(xmlN, istmt, performed, true)) {
						return xmlN;
					}

					PathFinder ipf = new PathFinder();
					xmlN = XmlUtil.getNextSibling(xmlN);

					// An empty then block counts as no block; the branch is cast to Block.
					if (istmt.getThenStatement() != null && ((Block) istmt.getThenStatement()).statements().size() > 0) {
						nb = (Block) istmt.getThenStatement();
					}

					// Fill destination tree to get an answer: will we be on the path?
					ipf.setPerformed(!performed); // reversed to get a pathfinder answer
					// The pathfinder reports whether the then branch ran, and the real walk below
					// uses that answer as its performed value.
					walkSchemaLog(xmlN, nb, ipf, performed, SchemaFunction.IfEnds);
					// Pathfinder tells us whether we will be on the way or not

					xmlN = walkSchemaLog(xmlN, nb, action, ipf.isPerformed(), SchemaFunction.IfEnds);
					nb = null; // need to see an ELSE as program flow has 2 paths, but node list only 1

					// The else branch is marked at the ELSE node and gets its own dry run and walk
					// up to ENDIF; if both branches report as run, only a message is printed and
					// the else walk is left out.
					if (XmlUtil.checkNodeName(xmlN, "Function", "name", "ELSE")) {
						if (istmt.getElseStatement() != null && ((Block) istmt.getElseStatement()).statements().size() > 0) {
							nb = (Block) istmt.getElseStatement();

							if (action.codeFound(xmlN, nb, performed, true)) {
								return xmlN;
							}
							xmlN = XmlUtil.getNextSibling(xmlN);
						}

						boolean thanWasPerformed = ipf.isPerformed();
						ipf.setPerformed(!performed);
						walkSchemaLog(xmlN, nb, ipf, performed, "ENDIF");
						if (thanWasPerformed && ipf.isPerformed()) {
							System.out.println("both than and else was perfomed. error");
						} else {
							xmlN = walkSchemaLog(xmlN, nb, action, ipf.isPerformed(), "ENDIF");
						}
					}
					// The node reached here, normally ENDIF, is marked with the end of the whole
					// if statement.
					if (action.codeFound(xmlN, stmt, performed, false)) // ENDIF-ELSE
					{
						return xmlN;
					}
				} else if (XmlUtil.checkNodeName(xmlN, "Function", "name", "LPBEG")) {
					if (!(stmt instanceof WhileStatement)) {
						continue; // skip to next statement
					}
					WhileStatement wstmt = (WhileStatement) stmt;

					// LPBEG is kept so later passes of the loop can be bracketed with copies of
					// it.
					Node saveLPBEG = xmlN;
					PathFinder wpf = new PathFinder();

					while (true) {
						Node xmlCodeBlock = null;

						// Each pass is a sibling whose first child holds the body log. After the
						// first pass, a shallow copy of LPBEG, which as a DOM element clone keeps
						// its attributes including any positions written on it, is inserted before
						// the next pass.
						if (!XmlUtil.checkNodeName(xmlN, "Function", "name", "LPBEG"))                            // it is cycled loop
						{
							// cloning XML node for group
							Node newLPBEG = saveLPBEG.cloneNode(false);
							xmlN.getParentNode().insertBefore(newLPBEG, xmlN);

							xmlCodeBlock = XmlUtil.getFirstChild(xmlN);
						} else                        // it is the first inegration of the cycle it is happening right now
						{
							if (action.codeFound(xmlN, wstmt, performed, true)) {
								return xmlN;
							}

							// On the first pass the LPBEG node is marked at the loop start and a
							// pathfinder decides from the body log whether the body ran; later
							// passes reuse that answer.
							xmlN = XmlUtil.getNextSibling(xmlN, true);
							xmlCodeBlock = XmlUtil.getFirstChild(xmlN);
							wpf = new PathFinder();
							wpf.setPerformed(!performed); // because we don't know if we will be on the way
							walkSchemaLog(xmlCodeBlock, (Block) wstmt.getBody(), wpf, performed, null);
						}

						walkSchemaLog(xmlCodeBlock, (Block) wstmt.getBody(), action, wpf.isPerformed(), null);

						xmlN = XmlUtil.getNextSibling(xmlN, true);
						if (xmlN == null) {
							return xmlN;
						}

						// Stop at LPEND, or after one pass when the action enters schemas.
						if (action.goInSchema() || XmlUtil.checkNodeName(xmlN, "Function", "name", "LPEND")) {
							break;
						}

						// cloning XML node for group
						Node newLPEND = saveLPBEG.cloneNode(false);
						XmlUtil.setAttribute(newLPEND, "name", "LPEND");
						xmlN.getParentNode().insertBefore(newLPEND, xmlN);
						action.codeFound(newLPEND, wstmt, performed, false);
					}

					// The real LPEND is marked with the end of the while statement.
					if (action.codeFound(xmlN, wstmt, performed, false))
					{
						return xmlN;
					}
				} else {
					// A plain function facing an if or while statement consumes that statement and
					// is retried against the next one.
					if (stmt instanceof IfStatement || stmt instanceof WhileStatement) {
						continue;
					}

					// Only a method call statement is paired with the function; any other
					// statement is consumed without a mark and the log moves on.
					if (stmt instanceof ExpressionStatement) {
						// the only expressions we are interesting in are method calls
						ExpressionStatement estmt = (ExpressionStatement) stmt;

						Expression expr = estmt.getExpression();
						if (expr instanceof MethodInvocation) // it might have been a function
						{
							if (action.codeFound(xmlN, estmt, performed, true)) {
								return xmlN;
							}
						}
					}
				}
			}
			xmlN = XmlUtil.getNextSibling(xmlN);
		}
		return xmlN;
	}

	/**
	 * One generator, created from the project of the first uncached call, is reused for every
	 * later unit.
	 */
	protected static R3RuleGenerator rg = null;

	/**
	 * A unit is generated only the first time its rule name is asked for; later calls for that
	 * name return the cached tree whatever unit is passed.
	 */
	protected static R3RuleGenerator.RuleASTNode getRuleAST(IJavaProject project, ICompilationUnit unit, String rule_name)
	{
		R3RuleGenerator.RuleASTNode ruleTree = (R3RuleGenerator.RuleASTNode) ruleASTs.get(rule_name);
		if (ruleTree == null) {
			if (rg == null) {
				rg = new R3RuleGenerator(project.getProject());
			}
			rg.generate(unit);
			ruleTree = rg.getRuleTreeRepresentation();
			ruleASTs.put(rule_name, ruleTree);
		}
		return ruleTree;
	}
}
