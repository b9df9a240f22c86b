/*
 * Builds a tree over JDT AST nodes. Each node holds its parent, a child list created on demand,
 * the visitor that made it and, optionally, a model element. add is the only shown place that
 * links a child to its parent. toString derives a display label once and caches it in nodeName, so
 * later changes to element, node or the left/oper/right parts do not change the label.
 */
package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.payrollconfigurator.model.IElement;

import java.util.Vector;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;

class RuleVisitorNode {
	private String nodeName;
	public RuleVisitorNode parent = null;
	public Vector children;
	public ASTNode node = null;
	RuleVisitor visitor;
	
	private IElement element = null;
	String left = "";
	String oper = "";
	String right = "";
	
	public RuleVisitorNode(RuleVisitor parentVisitor) {
		this.children = null;
		this.visitor = parentVisitor;
	}
	
	@Override
	public String toString() {
		// Label precedence is a cached name, then the element's name, then a form chosen by the
		// AST node type, and Object.toString when there is no node.
		if(nodeName != null) return nodeName;
		
		if(element != null) { 
			nodeName = element.getName();
			return nodeName;
		}
		
		if(node == null) {
			nodeName = super.toString();
			return nodeName;
		}
		
		switch(node.getNodeType()) {
			case ASTNode.IF_STATEMENT:{
				IfStatement ifNode = (IfStatement)node;
				Expression expression = ifNode.getExpression();
				if(expression != null) {
					StringBuffer buf = new StringBuffer();
					// For an if statement the label joins left, oper and right without spaces,
					// e.g. "a", "==" and "b" give "a==b"; the expression itself is not printed.
					buf.append(left);
					buf.append(oper);
					buf.append(right);
					nodeName = buf.toString();
				}
				else {
					nodeName = ifNode.toString();
				}
			};
			break;
			case ASTNode.SWITCH_CASE :{
				SwitchCase caseNode = (SwitchCase)node;
				Expression expression = caseNode.getExpression();
				if(expression != null) {
					nodeName = expression.toString();
				}
				else {
					nodeName = caseNode.toString();
				}
			};
			break;
			case ASTNode.SWITCH_STATEMENT :{
				SwitchStatement switchNode = (SwitchStatement)node;
				Expression expression = switchNode.getExpression();
				if(expression != null) {
					// Treats the switch expression as a qualified name bound to a variable, and
					// labels the node with the qualified name of that variable's declaring class.
					QualifiedName name = (QualifiedName)expression;
					IVariableBinding binding = (IVariableBinding)name.resolveBinding();
					nodeName = binding.getDeclaringClass().getQualifiedName();
				}
				else {
					nodeName = switchNode.toString();
				}
			};
			break;
			default : {
				nodeName = super.toString();
			}
		}
		return nodeName;
	}

	public RuleVisitorNode add(ASTNode astNode) {
		// The child shares this node's visitor; the children vector is created on the first add,
		// so a leaf has null children rather than an empty list.
		RuleVisitorNode child = new RuleVisitorNode(visitor);
		child.node = astNode;
		child.parent = this;
		if(children == null)
			children = new Vector<RuleVisitorNode>();
		children.add(child);
		return child;
	}
}
