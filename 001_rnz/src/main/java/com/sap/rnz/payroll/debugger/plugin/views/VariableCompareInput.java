/*
 * Wraps an already computed comparison result as compare editor input: prepareInput returns it
 * unchanged, under a default CompareConfiguration.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;

class VariableCompareInput extends CompareEditorInput {


	Object m_result;
	
	public VariableCompareInput(Object result) {
		super(new CompareConfiguration());
		m_result = result;
	}

	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		return m_result;
	}
}
