/*
 * Translates Java compiler marker messages into payroll messages using regular-expression rules
 * read from an XML file in the plugin bundle. initialize() loads one rule list per resource kind
 * from fixed XPath locations, and until it succeeds translate() returns every message unchanged.
 * translate() picks the list by a numeric type and applies the first rule whose pattern is found
 * in the message. It then substitutes the captured groups into that rule's result text.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.util.Logger;

import java.net.URL;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for translating internal Java markers into RTP error
 * messages.
 * 
 *
 */
public class JavaToPayrollErrors {

	/**
	 * Set only after all six lists were parsed, so translate never reads lists that were not
	 * assigned.
	 */
	private boolean initialized;
	private static final String XML_FILE_NAME = "java_to_payroll_errors.xml";
	
	private static final String WATE_TYPE_RULE = "/translationrules/wagetypes/rule";
	private static final String RULE_RULE = "/translationrules/rules/rule";
	private static final String SCHEMA_RULE = "/translationrules/schemas/rule";
	private static final String PROCCLASS_RULE = "/translationrules/procclasses/rule";
	private static final String EVALCLASS_RULE = "/translationrules/evalclasses/rule";
	private static final String INFOTYPE_RULE = "/translationrules/infotypes/rule";

	private LinkedList<RegExpRule> wageTypeRules;
	private LinkedList<RegExpRule> ruleRules;
	private LinkedList<RegExpRule> schemaRules;
	private LinkedList<RegExpRule> procClassRules;
	private LinkedList<RegExpRule> evalClassRules;
	private LinkedList<RegExpRule> infotypeRules;

	public JavaToPayrollErrors() {
		
	}
	
	/**
	 * Read XML file with rules for translating errors.
	 * 
	 * @return true if file was found and read correctly, false otherwise
	 */
	public boolean initialize() {
		try {
			URL url = PayrollconfiguratorPlugin.getDefault().getBundle().getEntry(XML_FILE_NAME);
			if (url == null) {
				Logger.getDefault().warning("Unable to find " + XML_FILE_NAME, null);
				return(false);
			}

			DocumentBuilderFactory currentObjectFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = currentObjectFactory.newDocumentBuilder();
			Document xmlDoc = builder.parse(url.openStream());
			
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Each list holds the rules under its own element path. A section with no matching
			// elements yields an empty list, and translate then returns messages of that type
			// unchanged.
			this.wageTypeRules		= parseNodeList((NodeList) xpath.evaluate(WATE_TYPE_RULE,   xmlDoc, XPathConstants.NODESET), xpath);
			this.ruleRules			= parseNodeList((NodeList) xpath.evaluate(RULE_RULE,        xmlDoc, XPathConstants.NODESET), xpath);
			this.schemaRules 		= parseNodeList((NodeList) xpath.evaluate(SCHEMA_RULE,	    xmlDoc, XPathConstants.NODESET), xpath);
			this.procClassRules 	= parseNodeList((NodeList) xpath.evaluate(PROCCLASS_RULE,   xmlDoc, XPathConstants.NODESET), xpath);
			this.evalClassRules 	= parseNodeList((NodeList) xpath.evaluate(EVALCLASS_RULE,   xmlDoc, XPathConstants.NODESET), xpath);
			this.infotypeRules 		= parseNodeList((NodeList) xpath.evaluate(INFOTYPE_RULE,    xmlDoc, XPathConstants.NODESET), xpath);
			
			this.initialized = true;

			return(true);
	
		} catch (Exception ex) {
			// An exception skips setting initialized, and the method returns false.
			Logger.getDefault().warning("Error in JavaToPayrollErrors.initialize()", ex);
		}

		return(false);
	}
	
	private LinkedList<RegExpRule> parseNodeList(NodeList list, XPath xpath) {	
		
		LinkedList<RegExpRule> ret = new LinkedList<RegExpRule>();
		for (int i = 0; i < list.getLength(); i++) {
			Node rule = list.item(i);
			String pattern = null;
			String result = null;
			try {
				pattern     = (String) xpath.evaluate("@pattern", rule, XPathConstants.STRING);
				result      = (String) xpath.evaluate("@result",  rule, XPathConstants.STRING);
				
				// A rule whose pattern fails to compile is logged and skipped, so one bad rule
				// does not drop the rest of its list.
				Pattern regExpPattern = Pattern.compile(pattern);
				ret.add(new RegExpRule(regExpPattern, result));
				
			} catch (Throwable t) {
				Logger.getDefault().warning("Invalid translation rule " + (pattern==null?"":pattern), t);
			}
		}
		return(ret);
	}
	
	/**
	 * Translate a Java message into a RTP message.
	 * 
	 * @param msg original Java message including attribute specifications 
	 * @param type resource type of the resource environment
	 * @return the translated message, or msg if no rule matches
	 */
	public String translate(final String msg, int type) {

		if (!this.initialized) {
			return(msg);
		}
		
		LinkedList<RegExpRule> ruleList;
		// Type codes 0 to 5 each select one list; any other code returns the message untranslated.
		switch (type) {
		case 0: // wage types
			ruleList = this.wageTypeRules;
			break;
			
		case 1: // rules
			ruleList = this.ruleRules;
			break;

		case 2: // schemas
			ruleList = this.schemaRules;
			break;

		case 3: // processing classes
			ruleList = this.procClassRules;
			break;

		case 4: // evaluation classes
			ruleList = this.evalClassRules;
			break;

		case 5: // infotypes
			ruleList = this.infotypeRules;
			break;
			
		default:
			return(msg);
		}
			
		// Rules are tried in file order, and only the first match is applied. Because find() is
		// used rather than matches(), the pattern may match anywhere in msg.
		for (RegExpRule regExpRule : ruleList) {
			Matcher regExpMatcher = regExpRule.getPattern().matcher(msg);
			if (regExpMatcher.find()) {
				String resultMsg = regExpRule.getResultMsg();
				// For each group i, "%%i" is first replaced with the ABAP form of the group, then
				// "%i" with the raw group text. This order matters: replacing "%1" first would
				// turn "%%1" into "%" plus the raw text. For example, the pattern "(\w+) cannot be
				// resolved" applied to "foo cannot be resolved" with the result "Unknown %1" gives
				// "Unknown foo".
				for (int i = 1; i < regExpMatcher.groupCount()+1; i++) {
					resultMsg = resultMsg.replace("%%" + i, Util.javaName2AbapName(regExpMatcher.group(i)));
					resultMsg = resultMsg.replace("%" + i, regExpMatcher.group(i));
				}
				return(resultMsg);
			}
		}
		
		return(msg);
	}
	
	/**
	 * Pairs a compiled pattern with its result template, which may contain %i and %%i
	 * placeholders.
	 */
	class RegExpRule {
		
		private Pattern pattern;
		private String resultMsg;
		
		RegExpRule(Pattern pat, String msg) {
			this.pattern = pat;
			this.resultMsg = msg;
		}
		
		public Pattern getPattern() {
			return(pattern);
		}
		
		public String getResultMsg() {
			return(resultMsg);
		}
	}
}
