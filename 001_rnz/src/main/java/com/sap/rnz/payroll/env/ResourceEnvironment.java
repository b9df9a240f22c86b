/*
 * Holds the name/value attributes of one payroll resource source file, kept in a marked comment
 * block near the top of that file. extractAttributes scans lines up to the start marker, matches
 * each @name(value) entry into a sorted map through put, which tells registered listeners, and
 * stops at the end marker, a javadoc opener or a class line. writeAttributes copies the file to a
 * ".tmp" sibling, replacing or inserting the block, then moves that copy over the original. The
 * type and location integers index parallel name arrays and decide the country code.
 * parseAttributes builds a detached copy with type -1, which writeAttributes will not save.
 */
package com.sap.rnz.payroll.env;

import com.sap.rnz.payroll.env.events.IResourceEnvironmentChangeListener;
import com.sap.rnz.payroll.env.events.ListenerList;
import com.sap.rnz.payroll.env.events.ResourceEnvironmentChangeEvent;
import com.sap.rnz.util.ByteBuffer;
import com.sap.rnz.util.ILineReader;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.RandomAccessFileReader;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single set of settings which defines the environment context of a single payroll resource. This class is responsible
 * for reading/writing the environment variables of the payroll resources within a project. The resource configuration
 * exists within an attribute comment section of the resource source files and this class is responsible for reading
 * and writing them.
 */
public class ResourceEnvironment implements IEnvironmentObject {
	public static final String startAttributeJavaDoc = "/* Start Attribute Section - DO NOT DELETE";
	public static final String endAttributeJavaDoc = "End Attribute Section */";
	public static final String GROUP_ATTRIBUTE = "groups";

	/** This pattern is used to find @name(value) entries within the attribute section of the resource. */
	private static final Pattern p = Pattern.compile("@(.*?)[(] *(.*) *[)]");

	/**
	 * The three arrays are parallel and are indexed by the type constants WAGETYPE (0) to
	 * SYMBOLICACCOUNT (7).
	 */
	private static final String[] type_names = { "Wage Type", "Payroll Rule", "Payroll Schema", //
			"Processing Class", "Evaluation Class", // 
			"Infotype", "Constant", "Symbolic Account" };

	private static final String[] type_ids = { "wagetype", "payrollrule", "payrollschema", //
			"processingclass", "evaluationclass", // 
			"infotype", "constant", "symbolicaccount" };

	private static final String[] packages_by_type = { "wagetypes", "payroll.rules", "payroll.schemas",//
			"processingclasses", "evaluationclasses",//
			"infotypes", "constants", "symbolicaccounts",};

	public final static int WAGETYPE = 0;
	public final static int RULE = 1;
	public final static int SCHEMA = 2;
	public final static int PROCESSINGCLASS = 3;
	public final static int EVALUATIONCLASS = 4;
	public final static int INFOTYPE = 5;
	public final static int CONSTANT = 6;
	public final static int SYMBOLICACCOUNT = 7;
	/**
	 * TMRULE and TMSCHEMA lie beyond the arrays, so getPackageByType returns null for them.
	 */
	public final static int TMRULE = 8;
	public final static int TMSCHEMA = 9;
	public final static int MAXTYPE = 7;

	/**
	 * These index group_names, where COMMON is shown as "Global".
	 */
	public final static int LOCAL = 0;
	public final static int INTERNATIONAL = 1;
	public final static int COMMON = 2;

	private static final String[] group_names = { "Local", "International", "Global" };

	/**
	 * Sorted keys make writeAttributesIntoFile emit entries in key order, so the same attributes
	 * always produce the same block.
	 */
	TreeMap storage; // the store of all attributes defined with this resource
	ListenerList changeListeners;

	private AbstractEnvironment projectEnv;
	private String resourceName;
	private String path;
	private int subtype;
	private int reslocation;

	/**
	 * Leaves path null and the location at its default 0 (LOCAL); parseAttributes uses it with a
	 * null project and type -1.
	 */
	protected ResourceEnvironment(String name, AbstractEnvironment pe, int t) {
		storage = new TreeMap();
		changeListeners = new ListenerList();
		// initialize the enviroment
		projectEnv = pe;
		resourceName = name;
		subtype = t;
	}

	protected ResourceEnvironment(String p, String name, AbstractEnvironment pe, int t) {
		storage = new TreeMap();
		changeListeners = new ListenerList();
		// initialize the enviroment
		projectEnv = pe;
		resourceName = name;
		subtype = t;
		reslocation = LOCAL;
		path = p;
	}

	/**
	 * Accepts only 0..7, so for example TMRULE (8) gets null.
	 */
	public static String getPackageByType(int resourceType) {
		if (resourceType < 0 || resourceType > 7) return null;
		return packages_by_type[resourceType];
	}

	public void addResourceEnvironmentChangeListener(IResourceEnvironmentChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeResourceEnvironmentChangeListener(IResourceEnvironmentChangeListener listener) {
		changeListeners.remove(listener);
	}

	// pass change events to "listeners"
	private void notifyResourceEnvironmentChangeListener(ResourceEnvironmentChangeEvent event) {
		// Listeners are called before the map changes, so a listener reading get(key) still sees
		// the old value.
		if (changeListeners.isEmpty()) return;
		IResourceEnvironmentChangeListener[] listeners = (IResourceEnvironmentChangeListener[]) changeListeners.getListeners();
		for (int i = 0; i < listeners.length; ++i) {
			listeners[i].resourceEnvironemntChanged(event);
		}
	}

	public ProjectEnvironment getProjectEnvironment() {
		return (ProjectEnvironment) projectEnv;
	}

	public Object get(String key) {
		return storage.get(key);
	}

	public Map getAttributes() {
		return storage;
	}

	/**
	 * Event kind is 2 when the key is new and 1 when it replaces a value; both values are cast to
	 * String, so a non-String value throws ClassCastException before anything is stored.
	 */
	public void put(String key, Object obj) {
		String old = (String) get(key);
		// 2 = added, 1 = modified
		int type = old == null ? 2 : 1;
		notifyResourceEnvironmentChangeListener(new ResourceEnvironmentChangeEvent(type, old, (String) obj));
		storage.put(key, obj);
	}

	/**
	 * Missing keys are ignored without any event.
	 */
	public void remove(String key) {
		String old = (String) get(key);
		if (old != null) {
			// 3 = removed
			notifyResourceEnvironmentChangeListener(new ResourceEnvironmentChangeEvent(3, old, null));
			storage.remove(key);
		}
	}

	public int getType() {
		return 3;
	}

	public String getName() {
		return resourceName;
	}

	public int getResourceType() {
		return subtype;
	}

	public String getResourceTypeName() {
		switch (subtype) {
		case WAGETYPE:
			return "Wage Type";
		case RULE:
			return "Rule";
		case SCHEMA:
			return "Schema";
		case INFOTYPE:
			return "Infotype";
		case PROCESSINGCLASS:
			return "Processing Class";
		case EVALUATIONCLASS:
			return "Evaluation Class";
		case TMRULE:
			return "TM Rule";
		case TMSCHEMA:
			return "TM Schema";
		default:
			return "Unknown";
		}
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getPath() {
		return path;
	}

	public void setResourceLocation(int location) {
		reslocation = location;
	}

	/**
	 * For example, a RULE under ".../99/src.code/..." becomes INTERNATIONAL and one under
	 * ".../common/src.code/..." becomes COMMON; TM types are always COMMON and every other type is
	 * LOCAL.
	 */
	public void setResourceLocation(String fullPath) {
		switch (getResourceType()) {
		case RULE:
		case SCHEMA:
			if (fullPath.indexOf(File.separator + "99" + File.separator + "src.code") != -1) {
				setResourceLocation(INTERNATIONAL);
			}
			else if (fullPath.indexOf(File.separator + "common" + File.separator + "src.code") != -1) {
				setResourceLocation(COMMON);
			}
			else {
				setResourceLocation(LOCAL);
			}
			break;
		case TMRULE:
		case TMSCHEMA:
			setResourceLocation(COMMON);
			break;
		default:
			setResourceLocation(LOCAL);
		}
	}

	public int getResourceLocation() {
		return reslocation;
	}

	/**
	 * Any location other than the three constants, which only the int setter can store, throws
	 * here.
	 */
	public String getCountryCode() {
		switch (getResourceLocation()) {
		case LOCAL:
			return getProjectEnvironment().getCountryCode();
		case INTERNATIONAL:
			return "99";
		case COMMON:
			return "*";
		default:
			throw new RuntimeException("Undefined resource type");
		}
	}

	public String getResourceLocationName() {
		int i = getResourceLocation();
		if (i >= 0 && i < group_names.length) return group_names[i];
		return null;
	}

	public static String[] getResourceTypeNames() {
		return type_names;
	}

	public static String[] getResourceTypeIds() {
		return type_ids;
	}

	public static String[] getResourceLocationNames() {
		return group_names;
	}

	/**
	 * A null buf reads with a 1024-byte buffer; otherwise the caller's buffer is handed to the
	 * reader. On an IOException the error is logged and the map keeps whatever was parsed before
	 * it.
	 */
	protected void processAttributes(byte[] buf) {
		try {
			RandomAccessFileReader reader;
			if (buf == null) {
				reader = new RandomAccessFileReader(getPath(), "r", 1024);
			}
			else {
				reader = new RandomAccessFileReader(getPath(), "r", buf);
			}

			extractAttributes(reader, this, (ProjectEnvironment) projectEnv);
			reader.close();
		}
		catch (IOException ie) {
			Logger.getDefault().error(null, ie);
		}
	}

	/**
	 * The copy has no path and no project, so no resource attributes are registered, and type -1
	 * marks it as a working copy.
	 */
	public static ResourceEnvironment parseAttributes(byte[] buffer) {
		ResourceEnvironment tmpEnv = new ResourceEnvironment(null, null, -1);
		ILineReader reader = new ByteBuffer(buffer);

		extractAttributes(reader, tmpEnv, null);
		return tmpEnv;
	}

	public boolean isWorkingCopy() {
		if (this.getResourceType() == -1) return true;
		return false;
	}

	public void readAttributes() {
		processAttributes(null);
	}

	public void writeAttributes() {
		if (isWorkingCopy()) return;
		try {
			boolean attrprocessed = false;
			boolean continuedump = false;

			String permName = getPath();
			String tempName = getPath() + ".tmp";
			RandomAccessFileReader reader = new RandomAccessFileReader(permName, "r", 4096);
			RandomAccessFileReader writer = new RandomAccessFileReader(tempName, "rw", 4096);

			// attrprocessed means the new block has been written; continuedump means later lines
			// are copied. While an old block is being skipped, its lines are dropped until the end
			// marker. If no start marker, javadoc or class line is ever seen, the file is copied
			// unchanged with no block.
			for (String nextline = reader.getNextLine(); nextline != null; nextline = reader.getNextLine()) {
				if (attrprocessed == false) {
					attrprocessed = nextline.indexOf(startAttributeJavaDoc) >= 0;
					if (!attrprocessed)
					// couldn't find the start of the attribute section. It hasnt been created yet?
					{
						// With no block yet, a fresh one goes right before the first javadoc line.
						if (nextline.indexOf("/**") >= 0)
						// create the attribute section before the first javadoc
						{
							writeAttributesIntoFile(writer);
							writer.writeBytes(nextline + "\n");
							attrprocessed = true;
							continuedump = true;
						}
						else {
							int startclass = nextline.indexOf("class");
							int startcomment = nextline.indexOf("//");

							// Otherwise it goes before the first line with "class" not after "//":
							// "public class X" and "class Y // c" qualify, "// class X" does not.
							if (startclass != -1 && (startcomment == -1 || startclass < startcomment)) {
								writeAttributesIntoFile(writer);
								writer.writeBytes(nextline + "\n");
								attrprocessed = true;
								continuedump = true;
							}
							else {
								writer.writeBytes(nextline);
								writer.writeBytes("\n");
							}
						}
					}
					else {
						// Write the env variable attributes and then continue
						writeAttributesIntoFile(writer);
						attrprocessed = true;
					}
				}
				else {
					if (continuedump) {
						writer.writeBytes(nextline);
						writer.writeBytes("\n");
					}
					// The end marker line is not copied itself, since continuedump turns true only
					// after the copy test.
					if (continuedump == false) continuedump = nextline.trim().indexOf(endAttributeJavaDoc) != -1;
				}
			}

			reader.close();
			writer.close();

			File tf = new File(permName);
			// Writability is read before the delete, so a file that was not writable is marked
			// read-only again after the rename.
			boolean ro = tf.canWrite();

			tf.delete();

			tf = new File(tempName);
			File tf1 = new File(permName);

			tf.renameTo(tf1);
			if (ro == false) tf1.setReadOnly();
		}
		catch (IOException e) {
			Logger.getDefault().error(null, e);
		}
	}

	/**
	 * Clears the map first, so a read replaces rather than merges. A line may hold several
	 * entries. Inside the section the end marker stops the scan only on a line with no entry;
	 * before it, a javadoc line or a class line ahead of "//" ends the scan with no attributes.
	 */
	private static void extractAttributes(ILineReader reader, ResourceEnvironment obj, ProjectEnvironment projectEnv) {
		boolean inattrsection = false;
		obj.storage.clear();
		try {
			for (String nextline = reader.getNextLine(); nextline != null; nextline = reader.getNextLine()) {
				if (inattrsection) {
					Matcher m = p.matcher(nextline);
					boolean foundone = false;

					while (m.find()) {
						String attrname = m.group(1);
						String attrval = m.group(2);
						// Quotes are stripped only when both ends are quotes and the length is at
						// least 2: "\"x\"" becomes x, while a lone "\"" is kept.
						if (attrval.length() >= 2 && attrval.charAt(0) == '"' && attrval.charAt(attrval.length() - 1) == '"')
							attrval = attrval.substring(1, attrval.length() - 1);
						obj.put(attrname, attrval);
						// Each name is also registered with the project under this resource's
						// type.
						if (projectEnv != null) projectEnv.addResourceAttribute(attrname, obj.getResourceType());
						foundone = true;
					}

					if (foundone == false && nextline.trim().indexOf(endAttributeJavaDoc) >= 0) return;
				}
				else {
					inattrsection = nextline.indexOf(startAttributeJavaDoc) >= 0;
					if (inattrsection == false) {
						if (nextline.indexOf("/**") >= 0) return; // javadoc reached before any attribute section, so this file has no attributes

						int startclass = nextline.indexOf("class");
						int startcomment = nextline.indexOf("//");

						if (startcomment != -1 && startclass != -1 && startclass < startcomment) return;
					}
				}
			}
		}
		catch (IOException ie) {
			Logger.getDefault().error(null, ie);
		}
	}

	private void writeAttributesIntoFile(RandomAccessFileReader writer) {
		try {
			writer.writeBytes(startAttributeJavaDoc);
			writer.writeBytes("\n");

			Iterator it = storage.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();

				String temp = "@" + key + "(\"" + val + "\")" + "\n";

				writer.writeBytes(temp);
			}

			writer.writeBytes(endAttributeJavaDoc);
			writer.writeBytes("\n");
		}
		catch (IOException e) {
			Logger.getDefault().error(null, e);
		}
	}
}
