/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.resources.RemoteFile of Eclipse's CVS plug-in
 * (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3: a file that the cvs program
 * listed in a folder of the repository. Only what the import wizard's CVS pages call.
 */
package org.eclipse.team.internal.ccvs.core.resources;

import org.eclipse.team.internal.ccvs.core.ICVSResource;

public class RemoteFile implements ICVSResource {

	private final String name;

	public RemoteFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return false;
	}
}
