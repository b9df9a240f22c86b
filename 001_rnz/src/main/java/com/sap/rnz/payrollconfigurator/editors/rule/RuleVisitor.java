/*
 * Turns parsed Java rule code into a tree of RuleVisitorNode entries, one per if statement
 * (else-if chains become siblings) and one per switch case. The traversal keeps a cursor, current:
 * visiting an if or case adds a child and moves into it, and end visits move back up. While inside
 * an entry, equals calls, infix and instanceof expressions fill its left, oper and right texts.
 * Variable initializers are recorded by name so that the receiver of an equals call can be traced
 * back to its source expression.
 */
package com.sap.rnz.payrollconfigurator.editors.rule;

import java.util.Hashtable;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WhileStatement;

class RuleVisitor extends ASTVisitor {

	/**
	 * root holds the CompilationUnit once visited; current is the entry that new children and
	 * operand texts go to.
	 */
	private RuleVisitorNode root;
	private RuleVisitorNode current;
	/**
	 * Maps each declared variable name to its initializer; a later declaration with the same name
	 * replaces the earlier one.
	 */
	private Hashtable variables = new Hashtable();

	public RuleVisitor() {
		root = new RuleVisitorNode(this);
		current = root;
	}

	@Override
	public void endVisit(BreakStatement node) {
		// A break closes the open case only when the nearest enclosing breakable statement is the
		// switch, not a loop inside the case.
		if (current.node instanceof SwitchCase && breaksSwitch(node)) {
			current = current.parent;
		}
		super.endVisit(node);
	}

	@Override
	public void endVisit(SwitchStatement node) {
		// Closes the last case when it ends without a break.
		if (current.node instanceof SwitchCase && current.node.getParent() == node) {
			current = current.parent;
		}
		super.endVisit(node);
	}

	/**
	 * Walks outward through the parents: a switch found first means true, a loop found first or
	 * reaching the top means false.
	 */
	private boolean breaksSwitch(BreakStatement node) {
		ASTNode p = node.getParent();
		while (p != null) {
			if (p instanceof SwitchStatement) {
				return true;
			}
			if (p instanceof WhileStatement || p instanceof DoStatement
					|| p instanceof ForStatement
					|| p instanceof EnhancedForStatement) {
				return false;
			}
			p = p.getParent();
		}
		return false;
	}

	@Override
	public void endVisit(IfStatement node) {
		// For else-if, the inner if was added beside the outer one, so only the outer if's end
		// moves up once for the whole chain.
		if (node.getParent().getNodeType() == ASTNode.IF_STATEMENT) {
			IfStatement parent = (IfStatement) node.getParent();
			ASTNode elseStatement = parent.getElseStatement();
			if (elseStatement != null && elseStatement.equals(node)) {
				super.endVisit(node);
				return;
			}
		}
		current = current.parent;
		super.endVisit(node);
	}

	@Override
	public boolean visit(CompilationUnit node) {
		root.node = node;
		return super.visit(node);
	}

	@Override
	public boolean visit(IfStatement node) {
		RuleVisitorNode entry;
		// For if (a) {} else if (b) {}, b's entry is added to the outer entry's parent, so a and b
		// become siblings.
		if (node.getParent() instanceof IfStatement) {
			entry = current.parent.add(node);
		} else {
			entry = current.add(node);
		}
		current = entry;
		return super.visit(node);
	}

	@Override
	public boolean visit(SwitchCase node) {
		// A case that follows a case without a break first closes that earlier case of the same
		// switch.
		if (current.node instanceof SwitchCase && current.node.getParent() == node.getParent()) {
			current = current.parent;
		}
		current = current.add(node);
		return super.visit(node);
	}

	@Override
	public boolean visit(MethodInvocation node) {
		String methodName = node.getName().getFullyQualifiedName();
		if (methodName.equals("equals")) {
			// The receiver text is looked up among recorded declarations, e.g. r.equals(...) where
			// r = x.compare(y).
			Expression var = getVariable(node.getExpression().toString());
			if (var != null && !var.toString().equals("null")) {
				if (var.getNodeType() == ASTNode.METHOD_INVOCATION) {
					MethodInvocation method = (MethodInvocation) var;
					if (method.getName().getFullyQualifiedName()
							.equals("compare")) {
						current.left = method.getExpression().toString();
						// For r = x.compare(y), left becomes x and right becomes " y ", with the
						// list brackets turned into spaces.
						current.right = method.arguments().toString()
								.replace('[', ' ').replace(']', ' ');
					} else {
						current.left = var.toString();
					}
				} else {
					current.left = var.toString();
				}
			}
			Object[] args = node.arguments().toArray();
			if (args.length > 0) {
				// A literal argument such as "<" is found inside the quoted operator string, and
				// oper becomes " < " once its quotes are replaced by spaces.
				if ("\"=\"<\">\"".indexOf(args[0].toString()) != -1) {
					current.oper = args[0].toString().replace('\"', ' ');
				} else {
					if (current.left != null && current.left.length() != 0)
						current.oper = "=";
					current.right = node.arguments().toString();
				}
			}
		}
		return super.visit(node);
	}

	public boolean visit(InfixExpression node) {
		// Nested infix operands are visited later, so the innermost right operand overwrites the
		// outer one.
		current.right = node.getRightOperand().toString();
		if (current.right.startsWith("timetypes.TimeObject.getInstance")) {
			try {
				// Shows the first string argument; if the operand is not that shape, the cast
				// fails and the raw text is kept.
				current.right = "Time object "
						+ ((StringLiteral) ((MethodInvocation) node
								.getRightOperand()).arguments().get(0))
								.getLiteralValue();
			} catch (Throwable e) {
			}
		}
		return true;
	}

	@Override
	public boolean visit(InstanceofExpression node) {
		current.right = node.getRightOperand().toString();
		return super.visit(node);
	}

	public RuleVisitorNode getRoot() {
		return root;
	}

	@Override
	public void endVisit(ClassInstanceCreation node) {
		super.endVisit(node);
	}

	@Override
	public boolean visit(ClassInstanceCreation node) {
		return super.visit(node);
	}

	@Override
	public void endVisit(VariableDeclarationFragment node) {
		super.endVisit(node);
	}

	@Override
	public boolean visit(VariableDeclarationFragment node) {
		variables.put(node.getName().toString(), node.getInitializer());
		return super.visit(node);
	}

	public Expression getVariable(String variableName) {
		// Returns null for a name that has not been declared earlier in the traversal.
		return (Expression) variables.get(variableName);
	}
}
