/*
 * Eclipse launch delegate for payroll "play" sessions, which loads a payroll log and opens a
 * Player on it. preLaunchCheck asks the user what to do when a play session of this type is still
 * running, and either stops the new launch or terminates and removes the old ones. getLaunch
 * supplies the PlayLaunch that launch then requires. launch reads the log through getData, either
 * from the R/3 system or from a file depending on the SOURCE_TYPE attribute, opens the Player,
 * stores it with the project environment as launch properties and marks the launch ready.
 */
package com.sap.rnz.payroll.player.launch;

import com.sap.rnz.model.IElement;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.SystemEnvironment;
import com.sap.rnz.payroll.log.LogData;
import com.sap.rnz.payroll.log.LogData.Metainfo;
import com.sap.rnz.payroll.log.LogDataAccess;
import com.sap.rnz.payroll.player.Player;
import com.sap.rnz.util.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class PlayLaunchConfiguration implements ILaunchConfigurationDelegate, ILaunchConfigurationDelegate2
{
	/**
	 * Type identifier used both to find existing play launches and to tag each new launch's
	 * ConfigurationType attribute.
	 */
	public static final String ID = "com.sap.rnz.payroll.player.launch.type.play";

	public static class PlayPosition
	{
		public IElement left;
	}

	/**
	 * Returns path to default logger directory.
	 * 
	 */
	public static String getLogFilesPath()
	{
		// For a workspace root at /ws this gives /ws/log.files on Unix; getData creates the
		// directory when it does not exist.
		return new StringBuilder(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString()).append(File.separatorChar).append("log.files").toString();
	}

	/**
	 * Written inside the syncExec runnable on the UI thread and read afterwards by the calling
	 * thread; a field lets the anonymous class assign it.
	 */
	boolean result = false;
	
	 /**
	  * Returns true only when some launch of type id is not terminated and the user answers Yes,
	  * after cancelling the monitor and switching to the perspective. It returns false when
	  * nothing is active, or after a No answer once every launch of that type has been terminated
	  * and removed.
	  */
	 protected boolean askActivateOrTerminate( final String id, final String perspectiveId, IProgressMonitor monitor, final String title, final String message )
	  {
		boolean active = false;
		List<ILaunch> launches = PlayerLaunchManager.getLaunches( id );
		for( ILaunch launch : launches )
		{
			if( !launch.isTerminated() ) 
			{
				active = true;
				break;
			}
		}
		
    if( !active ) return false;
    
		// syncExec blocks until the dialog is answered, so result is set before it is tested
		// below.
		Display.getDefault().syncExec(new Runnable() 
	    {
	      public void run() {
			  result = MessageDialog.openQuestion( new Shell(), title, message );
	      }
	    });
		
	    if( result )
	    {
	    	monitor.setCanceled( true );
	    	    	
	    	if( result )
	    	{
		    	// The perspective switch is queued without waiting, and any failure while showing
		    	// it is ignored.
		    	Display.getDefault().asyncExec( new Runnable()
		    	{
					public void run()
					{
						try
						{
							PlatformUI.getWorkbench().showPerspective( perspectiveId, PlatformUI.getWorkbench().getActiveWorkbenchWindow() );
						}
						catch( Exception e1 )
						{
						}
					}
		    	});
	    	}
	      
	      return true;
	    }
	    
	    // Covers terminated launches too, so the launch list of this type is emptied before the
	    // new session starts.
	    for( ILaunch launch : launches )
	    {
	    	try
	    	{
	    		launch.terminate();
	    	}
	    	catch( Exception e )
	    	{
	    	}
	    	finally
	    	{
	    		// In finally so the launch is removed from the manager even when terminate throws.
	    		DebugPlugin.getDefault().getLaunchManager().removeLaunch( launch );
	    	}
	    }
	    return false;
	  }
	
	 /**
	  * Any failure, including the checks below, leaves the launch without a player and not marked
	  * ready.
	  */
	 public void launch( ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor ) throws CoreException
	  {
		try
		{
			if( !(launch instanceof PlayLaunch) )
			{
				throw new RuntimeException( "Invalid launch" );
			}
			
			List<ILaunch> launches = PlayerLaunchManager.getLaunches( ID );
			// A count of one is accepted; two or more visible play launches abort this one.
			if( launches.size() > 1 )
			{
				throw new RuntimeException( "Only one active payroll player session allowed" );
			}
			
			// -1 is IProgressMonitor.UNKNOWN, giving an indeterminate progress display.
			monitor.beginTask("Payroll Player Launch", -1);
			
			launch.setAttribute( PlayLaunch.Attribute.ConfigurationType, ID );
			
			LogData data = getData( configuration, monitor );
			
			Player player = new Player();
			
			// The player is opened before it is stored, so a failed open leaves no Player property
			// on the launch.
			player.open( data );
			
			((PlayLaunch) launch).setProperty( Property.ProjectEnvironment, getProjectEnvironment( configuration ) );
			((PlayLaunch) launch).setProperty( Property.Player, player );
			((PlayLaunch) launch).setReady();
			monitor.done();
		}
		catch( Exception ex )
		{
			monitor.setCanceled( true );
			// Wraps every exception in an ERROR status; a null message becomes "Error".
			throw new CoreException( new Status( IStatus.ERROR, "com.sap.rnz.payroll.player", 0, ex.getMessage() != null ? ex.getMessage() : "Error", ex ) );
		}
	}

	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException
	{
		// False tells the launch framework that no build is needed before launching.
		return false;
	}

	
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode,
			IProgressMonitor monitor) throws CoreException
	{
		// Inverted so the launch continues when no session is active or the user chose No, and
		// stops when the user chose to reopen the running session.
		return !askActivateOrTerminate(ID, "com.sap.rnz.payroll.player.perspective.play", 
				monitor, "Payroll Launcher", "A Play session is already in progress. Press [Yes] to open it or [No] to continue with this launch.");
	}

	public boolean finalLaunchCheck(ILaunchConfiguration configuration, String mode,
			IProgressMonitor monitor) throws CoreException
	{
		// No final check; the launch always proceeds past this stage.
		return true;
	}

	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode)
			throws CoreException
	{
		// Returning a PlayLaunch here satisfies the instanceof check that launch makes.
		return new PlayLaunch( configuration, mode, null );
	}
	
	/**
	 * Keys under which launch stores values with PlayLaunch.setProperty.
	 */
	public static interface Property
	{
		public static final String Player = "launch.play.player";

		public static final String ProjectEnvironment = "launch.play.pe";
		
		public static final String Position = "launch.play.position";
	}
	

	/**
	 * returns log data for the current launch configuration
	 * 
	 * @throws Exception
	 * 
	 */
	protected static LogData getData(ILaunchConfiguration configuration,
			IProgressMonitor pm) throws Exception
	{
		if (configuration == null)
			throw new RuntimeException(
					"Invalid configuration - check your settings");

		LogData data = null;

		// Defaults to 0, and any value other than 1 or 2 leaves data null, which ends in "invalid
		// log file".
		int sourceType = configuration.getAttribute(
				"com.sap.rnz.payroll.player.SOURCE_TYPE",
				0);

		// 1: read the log from the R/3 system, 2: read it from a file
		if (sourceType == 1)
		{
			String program = configuration.getAttribute(
					"com.sap.rnz.payroll.player.R3_RUN_PROGRAM", "");
			String variant = configuration.getAttribute(
					"com.sap.rnz.payroll.player.R3_RUN_VARIANT", "");
			String tables = configuration.getAttribute(
					"com.sap.rnz.payroll.player.R3_RUN_OP_TABLES", "");

			// An absent project name defaults to the empty string before the workspace lookup.
			String project_name = configuration.getAttribute(
					ILaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(project_name);

			ProjectEnvironment pe = getProjectEnvironment( project );
			ClientEnvironment ce = pe.getClientEnvironment();
			SystemEnvironment se = ce.getSystemEnvironemnt();
			String projectId = pe.getName();
			String countryId = pe.getCountry();
			
			// The authority check runs before the log directory is created or any log is fetched.
			ce.checkAuthority( 4 );
			
			IPath path = new Path(getLogFilesPath());
			File file = path.toFile();
			// mkdir creates only the final log.files directory, which is enough because its parent
			// is the workspace root.
			if (!file.exists())
				file.mkdir();

			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			// For system PRD, client 100, program P and variant V this gives "<log dir>/PRD.100
			// P-V " followed by today's date as yyyy-MM-dd.
			String fname = new StringBuilder(file.getAbsolutePath()).append(
					File.separatorChar).append(se.getName()).append(".").append(
					ce.getName()).append(" ").append(program).append("-").append(
					variant).append(" ").append(sf.format(new Date())).toString();
			
            LogDataAccess logDataAccess = new LogDataAccess(ce.getR3Connection().getPool(), null);
    	    // The tables attribute is split on commas into the list of tables to read.
    	    data = logDataAccess.get(fname, projectId, countryId, program, variant, Utilities.getSegments(tables, ","), -1);
    	    
		} 
		else if (sourceType == 2)
		{
			String filename = configuration
					.getAttribute(
							"com.sap.rnz.payroll.player.FILE_NAME",
							(String) null);
			data = new LogData(filename);
		}

		if (data == null)
			throw new RuntimeException("invalid log file");

		// A log without default metainfo is rejected here, so callers always receive data that has
		// it.
		Metainfo metainfo = data.getDefaultMetaInfo();
		if (metainfo == null)
			throw new RuntimeException("invalid log file: metainfo not found");

		return data;
	}
	
	protected static ProjectEnvironment getProjectEnvironment( final ILaunchConfiguration configuration ) throws Exception
	{
		String project_name = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(project_name);
	
 		return getProjectEnvironment( project );
	}
	
	/**
	 * Derives the environment directory from the project's src.config folder location. For
	 * example, /ws/proj/src.config is cut at its last separator to /ws/proj.
	 */
	protected static ProjectEnvironment getProjectEnvironment( final IProject project )
	{
		IFolder fld = project.getProject().getFolder( "src.config" );
		String pathToFolder = fld.getLocation().toOSString();
		
		// the environment lives in the parent directory of the config folder
		pathToFolder = pathToFolder.substring( 0, pathToFolder.lastIndexOf( File.separator ) );
		
		return PayrollEnvironment.getProjectEnvironment( pathToFolder );
	}
}
