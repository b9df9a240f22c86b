package com.sap.rnz.payroll.player.launch;

import com.sap.rnz.model.IElement;
import com.sap.rnz.payroll.log.LogData;
import com.sap.rnz.payroll.player.Player;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CompareLaunchConfiguration extends PlayLaunchConfiguration {
	// The identification of the compare launch
	public static final String ID = "com.sap.rnz.payroll.player.launch.type.compare";

	// Position presentation identifies corresponding 
	// positions of the two logs under comparison.
	public static class ComparePosition {
		public IElement left;	// element of the left log
		public IElement right;	// element of the right log
	}
	
	// Define constant artifact keys that could be set 
	// and then simply retrieved during the compare session

	public interface Property {
		
		// Input objects

		String Configuration_L = "launch.compare.cfg_l";	// configuration of the left log
		String Configuration_R = "launch.compare.cfg_r";	// configuration of the right log

		String Player = "launch.compare.player";
		String ProjectEnvironment = "launch.compare.pe";

		// Output objects produced during the diff analysis and comparison

		// The active result is the result currently under selection by the user at the Results view upon a compare session.
		String CompareResult = "launch.compare.result";		
		// The next result is the next result to be activated on comparison execution
		String CompareResultNext = "launch.compare.result.next";
		// Position mutually identifies the result parts within both logs - the elements at the left and at the right within the two logs of a compare session.
		String Position = "launch.compare.position";
	}

	// This variant of preLaunchCheck allows to have only one active instance of the compare launch
	@Override
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
		return !askActivateOrTerminate(ID, "com.sap.rnz.payroll.player.perspective.compare", monitor, "Payroll Launcher", "A Compare session is already in progress. Press [Yes] to open it or [No] to continue with this launch.");
	}

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		try {
			if(!(launch instanceof PlayLaunch)) throw new RuntimeException("Invalid launch");

			List<ILaunch> launches = PlayerLaunchManager.getLaunches(ID);
			if(launches.size() > 1) throw new RuntimeException("Only one active payroll compare session allowed");

			monitor.beginTask("Payroll Compare Launch", IProgressMonitor.UNKNOWN);
			launch.setAttribute(PlayLaunch.Attribute.ConfigurationType, ID);
			
			// load left log
			String name_l = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_LOG_A, "");
			if(name_l == null || name_l.length() == 0) throw new RuntimeException("Invalid name of configuration for left input");
			ILaunchConfiguration config_l = PlayerLaunchManager.getLaunchConfiguration("com.sap.rnz.payroll.player.launch.type.play", name_l);
			((PlayLaunch)launch).setProperty(Property.Configuration_L, config_l);
			LogData data_l = getData(config_l, monitor);
			Player player_l = new Player();
			player_l.open(data_l);
			((PlayLaunch)launch).setProperty("launch.play.pe", getProjectEnvironment(config_l));
			((PlayLaunch)launch).setProperty("launch.play.player", player_l);

			// load right log
			String name_r = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_LOG_B, "");
			if(name_r == null || name_r.length() == 0) throw new RuntimeException("Invalid name of configuration for right input");
			ILaunchConfiguration config_r = PlayerLaunchManager.getLaunchConfiguration("com.sap.rnz.payroll.player.launch.type.play", name_r);
			((PlayLaunch)launch).setProperty(Property.Configuration_R, config_r);
			LogData data_r = getData(config_r, monitor);
			Player player_r = new Player();
			player_r.open(data_r);
			((PlayLaunch)launch).setProperty(Property.ProjectEnvironment, getProjectEnvironment(config_r));
			((PlayLaunch)launch).setProperty(Property.Player, player_r);
			
			((PlayLaunch)launch).setReady();
			monitor.done();
		} catch(Exception ex) {
			monitor.setCanceled(true);
			throw new CoreException(new Status(Status.ERROR, "com.sap.rnz.payroll.player", 0, ex.getMessage() != null ? ex.getMessage() : "Error", ex));
		}
	}
}
