package com.sap.rnz.javatopayroll;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the Java to payroll plug-in (generation of R/3 payroll objects from their Java sources).
 */
public class JavaToPayrollPlugin extends AbstractUIPlugin
{
	// The shared instance.
	private static JavaToPayrollPlugin plugin;

	private ASTParser parser;

	/**
	 * The constructor.
	 */
	public JavaToPayrollPlugin()
	{
		plugin = this;
	}

	/**
	 * Returns the shared instance.
	 */
	public static JavaToPayrollPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * Returns the parser shared by the generators and actions: a JLS2 one, as the generators read
	 * the nodes of that level (Javadoc.getComment, TypeDeclaration.getSuperclass).
	 */
	public ASTParser getJavaParser()
	{
		if (parser == null)
		{
			parser = ASTParser.newParser(AST.JLS2);
		}
		return parser;
	}
}
