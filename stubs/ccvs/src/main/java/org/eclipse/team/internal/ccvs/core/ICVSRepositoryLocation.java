/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation of Eclipse's CVS plug-in
 * (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3. Only the members that the
 * import wizard's CVS pages call: a CVS repository, named by the root the cvs program takes after -d.
 */
package org.eclipse.team.internal.ccvs.core;

public interface ICVSRepositoryLocation {

	/**
	 * The location as a CVS root string (:method:user@host:/path).
	 *
	 * @param forDisplay <code>true</code> leaves out a password given in the location
	 */
	public String getLocation(boolean forDisplay);

	/**
	 * The folder at the given path of the repository ("/" or "" for the repository root).
	 *
	 * @param remotePath the path inside the repository
	 * @param tag the tag to read (a CVSTag in Eclipse); only <code>null</code>, the head, is read here
	 */
	public ICVSRemoteFolder getRemoteFolder(String remotePath, Object tag);
}
