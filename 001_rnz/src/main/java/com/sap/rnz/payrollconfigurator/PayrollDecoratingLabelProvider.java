package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payrollconfigurator.compare.DiffUtils;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.ui.IPropertyListener;

/**
 * Payroll labels with problem and difference decorations; relabels when the
 * differences to the main project were computed (1) or the main project changed (2).
 */
public class PayrollDecoratingLabelProvider extends DecoratingLabelProvider {

	private IPropertyListener diffListener = new IPropertyListener() {
		public void propertyChanged(Object source, int propId) {
			if (propId == 1 || propId == 2) {
				PayrollconfiguratorPlugin.executeUI(new Runnable() {
					public void run() {
						fireLabelProviderChanged(new LabelProviderChangedEvent(PayrollDecoratingLabelProvider.this));
					}
				});
			}
		}
	};

	public PayrollDecoratingLabelProvider() {
		super(new PayrollLabelProvider(), new PayrollLabelDecorator());
		DiffUtils.addPropertyListener(diffListener);
	}

	public void dispose() {
		DiffUtils.removePropertyListener(diffListener);
		super.dispose();
	}
}
