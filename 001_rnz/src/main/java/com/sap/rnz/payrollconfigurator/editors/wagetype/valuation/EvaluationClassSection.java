/*
 * Lets the user switch a wage type's evaluation class value through a combo box and writes the
 * choice straight into the editor's source document. getValue, canModify and modify all enumerate
 * the evaluation class's children in getChildrenMap().values() order. A combo index therefore
 * means the same child in each of them, as long as that order stays stable between calls.
 * setConfigurations loads the rows the same way as the other valuation sections.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.valuation;

import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Utilities;

import java.util.Map;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TableTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.forms.editor.FormPage;

public class EvaluationClassSection extends ClassSectionPart {

	public EvaluationClassSection(FormPage page, Composite parent) {
		super(page, parent);
		getSection().setText("Evaluation Classes");
	}
	
	/**
	 * Returns the position of the row's current value among its evaluation class's children. For
	 * example, with children A, B and C and a current value of B, the result is Integer 1.
	 * Non-node or non-EvaluationClassValue input gives null.
	 */
	public Object getValue(Object elem, String property) {
		Object element = null;
		if (elem instanceof PayrollTreeNode)
			element = ((PayrollTreeNode) elem).getValue();
		if (element instanceof EvaluationClassValue) {
			EvaluationClassValue ecv = (EvaluationClassValue) element;
			IJavaElement je = ecv.getJavaElement();
			Object[] values = ecv.getEvaluationClass().getChildrenMap().values().toArray();
			for (int i = 0; i < values.length; i++) {
				if (je.equals(((EvaluationClassValue) values[i]).getJavaElement())) {
					return new Integer(i);
				}
			}
			// When no child matches, the element itself is returned instead of an index.
			return element;			
		} else {
			return null;
		}
	}

	/**
	 * Edits are allowed only while the editor is editable and the row holds an
	 * EvaluationClassValue. For such a row, the column's cell editor is replaced with a combo
	 * listing the children's names in the same order getValue uses.
	 */
	public boolean canModify(Object element, String property) {
		if (editor.isEditable()) {
			Object value = null;
			if (element instanceof PayrollTreeNode)
				value = ((PayrollTreeNode) element).getValue();
			if (value instanceof EvaluationClassValue) {
				EvaluationClassValue elementValue = (EvaluationClassValue) value;
				Object[] values = elementValue.getEvaluationClass().getChildrenMap().values().toArray();
				int len = values.length;
				String[] validValues = new String[len];
				for (int i = 0; i < len; i++) {
					EvaluationClassValue val = 
						(EvaluationClassValue) ElementFactory.getElement(values[i]);
					validValues[i] = val.getName();
				}

				((TableTreeViewer) viewer).getCellEditors()[Integer.parseInt(property)] = new ComboBoxCellEditor(
						((TableTreeViewer) viewer).getTableTree().getTable(), validValues, SWT.FLAT);
				return true;
			}
		}
		return false;
	}

	/**
	 * JFace passes the table Item here, so the tree node is read from its data. Only Integer
	 * values, the combo's selected index, are applied.
	 */
	public void modify(Object element, String property, Object valueObj) {
		if (element instanceof Item) {
			if (valueObj instanceof Integer) {
				PayrollTreeNode node = (PayrollTreeNode) ((Item) element)
						.getData();
				EvaluationClassValue ecv = (EvaluationClassValue) node
						.getValue();
				Object[] values = ecv.getEvaluationClass().getChildrenMap().values()
						.toArray();
				// The current value's simple name is what gets overwritten in the source text, so
				// its length fixes the size of the replaced range.
				String value = Signature.getSimpleName(ecv.getJavaElement().getElementName());
				IField field = (IField) ecv.getReferencedElement();
				try {
					String newValue = Signature.getSimpleName(((EvaluationClassValue) values[((Integer) valueObj)
							.intValue()]).getJavaElement().getElementName());
					IDocument doc = editor.getSourceViewer().getDocument();
					// The current name is taken to sit just before the last character of the
					// referenced field's source range. For example, with offset 100, length 30 and
					// current name "X1", characters 127 and 128 are replaced and character 129 is
					// kept.
					doc.replace(field.getSourceRange().getOffset() + field.getSourceRange().getLength() - value.length() - 1,
							value.length(), newValue);
					viewer.refresh();
				} catch (Exception e) {
					PayrollconfiguratorPlugin.log(e);
				}
			}
		}
	}

	/**
	 * Same loading pattern as the other valuation sections, using the evaluation class values map.
	 * A null or empty map gives a null data source, and the part is marked stale afterwards.
	 */
	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period, boolean showDiff) {
		super.setConfigurations(cfg, mCfg, period, showDiff);
		
		WagetypeValuations wtv = (WagetypeValuations) cfg;
		WagetypeValuations mWtv = (WagetypeValuations) mCfg;
		
		Map map = null;
		if (wtv == null && mWtv != null) {
			map = mWtv.getEvaluationClassValues();
		} else if (wtv != null && mWtv == null) {
			map = wtv.getEvaluationClassValues();
		} else if (wtv != null && mWtv != null) {
			map = Utilities.leftJoinMaps(wtv.getEvaluationClassValues(), mWtv.getEvaluationClassValues());
		}
		if (map != null && map.size() > 0)
			dataSource = map.values();
		else 
			dataSource = null;
		
		markStale();
	}

}
