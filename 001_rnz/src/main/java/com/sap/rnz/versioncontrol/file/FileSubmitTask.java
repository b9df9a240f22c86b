/*
 * Stores each request file's data as a new version in the work directory. VCFileUtil picks the
 * next version number, and the content is written with the platform default charset. The
 * descriptor comes back with its new version and its data cleared. Written paths are kept so that
 * a failure removes every file this request wrote.
 */
package com.sap.rnz.versioncontrol.file;

import com.sap.rnz.util.Logger;
import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class FileSubmitTask extends AbstractTask {
	
	public VCResponse execute (VCRequest request) throws VersionControlException {
		VCResponse response = new VCResponse();

		Vector tranList = new Vector();

		for (int i = 0; i < request.filelist.size(); i++) {
			VCFileDescriptor descriptor = (VCFileDescriptor)request.filelist.elementAt(i);

			try {
				// Sets descriptor.version to one past the highest existing version, so the first
				// submit of a file gets "0".
				String fname = VCFileUtil.getNextFullName (driver.getWorkDir (), descriptor);
				FileOutputStream fos = new FileOutputStream (fname);
				fos.write (descriptor.data.getBytes ());
				fos.close ();
				tranList.add (fname);
			}
			catch (IOException e) {
				// roll back the files already written in this request
				for (int j = 0; j < tranList.size(); j++) {
					File f = new File ((String)tranList.elementAt (j));
					f.delete ();
				}
				Logger.getDefault ().debug (null, e);
				// Earlier descriptors in this request already have their versions set and their
				// data cleared; only their files are removed.
				throw new VersionControlException ("Object '" + descriptor.filename + "' does not exist!");
			}	
			// Clearing data keeps the content out of the response, so the caller gets back only
			// the name and version.
			descriptor.data = null;
			response.filelist.add (descriptor);
		}
		
		return response;
	}

}
