/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.CVSException of Eclipse's CVS plug-in
 * (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3. Only what the import
 * wizard's CVS pages use: the failure of a request that the stand-in hands on to the cvs program.
 */
package org.eclipse.team.internal.ccvs.core;

import org.eclipse.team.core.TeamException;

public class CVSException extends TeamException {

	private static final long serialVersionUID = 1L;

	public CVSException(String message) {
		super(message);
	}
}
