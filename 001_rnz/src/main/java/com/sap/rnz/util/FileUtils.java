package com.sap.rnz.util;

import java.io.File;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils
{
	/**
	 * Deletes the folder with everything in it (a file: just the file).
	 * Symbolic links are removed, not followed. Nothing happens if it does not
	 * exist; what cannot be deleted stays.
	 */
	public static void deleteDir(File dir)
	{
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath()))
		{
			File[] children = dir.listFiles();
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
					deleteDir(children[i]);
			}
		}
		dir.delete();
	}
}
