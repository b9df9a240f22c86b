/*
 * Gathers info types, each with its wage types grouped by validity period, and writes them out as
 * generated Java source files. A static id/name table, loaded once by readAllInfoTypes from
 * R3Functions, supplies whichever of an info type's id or name the caller leaves out. That table
 * must be loaded before addInfoType or merge run, because both read it. addInfoType finds or
 * creates an InfoType by id and files each wage type under a date-based Configuration. toJavaFiles
 * then writes a shared superclass and one class per info type through the Country's output writer.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.access.R3Functions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InfoTypes {
	
	protected static class InfoType extends BaseDataElement {

		protected static final class Configuration extends DateBasedConfiguration {

			protected Set<String> m_wage_types;
			
			public Configuration(String start_date, String end_date) {
				super(start_date, end_date);
			}
		}
		
		/**
		 * Created lazily on the first wage type, so an info type without wage types keeps this
		 * null and toJava emits no nested configuration classes.
		 */
		protected Map<String, Configuration> m_config_by_date = null;
		
		protected InfoType(String name, String id) {
			super(id, name, (name!=null));
		}
		
		protected Configuration getWageTypeHolder(String start_date, String end_date) {
			if (m_config_by_date == null) {
				m_config_by_date = new HashMap<String, Configuration>();
			}
			
			// Dashes are stripped so that a dashed and an undashed form of the same end date look
			// up the same Configuration; "a-b-c" becomes "abc".
			if (end_date.contains("-")) {
				end_date = end_date.replace("-", "");
			}
			
			Configuration config = m_config_by_date.get(end_date);
			if (config == null) {
				config = new Configuration(start_date, end_date);				
				m_config_by_date.put(config.getKey(), config);
			}
			return config;
		}

		protected void addWageType(String name, String start_date, String end_date) {
			Configuration config = getWageTypeHolder(start_date, end_date);
			if (config.m_wage_types == null) {
				// A TreeSet drops duplicate wage types and keeps them sorted, so the generated
				// constants come out in alphabetical order.
				config.m_wage_types = new TreeSet<String>();
			}
			config.m_wage_types.add(name);
		}
		
		protected String getNormilizedJavaName() {
			return NameProvider.INFOTYPE.getClassName() + Util.normalizeJavaName(m_name);
		}
		
		protected void toJava(PrintWriter out) {
			m_attributes.toJavaHeaderStream(out);
			super.toJava(out, "", null);
			// The generated class is left open here; toJavaFiles writes its closing brace after
			// this method returns, including on the early return below.
			out.print("public final class " + getNormilizedJavaName());
			out.println(" extends " + NameProvider.INFOTYPE.getClassName() + " { ");
			
			out.print("\tpublic final static String id = \"");
			out.print(m_name);
			out.println("\";");
			out.println();
			
			// output the configurations
			if (m_config_by_date == null || m_config_by_date.isEmpty())
				return;
			
			// The values of a HashMap are iterated, so the order of the nested configuration
			// classes in the output is not fixed.
			Iterator<Configuration> cit = m_config_by_date.values().iterator();
			while (cit.hasNext())
			{
				Configuration config = cit.next();
				
				out.println();
				out.println("\tpublic static final class " + config.getNormilizedJavaName() + " extends Configuration {");
				out.println("\t\tpublic static final String START_DATE = \"" + config.getStartDate() + "\";");
				out.println("\t\tpublic static final String END_DATE = \"" + config.getEndDate() + "\";");
				out.println();
				
				// output the wage types
				if (config.m_wage_types != null && !config.m_wage_types.isEmpty()) {
					Iterator<String> it = config.m_wage_types.iterator();
					while (it.hasNext()) {
						String wage_type = Util.normalizeJavaName(it.next());
						out.print("\t\tpublic static final String " + NameProvider.WAGETYPE.getClassName() + wage_type);
						// Each constant refers to the id field of the generated wage type class of
						// the same normalized name.
						out.println(" = " + NameProvider.WAGETYPE.getFullClassName() + wage_type + ".id;");
					}
				}
				out.println("\t}");
			}
		}		
	}
	
	public InfoTypes() {
		m_country = null;		
	}
	
	public InfoTypes(Country country) {
		m_country = country;		
	}
	
	public void addInfoType(String info_type_name, String info_type_id, String wage_type, String start_date, String end_date) {
		// A null id falls back to the global name table; an unknown name leaves the id null and
		// triggers the exception below.
		if (info_type_id == null) {
			// look up the id by the name
			info_type_id = m_all_infotypes_by_name.get(info_type_name);
		} else {
			// When an id is given, the caller's name is replaced by the name from the global
			// table, which is null if the id is unknown there.
			info_type_name = m_all_infotypes_by_id.get(info_type_id);
		}
		
		if (info_type_id == null) {
			throw new IllegalArgumentException("Info type id must be specified");
		}
		
		// Repeated calls with the same id reuse one InfoType, so wage types from several calls
		// accumulate on it.
		InfoType it = m_info_types.get(info_type_id);
		if (it == null) {
			it = new InfoType(info_type_name, info_type_id);
			m_info_types.put(info_type_id, it);
			if (info_type_name != null) {
				m_info_types_by_name.put(info_type_id, it);
			}
		}
		if (wage_type != null) {
			it.addWageType(wage_type, start_date, end_date);
		}
	}
	
	public void toJavaFiles(String outputDir) throws IOException {
		String packageName = NameProvider.INFOTYPE.getPackageName().toLowerCase();
		String outputPath = outputDir + File.separator + packageName.replace('.', File.separatorChar);
		
		// Writing uses m_country, so only an instance built with a Country can produce files.
		new File(outputPath).mkdirs();
		
		// The superclass is written first; every generated info type class extends it, and their
		// nested configurations extend its Configuration.
		createSuperClass(outputPath, packageName);

		Iterator<InfoType> it = m_info_types.values().iterator();
		while (it.hasNext()) {
			InfoType info_type = it.next();
			String fileName = info_type.getNormilizedJavaName() + ".java";

			PrintWriter out = m_country.getOutputWriter(outputPath, fileName);
			out.println("package " + packageName + ";");

			info_type.toJava(out);
			out.println("}");
			out.flush();
			out.close();
		}
	}

	protected void createSuperClass(String outputDir, String packageName) throws IOException {
		PrintWriter out = m_country.getOutputWriter(outputDir, NameProvider.INFOTYPE.getClassName() + ".java");
		out.println("package " + packageName + ";");
		out.println("public class " + NameProvider.INFOTYPE.getClassName() + " {");
		out.println("\tpublic static class Configuration implements config.IConfiguration {};");
		out.println("}");
		out.flush();
		out.close();
	}
	
	public static void readAllInfoTypes(R3Functions r3functions) throws Exception {
		// Only the first call loads the table; later calls return at once, so all instances share
		// one copy.
		if (m_all_infotypes_by_id != null)
			return;
		
		m_all_infotypes_by_name = new HashMap<String, String>();
		m_all_infotypes_by_id = new HashMap<String, String>();
		Map<String, String> info_types = r3functions.getInfoTypeTexts();
		Iterator<Map.Entry<String, String>> it = info_types.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			String id = entry.getKey();
			String name = entry.getValue();
			// If two ids share a name, whichever entry comes later in iteration wins in the name
			// map.
			m_all_infotypes_by_name.put(name, id);
			m_all_infotypes_by_id.put(id, name);
		}
	}
	
	public void merge(InfoTypes its) {
		Iterator<String> it = its.m_info_types.keySet().iterator();
		while (it.hasNext()) {
			String ityp = it.next();
			// Only ids are merged; the other object's wage types and dates are not copied.
			addInfoType(null, ityp, null, null, null);
		}
	}
	
	
	private Map<String, InfoType> m_info_types = new HashMap<String, InfoType>();
	private Map<String, InfoType> m_info_types_by_name = new HashMap<String, InfoType>();
	private Country m_country;
	protected static Map<String, String> m_all_infotypes_by_name;
	protected static Map<String, String> m_all_infotypes_by_id;
}
