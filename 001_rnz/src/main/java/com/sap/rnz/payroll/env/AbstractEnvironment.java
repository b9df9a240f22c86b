package com.sap.rnz.payroll.env;

import com.sap.rnz.util.Logger;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.TreeMap;

/**
 * Base class for FileSystem system objects
 * 
 */
public abstract class AbstractEnvironment implements IEnvironmentObject
{
	public final static String PREFERENCES_LOCATION = ".payrolldata";

	/**
	 * Name of the current object
	 */
	String name;

	/**
	 * Path to the current object
	 */
	String path;

	/**
	 * Relative Path to the current object from the parent object
	 */
	String relativePath;

	/**
	 * Storage for secondary objects or containers, that are related to the
	 * given object
	 */
	TreeMap storage;

	/**
	 * Properties filename
	 */
	String propFileName;

	/**
	 * Path to the configuration directory inside the object directory
	 */
	String pathToConfigurationDir;

	/**
	 * Alternate constructor
	 * 
	 * @param path
	 *            full path to the current object
	 * @param propFile
	 *            name of the file where all the configuration information is
	 *            stored - environment, parent sysm, etc
	 * 
	 * @see SystemEnvironment
	 */
	AbstractEnvironment(String path, String propFile)
	{
		this.path = path;
		this.propFileName = propFile;
		pathToConfigurationDir = path
				+ File.separator
				+ PREFERENCES_LOCATION;
		// Name is the text after the last separator, or the whole path if there is none. For
		// example, "/data/sys1" gives name "sys1", relativePath "/sys1" and configuration
		// directory "/data/sys1/.payrolldata".
		int index = path.lastIndexOf(File.separatorChar);
		name = (index != -1) ? path.substring(index + 1) : path;
		relativePath = File.separatorChar + name;
	}

	/**
	 * Constructor for the environment object
	 * 
	 * @param path
	 *            path to the object
	 * @param propFile
	 *            properties (e.g. configuration) filename
	 * @param bLoad
	 *            if set to true, load all the properties
	 * 
	 * @throws EnvironmentException
	 *             thrown if no object could be created
	 */
	AbstractEnvironment(String path, String propFile, boolean bLoad)
			throws EnvironmentException
	{
		// The two-argument constructor leaves storage null. This one guarantees it is non-null
		// afterwards, which get and put depend on.
		this(path, propFile);
		if (bLoad)
		{
			loadProperties();
		}
		// storage is still null here when loading was skipped or no configuration file exists, so
		// it starts as an empty map.
		if (storage == null)
		{
			storage = new TreeMap();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#getName()
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Load the stored properties from the configuration file, if present
	 */
	private void loadProperties()
	{
		if (isSAPSystemDir())
		{
			XMLDecoder decoder;
			try
			{
				Thread currentThread = Thread.currentThread();
				ClassLoader originalLoader = currentThread
						.getContextClassLoader();
				// XMLDecoder resolves classes through the thread context class loader. This loader
				// is swapped in so stored classes resolve the same way this class does, then
				// restored.
				ClassLoader classLoader = this.getClass().getClassLoader();
				currentThread.setContextClassLoader(classLoader);
				decoder = new XMLDecoder(new FileInputStream(
						pathToConfigurationDir + File.separator
								+ propFileName));
				// The configuration file must hold a TreeMap as its first object.
				storage = (TreeMap) decoder.readObject();
				decoder.close();
				currentThread.setContextClassLoader(originalLoader);
			}
			catch (java.io.FileNotFoundException e)
			{
				Logger.getDefault().error(null, e);
			}
		}
		else
		{
			// Leaving storage null makes the constructor replace it with an empty map.
			storage = null;
		}
	}

	/**
	 * Write all object information to disk
	 * 
	 */
	private void persistProperties()
	{
		try
		{
			// Creates the configuration directory on first save.
			new File(pathToConfigurationDir).mkdirs();
			Thread currentThread = Thread.currentThread();
			ClassLoader originalLoader = currentThread.getContextClassLoader();
			ClassLoader classLoader = this.getClass().getClassLoader();
			currentThread.setContextClassLoader(classLoader);
			XMLEncoder encoder = new XMLEncoder(new FileOutputStream(
					pathToConfigurationDir + File.separator + propFileName));
			// The whole map is written, so every value must be something XMLEncoder can write.
			encoder.writeObject(storage);
			encoder.close();
			currentThread.setContextClassLoader(originalLoader);
		}
		catch (java.io.FileNotFoundException e)
		{
			Logger.getDefault().error(null, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#save()
	 */
	public void save()
	{
		persistProperties();
	}

	/* (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#get(java.lang.String)
	 */
	public Object get(String key)
	{
		// Storage entries take precedence. A missing key, or a key mapped to null, falls back to a
		// serialized file of that name in the configuration directory.
		Object obj = storage.get(key);
		if (obj != null)
		{
			return obj;
		}
		return getObjectByPath(key);
	}

	/* (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#put(java.lang.String, java.lang.Object)
	 */
	public void put(String key, Object obj)
	{
		storage.put(key, obj);
	}

	/* (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#getObjectByPath(java.lang.String)
	 */
	public Object getObjectByPath(String name)
	{
		try
		{
			ObjectInputStream ois = new ObjectInputStream(
					new FileInputStream(pathToConfigurationDir + File.separator
							+ name));
			return ois.readObject();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
			Logger.getDefault().error(null, e);
		}
		catch (ClassNotFoundException e)
		{
			Logger.getDefault().error(null, e);
		}
		return null;
	}

	/**
	 * Check whether the given path exists
	 * 
	 * @return true if the path of the current object exists
	 */
	protected boolean isPathValid()
	{
		File checkFile = new File(path);
		if (checkFile.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Check wheather this directory is SAP Payroll System Directory. Then a
	 * special file describing directory contents would exists in this directory
	 * 
	 */
	protected boolean isSAPSystemDir()
	{
		// True only when the object path exists and its configuration file is present.
		if (isPathValid())
		{
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(pathToConfigurationDir + File.separator
					+ propFileName);
			if (file.exists())
			{
				return true;
			}
		}
		return false;
	}

	protected String[] getSubdirs() throws EnvironmentException
	{
		File file = new File(path);
		if (file == null || !file.isDirectory())
		{
			String message = "'" + 
			path +
			"' is not a valid directory";
			throw new EnvironmentException(message);
		}
		// Throws when the path is not an existing directory. File.list may still return null.
		String[] names = file.list(new IndexDirNameFilter());
		return names;
	}

	protected String[] getSubdirs(FilenameFilter filter)
			throws EnvironmentException
	{
		File file = new File(path);
		if (file == null || !file.isDirectory())
		{
			String message = "'" + 
			path +
			"' is not a valid directory";
			throw new EnvironmentException(message);
		}
		String[] names = file.list(new IndexDirNameFilter(filter));
		return names;
	}

	protected String[] getFiles(FilenameFilter filter)
			throws EnvironmentException
	{
		return getFiles(path, filter);
	}

	protected String[] getFiles(String dirPath, FilenameFilter filter)
			throws EnvironmentException
	{
		File file = new File(dirPath);
		if (file == null || !file.isDirectory())
		{
			String message = "'" + 
			dirPath +
			"' is not a valid directory";
			throw new EnvironmentException(message);
		}
		String[] names = file.list(new IndexFileNameFilter(filter));
		return names;
	}

	/* (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#getFullPath()
	 */
	public String getFullPath()
	{
		return path;
	}

	/* (non-Javadoc)
	 * @see com.sap.rnz.payroll.env.IEnvironmentObject#getRelativePath()
	 */
	public String getRelativePath()
	{
		return relativePath;
	}

}
