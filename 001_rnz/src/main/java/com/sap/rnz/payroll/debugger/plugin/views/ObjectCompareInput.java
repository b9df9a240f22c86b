/*
 * Wraps a compare result computed elsewhere as compare editor input, so the compare editor shows
 * it without running a comparison of its own.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * CompareEditorInput that returns an already prepared compare result.
 */
class ObjectCompareInput extends CompareEditorInput {

	Object m_result;
	
	public ObjectCompareInput(Object result) {
		super(new CompareConfiguration());
		m_result = result;
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The monitor is ignored; the result was fixed at construction.
		return m_result;
	}


}
