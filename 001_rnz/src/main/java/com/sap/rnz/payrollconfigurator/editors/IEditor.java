package com.sap.rnz.payrollconfigurator.editors;

import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;

/**
 * An editor of a payroll element (rule, schema, wage type) whose source is a
 * Java compilation unit.
 */
public interface IEditor {

	/**
	 * @return the payroll element the editor was opened on
	 */
	public IPayrollElement getMainElement();

	/**
	 * @return the element of the main element that has the focus (selected in
	 *         the editor or one of its sections); the main element when none
	 */
	public IElement getFocusElement();

	/**
	 * @return the compilation unit of the main element
	 */
	public ICompilationUnit getCompilationUnit();

	/**
	 * @return the Java editor that shows the source of the main element
	 */
	public JavaEditor getTextEditor();
}
