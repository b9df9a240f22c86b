/*
 * Maps a file name to its versioned storage files. Each version is kept as work directory +
 * Base64-encoded name + '#' + number. The work directory is joined by plain concatenation, so it
 * must end with a separator.
 */
package com.sap.rnz.versioncontrol.file;

import com.sap.rnz.util.Base64;
import com.sap.rnz.versioncontrol.VCFileDescriptor;

import java.io.File;

public class VCFileUtil {

	public static final char FILENAME_DELIMITER = '#'; 

	/**
	 * Resolves the path of the given version, or of the latest when the version is blank, and
	 * stores that number in the descriptor.
	 */
	static String getFullName (String workdir, VCFileDescriptor descriptor) {
		String name = getStoredName (descriptor.filename);
		if (descriptor.version == null || descriptor.version.trim ().length () == 0)
			descriptor.version = Integer.toString (getLatestVersionNumber (workdir, name));
		return workdir + name + FILENAME_DELIMITER + descriptor.version;
	}

	static String getNextFullName (String workdir, VCFileDescriptor descriptor) {
		String name = getStoredName (descriptor.filename);
		descriptor.version = nextVersion (workdir, name);
		return workdir + name + FILENAME_DELIMITER + descriptor.version;
	}

	/** The name under which the versions of a file are kept in the folder. */
	static String getStoredName (String filename) {
		return Base64.encodeBytes (filename.getBytes ());
	}

	/**
	 * Returns the highest numeric suffix among matching files, or -1 when there are none or the
	 * directory cannot be listed. Suffixes that do not parse are skipped; for example, X#0, X#1,
	 * X#3 and X#a give 3.
	 */
	private static int getLatestVersionNumber (String workdir, String filename) {
		File dir = new File (workdir);
		String versions[] = dir.list (new VersionFileNameFilter (filename));
		int max = -1;
		if (versions == null)
			return max;
		for (int i = 0; i < versions.length; i++) {
			int idx = versions[i].lastIndexOf (FILENAME_DELIMITER);
			if (idx != -1) {
				String verStr = versions[i].substring (idx + 1);
				try {
					int ver = Integer.parseInt (verStr);
					if (ver > max)
						max = ver;
				}
				catch (Exception e) {
				}
			}
		}
		return max;
	}

	/**
	 * With X#3 as the highest version this yields "4"; with no versions it yields "0".
	 */
	private static String nextVersion (String workdir, String filename) {
		return Integer.toString (getLatestVersionNumber (workdir, filename) + 1);
	}

}
