/*
 * Stand-in for SAP JCo 2 (com.sap.mw.jco.JCO), which cannot be had.
 * Only the members the project calls (client pools, clients, repositories,
 * functions and their parameter lists, structures and tables), plus the few
 * the stand-in R/3 needs to describe its function modules (MetaData, Function's
 * constructor, Table.deleteAllRows, the exceptions). Nothing here talks to a
 * network: a client is a session on the in-process stand-in R/3 system
 * (stubs.r3.R3System), which accepts only this machine as application host.
 */
package com.sap.mw.jco;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import stubs.r3.R3Session;
import stubs.r3.R3System;

/**
 * Keeps every pool in one static PoolManager. getClient borrows from the named pool, which counts
 * the clients in use and logs each new client on as a fresh R3Session. releaseClient only lowers
 * that count. Unlike JCo, no connection is kept or reused, and an exhausted pool throws at once
 * instead of waiting for a connection to come free. Records hold one value per MetaData field and
 * look fields up by upper-cased name. Conversions between strings, ints and dates happen when a
 * value is set or read.
 */
public final class JCO {

	/** Field types */
	public static final int TYPE_CHAR = 0;
	public static final int TYPE_DATE = 1;
	public static final int TYPE_INT = 8;
	public static final int TYPE_STRUCTURE = 17;
	public static final int TYPE_TABLE = 99;

	/** Error groups of JCO.Exception */
	public static final int JCO_ERROR_ABAP_EXCEPTION = 5;
	public static final int JCO_ERROR_FIELD_NOT_FOUND = 12;
	public static final int JCO_ERROR_FUNCTION_NOT_FOUND = 14;
	public static final int JCO_ERROR_RESOURCE = 21;
	public static final int JCO_ERROR_COMMUNICATION = 102;
	public static final int JCO_ERROR_LOGON_FAILURE = 103;
	public static final int JCO_ERROR_SYSTEM_FAILURE = 104;

	private static final PoolManager poolManager = new PoolManager();

	private JCO() {
	}

	/** The error JCo raises (unchecked, as in JCo). */
	public static class Exception extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private final int group;
		private final String key;

		public Exception(int group, String key, String message) {
			super(message);
			this.group = group;
			this.key = key;
		}

		public String toString() {
			return "com.sap.mw.jco.JCO$Exception: (" + group + ") " + key + ": " + getMessage();
		}
	}

	/** An exception raised by the ABAP function module (RAISE key). */
	public static class AbapException extends Exception {
		private static final long serialVersionUID = 1L;

		public AbapException(String key, String message) {
			super(JCO_ERROR_ABAP_EXCEPTION, key, message);
		}
	}

	/** Receives the trace output of JCo. */
	public interface TraceListener {
		void trace(int level, String message);
	}

	/** Field descriptions of a structure, table or parameter list. */
	public static class MetaData {
		private final String name;
		private final List<String> names = new ArrayList<String>();
		private final List<Integer> types = new ArrayList<Integer>();
		private final List<MetaData> subs = new ArrayList<MetaData>();

		public MetaData(String name) {
			this.name = name;
		}

		public MetaData(String name, String[] charFields) {
			this(name);
			for (int i = 0; i < charFields.length; i++) {
				addInfo(charFields[i], TYPE_CHAR);
			}
		}

		public void addInfo(String fieldName, int type) {
			addInfo(fieldName, type, null);
		}

		public void addInfo(String fieldName, int type, MetaData sub) {
			names.add(fieldName.toUpperCase());
			types.add(Integer.valueOf(type));
			subs.add(sub);
		}

		public String getName() {
			return name;
		}

		public int getFieldCount() {
			return names.size();
		}

		int indexOf(String fieldName) {
			return names.indexOf(fieldName == null ? null : fieldName.toUpperCase());
		}
	}

	/** Common base of parameter lists, structures and tables: a set of named fields. */
	public abstract static class Record {
		protected final MetaData meta;

		protected Record(MetaData meta) {
			this.meta = meta;
		}

		protected abstract Object[] current();

		protected Object[] newValues() {
			Object[] values = new Object[meta.getFieldCount()];
			for (int i = 0; i < values.length; i++) {
				int type = meta.types.get(i).intValue();
				if (type == TYPE_STRUCTURE) {
					values[i] = new Structure(meta.subs.get(i));
				} else if (type == TYPE_TABLE) {
					values[i] = new Table(meta.subs.get(i));
				} else if (type == TYPE_INT) {
					values[i] = Integer.valueOf(0);
				} else if (type == TYPE_CHAR) {
					values[i] = "";
				}
			}
			return values;
		}

		private int index(String name) {
			int i = meta.indexOf(name);
			if (i < 0) {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "FIELD_NOT_FOUND", "Field " + name + " not a member of " + meta.getName());
			}
			return i;
		}

		public boolean hasField(String name) {
			return meta.indexOf(name) >= 0;
		}

		public Object getValue(String name) {
			return current()[index(name)];
		}

		public String getString(String name) {
			Object value = getValue(name);
			if (value == null) {
				return "";
			}
			if (value instanceof Date) {
				return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
			}
			return value.toString();
		}

		public char getChar(String name) {
			String value = getString(name);
			return value.length() == 0 ? ' ' : value.charAt(0);
		}

		public int getInt(String name) {
			Object value = getValue(name);
			if (value instanceof Integer) {
				return ((Integer) value).intValue();
			}
			String s = value == null ? "" : value.toString().trim();
			if (s.length() == 0) {
				return 0;
			}
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "CONVERSION_ERROR", "Cannot convert '" + s + "' of field " + name + " to int");
			}
		}

		public Date getDate(String name) {
			Object value = getValue(name);
			if (value == null || value instanceof Date) {
				return (Date) value;
			}
			String s = value.toString().replace("-", "").trim();
			if (s.length() == 0 || s.equals("00000000")) {
				return null;
			}
			try {
				return new SimpleDateFormat("yyyyMMdd").parse(s);
			} catch (ParseException e) {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "CONVERSION_ERROR", "Cannot convert '" + s + "' of field " + name + " to a date");
			}
		}

		public Structure getStructure(String name) {
			Object value = getValue(name);
			if (!(value instanceof Structure)) {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "FIELD_NOT_FOUND", "Field " + name + " is no structure");
			}
			return (Structure) value;
		}

		public Table getTable(String name) {
			Object value = getValue(name);
			if (!(value instanceof Table)) {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "FIELD_NOT_FOUND", "Field " + name + " is no table");
			}
			return (Table) value;
		}

		public void setValue(String value, String name) {
			int i = index(name);
			int type = meta.types.get(i).intValue();
			if (type == TYPE_INT) {
				current()[i] = Integer.valueOf(value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim()));
			} else if (type == TYPE_DATE) {
				current()[i] = value;
				current()[i] = getDate(name);
			} else if (type == TYPE_CHAR) {
				current()[i] = value == null ? "" : value;
			} else {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "CONVERSION_ERROR", "Field " + name + " takes no value");
			}
		}

		public void setValue(int value, String name) {
			setValue(String.valueOf(value), name);
		}

		public void setValue(Date value, String name) {
			int i = index(name);
			if (meta.types.get(i).intValue() != TYPE_DATE) {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "CONVERSION_ERROR", "Field " + name + " is no date");
			}
			current()[i] = value;
		}
	}

	/** A flat structure. */
	public static class Structure extends Record {
		private final Object[] values;

		public Structure(MetaData meta) {
			super(meta);
			values = newValues();
		}

		protected Object[] current() {
			return values;
		}
	}

	/** An internal table: rows of the same fields, one of them current. */
	public static class Table extends Record {
		private final List<Object[]> rows = new ArrayList<Object[]>();
		private int row = -1;

		public Table(MetaData meta) {
			super(meta);
		}

		protected Object[] current() {
			if (row < 0 || row >= rows.size()) {
				throw new Exception(JCO_ERROR_FIELD_NOT_FOUND, "ROW_NOT_FOUND", "Table " + meta.getName() + " has no current row");
			}
			return rows.get(row);
		}

		public int getNumRows() {
			return rows.size();
		}

		public void setRow(int pos) {
			row = pos;
		}

		public void appendRow() {
			rows.add(newValues());
			row = rows.size() - 1;
		}

		public void deleteAllRows() {
			rows.clear();
			row = -1;
		}
	}

	/** The import, export or table parameters of a function. */
	public static class ParameterList extends Record {
		private final Object[] values;

		public ParameterList(MetaData meta) {
			super(meta);
			values = newValues();
		}

		protected Object[] current() {
			return values;
		}
	}

	/** A function module call: its parameters before and after the execution. */
	public static class Function {
		private final String name;
		private final ParameterList imports;
		private final ParameterList exports;
		private final ParameterList tables;

		public Function(String name, MetaData imports, MetaData exports, MetaData tables) {
			this.name = name;
			this.imports = imports == null ? null : new ParameterList(imports);
			this.exports = exports == null ? null : new ParameterList(exports);
			this.tables = tables == null ? null : new ParameterList(tables);
		}

		public String getName() {
			return name;
		}

		public ParameterList getImportParameterList() {
			return imports;
		}

		public ParameterList getExportParameterList() {
			return exports;
		}

		public ParameterList getTableParameterList() {
			return tables;
		}
	}

	/** The attributes of a connection. */
	public static class Attributes {
		private final R3Session session;

		Attributes(R3Session session) {
			this.session = session;
		}

		public String getSystemID() {
			return session.getSystemId();
		}

		public String getClient() {
			return session.getClient();
		}
	}

	/** A connection to the R/3 system, taken from a pool. */
	public static class Client {
		private final Pool pool;
		private final R3Session session;

		Client(Pool pool, R3Session session) {
			this.pool = pool;
			this.session = session;
		}

		public Attributes getAttributes() {
			return new Attributes(session);
		}

		public void execute(Function function) {
			session.execute(function);
		}
	}

	/** Function metadata of the system that a pool connects to. */
	public static class Repository {
		private final String name;
		private final String poolName;

		public Repository(String name, String poolName) {
			this.name = name;
			this.poolName = poolName;
		}

		public String getName() {
			return name;
		}

		/**
		 * Borrows a client for every lookup and asks its session each time, then gives the client
		 * back; the JCo Repository keeps the templates it has fetched instead.
		 */
		public IFunctionTemplate getFunctionTemplate(String functionName) {
			Client client = getClient(poolName);
			try {
				return client.session.getFunctionTemplate(functionName);
			} finally {
				releaseClient(client);
			}
		}
	}

	/** A client pool: logon data and a limit of connections in use. */
	public static class Pool {
		private final String name;
		private final int maxConnections;
		private final Properties logon;
		private int used;

		Pool(String name, int maxConnections, Properties logon) {
			this.name = name;
			this.maxConnections = maxConnections;
			this.logon = logon;
		}

		public String getName() {
			return name;
		}

		/**
		 * Each borrow logs on a new session rather than handing out an idle pooled connection, so
		 * logon failures surface here on every getClient.
		 */
		synchronized Client borrow() {
			if (used >= maxConnections) {
				throw new Exception(JCO_ERROR_RESOURCE, "POOL_EXHAUSTED", "Pool " + name + " has no free connection (" + maxConnections + " in use)");
			}
			Client client = new Client(this, R3System.logon(logon));
			used++;
			return client;
		}

		synchronized void giveBack() {
			if (used > 0) {
				used--;
			}
		}
	}

	/** The client pools by name. */
	public static class PoolManager {
		private final Map<String, Pool> pools = new HashMap<String, Pool>();

		public synchronized Pool getPool(String name) {
			return pools.get(name);
		}

		synchronized void add(Pool pool) {
			if (pools.containsKey(pool.getName())) {
				throw new Exception(JCO_ERROR_RESOURCE, "POOL_EXISTS", "Pool " + pool.getName() + " already exists");
			}
			pools.put(pool.getName(), pool);
		}

		synchronized void remove(String name) {
			pools.remove(name);
		}
	}

	public static PoolManager getClientPoolManager() {
		return poolManager;
	}

	public static Client getClient(String key) {
		Pool pool = poolManager.getPool(key);
		if (pool == null) {
			throw new Exception(JCO_ERROR_RESOURCE, "POOL_NOT_FOUND", "Pool " + key + " does not exist");
		}
		return pool.borrow();
	}

	/**
	 * Only lowers the pool's count; the session is not closed or kept for reuse, and a count
	 * already at zero stays zero.
	 */
	public static void releaseClient(Client client) {
		if (client != null) {
			client.pool.giveBack();
		}
	}

	public static void removeClientPool(String key) {
		poolManager.remove(key);
	}

	public static void addClientPool(String key, int maxConnections, Properties logonProperties) {
		Properties logon = new Properties();
		for (Iterator it = logonProperties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			putLogon(logon, (String) entry.getKey(), (String) entry.getValue());
		}
		poolManager.add(new Pool(key, maxConnections, logon));
	}

	public static void addClientPool(String key, int maxConnections, String[][] logonParams) {
		Properties logon = new Properties();
		for (int i = 0; i < logonParams.length; i++) {
			putLogon(logon, logonParams[i][0], logonParams[i][1]);
		}
		poolManager.add(new Pool(key, maxConnections, logon));
	}

	/** Connection through a gateway: the gateway host is the host reached. */
	public static void addClientPool(String key, int maxConnections, String gwhost, String gwserv, String tpname) {
		addClientPool(key, maxConnections, new String[][] { { "gwhost", gwhost }, { "gwserv", gwserv }, { "tpname", tpname } });
	}

	public static void addClientPool(String key, int maxConnections, String client, String user, String passwd, String lang, String ashost, String sysnr) {
		addClientPool(key, maxConnections, new String[][] { { "client", client }, { "user", user }, { "passwd", passwd }, { "lang", lang },
				{ "ashost", ashost }, { "sysnr", sysnr } });
	}

	/** Load-balanced logon through a message server. */
	public static void addClientPool(String key, int maxConnections, String client, String user, String passwd, String lang, String mshost, String r3name,
			String group) {
		addClientPool(key, maxConnections, new String[][] { { "client", client }, { "user", user }, { "passwd", passwd }, { "lang", lang },
				{ "mshost", mshost }, { "r3name", r3name }, { "group", group } });
	}

	public static void addClientPool(String key, int maxConnections, String client, String user, String passwd, String lang, String ashost, String sysnr,
			String gwhost, String gwserv) {
		addClientPool(key, maxConnections, new String[][] { { "client", client }, { "user", user }, { "passwd", passwd }, { "lang", lang },
				{ "ashost", ashost }, { "sysnr", sysnr }, { "gwhost", gwhost }, { "gwserv", gwserv } });
	}

	private static void putLogon(Properties logon, String key, String value) {
		if (key == null || value == null) {
			return;
		}
		String name = key.toLowerCase();
		if (name.startsWith("jco.client.")) {
			name = name.substring("jco.client.".length());
		}
		logon.setProperty(name, value);
	}
}
