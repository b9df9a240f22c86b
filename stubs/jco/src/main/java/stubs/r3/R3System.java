/*
 * Stand-in R/3 system behind the SAP JCo stand-in (see JCO.java), running in
 * this process. It holds the R/3 tables of a data folder (one plain-text file
 * per table, see R3Table) and serves the function modules of FunctionModules.
 *
 * Data folder: the Java system property "rnz.r3.data" or else the environment
 * variable RNZ_R3_DATA names it; without either the sample data shipped in the
 * stand-in (stubs/jco/src/main/resources/r3data, read from the class path) is used.
 * Changes made by the write function modules are kept for the life of the process,
 * and written back to the table files when the data comes from a folder.
 *
 * Logon: only this machine (localhost, 127.0.0.1) is accepted as the host; any
 * other host fails as an unreachable one would. Client (table T000), user and
 * password (table USR02) are checked as R/3 does.
 */
package stubs.r3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

public class R3System {
	public static final String DATA_PROPERTY = "rnz.r3.data";
	public static final String DATA_ENVIRONMENT = "RNZ_R3_DATA";
	static final String SAMPLE_RESOURCE = "r3data/";

	private static final Map<String, R3System> systems = new HashMap<String, R3System>();

	private final Map<String, R3Table> tables = new TreeMap<String, R3Table>();
	private final Map<String, File> files = new HashMap<String, File>();
	private final File folder;

	private R3System(File folder) {
		this.folder = folder;
	}

	/** The system of the data folder currently set (one per folder and process). */
	public static synchronized R3System get() {
		String setting = System.getProperty(DATA_PROPERTY);
		if (setting == null || setting.trim().length() == 0) {
			setting = System.getenv(DATA_ENVIRONMENT);
		}
		String key = setting == null || setting.trim().length() == 0 ? "classpath:" + SAMPLE_RESOURCE : new File(setting.trim()).getAbsolutePath();
		R3System system = systems.get(key);
		if (system == null) {
			try {
				system = setting == null || setting.trim().length() == 0 ? loadSample() : loadFolder(new File(key));
			} catch (IOException e) {
				throw new JCO.Exception(JCO.JCO_ERROR_SYSTEM_FAILURE, "DATA_NOT_AVAILABLE", "Stand-in R/3 cannot read its data: " + e.getMessage());
			}
			systems.put(key, system);
		}
		return system;
	}

	private static R3System loadFolder(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			throw new IOException("no data folder " + dir);
		}
		R3System system = new R3System(dir);
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isFile() && name.endsWith(".txt")) {
				String table = name.substring(0, name.length() - 4).toUpperCase();
				InputStream in = new FileInputStream(files[i]);
				try {
					system.tables.put(table, R3Table.read(table, new InputStreamReader(in, "UTF-8")));
					system.files.put(table, files[i]);
				} finally {
					in.close();
				}
			}
		}
		return system;
	}

	private static R3System loadSample() throws IOException {
		R3System system = new R3System(null);
		ClassLoader loader = R3System.class.getClassLoader();
		InputStream index = loader.getResourceAsStream(SAMPLE_RESOURCE + "TABLES");
		if (index == null) {
			throw new IOException("no sample data " + SAMPLE_RESOURCE + "TABLES on the class path");
		}
		R3Table list;
		try {
			list = R3Table.read("TABLES", new InputStreamReader(index, "UTF-8"));
		} finally {
			index.close();
		}
		for (String[] row : list.getRows()) {
			String table = row[0].toUpperCase();
			InputStream in = loader.getResourceAsStream(SAMPLE_RESOURCE + table + ".txt");
			if (in == null) {
				throw new IOException("sample table " + table + " missing");
			}
			try {
				system.tables.put(table, R3Table.read(table, new InputStreamReader(in, "UTF-8")));
			} finally {
				in.close();
			}
		}
		return system;
	}

	/** Logs on with the pool's logon data; fails as R/3 (or an unreachable host) would. */
	public static R3Session logon(Properties logon) {
		String host = logon.getProperty("ashost");
		if (host == null) {
			host = logon.getProperty("mshost");
		}
		if (host == null) {
			host = logon.getProperty("gwhost");
		}
		String h = host == null ? "" : host.trim();
		if (!h.equalsIgnoreCase("localhost") && !h.equals("127.0.0.1")) {
			throw new JCO.Exception(JCO.JCO_ERROR_COMMUNICATION, "RFC_ERROR_COMMUNICATION",
					"Connect to SAP gateway failed\nConnect_PM  GWHOST=" + h + ", GWSERV=sapgw" + logon.getProperty("sysnr", "00")
							+ "\nLOCATION    CPIC (TCP/IP) on local host\nERROR       partner '" + h + "' not reached");
		}
		R3System system = get();
		String client = logon.getProperty("client", "").trim();
		if (system.table("T000").select("MANDT", client).isEmpty()) {
			throw new JCO.Exception(JCO.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE", "Client " + client + " is not available in this system");
		}
		String user = logon.getProperty("user", "").trim().toUpperCase();
		List<String[]> users = system.table("USR02").select("BNAME", user);
		// The password is compared as plain text from a PASSWORD column of USR02, unlike R/3,
		// whose USR02 keeps only password hashes.
		if (users.isEmpty() || !system.table("USR02").value(users.get(0), "PASSWORD").equals(logon.getProperty("passwd", ""))) {
			throw new JCO.Exception(JCO.JCO_ERROR_LOGON_FAILURE, "RFC_ERROR_LOGON_FAILURE", "Name or password is incorrect (repeat logon)");
		}
		return new R3Session(system, client, user, logon.getProperty("lang", "EN"));
	}

	public synchronized R3Table table(String name) {
		R3Table t = tables.get(name.toUpperCase());
		if (t == null) {
			throw new JCO.AbapException("TABLE_NOT_AVAILABLE", "Table " + name + " is not available");
		}
		return t;
	}

	public synchronized boolean hasTable(String name) {
		return tables.containsKey(name.toUpperCase());
	}

	public String getSystemId() {
		List<String[]> info = table("RFCSI").getRows();
		return info.isEmpty() ? "R3" : table("RFCSI").value(info.get(0), "RFCSYSID");
	}

	public IFunctionTemplate getFunctionTemplate(String name) {
		return FunctionModules.template(name.toUpperCase());
	}

	/** Writes the changed tables back to their files (only for data of a folder). */
	synchronized void save(Set<String> changed) {
		if (folder == null) {
			return;
		}
		for (String name : new HashSet<String>(changed)) {
			try {
				File file = files.get(name);
				table(name).write(file != null ? file : new File(folder, name + ".txt"));
			} catch (IOException e) {
				throw new JCO.Exception(JCO.JCO_ERROR_SYSTEM_FAILURE, "SAVE_FAILED", "Cannot write table " + name + ": " + e.getMessage());
			}
		}
	}
}
