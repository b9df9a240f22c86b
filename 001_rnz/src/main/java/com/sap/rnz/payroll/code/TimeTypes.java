/*
 * Turns time type configuration rows fetched through R3Functions into generated Java source, gated
 * by a generate flag read once from a class-path properties file. Rows are folded into a
 * three-level tree: a TimeType per time type, a Group per grouping key inside it, and a
 * Configuration per validity period inside each group, holding eight settings. toJavaFiles then
 * writes a shared superclass with the Balance, Transfer and Storage constant interfaces, plus one
 * file per time type whose groups and configurations are nested classes. When the flag is off,
 * loading is skipped and only a placeholder class is written.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class TimeTypes {
	/**
	 * True only when the properties resource holds generate=true in any letter case. A missing
	 * resource or key leaves it false, which turns off loading, the existence check and full code
	 * generation.
	 */
	public final static boolean ACTIVE;
	static{
		String generateStatus = null;		
		try{
			Properties properties = new Properties();
			// The resource name is the fully qualified class name with dots turned into slashes,
			// plus .properties, so it sits beside the class on the class path.
			String resourceName = TimeTypes.class.getName().replace('.', '/')+".properties";
			InputStream is =
				TimeTypes.class.getClassLoader().getResourceAsStream(resourceName);
			// Without the resource, the empty Properties returns null for the key, so ACTIVE ends
			// up false rather than class loading failing.
			if (is != null){
				properties.load(is);
			}
			generateStatus = properties.getProperty("generate");
		}catch(IOException e){
			// An I/O failure is only logged; generateStatus stays null and generation is off.
			Logger.getDefault().error(null, e);
		}
		ACTIVE = (generateStatus != null) && generateStatus.equalsIgnoreCase("true");
	}
	protected Country m_country;
	protected Map<String, TimeType> m_time_types = new TreeMap<String, TimeType>();
	
	//***************************************************************************************** 
	//                    Time type
	//***************************************************************************************** 
	protected static class TimeType extends BaseDataElement{
		/**
		 * Created lazily by getGroup, so null means the time type has no groups, as for entries
		 * added only through addDepricatedTimeType.
		 */
		protected Map<String, Group> m_groups = null;
		
		protected TimeType(String name, String comment, boolean is_active){
			super(name, comment, is_active);
		}
		
		protected String getNormilizedJavaName(){
			return NameProvider.TIMETYPE.getClassName()+Util.normalizeJavaName(m_name);
		}
		
		protected String getNormilizedFullJavaName(){
			return NameProvider.TIMETYPE.getFullClassName()+Util.normalizeJavaName(m_name);
		}
		
		/**
		 * Writes a complete compilation unit in order: the package line, the optional attribute
		 * header, and the inherited comment block with help text from the country's help cache. It
		 * then writes a final subclass holding the id constant and one nested class per group;
		 * group order follows HashMap iteration and is not fixed.
		 */
		protected void toJava(PrintWriter out, String packageName, Country country){
			out.println("package "+packageName+";");
			if (m_attributes != null){
				m_attributes.toJavaHeaderStream(out);
			}			
			String help = country.getHelpCache().provideHelp(NameProvider.TIMETYPE.getHrCode(), m_name);
			super.toJava(out, "", help);
			out.print("public final class "+getNormilizedJavaName());			
			out.println(" extends "+NameProvider.TIMETYPE.getClassName()+" { ");
			out.print("\tpublic final static String id = \"");
			out.print(m_name);
			out.println("\";");
			if (m_groups != null){
				for (Iterator<Group> it = m_groups.values().iterator(); it.hasNext();){
					Group group = it.next();
					group.toJava(out, "\t");
				}
			}
			out.println("}");			
		}
		
		/**
		 * Returns the group for name, creating it on first request. A later call with the same
		 * name keeps the first description.
		 */
		protected Group getGroup(String name, String description){
			Group group = null;
			if (m_groups == null){
				m_groups = new HashMap<String, Group>();
			}else{
				group = m_groups.get(name);
			}
			if (group == null){
				group = new Group(name, description);
				m_groups.put(name, group);
			}
			return group;
		}
		
		//***************************************************************************************** 
		//                    Group
		//***************************************************************************************** 
		protected static class Group{						
			protected final String m_name;
			protected final String m_description;
			
			protected Map<String, Configuration> m_configs = null;
		
			//***************************************************************************************** 
			//                    Configuration
			//***************************************************************************************** 
			protected static final class Configuration extends DateBasedConfiguration{
				protected final String m_mosum;
				protected final String m_vormo;
				protected final String m_eisum;
				protected final String m_jaueb;				 
				protected final String m_sakor;					
				protected final String m_ztnxp;
				protected final String m_ztnxy;
				protected final String m_b1sum;				
				
				/**
				 * Copies columns 4 through 11 of a raw row, so data must have at least 12
				 * elements. Columns 0 to 3 are read by initFromR3 as grouping key, time type and
				 * period dates.
				 */
				protected Configuration(String start_date, String end_date, String[] data){
					super(start_date, end_date);
					
					m_mosum = data[4];
					m_vormo = data[5];
					m_eisum = data[6];
					m_jaueb = data[7];								
					m_sakor = data[8];
					m_ztnxp = data[9];
					m_ztnxy = data[10];
					m_b1sum = data[11];					
				}				
				
				/**
				 * After the inherited header, emits the eight settings one tab deeper than
				 * identation, mapping known codes to constants, and closes with a brace at
				 * identation level. The sakor value is always written as a plain quoted string.
				 */
				protected void toJava(PrintWriter out, String identation){
					super.toJavaHeader(out, identation);
					
					out.print(identation);
					out.println("	public final String m"+"osum"+" = "+getBalanceConst(m_mosum)+";");
					out.print(identation);					
					out.println("	public final String e"+"isum"+" = "+getBalanceConst(m_eisum)+";");
					out.println();					
					out.print(identation);
					out.println("	public final String v"+"ormo"+" = "+getTransferConst(m_vormo)+";");
					out.print(identation);
					out.println("	public final String j"+"aueb"+" = "+getTransferConst(m_jaueb)+";");
					out.print(identation);
					out.println("	public final String z"+"tnxp "+"= "+getTimeType(m_ztnxp)+";");
					out.print(identation);
					out.println("	public final String z"+"tnxy "+"= "+getTimeType(m_ztnxy)+";");
					out.println();
					out.print(identation);
					out.println("	public final String b"+"1sum = "+getStorageConst(m_b1sum)+";");
					out.print(identation);
					out.println("	public final String s"+"akor = "+"\""+m_sakor+"\";");
					
					out.print(identation);
					out.println("}");
				}
				
				/**
				 * Maps the codes 0, 1 and 2 to constants of the generated Balance interface. Any
				 * other value becomes a quoted literal, e.g. 3 gives "3". value must not be null,
				 * since equals is called on it.
				 */
				protected String getBalanceConst(String value){
					if (value.equals("0")){
						return "Balance.NO";
					}else if (value.equals("1")){
						return "Balance.FORMATION";
					}else if (value.equals("2")){
						return "Balance.FORMATION_WITH_CANCEL";
					}
					return "\"" + value + "\"";			
				}	
				
				/**
				 * Same scheme with only 0 and 1 known; used for vormo and jaueb.
				 */
				protected String getTransferConst(String value){
					if (value.equals("0")){
						return "Transfer.NO";
					}else if (value.equals("1")){
						return "Transfer.YES";
					}
					return "\"" + value + "\"";			
				}
				
				protected String getStorageConst(String value){
					if (value.equals("0")){
						return "Storage.NO";
					}else if (value.equals("1")){
						return "Storage.YES";
					}
					return "\"" + value + "\"";			
				}
				
				/**
				 * A non-empty value becomes a reference to the id constant of that time type's
				 * generated class. This resolves because initFromR3 registers such values as time
				 * types, so a class is generated for them. An empty value stays a quoted literal.
				 */
				protected String getTimeType(String value){
					if (!Util.isEmptyString(value)){
						return NameProvider.TIMETYPE.getFullClassName()+ 
							Util.normalizeJavaName(value)+".id";
					}
					return "\"" + value + "\"";			
				}
				
			}
			
			public Group(String name, String description){
				m_name = name;
				m_description = description;				
			}
			
			/**
			 * Looks up by endDate and, on a miss, builds a Configuration from the row and stores
			 * it under its getKey value. The map itself is created lazily.
			 */
			protected Configuration getConfig(String startDate, String endDate, String[] data){
				if (m_configs == null){
					m_configs = new HashMap<String, Configuration>();
				}				
				Configuration config = m_configs.get(endDate);
				if (config == null){
					config = new Configuration(startDate, endDate, data);
					m_configs.put(config.getKey(), config);
				}
				return config;
			}
			
			/**
			 * Writes a doc comment with the name and optional description, then a static nested
			 * class named Group plus the normalized name. That class holds each configuration in
			 * HashMap order.
			 */
			protected void toJava(PrintWriter out, String identation){
				out.print(identation );
				out.print("/** "+m_name );
				if (!Util.isEmptyString(m_description)){
					out.print(" - "+m_description);
				}
				out.println(" */");
				
				out.print(identation);
				out.println("public static class Group"+Util.normalizeJavaName(m_name)+"{");
				
				if (m_configs != null){
					for (Iterator it = m_configs.values().iterator(); it.hasNext();){
						Configuration config = (Configuration)it.next();						
						config.toJava(out, identation+"	");						
					}
				}				
				out.print(identation);
				out.println("}");
			}
		}
	}
	
	/**
	 * Leaves m_country null, so the writer methods, which call m_country.getOutputWriter, need one
	 * of the other constructors.
	 */
	public TimeTypes(){
		m_country = null;
	}

	/**
	 * Loads immediately; when ACTIVE is false the map stays empty.
	 */
	public TimeTypes(Country country) throws Exception{			
		m_country = country;
		initFromR3();
	}
	public TimeTypes(Country country, String xmlFile){			
		m_country = country;
		initFromXml(xmlFile);		
	}	
	
	/**
	 * Writes an XML root element holding each time type's own toXml output, in key order.
	 */
	public void toXmlFile(String path, String file) throws IOException{
		PrintWriter out = m_country.getOutputWriter(path, file);
		out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		out.println("<root>");
		for (Iterator it = m_time_types.values().iterator(); it.hasNext();){				
			TimeType group = (TimeType)it.next();
			group.toXml(out, m_country);
		}
		out.println("</root>");
		out.flush();
		out.close();	
	}
	
	public void toJavaFiles(String outputDir) throws IOException{
		if (!ACTIVE){
			// The package name is lowercased and its dots turned into directory separators below
			// outputDir, e.g. a.b under out gives out/a/b. mkdirs creates any missing levels.
			String packageName = NameProvider.TIMETYPE.getPackageName().toLowerCase();
			String outputPath = outputDir + File.separator + 
							packageName.replace('.', File.separatorChar);
			new File(outputPath).mkdirs();
			createTempSuperClass(outputPath);			
			return;
		}
		String packageName = NameProvider.TIMETYPE.getPackageName().toLowerCase();
		String outputPath = outputDir + File.separator + 
						packageName.replace('.', File.separatorChar);
		new File(outputPath).mkdirs();
		// The superclass is written before the per-type files, which extend it. One file follows
		// per time type, named after its generated class.
		createSuperClass(outputPath);
		for (Iterator it = m_time_types.values().iterator(); it.hasNext();){
			TimeType tt = (TimeType)it.next();
			
			String fileName = tt.getNormilizedJavaName()+".java";
			PrintWriter out = m_country.getOutputWriter(outputPath, fileName);
			tt.toJava(out, packageName, m_country);
			out.flush();
			out.close();
		}	
	}
	
	/**
	 * Registers a time type that another row refers to. It starts inactive, with no comment and no
	 * groups, until a row of its own activates it.
	 */
	public TimeType addDepricatedTimeType(String name){
		return addTimeTypeData(name, null, false);
	}
	
	/**
	 * Adds a time type once per name. An existing inactive entry is upgraded when an active call
	 * arrives, taking the new comment, while an active entry is never downgraded and keeps its
	 * comment. E.g. a deprecated X followed by a row for X ends active with that row's
	 * description.
	 */
	protected TimeType addTimeTypeData(String name, String comment, boolean is_active){
		if (name == null){
			throw new IllegalArgumentException("Time type name must be specified");
		}
		
		TimeType tt = m_time_types.get(name);		
		if (tt == null){
			tt = new TimeType(name, comment, is_active);
			m_time_types.put(name, tt);
		}else if (!tt.m_is_active && is_active){
			tt.m_is_active = is_active;
			tt.m_comment = comment;
		}
		return tt;
	}
	
	protected void initFromXml(String xmlFile){		
		throw new RuntimeException("Not implemented xml"); 
	}
	
	protected void initFromR3() throws Exception{
		if (!ACTIVE){
			return;
		}
		
		// Each row holds grouping key, time type, end date and begin date in columns 0 to 3, and
		// referenced time types in columns 9 and 10. The description map is keyed by grouping key
		// and time type concatenated.
		List tts = m_country.getR3Functions().getTimeTypes();
		Map descrs = m_country.getR3Functions().getTimeTypeDescriptions();
		for (Iterator it = tts.iterator(); it.hasNext();){
			String[] data = (String[])it.next();
			String mobde = data[0];			
			String ztart = data[1];
			String endda = data[2];
			String begda = data[3];
			String zntxp = data[9];
			String zntxy = data[10];
			
			// May be null when no description exists; the same value serves both the time type and
			// its group.
			String description = (String)descrs.get(mobde+ztart);
			
			// Every row marks its time type active. Repeated rows for the same type and group only
			// add configurations.
			TimeType tt = addTimeTypeData(ztart, description, true);
			TimeType.Group group = tt.getGroup(mobde, description);
			group.getConfig(begda, endda, data);
			
			// Referenced time types are registered even without rows of their own, so getTimeType
			// references in generated code point to existing classes.
			if (!Util.isEmptyString(zntxp)){
				addDepricatedTimeType(zntxp);
			}
			if (!Util.isEmptyString(zntxy)){
				addDepricatedTimeType(zntxy);
			}
		}
	}
	
	/**
	 * Reports false whenever generation is off, even for a known name.
	 */
	public boolean exists(String time_type){
		if (!ACTIVE){
			return false;
		}
		return m_time_types.containsKey(time_type);
	}
	
	/**
	 * The Balance, Transfer and Storage strings written here must stay in step with the codes
	 * mapped by the Configuration helper methods.
	 */
	protected void createSuperClass(String outputDir) throws IOException{
		PrintWriter out = m_country.getOutputWriter(outputDir, 
				NameProvider.TIMETYPE.getClassName()+".java");

		out.println("package "+NameProvider.TIMETYPE.getPackageName()+";");
		out.println("public class "+NameProvider.TIMETYPE.getClassName()+" {");
		out.println("	public operations.WageTypeDataBucket number;");
		out.println();
		out.println("	public "+NameProvider.TIMETYPE.getClassName()+"(){}");
		out.println();
		out.println("	public static final class ID{");
		out.println("		final String ID;");
		out.println("		ID(String id){ ID = id; }");
		out.println("	};");
		out.println("	public static ID ID = null;" );
		out.println("	public static class Configuration{");
		out.println("		public interface Balance {");
		out.println("			/** No balance formation */" );		
		out.println("			public static final String NOINFO =\"\";");
		out.println("			/** No balance formation */" );		
		out.println("			public static final String NO =\"0\";");
		out.println("			/** Balance formation */" );
		out.println("			public static final String FORMATION =\"1\";");
		out.println("			/** Balance formation without preceding cancellation (Caution!) */" );
		out.println("			public static final String FORMATION_WITH_CANCEL =\"2\";");		
		out.println("		}");		
		out.println("		public interface Transfer {");		
		out.println("			/** No transfer */" );
		out.println("			public static final String NOINFO =\"\";");
		out.println("			/** No transfer */" );
		out.println("			public static final String NO =\"0\";");
		out.println("			/** Transfer */" );
		out.println("			public static final String YES =\"1\";");
		out.println("		}");
		out.println("		public interface Storage {");		
		out.println("			/** No transfer */" );		
		out.println("			public static final String NOINFO =\"\";");
		out.println("			/** No transfer */" );
		out.println("			public static final String NO =\"0\";");
		out.println("			/** Transfer */" );
		out.println("			public static final String YES =\"1\";");
		out.println("		}");
				
		out.println("	}");		
		out.println("}");		
		out.close();	
	}
	
	/**
	 * Written instead of the real superclass when generation is off. Its getInstance always
	 * returns null.
	 */
	protected void createTempSuperClass(String outputDir) throws IOException{
		PrintWriter out = m_country.getOutputWriter(outputDir, 
				"TimeObject.java");

		out.println("package "+NameProvider.TEMPTIMETYPE.getPackageName()+";");
		out.println("public class "+NameProvider.TEMPTIMETYPE.getClassName()+" {");
		out.println();
		out.println("	public "+NameProvider.TEMPTIMETYPE.getClassName()+"(){}");
		out.println("	public static Object getInstance(String objectName){return null;}");
		out.println("}");		
		out.close();	
	}
		
}
