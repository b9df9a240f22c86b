/*
 * Stand-in for org.eclipse.team.internal.ccvs.core.CVSProviderPlugin of Eclipse's CVS plug-in
 * (org.eclipse.team.cvs.core), which is not served for Eclipse 3.3. Only the members that the
 * import wizard's CVS pages call, plus addRepository for the stand-in NewRepositoryAction.
 * The known repositories are the cvs program's default root (the CVSROOT environment variable)
 * and those added through "Add new repository", kept, as the real plug-in does, in the
 * workspace preferences of org.eclipse.team.cvs.core (in memory when no platform runs).
 */
package org.eclipse.team.internal.ccvs.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;
import org.osgi.service.prefs.BackingStoreException;

public class CVSProviderPlugin {

	public static final String ID = "org.eclipse.team.cvs.core";

	// preference key: the added locations, one a line
	private static final String PREF_REPOSITORIES = "repositories";

	private static CVSProviderPlugin plugin;

	// the added locations when no platform runs
	private final Set<String> added = new LinkedHashSet<String>();

	public static synchronized CVSProviderPlugin getPlugin() {
		if (plugin == null)
			plugin = new CVSProviderPlugin();
		return plugin;
	}

	private IEclipsePreferences getPreferences() {
		return Platform.isRunning() ? new InstanceScope().getNode(ID) : null;
	}

	private synchronized Set<String> getAdded() {
		IEclipsePreferences prefs = getPreferences();
		if (prefs != null) {
			Set<String> locations = new LinkedHashSet<String>();
			for (String line : prefs.get(PREF_REPOSITORIES, "").split("\n"))
				if (line.trim().length() > 0)
					locations.add(line.trim());
			return locations;
		}
		return new LinkedHashSet<String>(added);
	}

	/**
	 * The repositories known to the workbench: $CVSROOT and the added ones.
	 */
	public ICVSRepositoryLocation[] getKnownRepositories() {
		Set<String> locations = new LinkedHashSet<String>();
		String cvsroot = System.getenv("CVSROOT");
		if (cvsroot != null && cvsroot.trim().length() > 0)
			locations.add(cvsroot.trim());
		locations.addAll(getAdded());
		List<ICVSRepositoryLocation> result = new ArrayList<ICVSRepositoryLocation>();
		for (String location : locations)
			result.add(new CVSRepositoryLocation(location));
		return result.toArray(new ICVSRepositoryLocation[result.size()]);
	}

	/**
	 * Remembers a repository (KnownRepositories.addRepository in Eclipse).
	 */
	public synchronized void addRepository(ICVSRepositoryLocation location) {
		Set<String> locations = getAdded();
		locations.add(location.getLocation(false));
		IEclipsePreferences prefs = getPreferences();
		if (prefs == null) {
			added.clear();
			added.addAll(locations);
			return;
		}
		StringBuffer value = new StringBuffer();
		for (String l : locations)
			value.append(l).append('\n');
		prefs.put(PREF_REPOSITORIES, value.toString());
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			// kept for this session
		}
	}
}
