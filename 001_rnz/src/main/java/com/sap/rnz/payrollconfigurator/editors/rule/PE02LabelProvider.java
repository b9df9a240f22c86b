package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.javatopayroll.core.R3RuleGenerator.RuleASTNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Labels of the R/3 (PE02) view of a rule: a node of the rule tree shows its
 * R/3 operation text, or its name (group, wage type, variant) when it has
 * none. Groups and variants (the nodes whose children form one R/3 line) are
 * underlaid.
 */
class PE02LabelProvider extends LabelProvider implements IColorProvider {

	private static final RGB LINE_BGCOLOR = new RGB(238, 249, 253);

	public PE02LabelProvider() {
		super();
	}

	public String getText(Object element) {
		if (element instanceof RuleASTNode) {
			RuleASTNode node = (RuleASTNode) element;
			if (node.optext != null) {
				return node.optext;
			}
			return node.name != null ? node.name : ""; //$NON-NLS-1$
		}
		return super.getText(element);
	}

	public Color getForeground(Object element) {
		return null;
	}

	public Color getBackground(Object element) {
		if (element instanceof RuleASTNode) {
			RuleASTNode node = (RuleASTNode) element;
			if (node.type == 2 || node.type == 5) {
				return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(LINE_BGCOLOR);
			}
		}
		return null;
	}
}
