package com.sap.rnz.payroll.env;

import java.io.File;
import java.io.FilenameFilter;

/**
  * This is a Filename filter used to find only files (not directories) with certain names.
  * The names are relative to some base directory provided to this filter.
  */
class IndexFileNameFilter implements FilenameFilter
{
	/**
	 * This is a filter that is applied to children files of the directory.
	 * The resul of application of this filter is considered to be the result
	 * of application of this filter.
	 */
	FilenameFilter innerFilter = null;

	/**
	 * Initializes an instance of filter.
	 */
	public IndexFileNameFilter() {}
	
	/**
	 * Initializes an instance of filter given inner filter.
	 * @param inner inner filter
	 */
	public IndexFileNameFilter(FilenameFilter inner)
	{
		innerFilter = inner;
	}
	
	/**
	 * Inherited javadoc
	 */
	public boolean accept(File file, String name)
	{
		File candidate = new File(
			file.getAbsolutePath() + File.separator + 
			name
			);
		if (candidate.exists())
		{
			if (!candidate.isDirectory())
			{
				if (innerFilter != null)
				{
					return innerFilter.accept(file, name);
				}
				return true;
			}
		}
		return false;
	}

}
