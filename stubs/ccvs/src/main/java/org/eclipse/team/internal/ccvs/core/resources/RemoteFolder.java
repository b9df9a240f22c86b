/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.resources.RemoteFolder of Eclipse's CVS plug-in
 * (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3: a folder of a CVS repository
 * whose children are listed by the cvs program ("cvs -d <root> rls -e <path>").
 * Only what the import wizard's CVS pages call.
 */
package org.eclipse.team.internal.ccvs.core.resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.ICVSResource;

public class RemoteFolder implements ICVSRemoteFolder {

	private final ICVSRepositoryLocation location;
	// the path inside the repository, "" for its root
	private final String path;

	public RemoteFolder(ICVSRepositoryLocation location, String path) {
		this.location = location;
		this.path = path;
	}

	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean isFolder() {
		return true;
	}

	/**
	 * Runs "cvs rls -e" on this folder: the program answers with one line per entry,
	 * "D/name////" for a folder and "/name/revision/date//" for a file.
	 */
	public ICVSResource[] fetchChildren(IProgressMonitor monitor) throws CVSException {
		// The monitor is ignored, so there is no progress or cancel, whereas Eclipse's
		// RemoteFolder reports its progress to the monitor.
		List<ICVSResource> children = new ArrayList<ICVSResource>();
		File errors = null;
		try {
			errors = File.createTempFile("cvs-rls", ".err");
			ProcessBuilder pb = new ProcessBuilder("cvs", "-d", location.getLocation(false), "rls", "-e",
					path.length() == 0 ? "." : path);
			pb.redirectError(errors);
			Process process = pb.start();
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line; (line = reader.readLine()) != null;) {
				if (line.startsWith("D/")) {
					String name = line.substring(2, line.indexOf('/', 2));
					children.add(new RemoteFolder(location, path.length() == 0 ? name : path + "/" + name));
				} else if (line.startsWith("/")) {
					children.add(new RemoteFile(line.substring(1, line.indexOf('/', 1))));
				}
			}
			reader.close();
			int status = process.waitFor();
			if (status != 0)
				throw new CVSException("cvs rls " + location.getLocation(true) + " " + path + " failed (status " + status
						+ "): " + new String(Files.readAllBytes(errors.toPath())).trim());
		} catch (IOException e) {
			throw new CVSException("cannot run cvs: " + e.getMessage());
		} catch (InterruptedException e) {
			throw new CVSException("cvs rls interrupted");
		} finally {
			if (errors != null)
				errors.delete();
		}
		return children.toArray(new ICVSResource[children.size()]);
	}
}
