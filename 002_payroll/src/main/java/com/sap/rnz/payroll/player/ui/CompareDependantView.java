package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.IElement;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.player.IPlayer;
import com.sap.rnz.payroll.player.launch.CompareLaunchConfiguration;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.payroll.player.launch.PlayLaunchConfiguration;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Explorer of the right log of a compare launch, beside the CompareMainView of
 * the left log: its player is "launch.compare.player". Navigating it moves the
 * left player to the corresponding element.
 */
public class CompareDependantView extends CompareExplorerView {
	public static final String ID = "com.sap.rnz.payroll.player.ui.CompareDependantView";

	@Override
	protected void setLaunch(PlayLaunch launch) {
		super.setLaunch(launch);
		editorContext.pe = (launch == null) ? null : (ProjectEnvironment) launch.getProperty(CompareLaunchConfiguration.Property.ProjectEnvironment);
		setPlayer((launch == null) ? null : (IPlayer) launch.getProperty(CompareLaunchConfiguration.Property.Player));
	}

	@Override
	protected ILaunchConfiguration getLaunchConfiguration() {
		return (launch == null) ? null : (ILaunchConfiguration) launch.getProperty(CompareLaunchConfiguration.Property.Configuration_R);
	}

	@Override
	protected String getEditorAnnotationType() {
		return PlayerAnnotationManager.AnnotationType.Right;
	}

	@Override
	public void navigateExplorer(IElement element) {
		super.navigateExplorer(element);
		ElementInfo ei = getElementInfo(element);
		IPlayer left = (launch == null) ? null : (IPlayer) launch.getProperty(PlayLaunchConfiguration.Property.Player);
		if (ei == null || ei.reference == null || left == null)
			return;

		IElement current = left.getCurrent().getElement();
		ElementInfo currentInfo = getElementInfo(current);
		if (current == ei.reference || (currentInfo != null && currentInfo.reference == element))
			setLaunchPosition(current, element);	// the left player is there already, or led here
		else
			left.navigate(new Position(ei.reference));
	}
}
