/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation of Eclipse's
 * CVS plug-in (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3. Only the members
 * that the import wizard's CVS pages call: the location is the CVS root that the cvs program
 * takes after -d, and the repository is read through that program (see RemoteFolder).
 */
package org.eclipse.team.internal.ccvs.core.connection;

import org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.resources.RemoteFolder;

public class CVSRepositoryLocation implements ICVSRepositoryLocation {

	private final String location;

	public CVSRepositoryLocation(String location) {
		this.location = location;
	}

	/**
	 * The location as the cvs program takes it, with a password if one was given.
	 */
	public String getLocation() {
		return getLocation(false);
	}

	public String getLocation(boolean forDisplay) {
		if (forDisplay)
			// :method:user:password@host:/path -> :method:user@host:/path
			return location.replaceFirst("^(:[^:]*:[^:@]*):[^@]*@", "$1@");
		return location;
	}

	public ICVSRemoteFolder getRemoteFolder(String remotePath, Object tag) {
		String path = remotePath.replaceAll("^/+|/+$", "");
		return new RemoteFolder(this, path);
	}

	public boolean equals(Object o) {
		return o instanceof CVSRepositoryLocation && ((CVSRepositoryLocation) o).location.equals(location);
	}

	public int hashCode() {
		return location.hashCode();
	}

	public String toString() {
		return getLocation(true);
	}
}
