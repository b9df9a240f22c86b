/*
 * Represents one client directory beneath a SystemEnvironment. Its settings (login info, language
 * and date granularity) live in the inherited storage map, which is loaded from client.xml at
 * construction and written back by save. Project subdirectories are exposed as ProjectEnvironment
 * objects held in a weak cache. A single R3Connection is opened lazily from the stored login info
 * through a static, replaceable factory, and is reused for authority checks, operation parsing and
 * generation through Main. The repository methods each build a VCRequest of file descriptors, give
 * it to a VersionControlDriver with a work directory, and only log failures.
 */
package com.sap.rnz.payroll.env;

import com.sap.mw.jco.JCO;
import com.sap.rnz.payroll.User;
import com.sap.rnz.payroll.access.R3Connection;
import com.sap.rnz.payroll.access.R3ConnectionFactory;
import com.sap.rnz.payroll.code.IProgressListener;
import com.sap.rnz.payroll.code.Main;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.Enumerations;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VersionControlDriver;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Class describing a client (e.g. top level) versioning directory
 * 
 * @see SystemEnvironment
 */
public class ClientEnvironment extends AbstractEnvironment
{		
	/**
	 * A checkout from getFromCVS always includes this project code and the common directory,
	 * adding them when the caller's list lacks them.
	 */
	public static final String COUNTRY_INTERNATIONAL = "99";
	public static final String COUNTRY_ALL = "*";
	public static final String GERMANY = "DE";
	public static final String CANADA = "CA";
	public static final String USA = "US";
	
	/**
	 * getFromCVS matches this name ignoring case, while the international code must match exactly.
	 */
	public static final String COUNTRY_ALL_DIRECTORY = "common";
	public static final String R3LAST_TAG = "r3last";

	/**
	 * initR3Connection appends host and client to this prefix, so each host and client pair gets
	 * its own pool name.
	 */
	public static final String POOL_NAME = "PAYROLL_CP"; 
	
	/**
	 * Keys into the inherited storage map; values put under them reach client.xml only when save
	 * is called.
	 */
	private static final String R3LOGININFO = "r3logininfo";
	private static final String LANGUAGE = "language";
	private static final String DATEGRANULARITY = "dategranularity";
	
	public final static String CLIENT_ENV_NAME = "client.xml";

	/**
	 * Reference to the parent system environment
	 */
	private SystemEnvironment systemEnv;
  
  /**
   * WeakHashMap of the loaded ProjectEnvironment objects
   */
  private WeakHashMap projectEnvCache = new WeakHashMap();

  /**
   * Opened by initR3Connection on first need, then reused until a failure resets it to null.
   */
  private R3Connection r3conn = null;
  
  /**
   * Cached by getOpParser, but getLocalOpParser and getConnectedOpParser also overwrite it on
   * every call.
   */
  private OpParser opparser;

	/**
	 * Static, so a factory set here or passed to a constructor is shared by every
	 * ClientEnvironment and is used for any connection opened later.
	 */
	private static R3ConnectionFactory m_connectionFactory = new R3Connection.Factory();
	
	/**
	 * Passing null makes the next connection attempt fail with "Connection Factory is invalid".
	 */
	public static void setR3ConnectionFactory(R3ConnectionFactory factory){
		m_connectionFactory = factory;
	}
	
	/**
	 * Constructor using the current connection factory
	 *
	 * @param 		path 	name of the top level directory storing versioning trees	
	 * @throws 	EnvironmentException
	 */
	protected ClientEnvironment(String path, SystemEnvironment se) throws EnvironmentException {
		// A null factory leaves the current static factory in place.
		this(path, se, null);
	}
	
	protected ClientEnvironment(String path, SystemEnvironment se, R3ConnectionFactory connectionFactory) throws EnvironmentException
	{
		// Loads client.xml from the .payrolldata directory under path when that file exists;
		// otherwise storage starts as an empty map.
		super(path, CLIENT_ENV_NAME, true);
		
    systemEnv = se;
    // Makes the relative path include the parent system, e.g. system relative path "/sys" and
    // directory name "100" give "/sys/100" with "/" as separator; se must not be null.
    relativePath = systemEnv.getRelativePath() + File.separatorChar + name;
    
		// Only a non-null factory replaces the static one, and the change affects all instances.
		if (connectionFactory != null) {
			m_connectionFactory = connectionFactory;
		}
	}

	/**
	 * Simple get method
	 * 
	 * @return the parent system environment
	 */
	public SystemEnvironment getSystemEnvironemnt()
	{
		return systemEnv;
	}

	/**
	 * Returns all available projects in the given client
	 * 
	 * @return an array of countries available in the given client directory
   */
	public String[] getProjects() {
		String[] s = (String[])null;
		try {
			// Names are tested against a two-character pattern whose class allows letters, digits
			// and commas, such as "DE" or "99"; if the directory is invalid the error is logged
			// and null is returned.
			s = getSubdirs(new RegExpFilenameFilter("[a-z,0-9,A-Z][a-z,0-9,A-Z]", true));
		} catch (EnvironmentException e) {
			Logger.getDefault().error(null, e);
		}
		return s;
	}

  /**
   * Returns array of ProjectEnvironment objects pointing to the projects' directories
   *
   * @return an array of ProjectEnvironment
   * 
   * @see ProjectEnvironment
   */
  public ProjectEnvironment[] getAllProjectEnvironemnts()
  {
    String[] projectNames = getProjects();
    // getProjects can return null, which is turned into an empty array here.
    if (projectNames == null)
    	return new ProjectEnvironment[0];
    ProjectEnvironment[] pe = new ProjectEnvironment[projectNames.length];
    for (int i = 0; i < pe.length; ++i)
    {
    	// An element is null when its ProjectEnvironment could not be created; that error is only
    	// logged.
    	pe[i] = getProjectEnvironment(projectNames[i]);
    }
    return pe;
  }

  /**
   * Return ProjectEnvironment object associated with the given project
   * @param project project for which the environment object is requested
   * @return  ProjectEnvironment object representing the given project environment
   * 
   * @see ProjectEnvironment
   */
  public ProjectEnvironment getProjectEnvironment(String project)
  {
	  	// Null country name and code are handed to the ProjectEnvironment constructor if the
	  	// project is not cached yet.
	  	return this.getProjectEnvironment(project, null, null);
  }
  
  /**
   * Returns the corresponding project environment
   * @param project
   * @param countryName
   * @param countryCode
   * @return project environment
   */
  public ProjectEnvironment getProjectEnvironment(String project, String countryName, String countryCode)
  {
	    ProjectEnvironment pe = null;
	    try
	    {
	    	// The key is the lower-cased project directory path, so "DE" and "de" share one entry;
	    	// country name and code matter only when the entry is first created, and later calls
	    	// return the cached object unchanged.
	    	String key = path + File.separator + project.toLowerCase();
	    	// Keys are weakly held, so an entry can be dropped after garbage collection once its
	    	// key string is no longer strongly reachable, and a later call then builds a fresh
	    	// ProjectEnvironment.
	    	pe = (ProjectEnvironment)projectEnvCache.get(key);
	    	if (pe == null) {
		        pe = new ProjectEnvironment(key, countryName, countryCode, this);
		        if (pe != null) {
		        	projectEnvCache.put(key, pe);
		        }
	    	}
	    }
	    catch (EnvironmentException e)
	    {
	      Logger.getDefault().error(null, e);
	    }
	    
	    return pe;
  }

	/* (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#getType()
	 */
	public int getType() {
		return 1;
	}
  
  public OpParser getOpParser() throws EnvironmentException{
  	
  	// Later calls return the first parser found, without consulting the image file or the
  	// connection again.
  	if(opparser != null)
  		return opparser;
  	
     // Tries the local "operations.img" image first; this does not open a connection, so the
     // parser may be built with a null r3conn.
     opparser = getLocalOpParser();
    // getLocalOpParser returns the parser it just constructed whether or not loading the file
    // succeeded, so this check passes whenever no exception is thrown.
    if (opparser != null)
    	return opparser;
    
    opparser = getConnectedOpParser();
    
    return opparser;
  }
  
  public OpParser getLocalOpParser(){
  	// Uses r3conn as it stands, which stays null until some method has called initR3Connection.
  	opparser = new OpParser(r3conn);
    // For example, path "/data/sys/100" gives "/data/sys/100/operations.img" with "/" as
    // separator.
    opparser.loadFromFile(path + File.separator + "operations" + ".img");
    
    return opparser;	
  }
  
  public OpParser getConnectedOpParser() throws EnvironmentException{
  	
    // initR3Connection throws EnvironmentException itself when login info is missing or login
    // fails.
    initR3Connection();
    if (r3conn != null)
    {
    	opparser = new OpParser(r3conn);
    }
    else
    {
      // no way to get any operation information!
      throw new EnvironmentException("Error creating connected operation parser");
    }
    
    return opparser;	
  }

  public R3Connection getR3Connection() throws EnvironmentException
  {
  	// The first call logs in with the stored login info; later calls return the same connection.
  	initR3Connection();
    return r3conn;
  }
  
  public JCO.Client getR3ConnectionClient() throws EnvironmentException
  {
  	initR3Connection();
  	try
  	{
  		// If getClient fails, the connection is discarded and one fresh login and retry are made;
  		// a second failure is thrown with the first exception as cause.
  		return r3conn.getClient();
  	}
  	catch (PayrollToolsException e)
  	{
  		// attempt to relogin...
  		r3conn = null;
  		// r3conn was cleared just before, so this creates and logs in a new connection instead of
  		// returning the cached one.
  		initR3Connection();
    	try
    	{
    		return r3conn.getClient();
    	}
    	catch (PayrollToolsException e1)
    	{
    		throw new EnvironmentException("Cannot connect to R/3", e);
    	}
  	}
  }
  
  /**
   * Method verifies whether current user has the authority to do the operations 
   * 'permissions'.
	 * 
   * Throws a security error exception if authorization fails or any other exception 
   * when authorization check cannot be verified
   * 
   * @param permissions permissions to check
   * 
   * @throws RuntimeException
   * @throws SecurityException 
   */
  public void checkAuthority(int permissions) throws RuntimeException, SecurityException
  {
  	// The check runs against the connection's pool, so a connection is opened first if needed, and
  	// connection failures propagate out of this method.
  	User.checkAuthority(getR3Connection().getPool(), permissions);
  }

  /**
   * Method verifies whether current user has the authority to do the operations 
   * 'permissions' on the object of the given type and name.
	 * 
   * Throws a security error exception if authorization fails or any other exception 
   * when authorization check cannot be verified
   * 
   * @param permissions permissions to check
   * 
   * @throws RuntimeException
   * @throws SecurityException 
   */
  public void checkAuthority(String type, String name, int permissions) throws RuntimeException, SecurityException
  {
  	// Same as the overload above, with the object type and name also passed to the check.
  	User.checkAuthority(getR3Connection().getPool(), type, name, permissions);
  }
  
  public SAPR3LoginInfo getLoginInfo(){
  	// Goes through get, so when storage has no entry it falls back to a serialized file named
  	// r3logininfo in the configuration directory, and returns null if neither exists.
  	return (SAPR3LoginInfo) get(R3LOGININFO);
  }
  
  public void setLoginInfo(SAPR3LoginInfo li){
  	// Held in memory only until save writes client.xml.
  	put(R3LOGININFO, li);
  }
  
	public void setDateGranularity(Enumerations.DateGranularityEnum dg)
	{
		// Only HOURS is stored as "hours"; any other value, null included, is stored as "days".
		put(DATEGRANULARITY, dg == Enumerations.DateGranularityEnum.HOURS ? "hours" : "days");
	}

	public String getLanguage()
	{
		// Null when no language has been stored.
		return (String)get(LANGUAGE);
	}

	public void setLanguage(String lang)
	{
		put(LANGUAGE, lang);
	}
  
 
  public void generateFromR3(java.lang.String project, java.lang.String destDir)
  {
    // A null help directory means no -helpdir argument is built.
    generateFromR3(project, destDir, null);
  }

  public void generateFromR3(java.lang.String project, java.lang.String destDir, java.lang.String helpDir)
  {
    String[] projects = { project };
    // With a null login, the static overload takes the login arguments from this client's stored
    // login info; dates use DAYS and no progress listener is attached.
    generateFromR3(projects, destDir, this, null, Enumerations.DateGranularityEnum.DAYS, null, helpDir);
  }

  
  public static ClientEnvironment generateFromR3(String[] projects,
      String destDir, ClientEnvironment ce, SAPR3LoginInfo login, Enumerations.DateGranularityEnum dateGranularity, IProgressListener l)
  {
    // No help directory is passed.
    return generateFromR3(projects, destDir, ce, login, dateGranularity, l, null);
  }
  
  /**
   * Arguments are built outside the try block, so a null login together with a null ce, or with
   * missing stored login info, throws out of this method instead of returning null.
   */
  public static ClientEnvironment generateFromR3(String[] projects,
      String destDir, ClientEnvironment ce, SAPR3LoginInfo login, Enumerations.DateGranularityEnum dateGranularity, IProgressListener l, String helpDir)
  {
    // For example, projects {"DE"}, destDir "/src", DAYS and no help directory give "-country DE",
    // then the login options and "-notimemanagement", then "-sourcedir /src -dategranularity
    // days".
    java.util.Vector commandLine = new Vector();
    for (int i = 0; i < projects.length; ++i)
    {
      // build the command line
      commandLine.add("-country");
      commandLine.add(projects[i]);
    }
    if (login != null)
    {
      commandLine.add("-client");
      commandLine.add(login.getClient());
      commandLine.add("-r3host");
      commandLine.add(login.getHost());
      commandLine.add("-r3sysnumber");
      commandLine.add(login.getSysnumber());
      commandLine.add("-user");
      commandLine.add(login.getUser());
      commandLine.add("-password");
      commandLine.add(login.getPassword());
      // -language is added only for an explicit login with a language; the stored-login branch
      // never adds it.
      if (login.getLang() != null)
      {
        commandLine.add("-language");
        commandLine.add(login.getLang());
      }
      commandLine.add("-notimemanagement");
    }
    else
    {
      // use the login info stored in the client environment
      commandLine.add("-client");
      commandLine.add(ce.getLoginInfo().getClient());
      commandLine.add("-r3host");
      commandLine.add(ce.getLoginInfo().getHost());
      commandLine.add("-r3sysnumber");
      commandLine.add(ce.getLoginInfo().getSysnumber());
      commandLine.add("-user");
      commandLine.add(ce.getLoginInfo().getUser());
      commandLine.add("-password");
      commandLine.add(ce.getLoginInfo().getPassword());
      commandLine.add("-notimemanagement");
    }
    commandLine.add("-sourcedir");
    commandLine.add(destDir);
    if (helpDir != null)
    {
      commandLine.add("-helpdir");
      commandLine.add(helpDir);
    }
    commandLine.add("-dategranularity");
    commandLine.add(dateGranularity == Enumerations.DateGranularityEnum.HOURS ? "hours" : "days");
    // Copies the arguments, in order, into the array parseCommandLine expects.
    String[] params = new String[commandLine.size()];
    Iterator iter = commandLine.iterator();
    int j = 0;
    while (iter.hasNext())
    {
      params[j++] = (String)iter.next();
    }
    Main global = new Main();
    try
    {
      global.parseCommandLine(params);
      if (l != null)
        global.addProgressListener(l);
      // When the arguments request help, nothing is processed, but the client environment Main
      // holds is still returned.
      if (!global.getHelp())
      {
        if (ce != null)
        {
          // An existing environment lends its connection, opened here if needed; without one the
          // no-argument doProcess is used.
          global.doProcess(ce.getR3Connection());
        }
        else
        {
          global.doProcess();
        }
      }
      return global.getClientEnvironment();
    }
    catch (Exception e)
    {
      // Any exception from parsing, connecting or processing is logged at INFO severity and turned
      // into a null result.
      Logger.getDefault().log(ILogger.Severity.INFO, e);
      return null;
    }
  }
 
  public void getFromCVS(String connectionString, String root, String project, String destDir)
  {
    String[] projects = { project };
    // The single-project overloads wrap the name in a one-element array; without a tag, null
    // reaches the request data.
    getFromCVS(connectionString, root, projects, destDir);
  }
  
  public void getFromCVS(String connectionString, String root, String project, String destDir, String tag)
  {
    String[] projects = { project };
    getFromCVS(connectionString, root, projects, destDir, tag);
  }

  public void getFromCVS(String connectionString, String root, String[] projects, String destDir)
  {
  	getFromCVS(connectionString, root, projects, destDir, null);
  }
  
  
  public void getFromCVS(String connectionString, String root, String[] projects, String destDir, String tag)
  {
    String dDir = destDir + File.separator + systemEnv.getName() + File.separator + getName();
    // The work directory used is destDir followed by the client's relative path, e.g. "/work" and
    // "/sys/100" give "/work/sys/100", created before checkout.
    dDir = destDir + relativePath;
    File f = new File(dDir);
    f.mkdirs();
    VersionControlDriver vcd = new VersionControlDriver("CVS");
    VCRequest req = new VCRequest();
    req.id = "reqid";
    // The tag travels in the request data; null when no tag is given.
    req.data = tag;
    boolean is99 = false;
    boolean isCommon = false;
    for (int i = 0; i < projects.length; ++i)
    {
      VCFileDescriptor descr = new VCFileDescriptor();
      descr.data = projects[i];
      if (root == null)
      {
        // Repository names always use "/": optional root, system name, client name, project, e.g.
        // "r/sys/100/DE".
        descr.filename = this.getSystemEnvironemnt().getName() + "/" + this.getName() + "/" + projects[i];
      }
      else
      {
        descr.filename = root + "/" + this.getSystemEnvironemnt().getName() + "/" + this.getName() + "/" + projects[i];
      }
      // Remembers whether the caller already asked for the international code or the common
      // directory, so neither is added twice.
      is99 = is99 || projects[i].equals(COUNTRY_INTERNATIONAL);
      isCommon = isCommon || projects[i].equalsIgnoreCase(COUNTRY_ALL_DIRECTORY);
      req.filelist.add(descr);
    }
    // For example, projects {"DE"} produce three descriptors: DE, 99 and common.
    if (!is99)
    {
      VCFileDescriptor descr = new VCFileDescriptor();
      descr.data = COUNTRY_INTERNATIONAL;
      if (root == null)
      {
        descr.filename = this.getSystemEnvironemnt().getName() + "/" + this.getName() + "/" + COUNTRY_INTERNATIONAL;
      }
      else
      {
        descr.filename = root + "/" + this.getSystemEnvironemnt().getName() + "/" + this.getName() + "/" + COUNTRY_INTERNATIONAL;
      }
      req.filelist.add(descr);
    }
    if (!isCommon)
    {
      VCFileDescriptor descr = new VCFileDescriptor();
      descr.data = COUNTRY_ALL_DIRECTORY;
      if (root == null)
      {
        descr.filename = this.getSystemEnvironemnt().getName() + "/" + this.getName() + "/" + COUNTRY_ALL_DIRECTORY;
      }
      else
      {
        descr.filename = root + "/" + this.getSystemEnvironemnt().getName() + "/" + this.getName() + "/" + COUNTRY_ALL_DIRECTORY;
      }
      req.filelist.add(descr);
    }
    // Failures of the driver are only logged, so callers cannot tell whether the checkout
    // succeeded.
    req.command = "checkout";
    vcd.setWorkDir(dDir);
    vcd.setConnectionString(connectionString);
    try
    {
      vcd.execute(req);
    }
    catch (VersionControlException e)
    {
      Logger.getDefault().error(null, e);
    }
  }

  public void commitToCVS(String connectionString, String root, String destDir, String[] resources)
  {
    // The work directory is destDir plus the client name only, e.g. "/work/100", and each resource
    // name is passed as given with "." as its data.
    String dDir = destDir + File.separator + name;
    VersionControlDriver vcd = new VersionControlDriver("CVS");
    VCRequest req = new VCRequest();
    req.id = "reqid";
    for (int i = 0; i < resources.length; i++)
    {
      VCFileDescriptor descr = new VCFileDescriptor();
      descr.data = ".";
      descr.filename = resources[i];
      req.filelist.add(descr);
    }
    req.command = "submit";
    vcd.setWorkDir(dDir);
    vcd.setConnectionString(connectionString);
    try
    {
      vcd.execute(req);
    }
    catch (VersionControlException e)
    {
      Logger.getDefault().error(null, e);
    }
  }
  
  public void addToCVS(String connectionString, String root, String destDir, String[] resources)
  {
    // destDir itself is the work directory; resource names are passed as given.
    String dDir = destDir;
    VersionControlDriver vcd = new VersionControlDriver("CVS");
    VCRequest req = new VCRequest();
    req.id = "reqid";
    for (int i = 0; i < resources.length; i++)
    {
      VCFileDescriptor descr = new VCFileDescriptor();
      descr.data = ".";
      descr.filename = resources[i];
      req.filelist.add(descr);
    }
    req.command = "add";
    vcd.setWorkDir(dDir);
    vcd.setConnectionString(connectionString);
    try
    {
      vcd.execute(req);
    }
    catch (VersionControlException e)
    {
      Logger.getDefault().error(null, e);
    }
  }
  
  public void deleteFromCVS(String connectionString, String root, String destDir, String[] resources)
  {
    // The work directory is destDir, then the system name, then the client name.
    String dDir = destDir + File.separator + systemEnv.getName() + File.separator + getName();
    VersionControlDriver vcd = new VersionControlDriver("CVS");
    VCRequest req = new VCRequest();
    req.id = "reqid";
    for (int i = 0; i < resources.length; i++)
    {
      VCFileDescriptor descr = new VCFileDescriptor();
      descr.data = ".";
      descr.filename = resources[i];
      req.filelist.add(descr);
    }
    req.command = "delete";
    vcd.setWorkDir(dDir);
    vcd.setConnectionString(connectionString);
    try
    {
      vcd.execute(req);
    }
    catch (VersionControlException e)
    {
      Logger.getDefault().error(null, e);
    }
  } 

  public void tagCVS(String connectionString, String root, String destDir, String tag, String[] resources)
  {
    // The work directory is destDir plus the client name, while the descriptor filenames carry
    // root, system and client like a checkout, with the tag as each descriptor's data.
    String dDir = destDir + File.separator + getName();
    VersionControlDriver vcd = new VersionControlDriver("CVS");
    VCRequest req = new VCRequest();
    req.id = "reqid";
    for (int i = 0; i < resources.length; i++)
    {
      VCFileDescriptor descr = new VCFileDescriptor();
      descr.data = tag;
      if (root == null)
      {
        descr.filename = systemEnv.getName() + "/" + getName() + "/" + resources[i];
      }
      else
      {
        descr.filename = root + "/" + systemEnv.getName() + "/" + getName() + "/" + resources[i];
      }
      req.filelist.add(descr);
    }
    req.command = "tag";
    vcd.setWorkDir(dDir);
    vcd.setConnectionString(connectionString);
    try
    {
      vcd.execute(req);
    }
    catch (VersionControlException e)
    {
      Logger.getDefault().error(null, e);
    }
  } 
  
	///////////////////////////////////////////////////////////
	// PRIVATE METHODS & UTILITIES
	//////////////////////////////////////////////////////////
	private void initR3Connection() throws EnvironmentException
	{
		// An existing connection is kept, so login runs at most once until r3conn is reset.
		if (this.r3conn != null)
			return;
		
		SAPR3LoginInfo loginInfo = getLoginInfo();
		// Missing login info fails before the factory is asked for anything.
		if (loginInfo == null)	throw new EnvironmentException("Login info is empty");
		// using connection pool named as 'POOL_NAME' + host + client
		try
		{
			// For example, host "h1" and client "100" give the pool name "PAYROLL_CPh1100".
			String name = POOL_NAME + loginInfo.getHost() + loginInfo.getClient();
	  	String[][] properties = loginInfo.getAsArray();
	  	
	  	if (m_connectionFactory != null) {
		  	r3conn = m_connectionFactory.newR3ConnectionInstance(name);
		  	r3conn.login(properties);
		  	
		  	// update the user name in the login info with the one returned by the connection
		  	loginInfo.setUser((String)r3conn.getProperty("user"));
		  	// The updated user name is stored in memory only and reaches client.xml on the next
		  	// save.
		  	setLoginInfo(loginInfo);
		  	
	  	} else {
	  		throw new EnvironmentException("Connection Factory is invalid");
	  	}
		}
		catch (PayrollToolsException e)
		{
			// Cleared so the next call starts a new login instead of reusing a connection that
			// failed.
			r3conn = null;
			throw new EnvironmentException("Cannot connect to R/3", e);
		}
	}  
}
