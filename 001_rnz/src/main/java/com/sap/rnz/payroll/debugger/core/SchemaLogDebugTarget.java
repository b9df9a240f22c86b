package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.payroll.debugger.core.variables.ObjectValue;
import com.sap.rnz.payroll.debugger.core.variables.Value;
import com.sap.rnz.payroll.debugger.log.LogData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaBreakpoint;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.w3c.dom.Node;

public class SchemaLogDebugTarget 
	extends RNZDebugElement 
	implements IDebugTarget, IBreakpointListener, IBreakpointManagerListener
{
		/**
		 * Indicates whether this target is currently suspended.
		 */		
		protected boolean fSuspended= true;   
			
		/**
		 * Indicates whether this application is to be resumed on startup.
		 */
		protected boolean fResumeOnStartup= false;                                            
		
		/**
		 * The number of times this application has been asked to suspend.
		 */
		protected int fSuspendCount= 0;
	
		
		/**
		 * Whether this debug target has terminated.
		 */
		protected boolean fTerminated;
		protected LogData.Period fPeriod;
		protected ArrayList fThreads;
		protected IProcess fProcess;
	    
	    protected String fName;
	    
	    protected ArrayList getThreadList()
	    {
	    	return fThreads;
	    }

	    protected ILaunch fLaunch;
	    protected java.util.List fBreakpoints;
	    protected boolean fStopOnBreakpoints;
	    
	    SchemaLogDebugTarget(ILaunch launch, LogData.Period period, String name, String projectName, boolean supportTerminate, boolean supportDisconnect, IProcess process, boolean resume) 
	    	throws DebugException
	    {
	        // The target is its own debug target. Every setter below runs before initialize(),
	        // which reads the launch, period, breakpoint list and termination flag.
	        super(null);        
	        setProjectName(projectName);
	        setLaunch(launch);
	        setPeriod(period);
	        setDebugTarget(this);
	        setSuspended(true);
	        setResumeOnStartup(resume);
	        setProcess(process);
	        // Set before initialize(). A terminated target would make breakpointAdded() return
	        // early, so no existing breakpoints would be recorded.
	        setTerminated(false);
	        setName(name);
	        // Must be set before initialize(), since initializeBreakpoints() adds to this list
	        // through breakpointAdded().
	        setBreakpoints(new ArrayList(5));
	        
	        initialize();
	        
	        // Until the manager reports an enablement change, fStopOnBreakpoints keeps its default
	        // of false.
	        DebugPlugin.getDefault().getBreakpointManager().addBreakpointManagerListener(this);
	    }

		protected void setProcess(IProcess p) {
			fProcess = p;
		}
		
		/**
		 * Creates the thread, registers for breakpoints, adds this target to the 
		 * launch and fires the creation event. Unless the target is to be resumed 
		 * on startup, the first thread is reported as suspended.
		 */
		protected synchronized void initialize() throws DebugException {
			// The thread must exist before the creation and suspend events below, which read
			// getThreadList().get(0).
			initializeState();
			initializeBreakpoints();
			getLaunch().addDebugTarget(this);	
			
			fireCreationEvent();
			if (isResumeOnStartup()) {
				setSuspended(false);
			} else {
				// Not resumed on startup: report the first thread as suspended
			    ((SchemaLogThread) getThreadList().get(0)).fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
			}
		}
		/**
		 * Initialize the internal state of this target by creating the single 
		 * thread for the selected period.
		 */
		protected void initializeState() throws DebugException {		
			fThreads = new ArrayList(1);
			SchemaLogThread thread = null;
			thread = new SchemaLogThread(this, fPeriod);
			synchronized(fThreads){
				getThreadList().add(thread);
			}
			thread.fireCreationEvent();
		}
		/**
		 * Sets whether this application is to be resumed on startup.
		 * 
		 * @param resume whether this app is to be resumed
		 */
		protected synchronized void setResumeOnStartup(boolean resume) {
			fResumeOnStartup = resume;
		}
		/**
		 * Returns whether this application is to be resumed on startup.
		 * 
		 * @return whether this app is to be resumed on startup
		 */
		protected synchronized boolean isResumeOnStartup() {
			return fResumeOnStartup;
		}
		/**
		 * Registers this debug target to receive breakpoint notification and
		 * adds all existing Java breakpoints that apply to this 
		 * debug target.
		 */
		protected void initializeBreakpoints() {
			IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
			// The listener is registered before existing breakpoints are read, so one breakpoint
			// may be reported twice. breakpointAdded() ignores the duplicate.
			breakpointManager.addBreakpointListener(this);
			// Only breakpoints of the Java debug model are offered, and supportsBreakpoint()
			// narrows these further to line breakpoints.
			IBreakpoint[] breakpoints = breakpointManager.getBreakpoints(JDIDebugModel.getPluginIdentifier());
			for (int i = 0; i < breakpoints.length; i++) {
				breakpointAdded(breakpoints[i]);
			}
		}
	    /* (non-Javadoc)
	     * @see org.eclipse.debug.core.model.IDebugElement#getName()
	     */
	    public String getName()
	    {
	        return fName;
	    }
	    
	    public void setName(String name)
	    {
	        fName = name;
	    }    
	    
	    /**
	     * Returns the Process associated with this target, if one exists.
	     * 
	     * @return the Process associated with this target, or <code>null</code>
	     * if none exists.
	     */
	    public IProcess getProcess() {
	        return fProcess;
	    }
	    
	
	    /* (non-Javadoc)
	     * @see org.eclipse.debug.core.model.IDebugTarget#getThreads()
	     */
	    public IThread[] getThreads() {
	    	IThread[] threads;
	    	synchronized(fThreads){
	    		// A fresh array is built under the lock, so the caller gets a snapshot of the
	    		// thread list.
	    		threads = (IThread[]) getThreadList().toArray(new IThread[0]);
	    	}
	        return threads;
	    }
	
	    /* (non-Javadoc)
	     * @see org.eclipse.debug.core.model.IDebugTarget#hasThreads()
	     */
	    public boolean hasThreads() {
	        if (getThreadList().size() > 0) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	
	    /* (non-Javadoc)
	     * @see org.eclipse.debug.core.model.IDebugTarget#supportsBreakpoint(org.eclipse.debug.core.model.IBreakpoint)
	     */
	    public boolean supportsBreakpoint(IBreakpoint breakpoint) {
	        if (breakpoint instanceof JavaLineBreakpoint){
	        	return true;
	        }
	        return false;
	    }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ITerminate#canTerminate()
	   */
	  public boolean canTerminate() {
	    return isAvailable();
	  }
	
		void setTerminated(boolean term){
			fTerminated = term;
		}
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
	   */
	  public boolean isTerminated() {
	    return fTerminated;
	  }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ITerminate#terminate()
	   */
	  public void terminate() throws DebugException {
	  	// Calling this again after termination does nothing, so the terminate event fires at most
	  	// once.
	  	if (!isAvailable()) {
	  		return;
	  	}
	    IProcess process = getProcess();
	    if (process != null) {
	      // The process is stopped before the flag is set and the event fired.
	      process.terminate();
	    }
	    setTerminated(true);
	    fireTerminateEvent();
	  }
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ISuspendResume#canResume()
	   */
	  public boolean canResume() {
	  	// Given availability, this and canSuspend() never both return true.
	  	if (isSuspended() && isAvailable()) {
	  		return true;
	  	} else {
	  		return false;
	  	}
	  }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ISuspendResume#canSuspend()
	   */
	  public boolean canSuspend() {
	  	if (!isSuspended() && isAvailable()) {
	  		return true;
	  	} else {
	  		return false;
	  	}
	  }
	
	  protected void setSuspended(boolean s) {
	    fSuspended = s;
	  }
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ISuspendResume#isSuspended()
	   */
	  public boolean isSuspended() {
	    return fSuspended;
	  }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ISuspendResume#resume()
	   */
	  public void resume() throws DebugException {
	  	setResumeOnStartup(true);
	    resume(true);
	  }
	
		public boolean isAvailable() {
			// isDisconnected() always returns false, so availability depends only on termination.
			return !isTerminated() && !isDisconnected();
		}
	
	  /**
	   * Performs a resume operation, only firing a resume
	   * event if specified. Used internally when a resume/suspend
	   * needs to occur, but no event is to fired.
	   * 
	   * @param fireNotification whether a DebugEvent.RESUME should be
	   *  fired.
	   */
	  protected void resume(boolean fireNotification) throws DebugException {
	    if (isSuspended() && isAvailable()) {
	      // The target flag is cleared before the threads are resumed. Nothing happens if the
	      // target is not suspended or not available.
	      setSuspended(false);
	      resumeThreads();
	      if (fireNotification) fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	    }
	  }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.ISuspendResume#suspend()
	   */
	  public void suspend() throws DebugException {
	    if (isSuspended()) {
	        return;
	      }
	  
	    setSuspended(true);
	    suspendThreads();
	    setSuspended(true);
	    fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
	  }
	
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointAdded(org.eclipse.debug.core.model.IBreakpoint)
	   */
	  public void breakpointAdded(IBreakpoint breakpoint) {
	  	// Breakpoint changes are ignored once the target has terminated.
	  	if (!isAvailable()) {
	  		return;
	  	}
	    if (supportsBreakpoint(breakpoint)) {
	      try {
	        // The cast holds because supportsBreakpoint() only accepts JavaLineBreakpoint, a
	        // JavaBreakpoint subtype.
	        JavaBreakpoint javaBreakpoint = (JavaBreakpoint)breakpoint;
	        // The contains check keeps the list free of duplicates when the same breakpoint
	        // arrives from the startup scan and from the listener.
	        if (!getBreakpoints().contains(breakpoint)) {
		        // If this throws CoreException, the breakpoint is not recorded and only the error
		        // is logged.
		        javaBreakpoint.shouldSkipBreakpoint();
		        getBreakpoints().add(breakpoint);
	        }
	      } catch (CoreException e) {
	        logError(e);
	      }
	    }
	  }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointChanged(org.eclipse.debug.core.model.IBreakpoint, org.eclipse.core.resources.IMarkerDelta)
	   */
	  public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	  }
	  
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IBreakpointListener#breakpointRemoved(org.eclipse.debug.core.model.IBreakpoint, org.eclipse.core.resources.IMarkerDelta)
	   */
	  public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
          if (!isAvailable()) {
		  		return;
		  	}
	    if (supportsBreakpoint(breakpoint)) {
	    	getBreakpoints().remove(breakpoint);
    	}
	  }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IDisconnect#canDisconnect()
	   */
	  public boolean canDisconnect() {
	    return false;
	  }
	
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IDisconnect#disconnect()
	   */
	  public void disconnect() throws DebugException {
	  }
	

	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IDisconnect#isDisconnected()
	   */
	  public boolean isDisconnected() {
	    return false;
	  }
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IDebugTarget#getMemoryBlock(long, long)
	   */
	  public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
	    return null;
	  }
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IDebugTarget#supportsStorageRetrieval()
	   */
	  public boolean supportsStorageRetrieval() {
	    return false;
	  }
	  /**
	   * Sets the active period for this  program 
	   * 
	   * @param period the initial Period for this log
	   */
	  protected void setPeriod(LogData.Period period){
	  	fPeriod = period;
	  }
	  
	  public LogData.Period getPeriod(){
	  	return fPeriod;
	  }
	  
	  protected Node getRootNode()
	  {
	  	// With no period there is no root node, so this returns null.
	  	if ( fPeriod == null )
	  	{
	  		return null;
	  	}
	  	return fPeriod.getRoot();
	  }

	  protected Iterator getThreadIterator(){
		  List threads;
	    	synchronized(fThreads){
	    		// The copy is taken under the lock, so callers iterate without holding it and are
	    		// unaffected by later list changes.
	    		threads = (List) getThreadList().clone();
	    	}
	        return threads.iterator();
	  }


	  /**
	   * Suspend all of the threads in this application.
	   */
	   protected void suspendThreads() throws DebugException {
	    Iterator threads = getThreadIterator();
	    // An exception from one thread stops the loop, so later threads stay unsuspended.
	    while(threads.hasNext()) {
	      IThread thread = (IThread) threads.next();
	      thread.suspend();
	    }
	  }
	
	  /**
	   * Resume all of the threads in this application.
	   */
	  protected void resumeThreads() throws DebugException{
	    Iterator threads = getThreadIterator();
	    // An exception from one thread stops the loop, so later threads are not resumed.
	    while(threads.hasNext()) {
	      IThread thread = (IThread) threads.next();
	      thread.resume();
	    }
	  }
	  
	  
	  protected int getSuspendCount() {
	    return fSuspendCount;
	  }
	  /**
	   * Increments this application's suspend count.
	   */
	  protected void incrementSuspendCount() {
	    fSuspendCount++;
	  }
	  
	  protected void setLaunch(ILaunch launch) {
	    fLaunch = launch;
	  }
	  /* (non-Javadoc)
	   * @see org.eclipse.debug.core.model.IDebugTarget#getLaunch()
	   */
	  public ILaunch getLaunch() {
	    return fLaunch;
	  }
	  public List getBreakpoints() {
	  	return fBreakpoints;
	  }
	  protected void setBreakpoints(List breakpoints) {
	  	fBreakpoints = breakpoints;
	  }
	  
	public void breakpointManagerEnablementChanged(boolean enabled) {
		setStopOnBreakpoints(enabled);
	}
	
	public boolean isStopOnBreakpoints() {
		return fStopOnBreakpoints;
	}
	
	public void setStopOnBreakpoints(boolean stopOnBreakpoints) {
		fStopOnBreakpoints = stopOnBreakpoints;
	}

	public Value getVariablesValue()
	{
		return fVariables;
	}
	
	/**
	 * Field initializers run before the constructor body, so this value already exists when
	 * initialize() runs.
	 */
	protected Value fVariables = new ObjectValue("collection","global.variables",null);

	/**
	 * @param fProjectName The fProjectName to set.
	 */
	public void setProjectName(String fProjectName) {
		this.fProjectName = fProjectName;
	}
	
	/**
	 * @return Returns the fProjectName.
	 */
	public String getProjectName() {
		return fProjectName;
	}
	
	protected String fProjectName;
		

	  public IJavaProject getProject() {
	    // This returns a handle by name. The project need not exist in the workspace.
	    return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()).getJavaProject(getProjectName());
	  }
	
		public Object getSourceElement( String type, String name )
		{
			// The cast fails if the launch uses another locator type. A null locator yields null.
			SchemaLogSourceLookupDirector locator = (SchemaLogSourceLookupDirector)
			getLaunch().getSourceLocator();
			if ( locator == null )
			{
				return null;
			}
			String sourcePath;
			// Only "Schema" and "Rule" map to a source path. Any other type yields null.
			if ( type.equals( "Schema" ) )
			{
				String sourceName = SchemaLogStackFrame.getSourceName( name );
				sourcePath = SchemaLogStackFrame.getSourcePath( sourceName );
			}
			else if ( type.equals( "Rule" ) )
			{
				String sourceName = RuleLogStackFrame.getSourceName( name );
				sourcePath = RuleLogStackFrame.getSourcePath( sourceName );
			}
			else
			{
				return null;
			}
			return locator.getSourceElement( sourcePath );
		}

}
