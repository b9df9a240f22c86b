package com.sap.rnz.payrollconfigurator.editors.rule;

import static org.junit.Assert.assertEquals;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.junit.Test;

/**
 * The tree of a rule's Java source that the rule editor's outline shows: the cases of the
 * rule's switch, each holding its decisions.
 */
public class RuleVisitorTest
{
	/**
	 * Wraps the statements in the doRule method of a rule class, parses them as JLS3 and returns
	 * the visitor's root.
	 */
	static RuleVisitorNode tree(String method)
	{
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setSource(("class RuleZDE1 { void doRule(int group, boolean a) { " + method + " } }").toCharArray());
		RuleVisitor visitor = new RuleVisitor();
		parser.createAST(null).accept(visitor);
		return visitor.getRoot();
	}

	@Test
	public void aBreakInsideADecisionOrANestedSwitchLeavesTheCaseOpen()
	{
		RuleVisitorNode root = tree("switch (group) { case 1: if (a) { x(); break; } if (a) { y(); } break; "
				+ "case 2: switch (group) { case 3: if (a) { z(); } break; case 4: break; } break; }");
		assertEquals(2, root.children.size());
		RuleVisitorNode case1 = (RuleVisitorNode) root.children.get(0);
		assertEquals(ASTNode.SWITCH_CASE, case1.node.getNodeType());
		// Both ifs are decisions of case 1; the break inside the first if does not close the case.
		assertEquals(2, case1.children.size());
		// the cases of the inner switch stay under case 2
		RuleVisitorNode case2 = (RuleVisitorNode) root.children.get(1);
		assertEquals(2, case2.children.size());
		// Inner case 3 holds its one if decision.
		assertEquals(1, ((RuleVisitorNode) case2.children.get(0)).children.size());
	}
}
