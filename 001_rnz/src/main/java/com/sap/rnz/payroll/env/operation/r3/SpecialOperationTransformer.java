package com.sap.rnz.payroll.env.operation.r3;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.Absence;
import com.sap.rnz.payroll.env.operation.AddSubWT;
import com.sap.rnz.payroll.env.operation.Averages;
import com.sap.rnz.payroll.env.operation.CUMWT;
import com.sap.rnz.payroll.env.operation.CallRule;
import com.sap.rnz.payroll.env.operation.DefaultOperationProcessor;
import com.sap.rnz.payroll.env.operation.ElimiRest;
import com.sap.rnz.payroll.env.operation.MultiDivid;
import com.sap.rnz.payroll.env.operation.R51P1;
import com.sap.rnz.payroll.env.operation.Table;
import com.sap.rnz.payroll.env.operation.VALBS;
import com.sap.rnz.payroll.env.operation.Variables;
import com.sap.rnz.payroll.env.operation.WageTypeDataBucket;
import com.sap.rnz.payroll.env.operation.WgTyp;
import com.sap.rnz.util.Logger;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Transforms special operation  (MUL,DIV, etc..)
 * 
 */
public class SpecialOperationTransformer {
	/**
	 * List od operation description elements
	 */
	private static Vector parsers=new Vector();
	
	/** 
	 * An XML document builder factory
	 */
	static DocumentBuilderFactory m_documentBuilderFactory;
	
	/** An XML document builder */
	static DocumentBuilder m_documentBuilder;
	
	/**
	 * Helper class used for list of parser descriptions 
	 */
	static class ElementParseDescription {
		public static final int NONE = 0;
		public static final int ACTION = 1;
		public static final int CONST = 2;
		private int type = NONE;
		private String action;
		private int[] params;
		private String[] constparams;
		private String value;
		private int valuelink;
		public void setAction(String action,int[] params,String[] constparams) {
			// The kind is fixed by the first setAction or setValue call; later calls are ignored.
			if (type == NONE) {
				this.action = action;
				this.params = params;
				this.constparams = constparams;
				type = ACTION;
			}
		}
		public void setValue(String v) {
			if (type == NONE) {
				// A leading '$' makes the value a 1-based link to a regex group, so "$2" returns
				// group 2. An empty string or a non-numeric suffix throws here.
				if (v.charAt(0)=='$') {
					valuelink = (Integer.parseInt(v.substring(1)));
					value = null;
				} else
					value = v;
				type = CONST;
			}			
		}
		
		public boolean isAction() {
			if (type == ACTION)
				return true;
			else
				return false;
		}
		
		public boolean isValue() {
			if (type == CONST)
				return true;
			else
				return false;
		}
		
		public String convert(String[] opparams) {
		
			if (isValue()) {
				if (value != null)
					return value;
				// A link past the number of groups yields an empty string instead of failing.
				if (valuelink <= opparams.length)
					return opparams[valuelink-1];
				else
					return "";
			}
			else if (isAction()) {
				// The array is sized to the larger of the two lengths. Slots beyond params.length
				// stay null when there are more groups than action parameters.
				String[] aparams = new String[Math.max(opparams.length, params.length)];
				// initialize parameters
				for (int i=0;i<params.length;i++) {
					if (params[i] > -1) {
						// link
						if (params[i] <= opparams.length)
							aparams[i] = opparams[params[i]-1];
						else
							aparams[i] = "";
					} else {
						aparams[i] = constparams[i];
					}
				}
				// call appropriate action
				return callAction(action,aparams);
			} else {
				return "";				
			}
							
		}
	}
	
	/**
	 * Helper class used for list of parser descriptions 
	 */
	static class ParseDescription {
		
		//Operation name element
		public static final int OPNAME = 0;
		//sign
		public static final int OPSIGN = 1;
		//value field
		public static final int OPVAL = 2;
		//field 
		public static final int OPFLD = 3;
		// react
		public static final int OPREACT = 4;
		// additional value
		public static final int OPEXTRA = 5;
		//count of various elements
		public static final int OP_COUNT=6;
		
		Pattern pattern;
		/**
		 * description of operation elements
		 */
		ElementParseDescription[] elements;
		
		public ParseDescription(String pat,ElementParseDescription[] descr) {
			pattern = Pattern.compile(pat);
			elements = descr;
		}
		/**
		 * Parses a statement to find an operation 
		 * @param input - input  stattement
		 * @param country - operation country
		 * @param opparser - operation analyzer
		 * @return - returns a parsed representation of operation
		 */
		public SpecialOperationParseResults parse(String input,String country,OpParser opparser) {
			
			Matcher matcher = pattern.matcher(input);
			
			// find() accepts a match anywhere in the input, not only a match of the whole
			// statement.
			if (!matcher.find())
				return null;
			
			int n = matcher.groupCount();
			String[] params = new String[n];
			// get values of every group  from the pattern instance
			for (int i=1;i<n+1;i++){
				params[i-1] = matcher.group(i);
			}
			
			String[] parsedop = new String[OP_COUNT];
					
			// use additional pointer: params to determine the values, to fill into the result field
			for (int i=0;i<OP_COUNT;i++) {
				// A slot with no description in the XML stays null. Only a null operation name
				// aborts the parse.
				parsedop[i] = elements[i]==null?null:elements[i].convert(params);
			}
			try {
					
				if (parsedop[OPNAME] == null)
				{
					System.err.println("Failed to parse structure, pattern "+matcher.pattern().pattern()+", code - "+input);
					return null;
				}
				// check if the op name is in list of operations
				MetaOperation mo=opparser.getOperationStructure(parsedop[OPNAME],"C");
				if (mo==null)
					return null;

				// stop if the operation could not be reconstructed
				String optext = mo.reconstructOperation(parsedop[OPSIGN],parsedop[OPFLD],parsedop[OPVAL],parsedop[OPREACT],parsedop[OPEXTRA] /*the additional value like 0 99999999*/);
				if (optext == null)
					return null;
					
				SpecialOperationParseResults pr = new SpecialOperationParseResults();
				// create the structure which will hold the parsed  results for a single operation
				pr.opname = parsedop[OPNAME];
				pr.optext = optext;
				//get a reference to the stuctured operation
				pr.operationDescription = mo.getDescription();
				pr.signature = mo.getDefaultType();
				if (parsedop.length>0 && parsedop[OPSIGN] != null)
				{
					String key = parsedop[OPSIGN].trim();

					// When a signed field is found and its react value is non-empty, the first
					// character of that react value replaces the default signature.
					MetaSignedField msf=mo.getSignedField(key, country);
								
					if (msf!=null){
						//return field description which applies to the opearion
						pr.fieldDescription=msf.getDescription();
						//react
						String tmp=msf.getReact();
							if (!Util.isEmptyString(tmp))
								pr.signature=tmp.charAt(0);
					}
							
				}
				return pr;
				
			}catch (Throwable t){
				Logger.getDefault().error(null,t);
			}
			return null;
						
		}		
	}
	
		/**
	 * 
	 * @param action - the name of the action
	 * @param params - parameter values for the action
	 * @return the abap parameter sequence for the specified action
	 */
	protected static String callAction(String action,String[] params) {
	
		// convert the bucket operation name
		if (action.equals("ConvertBucketOpName")) {
			return WageTypeDataBucket.getAbapOperation(params[0]);
		}
		//convert bucket sign
		else if (action.equals("ConvertBucketSign")) {
			return WageTypeDataBucket.getAbapSign(params[0]);
		}
		//convert the bucket parameters
		else if (action.equals("ConvertBucketParam")) {
			return WageTypeDataBucket.getAbapParameter(params[0],params[1]);
		}
		//convert the bucket operation name
		else if (action.equals("ConvertBucketMulDivOpName")) {
			return MultiDivid.getAbapOperation(params[0]);
		}
		//convert the bucket parameters
		else if (action.equals("ConvertBucketMulDivParam")) {
			return MultiDivid.getAbapParam(params[0],params[1],params[2]);
		}
		//convert the elimination parameter
		else if (action.equals("ConvertElimiParam")) {
			return ElimiRest.getAbapParam(params[0]);
		}
		//convert the wage type operation name
		else if (action.equals("ConvertWTOpName")) {
			return AddSubWT.getAbapOperation(params[0]);
		}
		//convert the table code
		else if (action.equals("ConvertWTTableCode")) {
			// The second parameter must parse as a short, or a NumberFormatException is thrown.
			return Table.getAbapCodeByTable(params[0],Short.parseShort(params[1]));
		}
		//convert the wagetype
		else if (action.equals("ConvertWageType")) {
			return AddSubWT.getAbapParameter(params[0]);
		}
		//getWGTYPSign
		else if (action.equals("getWGTYPSign")) {
			return WgTyp.getAbapSign(params[0]);
		}
		//DefaultParameterParser		
		else if (action.equals("DefaultParameterParser")) {
			return DefaultOperationProcessor.getAbapParameter(params);
		}
		// ConvertVALBSParam
		else if (action.equals("ConvertVALBSParam")) {
			return VALBS.convertJavaParam(params[0]);
		}
		//ConvertR51P1Field('QFZFELD').
		else if (action.equals("ConvertR51P1Field")) {
			return R51P1.convertField(params[0]);
		}
		//call ConvertSCONDField
		else if (action.equals("ConvertSCONDField")) {
			return Variables.getAbap4SCOND(params[0],params[1],params[2]);
		}
		// insert interception for table
		else  if (action.equals("GetTableParameter")) {
			return Table.getAbapParameter(params[0]);
		}
		// ProcessAverageParameters
		else  if (action.equals("ProcessAverageParameters")) {
			return Averages.getParameter(params[0],params[1]);
		}
		// ProcessAbsenceSign
		else  if (action.equals("ProcessAbsenceSign")) {
			return Absence.getSign(params[0]);
		}

		else if (action.equals("ProcessRuleParameters")) {
			// the second parameter selects which part of the rule call is converted
			switch (params[1].charAt(0)) {
				case 'A'://rule
					return CallRule.getAbapAdditional(params[0]);
				case 'S'://rule
					return CallRule.getAbapSign(params[0]);
				case 'V'://rule
					return CallRule.getAbapName(params[0]);
			}
		}
		else if (action.equals("ConvertCUMWTParam")) {
			return CUMWT.extractParam(params[0]);
		}
		
		// An unknown action name gives null rather than an error.
		return null;
	}

	/**
	 * Transforms special operation  into a generic representation
	 * 
	 * @param op			java code	
	 * @param country			operation country
	 * @param opparser			oepration parser
	 * @return text with converted abap operation
	 */
	public static SpecialOperationParseResults 	transform(String op,String country,OpParser opparser) {
				
			SpecialOperationParseResults result=null;
			
			// Patterns are tried in the order they appear in specialtrans.xml, and the first
			// non-null result wins. More specific patterns therefore have to come first.
			for (int i=0;i<parsers.size();i++) { 
				
				ParseDescription parser=(ParseDescription)parsers.elementAt(i); 
				result=parser.parse(op,country,opparser);
				// we have success
				if (result!=null)
				    return result;
				
			}		
	    return null;
	}

	/**
	 * Returns document builder factory
	 * @return document builder factory
	 */
	public static synchronized DocumentBuilderFactory getDocumentBuilderFactory() {
		
		// Created once, with external entities and external DTD loading switched off. If the
		// parser does not support a feature, the error is logged and the factory is still used.
		if (m_documentBuilderFactory == null) {
			m_documentBuilderFactory =  DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			try {
				m_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				m_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				m_documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				Logger.getDefault().error(null,e);
			}
			m_documentBuilderFactory.setXIncludeAware(false);
		}
		
		return m_documentBuilderFactory;
	}
		
	/**
	 * Returns a document builder
	 * @return document builder
	 * @throws ParserConfigurationException
	 */
	public static synchronized DocumentBuilder getDocumentBuilder()
				throws ParserConfigurationException {
				
		// One builder is shared. Because getDocument is synchronized on the class, parses run one
		// at a time.
		if (m_documentBuilder == null) {
			m_documentBuilder = getDocumentBuilderFactory().newDocumentBuilder();
		}
		
		return m_documentBuilder;
	}
	
	/**
	 * Returns a DOM document from given input stream 
	 * @param is InputStream
	 * @return DOM document
	 * @throws Exception
	 */
	public static synchronized Document getDocument(InputStream is) throws Exception {

		return getDocumentBuilder().parse(is);
    }	

	
	static private ElementParseDescription elementFactory(Node node) {

		// An action attribute takes precedence over value, and it requires a param attribute.
		// Tokens starting with '$' are 1-based group links; all others are constants. For example,
		// "$1,X" gives p={1,-1} and cp={null,"X"}.
		Node item = node.getAttributes().getNamedItem("action");
		if (item != null) {
			String action= item.getNodeValue();
			item = node.getAttributes().getNamedItem("param");
			String param = item.getNodeValue();
			
			StringTokenizer tokenizer = new StringTokenizer(param,",");
			int[] p = new int[tokenizer.countTokens()];
			String[] cp = new String[tokenizer.countTokens()];
			int c = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.charAt(0)=='$') 
				{
					p[c] = (Integer.parseInt(token.substring(1)));
					cp[c] = null;
				}
				else 
				{
					p[c] = -1;
					cp[c] = token;
				}
				c++;
			}
			
			ElementParseDescription epd = new ElementParseDescription();
			epd.setAction(action,p,cp);
			return epd;
		} else {
			item = node.getAttributes().getNamedItem("value");
			if (item != null) {
				String value=item.getNodeValue();
				ElementParseDescription epd = new ElementParseDescription();
				epd.setValue(value);
				return epd;
			} else {
				return null;
			}
		}
	}
	
	static {
		// Descriptions load once, when the class is loaded. If loading fails, the error is logged,
		// the list stays empty, and transform always returns null.
		loadDescriptions();
	}
	
	/**
	 * The list is not cleared first, so each call appends its patterns after those already loaded.
	 */
	public static void loadDescriptions() {
		try{
			InputStream is=SpecialOperationTransformer.class.getClassLoader().getResourceAsStream("com/sap/rnz/payroll/env/operation/r3/specialtrans.xml");
			Document doc = getDocument(is);
			NodeList nl = doc.getChildNodes();
			if ((nl != null) && (nl.getLength()>0)) {

				// Only the first child of the document is treated as the root. Only its methodcall
				// children that carry a pattern attribute are used.
				Node node = nl.item(0);
				if (node!=null) {
					
					NodeList nlist = node.getChildNodes();

					if (nlist != null) {
						for (int i=0;i<nlist.getLength();i++) {
							Node matchnode = nlist.item(i);
							if (matchnode.getNodeName().equals("methodcall")) {
								Node pnode = matchnode.getAttributes().getNamedItem("pattern");
								if (pnode != null) {
									String pattern = pnode.getNodeValue();
									ElementParseDescription[] epd = new ElementParseDescription[ParseDescription.OP_COUNT];									
									NodeList ellist = matchnode.getChildNodes();
									// If an element name repeats inside a methodcall, the later
									// one replaces the earlier.
									for (int j=0;j<ellist.getLength();j++) {
										Node elnode = ellist.item(j);

										if (elnode.getNodeName().equals("opname")) {
											epd[ParseDescription.OPNAME] = elementFactory(elnode);
										}
										if (elnode.getNodeName().equals("sign")) {
											epd[ParseDescription.OPSIGN] = elementFactory(elnode);
										}
										if (elnode.getNodeName().equals("value")) {
											epd[ParseDescription.OPVAL] = elementFactory(elnode);
										}
										if (elnode.getNodeName().equals("field")) {
											epd[ParseDescription.OPFLD] = elementFactory(elnode);
										}
										if (elnode.getNodeName().equals("react")) {
											epd[ParseDescription.OPREACT] = elementFactory(elnode);
										}
										if (elnode.getNodeName().equals("additional")) {
											epd[ParseDescription.OPEXTRA] = elementFactory(elnode);
										}
																				
									}
									ParseDescription pd = new ParseDescription(pattern,epd);
									parsers.add(pd);
								}
							}
						}
					}
				}					
			}
			
		}catch (Throwable t){
			Logger.getDefault().error(null,t);
		}
	}
}
