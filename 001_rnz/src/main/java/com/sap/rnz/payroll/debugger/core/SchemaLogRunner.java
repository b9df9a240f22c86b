/*
 * Launches a payroll schema log debug session. The launch method reads project and source settings
 * from the launch configuration. It gets a log either by fetching it from the connected system
 * into a dated file under the client's log folder, or by opening a named file. It then checks the
 * log's metainfo for project id and major version, asks the user for a period, and creates a
 * labelled process and a debug target for that period. As a debug event listener, the runner
 * resumes a newly created schema log target unless stop-in-main is set, and unregisters itself
 * when such a target terminates.
 */
package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.payroll.debugger.log.LogData;
import com.sap.rnz.payroll.log.LogDataAccess;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.debugger.plugin.ILaunchConfigurationConstants;
import com.sap.rnz.payroll.debugger.ui.SelectPeriodUI;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.SAPR3LoginInfo;
import com.sap.rnz.payroll.env.SystemEnvironment;
import com.sap.rnz.payrollconfigurator.project.R3ConnectionWithUI;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.Utilities;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.AbstractVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jface.window.Window;
import org.w3c.dom.Element;

public class SchemaLogRunner extends AbstractVMRunner implements IDebugEventSetListener
{

	String m_project;
	/**
	 * 1 fetches the log from the system by program and variant, 2 reads it from m_file, and any
	 * other value is rejected by run.
	 */
	int m_sourceType;
	String m_program;
	String m_variant;
	String m_op_tables;
	String m_file;
	
	/**
	 * Read in run and checked in handleDebugEvents: when false, a newly created target is resumed
	 * at once.
	 */
	boolean m_bStopInMain;
	/**
	 * Log opened by run; it stays null if the system returns no log, which run then reports as an
	 * invalid log file.
	 */
	LogData m_data;
	
	protected String getPluginIdentifier()
	{
		return "com.sap.rnz.payroll.debugger";
	}
	
	/**
	 * The target is built inside a workspace runnable, and the one-element array carries it out of
	 * the anonymous class. If the workspace run fails, the error is logged and null is returned.
	 */
	public static IDebugTarget newDebugTarget (final ILaunch launch, final LogData.Period period, final String name,
			final String projectName, final IProcess process, final boolean allowTerminate, final boolean allowDisconnect, final boolean resume)
	{
		 final IDebugTarget[] target = new IDebugTarget[1];
		 IWorkspaceRunnable r = new IWorkspaceRunnable() {
			 public void run(IProgressMonitor m) throws DebugException {
					target[0] = new SchemaLogDebugTarget(launch, period, name, projectName, true, true,
							 						  process, resume);
			 	}
		 	};
			try {
				ResourcesPlugin.getWorkspace().run(r, null, 0, null);
			} catch (CoreException e) {
                Logger.getDefault().error(null, e);
			}		 	
		 return target[0];
			
	}

	
	public void run(VMRunnerConfiguration configuration, ILaunch launch, IProgressMonitor monitor) throws CoreException{
		throw new UnsupportedOperationException();
		}
	
	/**
	 * Takes the OS path of the project's src.config folder and drops its last segment, so the
	 * environment is looked up by the project directory; e.g. /ws/P/src.config becomes /ws/P. The
	 * R3ConnectionWithUI factory is set before the lookup so that connections made through this
	 * environment come from it.
	 */
	protected ProjectEnvironment getProjectEnvironment(IProject prj)
	{
		IFolder fld = prj.getProject().getFolder("src.config");
		String pathToFolder = fld.getLocation().toOSString();
		for( int i = 0 ; i < 1 ; i++ )
			pathToFolder = pathToFolder.substring( 0, pathToFolder.lastIndexOf( File.separator ) );
		PayrollEnvironment.setR3ConnectionFactory(new R3ConnectionWithUI.Factory());
		return PayrollEnvironment.getProjectEnvironment(pathToFolder);
	}
	
	/**
	 * Every failure, including a cancelled period dialog and each validation error below, is
	 * wrapped in a CoreException carrying the original exception's text.
	 */
	public void run(ILaunchConfigurationWorkingCopy configuration, ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
	try{	
	m_project = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_PROJECT_NAME, "");	
	IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(m_project);
	m_sourceType = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_SOURCE_TYPE, 0);	
	String source_name;
	if ( m_sourceType == 1 )
	{
		m_program = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_PROGRAM, "");
		m_variant = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_VARIANT, "");
		m_op_tables = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_R3_RUN_OP_TABLES, "");
		// For program PROG and variant VAR the source name is PROG(VAR); for a file source only
		// the file name is kept.
		source_name = m_program + "("+m_variant+")";
	}
	else if ( m_sourceType == 2 )
	{
		m_file = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_FILE_NAME, "");
		source_name = new File(m_file).getName();
	}
	else
	{
		throw new IllegalArgumentException("Invalid configuration");		
	}
	// Defaults to true, so the session stays stopped at start unless the configuration says
	// otherwise.
	m_bStopInMain = configuration.getAttribute(ILaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);
	
	
	// get log data from the system or from a file
	ProjectEnvironment pe = getProjectEnvironment(project);
	ClientEnvironment ce = pe.getClientEnvironment();
	SystemEnvironment se = ce.getSystemEnvironemnt();
	String projectId = pe.getName();
	String countryId = pe.getCountry();
	if ( m_sourceType == 1 )
	{
		// log debugging authority
		ce.checkAuthority(4);
		// Fetched logs go into a log.files folder under the client's directory, which is created
		// if absent.
		IPath path = new Path(ce.getFullPath() + File.separatorChar + "log.files");
		File file = path.toFile();
		if(!file.exists())
		{
			file.mkdir();
		}
		DateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		String fname = file.getAbsolutePath() + File.separatorChar;
		// The name is system.client, then program-variant, then today's date as yyyy-MM-dd.
		fname += new StringBuilder().append(se.getName()).append(".").append(ce.getName()).append(" ").append(m_program).append("-").append(m_variant).append(" ").append(sf.format(new Date())).toString();
		// The comma-separated table list becomes the array of tables requested with the log.
		List tables = Utilities.getListOfSegments(m_op_tables, ",");
		LogDataAccess logDataAccess = new LogDataAccess(ce.getR3Connection().getPool(), DebuggerPlugin.getDefault().getProperties());
		com.sap.rnz.payroll.log.LogData log = logDataAccess.get(fname, 
							projectId, 
							countryId, 
							m_program, 
							m_variant,
							(String[]) tables.toArray(new String[tables.size()]),
							-1L );
		m_data = log == null ? null : new LogData(log.getPath());
		if ( m_data != null )
		{	
			// Refreshes the workspace folder so that the newly written log file shows up in the
			// workspace.
			IFolder folder = project.getWorkspace().getRoot().getFolder(new Path(ce.getRelativePath() + File.separatorChar + "log.files"));
			if(folder != null){
				folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			}
		}
	}
	if ( m_sourceType == 2 )
	{
		m_data = new LogData(m_file);
	}
	if ( m_data == null )
	{
		throw new RuntimeException("Payroll debug launch: invalid log file");
	}
	LogData.Entry[] metainfos = m_data.getEntriesByType("metainfo");
	if( metainfos == null || metainfos.length == 0 )
	{
		throw new RuntimeException("Payroll debug launch: invalid log file - metainfo not found");
	}
	// Only the first metainfo entry is used.
	LogData.Metainfo metainfo = (LogData.Metainfo)metainfos[0];
	Element root = metainfo.getRoot();
	if ( root == null )
	{
		throw new RuntimeException("Payroll debug launch: invalid log file");
	}
	String id = root.getAttribute("id");
	// The log must belong to the launching project: its id attribute has to equal the project
	// environment's name.
	if ( id == null || !id.equals(projectId) )
	{
		throw new RuntimeException("Payroll debug launch: invalid project - " + id + " but expecting " + projectId);
	}
	String version = root.getAttribute("version");
	if ( version == null || version.length() == 0 )
	{
		throw new RuntimeException("Payroll debug launch: invalid version = " + version);
	}
	// The version needs at least two dot-separated numeric parts, and a non-numeric part throws
	// NumberFormatException. For example, 2.2 and 1.5 pass, while 3.0 fails because the major
	// version may not exceed 2.
	String [] versions = Utilities.getSegments(version,".");
	if ( versions == null || versions.length < 2 )
	{
		throw new RuntimeException("Payroll debug launch: invalid version format = " + version);
	}
	int version_high = Integer.parseInt(versions[0]);
	// the minor version must be numeric as well
	Integer.parseInt(versions[1]);
	if ( version_high > 2 )
	{
		throw new RuntimeException("Payroll debug launch: unsupported log file version= " + version + " but expected= " + "2.2");
	}
	
	SelectPeriodUI dialog = new SelectPeriodUI();
	if( dialog.open( m_data ) != Window.OK )
	{
		throw new RuntimeException("Payroll debug launch has been cancelled");
	}
	LogData.Period period = dialog.getResult();
	
	
	if( period == null )
	{
		throw new IllegalArgumentException("Payroll debug launch: period not found");
	}
	
	// Registered before the target is created, so that target's CREATE event reaches
	// handleDebugEvents and the stop-in-main setting can be applied.
	DebugPlugin.getDefault().addDebugEventListener(this);
	
	SAPR3LoginInfo info = ce.getLoginInfo();
	String process_name = "System: "+info.getHost()+"("+info.getSysnumber()+")/"+info.getClient()+"/"+info.getUser();
	// The launch's process wraps a DummySystemProcess and is labelled with the login's
	// host(sysnumber)/client/user.
	IProcess process = newProcess(launch, new DummySystemProcess(), process_name, null);
	// E.g. project P with source PROG(VAR) gives the target name P->PROG(VAR).
	String target_name = m_project + "->" + source_name;
	newDebugTarget(launch, period, target_name, m_project, process, true, false, false);
	}catch(Exception e)
	{
		   throw new CoreException(new Status(Status.ERROR, "com.sap.rnz.payroll.debugger", 0, e.toString(), e)); 
	}
	}
	

	/**
	 * A TERMINATE event from a schema log target unregisters this runner and skips the rest of the
	 * batch. A CREATE event from one resumes it when stop-in-main is off, and a resume failure is
	 * logged, not rethrown. Events from any other source are ignored.
	 */
	public void handleDebugEvents(DebugEvent[] events)
	{
		for ( int i = 0 ; i < events.length ; i++ )
		{
			DebugEvent event = events[i];
			if ( event.getKind() == DebugEvent.TERMINATE 
					&& event.getSource() instanceof SchemaLogDebugTarget )
			{
				DebugPlugin.getDefault().removeDebugEventListener(this);
				break;
			}
            if ( event.getKind() == DebugEvent.CREATE 
                    && event.getSource() instanceof SchemaLogDebugTarget )
            {
                SchemaLogDebugTarget target = (SchemaLogDebugTarget) event.getSource();
                try {
					if ( !m_bStopInMain )
                    {
                        target.resume();
                    }
				} catch (DebugException e) {
					Logger.getDefault().error(null, e);
				}
            }
		}
	}

}
