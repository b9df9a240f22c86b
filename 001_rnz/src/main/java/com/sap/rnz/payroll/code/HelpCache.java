/*
 * Supplies javadoc-ready help text for one country's objects, cached in memory under a key of
 * object type plus name. The static init sets the root path and the regenerate flag for every
 * instance, and init(Country) must run before provideHelp or getHelpUrl. provideHelp tries the
 * in-memory map, then a stored HTML file, then the country's R3 functions, and may write fetched
 * text to disk. save and load serialize only the map, in an "img" folder under the root path.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class HelpCache implements Externalizable {
	
	private static final long serialVersionUID = 2135993229753844938L;
	/**
	 * When true, every provideHelp call skips both the map and the stored file and fetches again
	 * from the R3 functions.
	 */
	private static boolean m_re_generate_help = false;
	private static String m_root_help_path = "./";
	
	private String m_help_path;
	private Country m_country;
	private String m_country_name;
	private String m_language;

	public static boolean GENERATE_HELP_FILES = false;

	public HelpCache() {
		
	}
	
	public void init(Country country) {
		m_country = country;
		m_country_name = m_country.getCountryName();
		m_language = m_country.getLanguage();
		m_help_path = m_root_help_path + File.separator + m_country.getNormilizedCountryName() + File.separator;;
	}
	
	public String provideHelp(String otype, String oname) {
		// The key is plain concatenation, so type "AB" with name "C" and type "A" with name "BC"
		// both use the key "ABC".
		String hlpKey = otype + oname;
		String hlp = null;
		
		// try the cache only if no rewrite is scheduled
		if (!m_re_generate_help && (hlp = m_cache.get(hlpKey)) != null)
			return hlp;
		
		// check a directory to contain the helps
		if (GENERATE_HELP_FILES) {
			new File(m_help_path + File.separator + otype).mkdirs();
		}
		String helpURL = getHelpUrl(otype, oname);
		
		boolean refreshFile = false;
		
		if (m_re_generate_help) {
			// try to collect the help text
			try {
				hlp = m_country.getR3Functions().getObjectHtmltext(otype, oname, m_country);
			} catch (Exception e) {
			}
			// This is set even when the fetch failed and left hlp null; the null check below then
			// skips the write.
			refreshFile = true;
		} else {
			// try the previously stored help file
			try {
				hlp = Util.readTextFile(helpURL);
			} catch (Exception e) {
			}
			
			if (hlp == null) {
				try {
					hlp = m_country.getR3Functions().getObjectHtmltext(otype, oname, m_country);
				} catch (Exception e) {					
					Logger.getDefault().log(ILogger.Severity.INFO, otype + " - " + oname + " - " + e.getMessage());
					// Because this is "" rather than null, an empty file is still written when
					// file generation is on.
					hlp = ""; // empty is better than null at JavaDocs generation
				}
				refreshFile = true;
			}
		}

		if (hlp != null && refreshFile && GENERATE_HELP_FILES) {		
			try {
				FileWriter w = new FileWriter(helpURL);
				w.write(hlp);
				w.flush();
				w.close();
			} catch (Exception e) {
				Logger.getDefault().log(ILogger.Severity.WARNING, e);
			}
		}
		
		// convert the SAP help text to javadoc HTML
		if (!Util.isEmptyString(hlp)) {
			hlp = Util.sapHtmlToJavadoc(hlp, m_country_name).trim();
			// The map holds the converted text, so a hit returns it without converting again.
			m_cache.put(hlpKey, hlp); // add to cache
    		return hlp;
		}

		// store the key with the empty help text - to avoid repeated searches
		m_cache.put(hlpKey, "");
		return "";
	}
	
	public String getHelpUrl(String otype, String oname) {
		// m_help_path already ends with a separator, so this builds root/country/otype/ followed
		// by the normalized "name.language" and ".html".
		return m_help_path + otype + File.separator + Util.normalizeJavaName(oname + "." + m_language) + ".html";
	}
	
	public static void init(String rootHelpPath, boolean generate) {
		m_root_help_path = rootHelpPath;
		m_re_generate_help = generate;
	}

	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Only the map is restored; country, language and paths stay null until init(Country) is
		// called on the loaded instance.
		m_cache = (Map<String, String>)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(m_cache);
	}

	public void save(String fileName) throws IOException {
		new File(getRootHelpPath() + File.separator + "img").mkdirs();
		// The file sits in an "img" folder under the root path, the same place load reads from.
		ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(getRootHelpPath() + File.separator + "img" + File.separator + fileName)));
		os.writeObject(this);
		os.close();
	}

	public static HelpCache load(String fileName) {
		File f = new File(getRootHelpPath() + File.separator + "img" + File.separator + fileName);
		// A missing file, or any read or cast failure (which is logged), gives an empty cache
		// instead.
		if (f.exists()) {
			try {
				ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
				return (HelpCache) is.readObject();				
			} catch (Exception e) {
				Logger.getDefault().error(null, e);
			}
		}
		return new HelpCache();
	}

	private Map<String, String> m_cache = new HashMap<String, String>();
	
	//------------------------------------------------------------
	//----- static members
	//------------------------------------------------------------
	
	public static String getRootHelpPath() {
		return m_root_help_path;
	}
}
