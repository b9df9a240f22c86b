/*
 * Saves two R3System entries into a file-backed preference store and reads them back through
 * LicenserEditorInput, as the licenser does when it opens its editor. It then removes one entry
 * and reads the list again. FilePlugin supplies the store from a file, and each reopen creates a
 * new FilePlugin over the same file before the input reads. The saved file is therefore what
 * carries the list from one round to the next.
 */
package com.sap.rnz.licenser.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sap.rnz.licenser.LicenserPlugin;
import com.sap.rnz.licenser.editors.LicenserEditorInput;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licenser's list of R/3 systems kept in the plug-in's preference store, read back
 * as the licenser action does when it opens the editor.
 */
public class R3SystemListTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The licenser plug-in with its preferences in a file (no OSGi here). */
	private static class FilePlugin extends LicenserPlugin
	{
		private final PreferenceStore store;

		FilePlugin(File file) throws Exception
		{
			store = new PreferenceStore(file.getPath());
			// Loads only an existing file, so the first run starts with an empty store, and save
			// creates the file later.
			if (file.exists())
			{
				store.load();
			}
		}

		public IPreferenceStore getPreferenceStore()
		{
			return store;
		}
	}

	private static R3SystemList reopen(File prefs) throws Exception
	{
		// The plug-in object is discarded; it is created so that a store freshly loaded from the
		// saved file is in place before the input reads.
		new FilePlugin(prefs);
		LicenserEditorInput input = new LicenserEditorInput();
		input.readSavedSystems();
		return input.getSavedSystems();
	}

	@Test
	public void savedSystemsAreReadBackAndRemovedOnesAreGone() throws Exception
	{
		File prefs = new File(tmp.getRoot(), "licenser.prefs");
		PreferenceStore store = (PreferenceStore) new FilePlugin(prefs).getPreferenceStore();

		R3SystemList list = new R3SystemList();
		list.addSystem("Stand-in", new R3System("Stand-in", "localhost", "00", "100", "PAYROLL", "payroll", "EN"));
		list.addSystem("Production", new R3System("Production", "sap-prod.example.com", "01", "800", "CONSULT", "secret", "DE"));
		R3SystemList.saveSystemList(list);
		store.save();
		// Read as ISO-8859-1 so that every byte maps to one char; the password of Production must
		// not appear anywhere in the file.
		assertFalse("password kept in plain text", new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.ISO_8859_1).contains("secret"));

		R3SystemList read = reopen(prefs);
		assertEquals(2, read.getCount());
		IR3System prod = read.getSystem("Production");
		assertEquals("sap-prod.example.com|01|800|CONSULT|secret|DE",
			prod.getHost() + "|" + prod.getSysnumber() + "|" + prod.getClient() + "|" + prod.getUser() + "|" + prod.getPassword() + "|" + prod.getLanguage());
		assertEquals("Production", ((IR3System) read.getSystems()[0]).getDescription());

		read.removeSystem("Production");
		// reopen created a new plug-in, so the store to save is fetched again through getDefault
		// instead of reusing the old one.
		store = (PreferenceStore) LicenserPlugin.getDefault().getPreferenceStore();
		R3SystemList.saveSystemList(read);
		store.save();

		R3SystemList again = reopen(prefs);
		assertEquals(1, again.getCount());
		assertNull(again.getSystem("Production"));
		assertEquals("localhost", again.getSystem("Stand-in").getHost());
	}
}
