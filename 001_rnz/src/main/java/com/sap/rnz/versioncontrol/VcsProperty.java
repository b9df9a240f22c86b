/*
 * Property keys, all prefixed with vcs., for the id, provider, command, next step, logon user and
 * password, protocol, and the root, source and destination paths.
 */
package com.sap.rnz.versioncontrol;

public interface VcsProperty {

	public static final String Id = "vcs.id";
	public static final String Provider = "vcs.provider";
	public static final String Command = "vcs.command";
	public static final String Next = "vcs.next";
	public static final String User = "vcs.user";
	public static final String Password = "vcs.password";
	public static final String Protocol = "vcs.protocol";
	public static final String RootPath = "vcs.root.path";
	public static final String SourcePath = "vcs.source.path";
	public static final String DestionationPath = "vcs.destination.path";
	/**
	 * These three keys differ only in the add, delete or change part before .resources.
	 */
	public static final String AddResources = "vcs.add.resources";
	public static final String DeleteResources = "vcs.delete.resources";
	public static final String ChangeResources = "vcs.change.resources"; 

}
