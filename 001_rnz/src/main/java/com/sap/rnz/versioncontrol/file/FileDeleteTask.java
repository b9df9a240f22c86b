/*
 * Deletes the working-directory file named by each descriptor in the request and returns a
 * response with no file entries.
 */
package com.sap.rnz.versioncontrol.file;

import com.sap.rnz.versioncontrol.AbstractTask;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VCResponse;
import com.sap.rnz.versioncontrol.VersionControlException;

import java.io.File;

public class FileDeleteTask extends AbstractTask {

    public VCResponse execute(VCRequest request) throws VersionControlException {
        VCResponse response = new VCResponse();

        for (int i = 0; i < request.filelist.size(); i++) {
            VCFileDescriptor descriptor = (VCFileDescriptor) request.filelist.elementAt(i);

            String fname = VCFileUtil.getFullName(driver.getWorkDir(), descriptor);
            File f = new File(fname);
            // The result of delete is not checked, so a missing file raises no error and the loop
            // goes on to the next descriptor.
            f.delete();
        }

        return response;
    }

}
