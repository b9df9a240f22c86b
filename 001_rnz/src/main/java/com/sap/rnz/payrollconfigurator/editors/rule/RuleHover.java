package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavadocContentAccess;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Hover of the rule editor: on a call of an operation it shows the R/3 name
 * of the operation, where it is defined and its documentation; everywhere
 * else the Java hover of the editor.
 */
class RuleHover implements ITextHover, ITextHoverExtension {

	private ITextHover javaHover;
	private ITextEditor editor;

	public RuleHover(ITextHover javaHover, ITextEditor editor) {
		this.javaHover = javaHover;
		this.editor = editor;
	}

	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		return javaHover != null ? javaHover.getHoverRegion(textViewer, offset) : null;
	}

	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		IMethod operation = getOperation(hoverRegion);
		if (operation != null) {
			return getOperationInfo(operation);
		}
		return javaHover != null ? javaHover.getHoverInfo(textViewer, hoverRegion) : null;
	}

	public IInformationControlCreator getHoverControlCreator() {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent, SWT.NONE, new HTMLTextPresenter(true));
			}
		};
	}

	/**
	 * @return the operation method called at the region, null when the region
	 *         holds no operation of the rule super classes
	 */
	private IMethod getOperation(IRegion region) {
		if (region == null || !(editor instanceof IEditor)) {
			return null;
		}
		ICompilationUnit cu = ((IEditor) editor).getCompilationUnit();
		if (cu == null) {
			return null;
		}
		try {
			IJavaElement[] elements = cu.codeSelect(region.getOffset(), region.getLength());
			if (elements.length == 1 && elements[0] instanceof IMethod) {
				IMethod method = (IMethod) elements[0];
				if (getDefinition(method) != null) {
					return method;
				}
			}
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		}
		return null;
	}

	/**
	 * @return where the operation is defined: "Common", "International" or
	 *         "Country"; null when the method is no operation
	 */
	private static String getDefinition(IMethod method) {
		String className = method.getDeclaringType().getElementName();
		if ("CommonRule".equals(className)) { //$NON-NLS-1$
			return "Common"; //$NON-NLS-1$
		} else if ("BaseRule".equals(className)) { //$NON-NLS-1$
			return "International"; //$NON-NLS-1$
		} else if (NameProvider.RULE.getClassName().equals(className)) {
			return "Country"; //$NON-NLS-1$
		}
		return null;
	}

	private static String getOperationInfo(IMethod operation) {
		StringBuffer buf = new StringBuffer();
		buf.append("<b>"); //$NON-NLS-1$
		buf.append(Util.javaName2AbapName(operation.getElementName()));
		buf.append("</b> - "); //$NON-NLS-1$
		buf.append(getDefinition(operation));
		buf.append(" operation<br>"); //$NON-NLS-1$
		try {
			Reader reader = JavadocContentAccess.getHTMLContentReader(operation, true);
			if (reader != null) {
				BufferedReader in = new BufferedReader(reader);
				String line;
				while ((line = in.readLine()) != null) {
					buf.append(line);
				}
				in.close();
			}
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		} catch (IOException e) {
			Logger.getDefault().error(null, e);
		}
		return buf.toString();
	}
}
