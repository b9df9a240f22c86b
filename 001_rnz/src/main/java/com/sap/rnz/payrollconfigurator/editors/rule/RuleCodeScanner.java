package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.editors.PayrollCodeScanner;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Colours the code of a rule: Java as the Java editor does, and on top the
 * operations (by where they are defined: common, international, country,
 * tables, time management) and the references to wage types, processing
 * classes and rules, with the colours of the "RuleJavaEditor.Color.*"
 * preferences.
 */
class RuleCodeScanner extends PayrollCodeScanner {

	private static final String PREFIX = "RuleJavaEditor.Color."; //$NON-NLS-1$

	private RuleSourceViewerConfiguration configuration;
	/** operation name -> colour preference key */
	private Map operations;

	public RuleCodeScanner(RuleSourceViewerConfiguration configuration) {
		super(configuration.getCodeScanner(), configuration.getColorManager(), PREFIX);
		this.configuration = configuration;
	}

	/**
	 * @return the preference key of the colour of the given word, null when
	 *         it is no operation or payroll reference
	 */
	protected String getColorKey(String word) {
		if (word == null || word.length() == 0 || !Character.isJavaIdentifierStart(word.charAt(0))) {
			return null;
		}
		String key = (String) getOperations().get(word);
		if (key != null) {
			return key;
		}
		if (NameProvider.WAGETYPE.matches(word)) {
			return "OperationWagetype"; //$NON-NLS-1$
		}
		if (NameProvider.PCLASS.matches(word)) {
			return "OperationProcessingClass"; //$NON-NLS-1$
		}
		if (NameProvider.RULE.matches(word)) {
			return "OperationRule"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Collects the operations the rule can call: the methods of the rule
	 * super classes (CommonRule, BaseRule, Rule) and the members of the table
	 * and time management classes of the operations package.
	 */
	private Map getOperations() {
		if (operations != null) {
			return operations;
		}
		operations = new HashMap();
		IEditor editor = configuration.getMainEditor();
		IPayrollElement rule = editor != null ? editor.getMainElement() : null;
		if (rule == null || rule.getPrimaryType() == null) {
			return operations;
		}
		try {
			IType[] supers = rule.getPrimaryType().newSupertypeHierarchy(null).getAllSuperclasses(rule.getPrimaryType());
			for (int i = 0; i < supers.length; i++) {
				String name = supers[i].getElementName();
				if ("CommonRule".equals(name)) { //$NON-NLS-1$
					addMembers(supers[i], "OperationCommon"); //$NON-NLS-1$
				} else if ("BaseRule".equals(name)) { //$NON-NLS-1$
					addMembers(supers[i], "OperationInternational"); //$NON-NLS-1$
				} else if (NameProvider.RULE.getClassName().equals(name)) {
					addMembers(supers[i], "OperationCountry"); //$NON-NLS-1$
				}
			}
			IJavaProject project = rule.getPrimaryType().getJavaProject();
			addMembers(project.findType("operations.Tables"), "OperationTable"); //$NON-NLS-1$ //$NON-NLS-2$
			addMembers(project.findType("operations.TimeManagement"), "OperationTimeMgt"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		}
		return operations;
	}

	private void addMembers(IType type, String key) throws JavaModelException {
		if (type == null || !type.exists()) {
			return;
		}
		IMethod[] methods = type.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].isConstructor() && !methods[i].getElementName().equals("doRule")) { //$NON-NLS-1$
				operations.put(methods[i].getElementName(), key);
			}
		}
		IField[] fields = type.getFields();
		for (int i = 0; i < fields.length; i++) {
			operations.put(fields[i].getElementName(), key);
		}
		// the class name itself (Tables.x, TimeManagement.x)
		if (type.getDeclaringType() == null && !operations.containsKey(type.getElementName())
				&& !NameProvider.RULE.getClassName().equals(type.getElementName())) {
			operations.put(type.getElementName(), key);
		}
	}
}
