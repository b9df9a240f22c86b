package com.sap.rnz.payroll.env;

import com.sap.rnz.payroll.access.R3ConnectionFactory;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.util.Hashtable;

/**
 * Represents access to the environments, system clients and resources.
 * There is a hierarchical structure of environments:
 *  System
 *    |->Client
 *    |  |->Project
 *    |     |->Resource
 *    |     |     |
 *    |     |	 |->Country
 *    |     |->Resource
 *    |     |     |
 *    |     |	 |->Country
 *    |     |     |	 |
 *    |     |     |   |->Scheme
 *    |->Client
 */
 
 
public final class PayrollEnvironment {
	
	/**
	 * This is the location of the user's preferences.
	 */
	private static final String PREFERENCES_LOCATION = ".payrolldata";		
	
	/**
	 * cache of system environments
	 */
	private static Hashtable systemCache = new Hashtable();

		
	/**
	 * Useless private constructor.
	 */
	private PayrollEnvironment() {}
	
	/**
	 * Gets system environment given path.
	 * @param path
	 * @return system environemnt
	 */
	public static SystemEnvironment getSystemEnvironment(String path) {
		try {
			SystemEnvironment se = (SystemEnvironment)systemCache.get(path);
			if (se == null) {
				se = new SystemEnvironment(path);
				systemCache.put(path,se);
				}
			return se;
		}
		catch (EnvironmentException e) {
			try {
				SystemEnvironment se = new SystemEnvironment(path);
				systemCache.put(path,se);
				return se;
			}
			catch (EnvironmentException e1) {
				Logger.getDefault().error(null,e1);
			}
		}
		return null;
	}
	

	/**
	 * Gets clinet environment given path.
	 * @param clientPath
	 * @return client environemnt
	 */
	public static ClientEnvironment getClientEnvironment(String clientPath)
	{
		String path = clientPath;
		String systemEnvPath = null;
		String clientName = null;
	
		// Find last /
		int indexOfSeparator = path.lastIndexOf(File.separator);
		while (indexOfSeparator == path.length() - 1)
		{
			path = path.substring(0,indexOfSeparator);
			indexOfSeparator = path.lastIndexOf(File.separator);
		}
		clientName = path.substring(indexOfSeparator+1);
		systemEnvPath = path.substring(0,indexOfSeparator);
		SystemEnvironment se = getSystemEnvironment(systemEnvPath);
		
		if (se != null) return se.getClientEnvironment(clientName);
		
		return null;
	}
	
	/**
	 * Gets project environment given path.
	 * @param projectPath
	 * @return project environemnt
	 */
	public static ProjectEnvironment getProjectEnvironment(String projectPath)
	{
		String path = projectPath;
		File projectFile = new File(projectPath);
		if ( projectFile == null || !projectFile.exists()  || !projectFile.isDirectory()) return null;
		
		String systemEnvPath = null;
		String clientName = null;
		String projectName = null;
	
		// Find last /
		int indexOfSeparator = path.lastIndexOf(File.separator);
		while (indexOfSeparator == path.length() - 1)
		{
			path = path.substring(0,indexOfSeparator);
			indexOfSeparator = path.lastIndexOf(File.separator);
		}
		projectName = path.substring(indexOfSeparator+1);
		systemEnvPath = path.substring(0,indexOfSeparator);
		indexOfSeparator = systemEnvPath.lastIndexOf(File.separator);
		clientName = systemEnvPath.substring(indexOfSeparator+1);
		systemEnvPath = systemEnvPath.substring(0,indexOfSeparator);
		SystemEnvironment se = getSystemEnvironment(systemEnvPath);
		if ( se == null ) return null;
		ClientEnvironment ce = se.getClientEnvironment(clientName);
		if ( ce == null ) return null;
		ProjectEnvironment pe = ce.getProjectEnvironment(projectName);
		
		return pe;
	}
	
	/**
	 * Gets resource environment given projec and the resource path.
	 * @param pe project environment
	 * @param resourcePath resource path
	 * @return resource environment
	 */
	public static ResourceEnvironment getResourceEnvironment(ProjectEnvironment pe, String resourcePath)
	{
		return pe.getResourceEnvironment(resourcePath);
	}
	
	/**
	 * Sets the R/3 connection factory.
	 * @param factory
	 */
	public static void setR3ConnectionFactory(R3ConnectionFactory factory)
	{
		ClientEnvironment.setR3ConnectionFactory(factory);
	}
	
}
