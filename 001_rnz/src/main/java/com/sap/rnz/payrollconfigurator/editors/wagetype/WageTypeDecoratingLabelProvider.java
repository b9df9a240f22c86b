/*
 * Label provider for wage type tables and trees that wraps PayrollLabelProvider with the editor's
 * decorator and refreshes all labels when DiffUtils reports a property change. The listener is
 * registered in the constructor and removed only in dispose, so dispose must be called to unhook
 * it.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IPropertyListener;

public class WageTypeDecoratingLabelProvider extends DecoratingLabelProvider implements ITableLabelProvider {

	IPropertyListener propertyListener = new IPropertyListener() {
		public void propertyChanged(Object source, final int propId) {
			PayrollconfiguratorPlugin.executeUI(new Runnable() {
				public void run() {				
                    // Only property ids 1 and 2 fire a full label refresh, run through
                    // PayrollconfiguratorPlugin.executeUI; any other id is ignored.
                    if ( propId == 1 ) {
                    	fireLabelProviderChanged(new LabelProviderChangedEvent(WageTypeDecoratingLabelProvider.this));
                    } else if ( propId == 2 ) {
                    	fireLabelProviderChanged(new LabelProviderChangedEvent(WageTypeDecoratingLabelProvider.this));
                    }				
				}				
			});
		}};
				
	public WageTypeDecoratingLabelProvider(WageTypeEditor editor) {
		this(new PayrollLabelProvider(), new WageTypeEditorLabelDecorator(editor));
	}
	
	public WageTypeDecoratingLabelProvider(ILabelProvider provider, ILabelDecorator decorator) {
		super(provider, decorator);
        DiffUtils.addPropertyListener(propertyListener);		
	}
	
	public void dispose() {
		DiffUtils.removePropertyListener(propertyListener);
		super.dispose();
	}
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// The column index is ignored: every column shows the element's decorated image, and
		// getColumnText likewise returns the same text for each column.
		return getImage(element);
	}
	
	@Override
	public String getColumnText(Object element, int columnIndex) {
		return getText(element);
	}

}
