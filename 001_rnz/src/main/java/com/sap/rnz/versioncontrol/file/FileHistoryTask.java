/*
 * Lists the stored versions of each requested file. It scans the work directory for names built
 * from the stored name, '#' and a version, and adds one descriptor per match with the original
 * file name and that version; data stays unset.
 */
package com.sap.rnz.versioncontrol.file;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.File;

public class FileHistoryTask extends AbstractTask {

	public VCResponse execute (VCRequest request) throws VersionControlException {
		VCResponse response = new VCResponse();

		File dir = new File (driver.getWorkDir ());

		for (int i = 0; i < request.filelist.size(); i++) {
			VCFileDescriptor descriptor = (VCFileDescriptor)request.filelist.elementAt(i);

			String[] allVersions = dir.list (new VersionFileNameFilter (VCFileUtil.getStoredName (descriptor.filename)));
			// File.list returns null when the work directory cannot be listed, and the file then
			// adds no entries.
			if (allVersions == null)
				continue;
			for (int j = 0; j < allVersions.length; j++) {
				// The version is the text after the last '#', so "X#12" gives "12". It is not
				// checked to be numeric, and entries come in the order File.list returns them.
				int idx = allVersions[j].lastIndexOf (VCFileUtil.FILENAME_DELIMITER);
				String version = allVersions [j].substring (idx + 1);
				VCFileDescriptor vcfd = new VCFileDescriptor ();
				vcfd.filename = descriptor.filename;
				vcfd.version = version;
				response.filelist.add (vcfd);
			}
		}

		return response;
	}

}
