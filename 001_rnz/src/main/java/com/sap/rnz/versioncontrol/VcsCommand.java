/*
 * String constants naming seven version control operations; each value is the constant's name in
 * lower case after the vcs. prefix.
 */
package com.sap.rnz.versioncontrol;

public interface VcsCommand {

	public static final String Add = "vcs.add";
	public static final String Delete = "vcs.delete";
	public static final String Put = "vcs.put";
	public static final String Get = "vcs.get";
	public static final String History = "vcs.history";
	public static final String Label = "vcs.label";
	public static final String Commit = "vcs.commit";

}
