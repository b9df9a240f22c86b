package com.sap.rnz.payrollconfigurator.editors.schema;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.editors.PayrollCodeScanner;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Colours the code of a schema: Java as the Java editor does, and on top the
 * functions (by where they are defined: common, international, country) and
 * the references to processing classes, rules and schemas, with the colours
 * of the "SchemaEditor.Color.*" preferences.
 */
class SchemaCodeScanner extends PayrollCodeScanner {

	private static final String PREFIX = "SchemaEditor.Color."; //$NON-NLS-1$

	private SchemaSourceViewerConfiguration configuration;
	/** function name -> colour preference key */
	private Map functions;

	public SchemaCodeScanner(SchemaSourceViewerConfiguration configuration) {
		super(configuration.getCodeScanner(), configuration.getColorManager(), PREFIX);
		this.configuration = configuration;
	}

	/**
	 * @return the preference key of the colour of the given word, null when
	 *         it is no function or payroll reference
	 */
	protected String getColorKey(String word) {
		if (word == null || word.length() == 0 || !Character.isJavaIdentifierStart(word.charAt(0))) {
			return null;
		}
		String key = (String) getFunctions().get(word);
		if (key != null) {
			return key;
		}
		if (NameProvider.PCLASS.matches(word)) {
			return "FunctionProcessingClass"; //$NON-NLS-1$
		}
		if (NameProvider.RULE.matches(word)) {
			return "FunctionRule"; //$NON-NLS-1$
		}
		if (NameProvider.SCHEMA.matches(word)) {
			return "FunctionSchema"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Collects the functions the schema can call: the methods of the schema
	 * super classes (CommonSchema, BaseSchema, Schema).
	 */
	private Map getFunctions() {
		if (functions != null) {
			return functions;
		}
		functions = new HashMap();
		IEditor editor = configuration.getMainEditor();
		IPayrollElement schema = editor != null ? editor.getMainElement() : null;
		if (schema == null || schema.getPrimaryType() == null) {
			return functions;
		}
		try {
			IType[] supers = schema.getPrimaryType().newSupertypeHierarchy(null).getAllSuperclasses(schema.getPrimaryType());
			for (int i = 0; i < supers.length; i++) {
				String name = supers[i].getElementName();
				if ("CommonSchema".equals(name)) { //$NON-NLS-1$
					addMethods(supers[i], "FunctionCommon"); //$NON-NLS-1$
				} else if ("BaseSchema".equals(name)) { //$NON-NLS-1$
					addMethods(supers[i], "FunctionInternational"); //$NON-NLS-1$
				} else if (NameProvider.SCHEMA.getClassName().equals(name)) {
					addMethods(supers[i], "FunctionCountry"); //$NON-NLS-1$
				}
			}
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		}
		return functions;
	}

	private void addMethods(IType type, String key) throws JavaModelException {
		IMethod[] methods = type.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].isConstructor() && !methods[i].getElementName().equals("doSchema")) { //$NON-NLS-1$
				functions.put(methods[i].getElementName(), key);
			}
		}
	}
}
