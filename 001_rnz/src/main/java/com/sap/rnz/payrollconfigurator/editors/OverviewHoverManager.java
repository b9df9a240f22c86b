package com.sap.rnz.payrollconfigurator.editors;

import com.sap.rnz.payrollconfigurator.model.IPayrollElement;

import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.AbstractHoverInformationControlManager;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the documentation of a payroll element (its Javadoc, the help text
 * that came from R/3) when the mouse rests on the title of its editor.
 * Install it on the title label with {@link #install(Control)}.
 */
public class OverviewHoverManager extends AbstractHoverInformationControlManager {

	private Composite parent;
	private IPayrollElement element;

	static class InformationControlCreator implements IInformationControlCreator {
		public IInformationControl createInformationControl(Shell shell) {
			return new DefaultInformationControl(shell, SWT.TOOL | SWT.NO_FOCUS, SWT.V_SCROLL | SWT.H_SCROLL,
					new HTMLTextPresenter(false));
		}
	}

	/**
	 * @param parent - the editor's composite; the hover takes at most half of it
	 * @param element - the element whose documentation is shown
	 */
	public OverviewHoverManager(Composite parent, IPayrollElement element) {
		super(new InformationControlCreator());
		this.parent = parent;
		this.element = element;
	}

	protected void computeInformation() {
		Control subject = getSubjectControl();
		Rectangle area = subject != null ? subject.getBounds() : new Rectangle(0, 0, 0, 0);
		area.x = 0;
		area.y = 0;
		String text = getHoverText();
		// without text no hover is shown
		setInformation(text, area);
	}

	/**
	 * @return the title and documentation of the element as HTML, null when the
	 *         element has no documentation
	 */
	private String getHoverText() {
		if (element == null) {
			return null;
		}
		String doc;
		try {
			doc = element.getDocumentation();
		} catch (RuntimeException e) {
			doc = null;
		}
		if (doc == null || doc.trim().length() == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("<b>"); //$NON-NLS-1$
		buf.append(element.getObjectName());
		buf.append(' ');
		buf.append(element.getName());
		buf.append("</b><br>"); //$NON-NLS-1$
		buf.append(doc);
		return buf.toString();
	}

	protected Point computeSizeConstraints(Control subjectControl, IInformationControl informationControl) {
		if (parent == null || parent.isDisposed()) {
			return super.computeSizeConstraints(subjectControl, informationControl);
		}
		Rectangle rect = parent.getClientArea();
		return new Point(Math.max(rect.width / 2, 200), Math.max(rect.height / 2, 100));
	}
}
