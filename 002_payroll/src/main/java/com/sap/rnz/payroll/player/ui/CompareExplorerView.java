package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.ElementDifference;
import com.sap.rnz.model.IElement;
import com.sap.rnz.model.IModel;
import com.sap.rnz.payroll.player.PlayerPlugin;
import com.sap.rnz.payroll.player.launch.CompareLaunchConfiguration;
import com.sap.rnz.payroll.player.ui.tables.TabTableColumnProvider;

import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Explorer of one log of a compare launch. It shows the compare result
 * (launch property "launch.compare.result": ElementInfo by element) as
 * difference overlays and colours, and sets the compare position (launch
 * property "launch.compare.position") that the compare table views show.
 */
public class CompareExplorerView extends ExplorerView {
	
	class CompareContentProvider extends DataContentProvider {
		
		public Image getImage(Object element) {
			int difference = getDifference(element);
			String type = ((IElement) element).getType();
			if (difference == 0 || type == null)
				return super.getImage(element);
			
			String key = ElementDifference.valueToString(difference) + type;
			Image image = m_imageRegistry.get(key);
			if (image == null && m_imageRegistry.getDescriptor(type) != null) {
				PlayerPlugin.getDefault().registerDifferenceOverlayImageDescriptors(type);
				image = m_imageRegistry.get(key);
			}
			return image != null ? image : super.getImage(element);
		}
		
		public Color getBackground(Object element) {
			int difference = getDifference(element);
			if ((difference & ElementDifference.Created) != 0)
				return PlayerPlugin.getColorManager().getColor(TabTableColumnProvider.ADDED_ROW_BGCOLOR);
			if ((difference & ElementDifference.Deleted) != 0)
				return PlayerPlugin.getColorManager().getColor(TabTableColumnProvider.DELETED_ROW_BGCOLOR);
			return super.getBackground(element);
		}
		
		int getDifference(Object element) {
			ElementInfo info = getElementInfo((IElement) element);
			return info == null ? 0 : info.getDifference();
		}
	}
	
	@Override
	protected String getLaunchConfigurationId() {
		return CompareLaunchConfiguration.ID;
	}
	
	@Override
	protected String getPerspectiveId() {
		return ComparePerspective.ID;
	}
	
	@Override
	protected String getTableOpenEventId() {
		return PlayerPlugin.Events.CompareTableOpen;
	}
	
	@Override
	protected DataContentProvider getDataContentProvider() {
		return new CompareContentProvider();
	}
	
	@Override
	public void setModel(IModel model) {
		super.setModel(model);
		setActionsState(this.model != null);
	}
	
	@Override
	public void onLaunchPropertyChanged(String id, Object current, Object previous) {
		super.onLaunchPropertyChanged(id, current, previous);
		if (id.equals(CompareLaunchConfiguration.Property.CompareResult) 
				&& m_dataViewer != null && !m_dataViewer.getControl().isDisposed())
			m_dataViewer.refresh(true);
	}
	
	/**
	 * Enables or disables the actions of the view; called when the model changes.
	 */
	protected void setActionsState(boolean enable) {
	}
	
	/**
	 * @return the compare result of an element, null if it has none
	 */
	protected ElementInfo getElementInfo(IElement element) {
		if (launch == null || element == null)
			return null;
		Map<?, ?> result = (Map<?, ?>) launch.getProperty(CompareLaunchConfiguration.Property.CompareResult);
		return result == null ? null : (ElementInfo) result.get(element);
	}
	
	/**
	 * Sets the compare position of the launch to the elements of the left and the right log.
	 */
	protected void setLaunchPosition(IElement left, IElement right) {
		if (launch == null)
			return;
		CompareLaunchConfiguration.ComparePosition position = new CompareLaunchConfiguration.ComparePosition();
		position.left = left;
		position.right = right;
		launch.setProperty(CompareLaunchConfiguration.Property.Position, position);
	}
}
