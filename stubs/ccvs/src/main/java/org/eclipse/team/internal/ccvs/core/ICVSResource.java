/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.ICVSResource of Eclipse's CVS plug-in
 * (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3. Only the members that the
 * import wizard's CVS pages call: a file or folder of a CVS repository, as the cvs program lists it.
 */
package org.eclipse.team.internal.ccvs.core;

public interface ICVSResource {

	/**
	 * The name of the resource, without its path.
	 */
	public String getName();

	/**
	 * Whether the resource is a folder.
	 */
	public boolean isFolder();
}
