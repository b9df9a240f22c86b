/*
 * Accepts only the files that hold a version of one stored name.
 */
package com.sap.rnz.versioncontrol.file;

import java.io.File;
import java.io.FilenameFilter;

public class VersionFileNameFilter implements FilenameFilter {
	private String nameToMatch = null;

	public VersionFileNameFilter (String name) {
		nameToMatch = name.trim ();
	}

	public boolean accept (File f, String name) {
		// Appending '#' keeps the name X from matching XY#1. The directory argument is ignored.
		return name.startsWith (nameToMatch + VCFileUtil.FILENAME_DELIMITER);
	}
}
