/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.ICVSRemoteFolder of Eclipse's CVS plug-in
 * (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3. Only the members that the
 * import wizard's CVS pages call (fetchChildren comes from ICVSFolder in Eclipse): a folder of a
 * CVS repository, whose children the cvs program lists.
 */
package org.eclipse.team.internal.ccvs.core;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ICVSRemoteFolder extends ICVSResource {

	/**
	 * Lists the files and folders in this folder of the repository.
	 *
	 * @param monitor a progress monitor or <code>null</code>
	 * @return the children, folders and files
	 * @throws CVSException if the repository cannot be read
	 */
	public ICVSResource[] fetchChildren(IProgressMonitor monitor) throws CVSException;
}
