/*
 * Reads stored versions of files from the work directory back into their descriptors. For each
 * requested file, VCFileUtil resolves the path of the version asked for, or of the highest one
 * stored. The whole content is put into descriptor.data, and the descriptor is added to the
 * response in request order.
 */
package com.sap.rnz.versioncontrol.file;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class FileCheckoutTask extends AbstractTask {
	
	public VCResponse execute (VCRequest request) throws VersionControlException {
		VCResponse response = new VCResponse();

		for (int i = 0; i < request.filelist.size(); i++) {
			VCFileDescriptor descriptor = (VCFileDescriptor)request.filelist.elementAt(i);

			try {
				// getFullName writes the resolved version back into descriptor.version. If no
				// version file exists, that version becomes "-1", so the open fails and the
				// message below reports version -1.
				String fname = VCFileUtil.getFullName (driver.getWorkDir (), descriptor);
				FileInputStream fis = new FileInputStream (fname);
				ByteArrayOutputStream bos = new ByteArrayOutputStream ();
				byte buf [] = new byte [8192];

				int read = fis.read (buf);
				while (read != -1) {
					bos.write (buf, 0, read);
					read = fis.read (buf);
				}

				fis.close ();
				// Bytes become text with the platform default charset, the same one FileSubmitTask
				// uses to write them.
				descriptor.data = new String (bos.toByteArray ());
			}
			catch (IOException e) {
				if (descriptor.version != null && descriptor.version.trim().length() > 0)
					throw new VersionControlException ("Object '" + descriptor.filename + "' version " + descriptor.version +" does not exist!");
				throw new VersionControlException ("Object '" + descriptor.filename + "' does not exist!");
			}

			response.filelist.add (descriptor);
		}

		return response;
	}

}
