/*
 * Models one payroll country, or all countries when the code is "*", as it is converted into Java
 * source and XML output. The constructor prepares a per-country output directory and loads a help
 * cache. readConfig then loads configuration collections and writes the schemas XML, and readCode
 * sorts program objects into schema and rule collections. dumpJava expects both to have run first:
 * it writes the code and configuration Java files, reads the schemas XML back through CodeModel,
 * and finally saves the project environment and help cache. The referenced collections gather
 * values shared across countries and are merged into other countries by mergeConfig.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.SchemaService;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.env.AbstractEnvironment;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.ConversionEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.FileUtils;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class Country
implements ICountryReference
{

	private boolean doTm;
	
	/**
	 * Processing classes for this country; the _referenced twins exist only for the international
	 * "99" or all-countries "*" codes and gather values that other countries later merge in.
	 */
	private WagetypeAttributes m_pc;
	private WagetypeAttributes m_pc_referenced;

	private WagetypeAttributes m_ec;

	private WageTypes m_wt;
	private WageTypes m_wt_referenced;

	private InfoTypes m_it;	
	private InfoTypes m_it_referenced;
	
	private Constants m_co;

	private EmployeeSubgroupGroup m_esg;
	
	private TimeTypes m_tt;

	/**
	 * Loaded from "<normalized name>.img" in the constructor and written back to the same file at
	 * the end of dumpJava.
	 */
	private HelpCache m_help_cache;
	
	private Schemas m_pl_schemas;
	private Schemas m_tm_schemas;

	private Rules m_pl_rules;
	private Rules m_tm_rules;

	private String m_output_path;

	private boolean m_reuse_xml;

	private R3Functions m_r3functions;

	private ConversionEnvironment m_environment;

	private String m_country_name;

	private String m_normilized_country_name;

	private String m_language;

	private boolean m_fix_payroll_config;

	private OpParser m_operation_parser;

	private ClientEnvironment m_client_environ;

	private ProjectEnvironment m_project_environ;

	/**
	 * The country code is upper-cased and interned, which lets isAllCountries and
	 * isInternationalCountry compare it with ==; for example "*" becomes normalized name "common"
	 * and output dir outputPath/common, while "de" becomes "DE" with normalized name "de".
	 */
	public Country(
			R3Functions r3functions,
			ClientEnvironment cle,
			OpParser opparser,
			ConversionEnvironment conversion_environment,
			String country,  
			String language, 			 
			String outputPath, 			 
			boolean reuse_xml, 			 
			boolean fix_payrol_config,
			boolean clearOutputDir,
			boolean tm)
	throws IOException
	{
		m_r3functions = r3functions;
		m_operation_parser = opparser;
		m_environment = conversion_environment;
		this.doTm = tm;
	
		m_country_name = country.toUpperCase().intern();
		m_normilized_country_name = 
			isAllCountries() ? "common" : m_country_name.toLowerCase();

		m_language = language;			

		m_fix_payroll_config = fix_payrol_config;
		
		m_reuse_xml = reuse_xml;

		m_client_environ = cle;

		m_output_path = outputPath + File.separator + getNormilizedCountryName();		
		// Deletion happens before mkdirs, so a cleared directory is recreated empty.
		if(clearOutputDir)
			FileUtils.deleteDir(new File(m_output_path));
		new File(m_output_path).mkdirs();
		
		m_help_cache = HelpCache.load(getNormilizedCountryName()+".img");		
		m_help_cache.init(this);
	}
	
	public String getOutputPath()
	{
		return m_output_path;
	}
	
	public boolean isTM()
	{
		return doTm;
	}

	/**
	 * Builds the project environment once and caches it; a null from the client environment is not
	 * cached, so later calls ask again.
	 */
	public AbstractEnvironment createProjectEnvironment()
	{
		if(m_project_environ != null)
			return m_project_environ;
				
		m_project_environ = 
			m_client_environ.getProjectEnvironment(
					m_country_name, 	//project name
					getCountryDescription(),
					m_country_name);
	
		if(m_project_environ != null)
		{
			// Registers attribute descriptor collections for indices 0 through 7 inclusive, eight
			// in all, then persists the environment.
			for(int i = 0; i <= 7; i++)
			{
				m_project_environ.addAttributesDescriptors(i, 
						Attributes.getAttributeDescriptionCollection(i));				
			}
			
			m_project_environ.save();
		}
		
		return m_project_environ;
	}
	
	public AbstractEnvironment getProjectEnvironment()
	{
		if(m_project_environ == null)
			return createProjectEnvironment();
		
		return m_project_environ;
	}
	
	public void saveProjectEnvironment()
	{
		if(m_project_environ == null)
			return;
			
		m_project_environ.save();
		
	}
	
	
	/**
	 * Must precede dumpJava, which reads the collections created here and the schemas XML written
	 * at the end of this method.
	 */
	public void readConfig() throws Exception
	{
		// Referenced collections exist only for "99" and "*"; for every other country they stay
		// null and the add methods skip them.
		if(isInternationalCountry() || isAllCountries())
		{
			m_pc_referenced = new WagetypeAttributes(NameProvider.PCLASS);
			m_wt_referenced = new WageTypes();
			m_it_referenced = new InfoTypes();
		}
		
		InfoTypes.readAllInfoTypes(m_r3functions);

		// All-countries mode loads time types instead of the per-country processing classes,
		// evaluation classes, info types, wage types and constants, so those fields stay null
		// there.
		if(!isAllCountries())
		{
			m_pc = new WagetypeAttributes(this, NameProvider.PCLASS);
			m_ec = new WagetypeAttributes(this, NameProvider.ECLASS);
			m_it = new InfoTypes(this);			
			m_wt = new WageTypes(this);
			m_co = new Constants(this);
		} else
		{
			m_tt = new TimeTypes(this);
		}

		m_esg = new EmployeeSubgroupGroup(this);
		
		generateSchemaXml();
	}

	/**
	 * Each row is {program type, object type, name}; rows are routed to payroll or time-management
	 * schemas and rules, and the time-management collections are created only in all-countries
	 * mode with TM enabled.
	 */
	public void readCode() throws Exception
	{
		List objects = m_r3functions.getObjectsByCountry(m_country_name);

		Iterator it = objects.iterator();
				
 		m_pl_schemas = new Schemas(this, TYPE_PAYROLL);
		if(isAllCountries() && isTM())
			m_tm_schemas = new Schemas(this, TYPE_TIME_MANAGEMENT);
		
 		m_pl_rules = new Rules(this, TYPE_PAYROLL);
 		if(isAllCountries() && isTM())
 			m_tm_rules = new Rules(this, TYPE_TIME_MANAGEMENT);
		
		
		while(it.hasNext())
		{
			String[] data = (String[])it.next();
			String programType = data[0];
			String data_type = data[1]; 
			String name = data[2];
			
			// For a specific country only payroll ("C") rows are accepted; other program types are
			// logged and skipped rather than failing.
			if(isAllCountries() || programType.equalsIgnoreCase(TYPE_PAYROLL))
			{
				// The object type is matched on its first three letters for FUN and OPE but in
				// full for CYCL and SCHE, so it must have at least three characters.
				if(data_type.substring(0,3).equalsIgnoreCase("FUN"))
				{
					if(name.length() == 2)
					{
						// The two-character placeholder names "##" and "**" are not real functions
						// and are skipped.
						if(name.equalsIgnoreCase("##") || name.equalsIgnoreCase("**"))
							continue;
					}
			 		
					if(programType.equalsIgnoreCase(TYPE_PAYROLL))
						m_pl_schemas.addFunction(name);
					else 
						if(isTM())
							m_tm_schemas.addFunction(name);					
					
				}
				else if(data_type.substring(0,3).equalsIgnoreCase("OPE"))
				{		
					if(programType.equalsIgnoreCase(TYPE_PAYROLL))
						m_pl_rules.addFunction(name);
					else
						if(isTM())
							m_tm_rules.addFunction(name);					
				} 
				else if(data_type.equalsIgnoreCase("CYCL")) 
				{
						if(programType.equalsIgnoreCase(TYPE_PAYROLL))
							m_pl_rules.addRule(name);
						else
							if(isTM())
								m_tm_rules.addRule(name);						
				} else if(data_type.equalsIgnoreCase("SCHE"))
				{
					if(programType.equalsIgnoreCase(TYPE_PAYROLL))
						m_pl_schemas.addSchema(name);
		 			else 
		 				if(isTM())
		 					m_tm_schemas.addSchema(name);
				} else
				{
					// Any other object type aborts the whole read.
					throw new RuntimeException("Undefined object type, "+ data_type);
				}
			} else
			{
				// place warning 
				
				Logger.getDefault().
					log(300, 
						"Wrong object \"" + data_type + "\"  placement - " + name + ", ignoring");
			
			}
		}
		
	}
	
	// uses SchemaService to create schemas_<country>.xml
	private void generateSchemaXml() throws Exception
	{
		String fname = m_output_path + File.separator + "schemas_" + getNormilizedCountryName() + ".xml";
		
		// The XML is rebuilt unless reuse is requested and the file already exists.
		if(!m_reuse_xml || !(new File(fname).exists()))
		{	
			
			SchemaService ss = new SchemaService();				
	 		
			Iterator schemas = m_r3functions.getSchemasByCountry(m_country_name, m_language);
			
			Iterator rules = m_r3functions.getRulesByCountry(m_country_name, m_language);
			 		
			Document document = ss.getSchema(m_operation_parser, schemas, rules);

			Source source = new DOMSource(document);
			
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fname));

			Result result = new StreamResult(out);

			xformer.transform(source, result);
			
			out.flush();
			out.close();
		}
	}

		
	/**
	 * Writes config/Country.java with the country id and description and an empty IConfiguration
	 * interface; when the description is empty the name constant falls back to the country code.
	 */
	private void toJavaFiles(String outputPath) throws Exception
	{
		new File(outputPath + File.separator + "config").mkdirs();
		PrintWriter out = getOutputWriter(outputPath  + File.separator + "config", "Country.java");
		String comment = m_r3functions.getCountryDescription(getCountryName());
		
		out.println("package config;");
		
		
		out.print("/* "); out.print(getCountryName()); 
		if(!Util.isEmptyString(comment))
			out.print(" - " + comment);
		else
			comment = getCountryName();
		out.println(" */");			
		
		out.println("public class Country {");		
		out.println("\tpublic final static String id = \"" + getCountryName() + "\";");
		out.println("\tpublic final static String name = \"" + comment + "\";");		
		out.println("}");
		out.close();
		
		out = getOutputWriter(outputPath  + File.separator + "config", "IConfiguration.java");
		out.println("package config;");
		out.println("public interface IConfiguration {}");
		out.close();
	}
	
	/**
	 * Only writes files for collections that exist, so in all-countries mode nothing is dumped.
	 */
	public void dumpConfig() throws IOException
	{
		new File(m_output_path).mkdir();
		
		if(m_pc != null)
			m_pc.toXmlFile(
				m_output_path, 
				"processingclasses_" + getNormilizedCountryName() + ".xml");
		
		if(m_wt != null)
			m_wt.toXmlFile(
				m_output_path, 
				"wagetypes_" + getNormilizedCountryName() + ".xml");		
	}
	
	public String getCountryDescription()
	{
		return m_r3functions.getCountryDescription(getCountryName());
	}
	
	public void dumpJava() throws Exception
	{
  		// Code goes under "src.code" and configuration under "src.config", except that time types
  		// in all-countries mode are written alongside the code.
  		String configPath = m_output_path + File.separator	+ "src.code";

		m_pl_schemas.toJavaFiles(configPath, "payroll.schemas");		
		if(isAllCountries() && isTM())
			m_tm_schemas.toJavaFiles(configPath, "timemanagement.schemas");
		
		m_pl_rules.toJavaFiles(configPath, "payroll.rules");
		if(isAllCountries() && isTM())
			m_tm_rules.toJavaFiles(configPath, "timemanagement.rules");

		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(
				m_output_path + File.separator + "schemas_"+ getNormilizedCountryName() + ".xml");
		} catch(FileNotFoundException fnfe)
		{
			Logger.getDefault().log(ILogger.Severity.WARNING, "File does not exist" );
			fis = null;
		}
		
		com.sap.rnz.payroll.code.CodeModel model = new com.sap.rnz.payroll.code.CodeModel(fis, configPath, this);
		model.convert();

		configPath = m_output_path + File.separator	+ "src.config";
		
		if(!isAllCountries())
		{		
			m_pc.toJavaFiles(configPath);
			m_ec.toJavaFiles(configPath);
			m_wt.toJavaFiles(configPath);  
			m_it.toJavaFiles(configPath);
			m_co.toJavaFiles(configPath);
			m_esg.toJavaFiles(configPath);
			toJavaFiles(configPath);
		} else
		{
			m_tt.toJavaFiles(m_output_path + File.separator	+ "src.code");
		}
		
		saveProjectEnvironment();
		m_help_cache.save(getNormilizedCountryName()+".img");		
	}
	
	public PrintWriter getOutputWriter(String path, String file) throws IOException
	{
		return Util.getOutputWriter(path, file);
	}
	
	/**
	 * The config variants update only this country's own collections, while the plain variants
	 * below also feed the referenced ones.
	 */
	public void addConfigEvaluationClassValue(String name, String value) 
	{ 
		if(m_ec != null) m_ec.addDepricatedAttributeValue(name, value); 		
	}
	
	public void addConfigProcessingClassValue(String name, String value) 
	{ 
		if(m_pc != null) m_pc.addDepricatedAttributeValue(name, value); 
		
	}

	public void addProcessingClassValue(String name, String value) 
	{ 
		if(m_pc_referenced != null) m_pc_referenced.addDepricatedAttributeValue(name, value); 
		if(m_pc != null) m_pc.addDepricatedAttributeValue(name, value); 		
	}
	
	public void addWT(String name) 
	{ 
		// "*" is a wildcard, not a wage type, and is never recorded.
		if(!name.equalsIgnoreCase("*"))
		{
			if(m_wt_referenced != null) m_wt_referenced.addDepricatedWageType(name); 
			
			if(m_wt != null) m_wt.addDepricatedWageType(name);		
		}		
	}
	
	public void addTT(String name) 
	{ 
		if(!name.equalsIgnoreCase("*"))
		{
			if(m_tt != null) m_tt.addDepricatedTimeType(name);
		}			
	}	
	
	public boolean isWT(String name)
	{
		if(name.equalsIgnoreCase("*"))
			return false;
		
		// A four-character name starting with '/', such as "/101", counts as a wage type without
		// any lookup.
		if(name.length() == 4 && name.charAt(0) == '/')
			return true;
		
		if(m_wt != null)
			return m_wt.exists(name);		
		return false;
	}

	public boolean isTT(String name)
	{
		// Time types are known only in all-countries mode.
		if(!m_country_name.equals("*"))
			return false;
		
		if(m_tt != null)
			return m_tt.exists(name);
		return false;
	}
	
	/**
	 * Needs readConfig for a specific country first, since m_pc is null otherwise.
	 */
	public boolean isPCV(String name, String value)
	{
		return m_pc.exists(name, value);
	}

	public boolean isECV(String name, String value)
	{
		return m_ec.exists(name, value);
	}
	
	/**
	 * Unlike addInfoTypeLink, this carries validity dates and updates only this country's info
	 * types.
	 */
	public void addConfigInfoTypeLink(
			String info_type_name,
			String info_type_id,
			String wage_type_name,
			String start_date,
			String end_date)
	{
		if(m_it != null) 
			m_it.addInfoType(info_type_name, info_type_id, wage_type_name, start_date, end_date);
	}

	public void addInfoTypeLink(String info_type_name, String info_type_id, String wage_type_name)
	{
		if(m_it_referenced != null) 
			m_it_referenced.addInfoType(info_type_name, info_type_id, wage_type_name, null, null);
		
		if(m_it != null) 
			m_it.addInfoType(info_type_name, info_type_id, wage_type_name, null, null);
	}	
	
	public String getCountryName() { return m_country_name; }
	
	public String getLanguage() { return m_language; }
	
	public R3Functions getR3Functions() { return m_r3functions; }

	public ConversionEnvironment getConversionEnvironment()
	{
		return m_environment;
	}
	
	
	Map<String, WageTypeCharacteristic> getWageTypeCharacteristics() throws PayrollToolsException 
	{
		return getR3Functions().getWageTypeCharacteristics(getCountryName());
	}
	
	public WagetypeAttributes getProcessingClasses(boolean referenced)
	{		
		return referenced ? m_pc_referenced : m_pc;		
	}
	
	public HelpCache getHelpCache() { return m_help_cache; }
	

	public boolean isInternationalCountry() 
	{ 
		// Identity comparison works because the constructor interns the country code and string
		// literals are interned.
		if(m_country_name == "99") return true;
		return false;
	}		
	
	public boolean isAllCountries() 
	{ 
		if(m_country_name == "*") return true;
		return false;
	}			
	
	public boolean isFixPayrollConfig() { return m_fix_payroll_config; }
	
	public String getNormilizedCountryName()
	{
		return m_normilized_country_name;
	}		
	
	public String getESGName(String value) 
	{
		return m_esg.getName(value);
	}
	
	
	/**
	 * Folds another country's referenced values into this country's own processing classes, wage
	 * types and info types; when this is "99" they also go into its referenced sets, so both
	 * countries must have run readConfig.
	 */
	public void mergeConfig(Country country)
	{
		if(isInternationalCountry())
			m_pc_referenced.merge(country.m_pc_referenced);
		m_pc.merge(country.m_pc_referenced);

		if(isInternationalCountry())
			m_wt_referenced.merge(country.m_wt_referenced);
		m_wt.merge(country.m_wt_referenced);
		
		if(isInternationalCountry())
			m_it_referenced.merge(country.m_it_referenced);
		m_it.merge(country.m_it_referenced);
	}
	
	/**
	 * Program type codes from the object rows: "C" for payroll, "T" for time management.
	 */
	public static final String TYPE_PAYROLL = "C".intern();
	public static final String TYPE_TIME_MANAGEMENT = "T".intern();  
	
}
