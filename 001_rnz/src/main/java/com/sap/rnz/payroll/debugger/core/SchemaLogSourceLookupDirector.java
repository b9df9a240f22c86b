package com.sap.rnz.payroll.debugger.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;
import org.eclipse.debug.ui.ISourcePresentation;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Source locator of a payroll log launch: finds the Java sources of the schemas and rules a log runs
 * through (by their source path, as SchemaLogStackFrame and RuleLogStackFrame make it, or by stack frame)
 * in the source containers of the launch, and gives the editor inputs and editors to show them in.
 */
public class SchemaLogSourceLookupDirector extends AbstractSourceLookupDirector implements ISourcePresentation
{
	public void initializeParticipants()
	{
		addParticipants(new ISourceLookupParticipant[] { new SchemaJavaSourceLookupParticipant() });
	}

	public IEditorInput getEditorInput(Object element)
	{
		IFile file = getFile(element);
		if ( file == null )
		{
			return null;
		}
		return new FileEditorInput(file);
	}

	public String getEditorId(IEditorInput input, Object element)
	{
		IFile file = getFile(element);
		if ( file != null )
		{
			try
			{
				// the payroll editors where the file is associated with one
				return IDE.getEditorDescriptor(file).getId();
			}
			catch (PartInitException e)
			{
			}
		}
		return JavaUI.ID_CU_EDITOR;
	}

	protected static IFile getFile(Object element)
	{
		if ( element instanceof IFile )
		{
			return (IFile)element;
		}
		if ( element instanceof IJavaElement )
		{
			Object resource = ((IJavaElement)element).getResource();
			return resource instanceof IFile ? (IFile)resource : null;
		}
		if ( element instanceof IAdaptable )
		{
			return (IFile)((IAdaptable)element).getAdapter(IFile.class);
		}
		return null;
	}
}
