/*
 * Reads a Java configuration class that describes a processing class and pushes its description
 * and allowed values to the backend. The NAME object passed in fixes the package, class-name
 * prefix and short-name mapping. The NAME2 object fixes the prefix that value fields must carry.
 * parse fills name, text, values and valueTexts from the type, its Javadoc and its char constant
 * fields. commitToR3 then creates the class when needed and sets its contents, using the project's
 * country code. A generate call must precede commitToR3.
 */
package com.sap.rnz.javatopayroll.core;

import com.sap.rnz.payroll.NameProvider.NAME;
import com.sap.rnz.payroll.NameProvider.NAME2;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.util.Logger;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.CharacterLiteral;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Class responsible for updating values of class implementing Wage Type functionality in R/3 
 */
public class R3WageTypeAttributesGenerator extends R3CodeGenerator {

	/**
	 * The path must end in src.config/<package>/<class prefix><suffix>.java. Group 1 is the
	 * suffix, which getAbapName requires to be exactly two characters. The same pattern is built
	 * in both constructors.
	 */
	private final Pattern file_name_pattern;

	private NAME m_naming;
	private NAME2 m_child_naming;

	public R3WageTypeAttributesGenerator(ProjectEnvironment projectEnvironment, R3Functions r3func, boolean checkMode,
			NAME naming, NAME2 childNaming) {
		super(projectEnvironment, r3func, checkMode);
		m_naming = naming;
		m_child_naming = childNaming;
		file_name_pattern = Pattern.compile(new StringBuilder(".*[\\\\|/]src[.]config[\\\\|/]").append(
				m_naming.getPackageName()).append("[\\\\|/]").append(m_naming.getClassName()).append("(.*)[.]java.?")
		.toString());

	}

	public R3WageTypeAttributesGenerator(IProject project, NAME naming, NAME2 childNaming) {
		super(project);
		m_naming = naming;
		m_child_naming = childNaming;

		file_name_pattern = Pattern.compile(new StringBuilder(".*[\\\\|/]src[.]config[\\\\|/]").append(
				m_naming.getPackageName()).append("[\\\\|/]").append(m_naming.getClassName()).append("(.*)[.]java.?")
		.toString());

	}

	/**
	 * Parallel to valueTexts: entry i of each describes the same field, because both are appended
	 * together.
	 */
	private Vector values = new Vector();

	private Vector valueTexts = new Vector();

	/**
	 * Class description taken from the type's Javadoc, and null when none can be read.
	 */
	private String text = null;

	private String name = null;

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
		try {
			String country = getProjectEnvironment().getCountryCode();
			// Errors in name extraction or deletion are logged and rethrown as a RuntimeException
			// instead of returning false.
			this.name = getAbapName(element);
			getR3Functions().deleteProcessingClass(country, this.name, this.isCheckMode());
		} catch (Exception e) {
			Logger.getDefault().error(null, e);
			throw new RuntimeException("Unable to save wagetype", e);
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
			name = m.group(1);
			// For example, a file named <class prefix>01.java yields "01", while a suffix of
			// length 1 or 3 throws.
			if (Util.isEmptyString(name) || name.length() != 2) {
				throw new RuntimeException(new StringBuilder().append("Incorrect name format:").append(element).toString());
			}
		} else if (element instanceof ICompilationUnit) {
			try {
				name = this.m_naming.getAbapName(((ICompilationUnit) element).getTypes()[0].getFullyQualifiedName());
			} catch (JavaModelException e) {
				return null;
			}
		}
		return name;
	}

	@Override
	protected void init() {
		this.parser.setResolveBindings(false);
	}

	@Override
	protected void parse(TypeDeclaration t) {
		super.parse(t);
		String typeName = t.getName().getFullyQualifiedName();
		this.name = this.m_naming.getAbapName(typeName);
		if (this.name == null) {
			throw new RuntimeException(new StringBuilder().append("Unable to extract wage type name from \"").append(typeName).append("\"").toString());
		}


		// Reset so a repeated parse does not accumulate values from an earlier run.
		this.values.clear();
		this.valueTexts.clear();
		text = null;
		try {
			// Uses the first fragment of the first Javadoc tag and keeps what follows the first
			// '-'. Because trimming happens before the cut, "10 - Gross" gives " Gross". A missing
			// Javadoc throws, which is only logged at debug level, so text stays null.
			text = ((TagElement) t.getJavadoc().tags().get(0)).
			fragments().get(0).toString().trim();
			if (text.indexOf('-')>=0) {
				text = text.substring(text.indexOf('-')+1);
			}
		} catch (Throwable e) {
			Logger.getDefault().debug(null, e);
		}

		FieldDeclaration[] fields = t.getFields();

		for (int i = 0; i < fields.length; i++) {
			String comment = null;
			try {

				// Here trimming follows the cut, so "A - Active" gives "Active". A field without
				// Javadoc gets a null text.
				comment = ((TagElement) fields[i].getJavadoc().tags().get(0)).
				fragments().get(0).toString();
				if (comment.indexOf('-')>=0) {
					comment = comment.substring(comment.indexOf('-')+1);
				}
				comment = comment.trim();
			} catch (Throwable e) {
				Logger.getDefault().debug(null, e);
			}


			// The field id is skipped. A fragment is kept only if its name starts with the value
			// prefix and its initializer is a char literal. Its converted name may also be at most
			// one character longer than the prefix; with a prefix of VALUE, VALUEA passes and
			// VALUEAB is warned about. Each rejected fragment adds a warning, and that warning
			// later blocks the commit.
			for (int j = 0; j < fields[i].fragments().size(); j++) {
				VariableDeclarationFragment fragment = (VariableDeclarationFragment) fields[i].fragments().get(j);
				String name = fragment.getName().toString();
				if (name.equals("id")) {
					continue; // Skip id field
				} else if (!name.startsWith(this.m_child_naming.getValueName())) {
					addWarning("Incorrect name/value format", fragment.toString());
					continue;
				}

				name = Util.javaName2AbapName(name);
				Expression e = fragment.getInitializer();

				String value;
				if (e instanceof CharacterLiteral) {
					// The stored value is the single character as a one-character string.
					value = ((CharacterLiteral) fragment.getInitializer()).charValue() + "";

				} else {
					addWarning("Incorrect intializer", fragment.toString());
					continue;
				}

				if (name.length() > this.m_child_naming.getValueName().length() + 1) {
					addWarning("Incorrect name/value format", fragment.toString());
					continue;
				}

				this.values.add(value);
				this.valueTexts.add(comment);
			}
		}


	}

	/**
	 * Any warning recorded during parse prevents the call and returns false. For a create,
	 * createProcessingClass runs before setProcessingClass, and setProcessingClass runs in both
	 * cases.
	 */
	private boolean commitToR3(boolean create) {
		if ((getWarnings() != null)) {
			return false;
		}

		try {
			String country = getProjectEnvironment().getCountryCode();
			if (create)
				getR3Functions().createProcessingClass(country, name,  text, isCheckMode());
			getR3Functions().setProcessingClass(country, name, text, values, valueTexts, isCheckMode());
		} catch (Exception e) {
			Logger.getDefault().error(null, e);
			throw new RuntimeException("Unable to create processing class", e);
		}
		return true;
	}

	@Override
	public String getHrType() {
		return this.m_naming.getHrCode();
	}
}
