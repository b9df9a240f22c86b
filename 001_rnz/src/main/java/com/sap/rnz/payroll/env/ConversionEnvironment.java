/*
 * Turns parsed payroll and time operations into generated code by dispatching each operation name
 * to an OperationProcessor. init() must run before any other call: it fills three
 * name-to-processor maps (common, payroll-only, time-only) from an optional transformation.xml
 * resource and a fixed list, adds per-country maps for DE and CA, and writes init code for the
 * non-country maps. generateExecCode then picks a processor in the order country, program class,
 * common, default, and writes into one list that is reused on every call. Country init code is
 * written lazily, the first time that country is used.
 */
package com.sap.rnz.payroll.env;

import com.sap.rnz.payroll.code.Country;
import com.sap.rnz.payroll.code.ICountryReference;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.ADDCU;
import com.sap.rnz.payroll.env.operation.Absence;
import com.sap.rnz.payroll.env.operation.AddNA;
import com.sap.rnz.payroll.env.operation.AddSubWT;
import com.sap.rnz.payroll.env.operation.Averages;
import com.sap.rnz.payroll.env.operation.CUMWT;
import com.sap.rnz.payroll.env.operation.CallRule;
import com.sap.rnz.payroll.env.operation.DefaultOperationProcessor;
import com.sap.rnz.payroll.env.operation.ERROR;
import com.sap.rnz.payroll.env.operation.ElimiRest;
import com.sap.rnz.payroll.env.operation.FILLF;
import com.sap.rnz.payroll.env.operation.MultiDivid;
import com.sap.rnz.payroll.env.operation.NumRteAmt;
import com.sap.rnz.payroll.env.operation.OPIND;
import com.sap.rnz.payroll.env.operation.OperationProcessor;
import com.sap.rnz.payroll.env.operation.OutWP;
import com.sap.rnz.payroll.env.operation.Period;
import com.sap.rnz.payroll.env.operation.ProcessLRT;
import com.sap.rnz.payroll.env.operation.R51P1;
import com.sap.rnz.payroll.env.operation.Table;
import com.sap.rnz.payroll.env.operation.Timemanagement;
import com.sap.rnz.payroll.env.operation.VALBS;
import com.sap.rnz.payroll.env.operation.VARGB;
import com.sap.rnz.payroll.env.operation.VWTCL;
import com.sap.rnz.payroll.env.operation.VaKey;
import com.sap.rnz.payroll.env.operation.Variables;
import com.sap.rnz.payroll.env.operation.WageTypeDataBucket;
import com.sap.rnz.payroll.env.operation.WgTyp;
import com.sap.rnz.payroll.env.operation.Zero;
import com.sap.rnz.payroll.env.operation.canada.KPRCL;
import com.sap.rnz.payroll.env.operation.germany.Tax;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Repository for all the template code necessary pprogram
 * translation.
 * 
 */
public class ConversionEnvironment {

	//
	// Hash tables for function processors
	private Map m_common_function_processors; // processors to be used across payroll and time
	private Map m_payroll_function_processors;
	private Map m_time_function_processors;
	/**
	 * Country name (as returned by ICountryReference.getCountryName) mapped to its own
	 * operation-name-to-processor map.
	 */
	private Map m_country_specific;
	/**
	 * Names of countries whose init code has already been written, so generateExecCode writes it
	 * at most once per country for this instance.
	 */
	private Set m_country_specific_status;
	
	// Parser used during conversion
	private OpParser m_parser;
	/**
	 * Fallback processor used when no map has an entry for the operation name.
	 */
	private OperationProcessor m_default_parser; 
	/**
	 * When null, both generateInitCode variants return at once and no files are written.
	 */
	private String m_operation_path;
	
/**
 * Creates an instance of conversion environment
 * @param parser parser used during conversion
 * @param path base path for generated operation code, or null to skip generation
 */	
	public ConversionEnvironment(OpParser parser,String path)
	{
		// The maps are only created in init(), so every other public method throws
		// NullPointerException until init() has run.
		m_parser = parser;
		m_operation_path = path;
	}
	
/**
 * Method init.
 * @throws java.lang.Exception
 */
	public	void init() throws Exception { 
		
		// Each call to init() replaces all maps, so earlier registrations and the per-country
		// status are lost.
		m_payroll_function_processors = new HashMap(); 
		m_time_function_processors = new HashMap(); 
		m_common_function_processors = new HashMap();
		// loadDescriptions runs before the fixed registrations below, and Map.put replaces, so a
		// fixed entry wins over an XML entry with the same name.
		m_default_parser = DefaultOperationProcessor.getInstance(this);
		// Load descriptions - all operations
		loadDescriptions();
		
		// Common functions 
		m_common_function_processors.put("PCY",CallRule.getInstance(this));
		m_common_function_processors.put("GCY",CallRule.getInstance(this));
		m_common_function_processors.put("TABLE",Table.getInstance(this));
		m_common_function_processors.put("ZERO=",Zero.getInstance(this));
		// Paired operations such as ADDWT/SUBWT and MULTI/DIVID are registered under both keys to
		// the same processor class, which must tell them apart from the operation it is given.
		m_common_function_processors.put("ADDWT",AddSubWT.getInstance(this));
		m_common_function_processors.put("SUBWT",AddSubWT.getInstance(this));
		m_common_function_processors.put("MULTI",MultiDivid.getInstance(this));
		m_common_function_processors.put("DIVID",MultiDivid.getInstance(this));
		m_common_function_processors.put("OUTWP",OutWP.getInstance(this));
		m_common_function_processors.put("WGTYP",WgTyp.getInstance(this));
		m_common_function_processors.put("ELIMI",ElimiRest.getInstance(this));
		m_common_function_processors.put("RESET",ElimiRest.getInstance(this));
		m_common_function_processors.put("ERROR",ERROR.getInstance(this));
		m_common_function_processors.put("ADDNA",AddNA.getInstance(this));
		m_common_function_processors.put("FILLF",FILLF.getInstance(this));
		m_common_function_processors.put("OPIND",OPIND.getInstance(this));
		m_common_function_processors.put("VAKEY",VaKey.getInstance(this));
		m_common_function_processors.put("PPPAR",Period.getInstance(this));
		m_common_function_processors.put("VALBS",VALBS.getInstance(this));
		m_common_function_processors.put("R51P1",R51P1.getInstance(this));
		m_common_function_processors.put("VARGB",VARGB.getInstance(this));
		m_common_function_processors.put("ADDCU",ADDCU.getInstance(this));
		m_common_function_processors.put("CUMWT",CUMWT.getInstance(this));
		m_common_function_processors.put("VALEN",Variables.getInstance(this));
		m_common_function_processors.put("SCOND",Variables.getInstance(this));
		
		
		// Payroll specific functions
		m_payroll_function_processors.put("ABEVL",Absence.getInstance(this));
		m_payroll_function_processors.put("LRTST",ProcessLRT.getInstance(this));
		
		// Time specific functions
		m_time_function_processors.put("DUMMY_$$_TIMEMANAGEMENT",Timemanagement.getInstance(this));
		
		// Further payroll functions
		m_payroll_function_processors.put("DUMMY_$$_WAGETYPE",WageTypeDataBucket.getInstance(this));
		m_payroll_function_processors.put("MEANV",Averages.getInstance(this));
		m_payroll_function_processors.put("VWTCL",VWTCL.getInstance(this));
		m_payroll_function_processors.put("NUM",NumRteAmt.getInstance(this));
		m_payroll_function_processors.put("AMT",NumRteAmt.getInstance(this));
		m_payroll_function_processors.put("RTE",NumRteAmt.getInstance(this));
		
		
		// Country Specific Code
		Map countryMap = null;
		// Country maps are not part of the startup init-code pass; their code is written from
		// generateExecCode instead.
		m_country_specific = new HashMap();
		m_country_specific_status = new HashSet();
		
		// Germany
		countryMap = new HashMap();
		m_country_specific.put("DE",countryMap);
		countryMap.put("DST",Tax.getInstance(this));
		
		// Canada
		countryMap = new HashMap();
		m_country_specific.put("CA",countryMap);
		countryMap.put("KPRCL",KPRCL.getInstance(this));
		
		
		// Generate init code
		generateInitCode();
	}
  
/**
 * Loads descriptions of all operations.
 * Note: at this point this method reads only existing implementations.
 */	
	private void loadDescriptions()
	{
		try
		{
			// A missing resource is logged at INFO and is not an error; only the fixed
			// registrations are then available.
			InputStream is = ConversionEnvironment.class.getClassLoader().getResourceAsStream("com/sap/rnz/payroll/env/operation/transformation.xml");
			if (is == null)
			{
				Logger.getDefault().log(ILogger.Severity.INFO,"Unable to locate transformation file");
				return;
			}
			
			// External general and parameter entities, external DTD loading and entity expansion
			// are all switched off before parsing.
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(is);
			NodeList nl = doc.getChildNodes();
			
			if (nl != null) {
				int nel = nl.getLength();
				
				if (nel > 0) {
					// Only the first child of the document is scanned, so the descriptions must
					// sit directly under a root element that is the first node.
					Node node = nl.item(0);
					
					if (node != null) {
						NodeList nlist = node.getChildNodes();
						
						if (nlist != null) {
							for (int i = 0; i < nlist.getLength(); i++) {
								Node matchnode = nlist.item(i);
	
								// Children with any other node name, including text and comment
								// nodes, are skipped.
								if (matchnode.getNodeName().equals("operation")) {
									try
									{
										// A missing name or type attribute makes getNamedItem
										// return null, and the resulting NullPointerException is
										// caught below, which skips just this entry.
										String name  = matchnode.getAttributes().getNamedItem("name").getNodeValue();
										String type  = matchnode.getAttributes().getNamedItem("type").getNodeValue();
										// The attribute name is matched exactly as spelled here.
										Node n = matchnode.getAttributes().getNamedItem("imlementation");
										String implementationClassName = n == null ? null : n.getNodeValue();
										n = matchnode.getAttributes().getNamedItem("value");
										String implementationValue = n == null ? null : n.getNodeValue();
										
										// When both attributes are empty the entry is reported on
										// standard error; an entry with only a value attribute
										// passes this check but registers nothing in this method.
										if (Util.isEmptyString(implementationClassName) && Util.isEmptyString(implementationValue))
											System.err.print("Incorrect node format, missing implementation clause: " + matchnode.toString());
										
										// Load implementation class
										else if (implementationClassName != null)
										{
											try
											{
												Class implementationClass = Class.forName(implementationClassName);
											
												// Now we will find the static method getInstance
												Class[] parameters = new Class[1];
												parameters[0] = Object.class;
												// The class needs a declared getInstance(Object)
												// method; invoke(null, ...) requires it to be
												// static, and this environment is passed as the
												// argument.
												Method method = implementationClass.getDeclaredMethod("getInstance",parameters);
												Object[] arguments = new Object[1];
												arguments[0] = this;
												// Type "any" goes to the common map, "payroll" to
												// the payroll map, and every other type value to the
												// time map.
												OperationProcessor implementation = (OperationProcessor)method.invoke(null,arguments);
												// Add it to the appropriate list
												if (type.equals("any"))	m_common_function_processors.put(name,implementation);
												else if ( type.equals("payroll")) m_payroll_function_processors.put(name,implementation);
												else m_time_function_processors.put(name,implementation);
												}
												catch (Exception e)
												{
													System.err.print("Failed to load/instatiate class: " + implementationClassName);
												}
											}
										}
									catch (NullPointerException e)
									{
										System.err.print("Incorrect node format: " + matchnode.toString());
										continue;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Any other failure, including parser configuration errors, is logged and leaves
			// whatever was registered before the failure in place.
			Logger.getDefault().error(null,t);
		}
		
		
	}

/**
 * Generates code for single function and country.
 * @param op operation description
 * @param country country
 * @return generated code lines
 * @throws java.lang.Exception
 */	
	public List generateExecCode(OperationStructure op, ICountryReference country) throws Exception
	{
		OperationProcessor processor = null;
		
		// Check if we have country specific processor
		String countryName = country.getCountryName();
		
		// Example: operation DST for country DE; the first call writes init code for the DE map
		// under the lowercase folder "de", then returns the Tax processor.
		Map map = (Map)m_country_specific.get(countryName);
		if (map != null)
		{
			if (!m_country_specific_status.contains(countryName))
			{
				generateInitCode(map,countryName.toLowerCase());
				m_country_specific_status.add(countryName);
				}
			// A country map that has no entry for the operation falls through to the general
			// lookup below.
			processor = (OperationProcessor)map.get(op.getOperation());
		}
		
		if (processor == null)
		{
			// Program class 'C' selects the payroll map and any other class the time map. Example:
			// NUM with class 'C' resolves to NumRteAmt, but with class 'T' it misses the time and
			// common maps and reaches the default processor. Entries here must be
			// DefaultOperationProcessor instances or the cast throws ClassCastException.
			processor = (DefaultOperationProcessor)(op.getProgramClass() == 'C' ? m_payroll_function_processors : m_time_function_processors).get(op.getOperation());
		}
		if (processor == null)
		{
			// Common operations are reached only after the class-specific map misses, so a payroll
			// or time entry with the same name takes precedence.
			processor = (DefaultOperationProcessor)m_common_function_processors.get(op.getOperation());
		}
		if (processor == null)
		{
			processor = m_default_parser;
		}
		// The same list object is cleared and returned on every call, so a caller must copy or
		// consume it before the next call.
		m_working_area.clear();
		processor.generateExecCode(op,m_working_area);
		return m_working_area;
	}

/**
 * Prepares imports for appropriate initial code. 
 * @param out writer
 */
	public void prepareImports(PrintWriter out,String programClass,Country country)
	{
		// Prepare import
		if (!programClass.equalsIgnoreCase("T"))
		{
			// Any program class other than T (case-insensitive) gets the wildcard import; T gets
			// only the two named classes.
			out.println("import operations.*;");
		}
		else
		{
			out.println("import operations.OperationEnvironment;");
			out.println("import operations.Tables;");
		}

	}

/**
 * Generates variant code for the given operation description
 * and compare key and value.
 * @return generated variant code
 */
	public String generateVariantCode(OperationStructure op, ICountryReference country, String compareKey, String compareValue)
	{
		OperationProcessor processor = null;
		// Unlike generateExecCode, this lookup does not consult the country-specific maps, so a
		// country processor never produces variant code.
		processor = (DefaultOperationProcessor)(op.getProgramClass() == 'C' ? m_payroll_function_processors : m_time_function_processors).get(op.getOperation());
		
		if (processor == null)
		{
			processor = (DefaultOperationProcessor)m_common_function_processors.get(op.getOperation());
		}
		if (processor == null)
		{
			processor = m_default_parser;
		}
		
		return processor.generateVariantCode(op,compareKey,compareValue);
	}

/**
 * Creates an instance of the operation structure based on description and environment.
 * @param cel DOM document describing operation
 * @return an instance of operation structure describing operation
 */	
	public OperationStructure createOperationStructure(Element cel,Country m_country)
	{
		// Passes this environment's parser through so the structure is built with the same parser
		// used for generation.
		return OperationStructure.createOperationStructure(cel,m_country,this.m_parser);
	}

/**
 * Method generateInitCode.
 * @throws java.lang.Exception
 */
	private void generateInitCode(Map processors,String country) throws Exception 
	{
		// Without a base path this method writes nothing, and the calling paths still mark a
		// country as done.
		if (m_operation_path == null) return;
		// Example: base path /out and country "de" give /out/de/src.code/operations.
		String path = m_operation_path + File.separator + country + File.separator + "src.code" + File.separator + "operations";
		File dir = new File(path);
		dir.mkdirs();
		Iterator it = processors.entrySet().iterator();
		
		while (it.hasNext())
		{
			Map.Entry element = (Map.Entry)it.next();
			DefaultOperationProcessor p = (DefaultOperationProcessor)element.getValue();
			// Called once per map entry with that entry's key, so a processor registered under two
			// names is asked for init code twice, once per name.
			p.generateInitCode(m_parser,path,(String)element.getKey());
		}
	}
	
	private void generateInitCode() throws Exception 
	{
		// All three maps write into the same "common" folder, processed in the order common,
		// payroll, time.
		generateInitCode(m_common_function_processors,"common");
		generateInitCode(m_payroll_function_processors,"common");
		generateInitCode(m_time_function_processors,"common");
	}
	
	/**
	 * Reused output buffer for generateExecCode; it is shared by all calls on this instance.
	 */
	private List m_working_area = new Vector();
}
