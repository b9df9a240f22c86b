/*
 * Runs a command-line extraction that logs on to an R/3 system, reads payroll operations,
 * configuration and rule code, and writes generated config and Java output under a per-system,
 * dated directory. parseCommandLine turns each "-name" argument into a numeric code through
 * handleCmdLineOption and stores the values in instance fields, and doProcess reads those fields,
 * so parsing has to run first. doProcess handles the "99" and "*" country codes before any other
 * country: "*" is dumped first, "99" is merged with it, and each later country is merged with
 * "99". Progress goes to registered listeners as (step, total) pairs. main builds the shared
 * instance, routes log output to the console, and on any exception logs it and prints the usage
 * text.
 */
package com.sap.rnz.payroll.code;

import com.sap.mw.jco.JCO;
import com.sap.rnz.payroll.access.R3Connection;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.ConversionEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.SAPR3LoginInfo;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.util.Enumerations;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the parsed settings as mutable instance state that doProcess both reads and rewrites, so
 * one instance serves one run.
 */
public class Main
{
	/**
	 * Option names are matched without case after the leading dash is removed, so "-R3HOST" and
	 * "-r3host" both select the host.
	 */
	private static final String PARAM_CLIENT          = "client";
	private static final String PARAM_USER            = "user";
	private static final String PARAM_PASSWORD        = "password";
	private static final String PARAM_ASHOST          = "r3host";
	private static final String PARAM_SYSNUMBER       = "r3sysnumber";
	private static final String PARAM_COUNTRY         = "country";
	private static final String PARAM_LANGUAGE        = "language";
	private static final String PARAM_SRCDIR          = "sourcedir";
	private static final String PARAM_HELPDIR         = "helpdir";
	private static final String PARAM_SHEMA			  = "schema";
	private static final String PARAM_GENERATEHELP    = "generatehelp";
	private static final String PARAM_FIXCONFIG       = "fixconfig";
	private static final String PARAM_SHOWALLERRORS   = "showallerrors";
	private static final String PARAM_HELP            = "help";
	private static final String PARAM_ALLCOUNTRIES    = "allcountries";
	private static final String PARAM_REUSEXML        = "reusexml";
	private static final String PARAM_LOGLEVEL        = "loglevel";
	private static final String PARAM_EXTRACTCONFIGCODE = "extractconfigcode";
	private static final String PARAM_NOCLEAROUTPUT   = "noclearoutput";
	private static final String PARAM_CHARSET         = "charset";
	private static final String PARAM_RULE            = "rule";
	/**
	 * Giving this option makes doProcess pass false as the last Country constructor argument.
	 */
	private static final String PARAM_TIMEMANAGEMENT  = "notimemanagement";
	
	private static final String PARAM_DATEGRANULARITY  = "dategranularity";


	/**
	 * Codes from 0 up to CLO_SWITCH take the next argument as their value, while codes of
	 * CLO_SWITCH and above are flags. CLO_UNDEFINED (-1) marks an unknown option, which reaches
	 * the default branch of the switch and throws.
	 */
	private static final int CLO_UNDEFINED         = -1;
	private static final int CLO_CLIENT            = 0;    
	private static final int CLO_USER              = 1;    
	private static final int CLO_PASSWORD          = 2;
	private static final int CLO_ASHOST            = 3;
	private static final int CLO_SYSNUMBER         = 4;
	private static final int CLO_COUNTRY           = 5;
	private static final int CLO_LANGUAGE          = 6;
	private static final int CLO_SOURCEDIR         = 7;
	private static final int CLO_HELPDIR           = 9; 
	private static final int CLO_FIX_CONFIG        = 10;
	private static final int CLO_LOG_LEVEL         = 11;
	private static final int CLO_CHARSET			   = 12;
	private static final int CLO_DATE_GRANULARITY = 13;
    
	private static final int CLO_GENERATE_HELP     = 1000; 
	private static final int CLO_HELP              = 1001;
	private static final int CLO_SHOW_ALL_ERRORS   = 1002;
	private static final int CLO_RULE              = 1003;
	private static final int CLO_SCHEMA			   = 1004;
	private static final int CLO_ALLCOUNTRIES      = 1006; 
	private static final int CLO_REUSEXML          = 1007;
	private static final int CLO_EXTRACT_CONFIG_CODE = 1008;
	private static final int CLO_NO_CLEAR_OUTPUT   = 1009;
	private static final int CLO_NO_TIMEMANAGEMENT = 1010;

	

	
	private static final int CLO_OPTION = 0x0000;
	/**
	 * Boundary used by parseCommandLine: codes below it consume a value, and codes at or above it
	 * do not.
	 */
	private static final int CLO_SWITCH = 1000;
	
    
	/**
	 * These defaults apply when the matching option is not given on the command line.
	 */
	private String client       = "000";
	private String user         = "sap*";
	private String password     = "sql";
	private String host       = "10.48.69.34";
	private String sysnumber     = "00";
	private String language     = "EN";
	/**
	 * doProcess replaces this with the per-run output path and keeps the value given here in
	 * sourceRoot.
	 */
	private String sourceDir   = "."+File.separator; // current dir
	/**
	 * When still null at run time, doProcess derives it as sourceRoot/subDir/help.
	 */
	private String helpDir   = null; 
	private boolean clearOutputDir = true;
	private Enumerations.DateGranularityEnum dateGranularity = Enumerations.DateGranularityEnum.DAYS;

	
	/**
	 * A TreeSet, so countries are processed in sorted order and repeated -country values collapse
	 * into one entry. Names are stored in upper case.
	 */
	private Set<String> countrySet = new TreeSet<String>(); 
	/**
	 * doProcess only supports the case where both rule and schema sets are empty. Any -rule or
	 * -schema value makes it throw IllegalArgumentException after setup.
	 */
	private Set<String> ruleSet = new HashSet<String>();
	private Set<String> schemaSet = new HashSet<String>();
	
	private boolean generateHelp = false;
	private boolean help         = false;
	
	/**
	 * When set, the country list comes from R/3 and any -country values are not iterated.
	 */
	private boolean allcountires = false;
	
    /**
     * Static, so other classes can read it through isShowAllErrors without holding the instance.
     */
    private static boolean showAllErrors = false;
	private static boolean fixPayrollConfig = true;    
	
	private boolean reusexml     = false;
	private boolean notimemanagement  = false;
	
		
	/**
	 * Set by main to the instance it runs.
	 */
	public static Main global = null;
	
	private R3Connection r3conn = null;
	private R3Functions r3functions = null;
	
	/**
	 * Keeps the base directory given by the user before doProcess appends the system and client
	 * parts.
	 */
	private String sourceRoot = null;
	
	/**
	 * Stays null until doProcess loads it.
	 */
	private ClientEnvironment cle=null;
	
	/**
	 * Null when no listener has been added. Otherwise the array is replaced by a resized copy on
	 * each add or remove.
	 */
	IProgressListener [] listeners = null;
	
	/**
	 * These patterns format the date part of the output subdirectory: year, month and day for
	 * DAYS, and the same followed by an underscore and a two-digit hour for HOURS.
	 */
	public static SimpleDateFormat DaysGranularityFormat  = new SimpleDateFormat("yyyyMMdd"); 
	public static SimpleDateFormat HoursGranularityFormat  = new SimpleDateFormat("yyyyMMdd_HH");
	
	
	public static boolean isShowAllErrors()
	{
		return showAllErrors;
	}
	
	public ClientEnvironment getClientEnvironment()
	{
		return cle;
	}
	
	public boolean getHelp()
	{
	    return help;
	}
	
	
	
	
	
	
	/**
	 * Compares the option name, with its dash already removed, against each PARAM_ constant
	 * without case and returns the matching CLO_ code, or CLO_UNDEFINED when none match.
	 */
	private int handleCmdLineOption(String opt)
	{
		if (opt.equalsIgnoreCase(PARAM_CLIENT))
			return CLO_CLIENT;
		else if (opt.equalsIgnoreCase(PARAM_USER))
			return CLO_USER;
		else if (opt.equalsIgnoreCase(PARAM_PASSWORD))
			return CLO_PASSWORD;
		else if (opt.equalsIgnoreCase(PARAM_ASHOST))
			return CLO_ASHOST;
		else if (opt.equalsIgnoreCase(PARAM_SYSNUMBER))
			return CLO_SYSNUMBER;
		else if (opt.equalsIgnoreCase(PARAM_COUNTRY))
			return CLO_COUNTRY;
		else if (opt.equalsIgnoreCase(PARAM_LANGUAGE))
			return CLO_LANGUAGE;
		else if (opt.equalsIgnoreCase(PARAM_SRCDIR))
			return CLO_SOURCEDIR;
		else if (opt.equalsIgnoreCase(PARAM_HELPDIR))
			return CLO_HELPDIR;
		
		else if (opt.equalsIgnoreCase(PARAM_SHEMA))
			return CLO_SCHEMA;
		
		else if (opt.equalsIgnoreCase(PARAM_GENERATEHELP))
			return CLO_GENERATE_HELP;
		
		else if (opt.equalsIgnoreCase(PARAM_SHOWALLERRORS))
			return CLO_SHOW_ALL_ERRORS;
		
		else if (opt.equalsIgnoreCase(PARAM_HELP))
		    return CLO_HELP;
		
		else if (opt.equalsIgnoreCase(PARAM_ALLCOUNTRIES))
		    return CLO_ALLCOUNTRIES;
		
		else if (opt.equalsIgnoreCase(PARAM_REUSEXML))
			return CLO_REUSEXML;
		else if (opt.equalsIgnoreCase(PARAM_FIXCONFIG))
		    return CLO_FIX_CONFIG;
		else if (opt.equalsIgnoreCase(PARAM_LOGLEVEL))
		    return CLO_LOG_LEVEL;

		else if (opt.equalsIgnoreCase(PARAM_EXTRACTCONFIGCODE))
		    return CLO_EXTRACT_CONFIG_CODE;
		  
		else if (opt.equalsIgnoreCase(PARAM_NOCLEAROUTPUT))
		    return CLO_NO_CLEAR_OUTPUT;
		else if (opt.equalsIgnoreCase(PARAM_CHARSET))
		      return CLO_CHARSET;
		else if (opt.equalsIgnoreCase(PARAM_RULE))
			return CLO_RULE;
	    else if (opt.equalsIgnoreCase(PARAM_TIMEMANAGEMENT))
	        return CLO_NO_TIMEMANAGEMENT;
		else if (opt.equalsIgnoreCase(PARAM_DATEGRANULARITY))
	        return CLO_DATE_GRANULARITY;
		
		
		return CLO_UNDEFINED;
	}
	
	/**
	 * The index advances inside the loop, once for the option and once more for its value, so
	 * "-client 100 -allcountries" sets client to "100" and then the flag. An argument that does
	 * not start with '-' keeps CLO_UNDEFINED and throws. Repeated scalar options keep the last
	 * value, while country, rule and schema values accumulate.
	 */
	public void parseCommandLine(String[] args) throws CodeGeneratorException
	{
		int l = args.length;
		for (int i=0; i<l;)
		{
			int option = CLO_UNDEFINED;
			String param = args[i++];
			String addParam = null;
			
			if (param.charAt(0) == '-')
			{
				option = handleCmdLineOption(param.substring(1));
			}
			
			// The >= 0 test excludes CLO_UNDEFINED, so an unknown option does not swallow the
			// following argument before the default branch rejects it.
			if (option >= 0 && option < CLO_SWITCH)
			{
				// A value-taking option in last position has nothing to consume, so parsing stops
				// with a CodeGeneratorException.
				if (i<l)
				{
					addParam = args[i++];
				}
				else
				{
					throw new CodeGeneratorException("Command line error: option '"+param+"' should be followed by additional parameter.");
				}			
			}
			switch(option)
			{
				case CLO_CLIENT: // client
				{
					client = addParam;
					break;
				}
				case CLO_USER: // user (sap*)
				{
					user = addParam;
					break;
				}
				case CLO_PASSWORD: // r/3 password
				{
					password = addParam;
					break;
				}
				case CLO_ASHOST: // r/3 host
				{
					host = addParam;
					break;
				}
				case CLO_SYSNUMBER: // r/3 system number
				{
					sysnumber = addParam;
					break;
				}
				case CLO_COUNTRY: // a country (US, DE, BR)
				{
					// Upper-casing makes "us" and "US" the same set entry.
					countrySet.add(addParam.toUpperCase());
					break;
				}
				case CLO_LANGUAGE: // EN, DE
				{
					language = addParam.toUpperCase();
					break;
				}
				case 7: // source directory
				{
					sourceDir = addParam;
					break;
				}
				case CLO_HELPDIR: // help directory
				{
				    helpDir = addParam;
				    break;
				}
				case CLO_GENERATE_HELP:
				{
					generateHelp = true;
					break;
				}
				case CLO_HELP:
				{
				    help = true;
				    break;
				}
				case CLO_SHOW_ALL_ERRORS:
				{
					showAllErrors = true;
					break;
				}
				case CLO_RULE:
				{
					ruleSet.add(addParam.toUpperCase());
					break;
				}
				case CLO_SCHEMA:
				{
					schemaSet.add(addParam.toUpperCase());
					break;
				}
				
				case CLO_ALLCOUNTRIES:
				{
				    allcountires = true;
				    break;
				}
				case CLO_REUSEXML:
				{
					reusexml = true;
					break;
				}
				case CLO_LOG_LEVEL:
				{
				    // The value must be an integer. A non-numeric value throws
				    // NumberFormatException out of parseCommandLine, which main reports like any
				    // other failure.
				    Logger.getDefault().setSeverity(Integer.parseInt(addParam));
				    break;
				}
				case CLO_EXTRACT_CONFIG_CODE:
				{
				    // Sets a static field on SchemaModel, so the setting applies to every later
				    // use in this JVM, not only this instance.
				    SchemaModel.EXTRAT_CONFIG_CODE = true;
				    break;
				}
				case CLO_NO_CLEAR_OUTPUT:
				{
				    clearOutputDir = false;
				    break;
				}
				case CLO_CHARSET:
				{
					// Util.CHARSET is static and is read again by doProcess to add a suffix to the
					// output directory.
					Util.CHARSET = addParam;
				    break;
				}
				case CLO_NO_TIMEMANAGEMENT:
				{
				    notimemanagement=true;
				    break;
				}
				case CLO_DATE_GRANULARITY:
				{
					// Only "hours", compared without case, selects HOURS. Every other value
					// silently selects DAYS.
					dateGranularity = addParam.equalsIgnoreCase("hours")?Enumerations.DateGranularityEnum.HOURS:Enumerations.DateGranularityEnum.DAYS;
				    break;
				}
				default:
					throw new CodeGeneratorException("Invalid parameter : '"+param+"'");
			}
		}
	}
	


	/**
	 * Builds the key/value pairs that R3Connection.login expects from the current fields, names
	 * the connection from host plus client, and binds R3Functions to it in the logon language.
	 */
	private void connectToR3() throws Exception
	{
		String[][] login_params = {
			{"client", client},
			{"user",user},
			{"passwd",password},
			{"lang",language},
			{"ashost",host},
			{"sysnr",sysnumber}
		};
	
		r3conn = new R3Connection("PAYROLL_CP"+host+client);
		r3conn.login(login_params);
		r3functions= new R3Functions(r3conn, language);
	}
	
	/**
	 * Copies the existing entries into an array one slot longer and puts l in the last slot, so
	 * listeners are notified in registration order. Adding the same listener twice registers it
	 * twice.
	 */
	public void addProgressListener(IProgressListener l)
	{
		if (listeners!=null)
		{
			IProgressListener [] newListeners = new IProgressListener[listeners.length+1];
			
			for (int i = 0; i<listeners.length; i++)
			{
				newListeners[i] = listeners[i];
			}
			listeners = newListeners;
		}
		else
		{
			listeners = new IProgressListener[1];
		}
		listeners[listeners.length-1] = l;
	}
	
	
	/**
	 * With more than one entry, the first pass counts the entries not identical (==) to l and the
	 * second copies them, so every occurrence of l is removed. Removing all of them leaves an
	 * empty array, which notifyListeners handles like null.
	 */
	public void removeProgressListener(IProgressListener l)
	{
		if (listeners!=null && listeners.length>1)
		{
			int c = 0;
			for (int i = 0; i<listeners.length; i++)
			{
				if (listeners[i]!=l)
				{
					c++;
				}
			}
			IProgressListener [] newListeners = new IProgressListener[c];
			c=0;
			for (int i = 0; i<listeners.length; i++)
			{
				if (listeners[i]!=l)
				{
					newListeners[c] = listeners[i];
					c++;
				}
			}
			listeners = newListeners;
		}
		else
		{
			listeners = null;
		}
	}
	
	/**
	 * Passes the step number and the planned total unchanged to each listener in array order.
	 */
	private void notifyListeners(int step, int overall)
	{
		if (listeners==null) return;
		
		for (int i=0; i<listeners.length; i++)
		{
			listeners[i].notify(step, overall);
		}
	}
	
	/**
	 * Opens its own connection from the parsed login fields.
	 */
	public void doProcess() throws Exception
	{
	    this.doProcess(null);
	}
	
	/**
	 * Uses the given connection if one is supplied, otherwise logs on. The planned total is the
	 * number of countries plus 2 for the common and international passes, so 3 countries give a
	 * total of 5. Step 0 is reported at the start, steps 1 and 2 after the common and
	 * international dumps, and then one step per processed country.
	 */
	public void doProcess(R3Connection conn) throws Exception
	{
		Logger.getDefault().log(ILogger.Severity.DEBUG, "Connecting to R/3...");
		
		if (conn==null)
			connectToR3();
		else
		{
			r3conn = conn;
			r3functions= new R3Functions(r3conn, language);
		}
			
		Iterator it;
		int nsteps = 0;
		int curstep = 0;
		
		if (allcountires)
		{
			it = r3functions.getCountryList().iterator();
			nsteps = r3functions.getCountryList().size()+2;	
		}
		else
		{
			it = countrySet.iterator();
			nsteps = countrySet.size()+2;
		}
		
		notifyListeners(curstep++, nsteps);
		
		JCO.Client r3client = r3conn.getClient();
		
		Logger.getDefault().log(ILogger.Severity.DEBUG, "Connected to "+r3client.getAttributes().getSystemID() +":"+r3client.getAttributes().getClient());
		
		// For a system ID "ABC" and client "100", output goes to sourceDir/abc.<date>/100, so each
		// system and date or hour gets its own tree.
		String subDir = r3client.getAttributes().getSystemID().toLowerCase()+"."+(
				dateGranularity==Enumerations.DateGranularityEnum.HOURS?HoursGranularityFormat.format(new Date()):DaysGranularityFormat.format(new Date()));
		
		sourceRoot = sourceDir;
		
		sourceDir = sourceDir + File.separator + subDir+File.separator+client;
		
		if (helpDir==null) helpDir =  sourceRoot + File.separator + subDir+File.separator+"help";
		
		// The client is only needed for its attributes and is released before any extraction work
		// starts.
		JCO.releaseClient(r3client);
		
		try
		{
			// Loads the environment stored for the output directory and saves the login details
			// into it. The password is set on loginInfo only after save() has returned.
			cle = PayrollEnvironment.getClientEnvironment(sourceDir);
		
			//
			// Create Client Environment
			//
			SAPR3LoginInfo loginInfo = new SAPR3LoginInfo();
			loginInfo.setClient(client);
			loginInfo.setHost(host);
			loginInfo.setLang(language);
			loginInfo.setSysnumber(sysnumber);
			loginInfo.setUser(user);
			cle.setLoginInfo(loginInfo);
			cle.setLanguage(language);
			cle.setDateGranularity(dateGranularity);
			cle.save();
			loginInfo.setPassword(password);
		}
		catch(Throwable t)
		{
			// Any failure while preparing the environment is logged and then rethrown wrapped,
			// which ends doProcess.
			Logger.getDefault().log(ILogger.Severity.ERROR,t);
			throw new RuntimeException("Error creating ClientEnvironment", t);
		}
		//
		// Client Environment Ready
		//
		
		cle.checkAuthority(1);

		// The normalized charset name is appended to the last path component with no separator, so
		// ".../100" becomes ".../100" followed by that name.
		if (Util.CHARSET!=null)
		{
			sourceDir = sourceDir + Util.normalizeJavaName(Util.CHARSET);
		}
		
		(new File(sourceDir)).mkdirs();
	
		Logger.getDefault().log(ILogger.Severity.DEBUG, "Loading operations information");
		
		// Operation definitions are read from R/3 in the logon language and written to
		// operations.img. This comes after mkdirs, which creates the target directory.
		OpParser parser = new OpParser(r3conn);
		
		parser.loadFromR3(language);	
		
		parser.saveToFile(sourceDir+File.separator+"operations"+".img");
	
		// The help cache is set up before any Country object is built.
		HelpCache.init(helpDir , generateHelp);
		
		if (ruleSet.isEmpty() && schemaSet.isEmpty())
		{
			ConversionEnvironment ce = new ConversionEnvironment(parser, sourceDir);
			
			// The "*" and "99" Country objects share the parser, environment and
			// ConversionEnvironment, and ce.init runs only after both exist.
			Country m_country_all = new Country(r3functions, cle, parser, ce, "*", language, sourceDir, reusexml, fixPayrollConfig, clearOutputDir, !notimemanagement);
			Country m_country_international = new Country(r3functions, cle, parser, ce, "99", language, sourceDir, reusexml, fixPayrollConfig, clearOutputDir, !notimemanagement);

			ce.init();
			
			Logger.getDefault().log(ILogger.Severity.DEBUG, "Processing international config");
			// The international config is read before the common one, but the common one is dumped
			// first because mergeConfig below needs it.
			m_country_international.readConfig();
			m_country_international.readCode();
			
			Logger.getDefault().log(ILogger.Severity.DEBUG, "Processing common config");
			m_country_all.readConfig();
			m_country_all.readCode();
			
			Logger.getDefault().log(ILogger.Severity.DEBUG, "Dumping common code");
			
			m_country_all.dumpConfig();
			m_country_all.dumpJava();
			
			/*
			 * Export symbolic accounts...
			 */
			SymbolicAccounts symbs = new SymbolicAccounts(m_country_all);
			// Symbolic accounts derived from the common country are written to a src.code folder
			// under its output path.
			symbs.toJavaFiles(m_country_all.getOutputPath()+File.separator+"src.code");
			
			notifyListeners(curstep++, nsteps);
			
			Logger.getDefault().log(ILogger.Severity.DEBUG, "Dumping international code");
			// The international country is merged with the common one, and each later country is
			// merged with the international one, so each country ends up with both layers.
			m_country_international.mergeConfig(m_country_all);
			m_country_international.dumpConfig();
			m_country_international.dumpJava();
			
			notifyListeners(curstep++, nsteps);
						
			m_country_international.createProjectEnvironment();
			
			// Iterates either the R/3 country list or countrySet, as chosen above. "*" and "99"
			// are skipped because they were already handled.
			while(it.hasNext())
			{
				String name = (String) it.next();
				
				
				if (!name.equalsIgnoreCase("*") && !name.equalsIgnoreCase("99"))
				{
					Logger.getDefault().log(ILogger.Severity.DEBUG, "Processing "+name);
					try
					{
						// An unknown name is logged and skipped before any progress step is
						// reported for it.
						if (!r3functions.isValidCountryName(name))
						{
							Logger.getDefault().log(ILogger.Severity.WARNING, "Non-existing country name - "+name);
							continue;
						}
							
						
						Country country = new Country(r3functions, cle, parser, ce, name, language, sourceDir, reusexml, fixPayrollConfig, clearOutputDir, !notimemanagement);
					
						country.readConfig();
					
						country.readCode();
					
					
						country.mergeConfig(m_country_international);
						country.dumpConfig();
					
						country.dumpJava();
					
						country.createProjectEnvironment();
					}
					catch(java.lang.Exception e)
					{
						// A failure in one country is logged as a warning so the remaining
						// countries still run, and its progress step is still reported.
						Logger.getDefault().log(ILogger.Severity.WARNING, "Failed to process the country", e);
					}
					notifyListeners(curstep++, nsteps);
				}
			}		
		}
		else
		{
			throw new IllegalArgumentException("Not implemented");			
			
		}
		Logger.getDefault().log(ILogger.Severity.DEBUG, "Disconnecting from R/3...");	
	
	    		
	}
	




	
	/**
	 * Writes the usage text at CONFIG severity, so it only appears through listeners attached to
	 * the default logger, such as console.
	 */
	private static void displayHelp()
	{
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "Command line parameters: ");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -sysname  \t\t\t\t\tName of the system (rvc)");
 	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_CLIENT+" {r3client} \t\tR/3 Client (default: 000)");
 	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_USER+" {r3user}  \t\t\tUser name (default: sap*)");
 	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_PASSWORD+" {r3password}  \tLogin password(default: sql)");
 	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_ASHOST+" \t\t\t\t\tR/3 Host (default: 10.48.69.88)");
 	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_SYSNUMBER+" {r3sysnumber}  \tSystem number (default: 00)");
 	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_COUNTRY+" {r3country}  \t\tCountry: US, DE, BR (default: US)");
 	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_LANGUAGE+" {r3language}  \tLanguage: EN, DE (default: EN)");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_SRCDIR+" {r3sourcedir}  \tDir where generated source stored (default: local dir)");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_HELPDIR+" {helpccachedir}  \tDir where cahced help stored (default: local dir)");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_RULE+"\t{rule} \t\t\t\tRule name to regenerate, e.g. U010");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_GENERATEHELP+"  \t\t\tRefreshes help cache (default: false)");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -convertcode\t\t\t\tConverts rule code into java syntax");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_CHARSET+"\t\t\t\t\tCharset for output files, e.g. utf-16");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_EXTRACTCONFIGCODE+" \t\tDivides schema code into configuration and execution parts");
	  
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_SHOWALLERRORS+"  \t\t\tShows all exceptions: even help fetching failures (default: false)");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_ALLCOUNTRIES+"  \t\t\tExtracts all countries");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_TIMEMANAGEMENT+"\t\t\tDo not extract time management");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_REUSEXML+"  \t\t\t\tAttempts to reuse generated XML (default: false)");
	  Logger.getDefault().log(ILogger.Severity.CONFIG, "  -"+PARAM_HELP+"  \t\t\t\t\tDisplays this screen ignoriong all other parameters");
	}
	
	/**
	 * Prints each message to standard output and any attached exception's stack trace to standard
	 * error.
	 */
	private static final ILogger.IListener console = new ILogger.IListener()
	{
		public void onEntry(ILogger.IEntry entry)
		{
			if (entry.getMessage() != null)
				System.out.println(entry.getMessage());
			Throwable t = entry.getException();
			if (t != null)
				t.printStackTrace();
		}};
	
	/**
	 * Severity is set to ALL before parsing, so a -loglevel option can still lower it. With -help
	 * the program exits with status 0 before connecting. Any exception is logged and followed by
	 * the usage text, without an explicit exit status.
	 */
	public static void main(String[] args)
	{
		global = new Main();
		Logger.getDefault().setSeverity(ILogger.Severity.ALL);
		Logger.getDefault().addListener(console);
	
		try
		{
			global.parseCommandLine(args);
			
			if (global.help)
			{
			    Main.displayHelp();
			    System.exit(0);
			}
			
			global.doProcess();			
		}
		catch(Exception ex)
		{
		    Logger.getDefault().log(ILogger.Severity.ERROR, "Failed to process the country", ex);
		    Main.displayHelp();
		}
		
	}

}
