/*
 * Supplies source names for schema frames to Java source lookup: an object that adapts to
 * RnzStackFrame yields that frame's source path, or null when the frame reports itself obsolete. A
 * plain String is returned unchanged, and any other object yields null.
 */
package com.sap.rnz.payroll.debugger.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaSourceLookupParticipant;

public class SchemaJavaSourceLookupParticipant extends JavaSourceLookupParticipant {

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant#getSourceName(java.lang.Object)
	 */
	public String getSourceName(Object object) throws CoreException {
		if (object instanceof IAdaptable) {
			RnzStackFrame frame = (RnzStackFrame)((IAdaptable)object).getAdapter(RnzStackFrame.class);
			try {
				if (frame != null) {
					if (frame.isObsolete())
						return null;
					return frame.getSourcePath();
				}
			} catch (DebugException e) {
				throw e;
			}
		}
		if (object instanceof String) {
			return (String)object;
		}
		return null;
	}
	
}
