/*
 * Models one table, registered with ElementFactory under the file name Tables.java. getId uses the
 * Java element's name, and getName adds the documentation to it. Both values are cached after the
 * first call.
 */
package com.sap.rnz.payrollconfigurator.model.table;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.internal.PayrollElement;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.graphics.Image;

public class Table extends PayrollElement {

	public static final String TABLE_OPERATIONS_FILE_NAME = "Tables.java"; //$NON-NLS-1$

	public static void registerModel() {
		ElementFactory.registerFactory(TABLE_OPERATIONS_FILE_NAME,
				Table.class);
	}

	@Override
	public String getName() {
		if (name == null) {
			final StringBuffer str = new StringBuffer();
			str.append(getId());
			final String doc = getDocumentation();
			// The separator is added only for non-empty documentation. For example, id T1 with doc
			// Rates gives "T1 - Rates", and with no doc just "T1".
			if (doc != null && doc.length() > 0) {
				str.append(" - ");
				str.append(doc);
			}
			name = str.toString();
		}
		return name;
	}

	@Override
	public String getId() {
		if (id == null) {
			// Cached on first use and never recomputed here.
			id = getJavaElement().getElementName();
		}
		return id;
	}

	public Image getImage() {
		return JavaUI.getSharedImages().getImage(
				"org.eclipse.jdt.ui.jar_src_obj.gif");
	}

   @Override
   public int getResourceType()
   {
      return -1;
   }
}
