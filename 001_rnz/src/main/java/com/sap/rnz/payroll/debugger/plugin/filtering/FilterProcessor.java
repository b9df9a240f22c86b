/*
 * Decides whether wage type, function and operation entries pass the user's selected filters, and
 * counts how many entries were tested and how many passed for a summary message. Each public
 * filter method adds one to totalItems, checks every selected criterion in turn and returns false
 * at the first one that fails; only entries passing all of them add one to filterMatchedItems.
 * Regex patterns for CONTAINS and MATCHES are compiled on first use and kept in fields that are
 * never reset, so later calls reuse the first pattern even if filter values change. Function and
 * operation names are split into parts before they are tested.
 */
package com.sap.rnz.payroll.debugger.plugin.filtering;

import com.sap.rnz.payroll.debugger.plugin.filtering.FilterParameters.NumberOperator;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterParameters.StringOperator;
import com.sap.rnz.payroll.debugger.plugin.views.WageTypeView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FilterProcessor {
	// WageType filters:
	private Pattern nameMatcher = null;
	private Pattern rateCurrencyMatcher = null;
	private Pattern amountCurrencyMatcher = null;
	
	// Function filters:
	private Pattern schemaNameMatcher = null;
	private Pattern funcNameMatcher = null;	
	/**
	 * One cached pattern per function parameter slot; index i pairs with paramsFilter[i] and with
	 * the i-th parsed parameter.
	 */
	private Pattern[] funcParamsMatcher = new Pattern[4];
	
	private Pattern opNameMatcher = null;
	private Pattern ruleNameMatcher = null;
	
	/**
	 * Counts every call to a filter method, including entries rejected early or rejected because a
	 * pattern failed to compile.
	 */
	private int totalItems;
	private int filterMatchedItems;
	private FilterParameters params;
	
  private static String UNKNOWN = "Unknown";	
  private static String EMPTY_STRING = "";	
  // extract parameter list from "SCHEMA.FUNCTION(SCHEMA.PAR1,SCHEMA.PAR2,SCHEMA.PAR3,SCHEMA.PAR4)"
  private static Pattern funcParserPattern = Pattern.compile("(.+)[.](.+)[(](.*?)(?:[,](.*?)(?:[,](.*?)(?:[,](.*?))?)?)?[)]");
	
	public FilterProcessor(FilterParameters params) {
		this.params = params;
	}

	public boolean filterWageType(WageTypeView.WageType item, FilterParameters.WageType wtparams) {
		totalItems++;
		if (wtparams.nameFilter.isSelected()) {
			StringOperator op = wtparams.nameFilter.getOperator();
			// Only CONTAINS and MATCHES need a compiled pattern. An invalid pattern comes back as
			// null, which rejects the entry; the field stays null, so compilation is tried again
			// for the next entry.
			if ((nameMatcher == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
				nameMatcher = createMatcher(op, wtparams.nameFilter.getValue());
				if (nameMatcher == null) {
					return false;
				}
			}
			if (testStringFilter(item.m_id, wtparams.nameFilter.getValue(), wtparams.nameFilter.getOperator(), nameMatcher) == false) { 
				return false;
			}
		}
		if (wtparams.numberFilter.isSelected()) {
			// Index 1 of normalizeNumber is the numeric part. For example, "1,234.50-" yields
			// "-1234.50", which parses to -1234.5, while the comma goes to index 0.
			if (testNumberFilter(normalizeNumber(item.m_number)[1], wtparams.numberFilter.getValue(), wtparams.numberFilter.getOperator()) == false) {
				return false;
			}				
		}
		if (wtparams.rateFilter.isSelected()) {
			if (testNumberFilter(normalizeNumber(item.m_rate)[1], wtparams.rateFilter.getValue(), wtparams.rateFilter.getOperator()) == false) {
				return false;
			}				
		}
		if (wtparams.amountFilter.isSelected()) {
			if (testNumberFilter(normalizeNumber(item.m_amount)[1], wtparams.amountFilter.getValue(), wtparams.amountFilter.getOperator()) == false) {
				return false;
			}				
		}
		if (wtparams.rateCurrencyFilter.isSelected()) {
			StringOperator op = wtparams.rateCurrencyFilter.getOperator();			
			if ((rateCurrencyMatcher == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
				rateCurrencyMatcher = createMatcher(op, wtparams.rateCurrencyFilter.getValue());
				if (rateCurrencyMatcher == null) {
					return false;
				}
			}
			if (testStringFilter(item.m_rate_currency, wtparams.rateCurrencyFilter.getValue(), wtparams.rateCurrencyFilter.getOperator(), rateCurrencyMatcher) == false) {				
				return false;
			}				
		}
		if (wtparams.amountCurrencyFilter.isSelected()) {
			StringOperator op = wtparams.amountCurrencyFilter.getOperator();
			if ((amountCurrencyMatcher == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
				amountCurrencyMatcher = createMatcher(op, wtparams.amountCurrencyFilter.getValue());
				if (amountCurrencyMatcher == null) {
					return false;
				}
			}
			if (testStringFilter(item.m_amount_currency, wtparams.amountCurrencyFilter.getValue(), wtparams.amountCurrencyFilter.getOperator(), amountCurrencyMatcher) == false) {
				return false;
			}				
		}
		// Reached only when every selected criterion passed; with no filter selected, every entry
		// matches.
		filterMatchedItems++;
		return true;
	}
	
	public boolean filterFunction(String name, FilterParameters.Function fuparams) {
		totalItems++;
		// The name is parsed before any check, even when no function filter is selected.
		ParsedFunctionName parsedFuncName = parseFunctionName(name);
		if (fuparams.funcNameFilter.isSelected()) {
			StringOperator op = fuparams.funcNameFilter.getOperator();
			if ((funcNameMatcher == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
				funcNameMatcher = createMatcher(op, fuparams.funcNameFilter.getValue());
				if (funcNameMatcher == null) {
					return false;
				}
			}
			if (testStringFilter(parsedFuncName.getFunction(), fuparams.funcNameFilter.getValue(), fuparams.funcNameFilter.getOperator(), funcNameMatcher) == false) { 
				return false;
			}				
		}
		if (fuparams.schemaNameFilter.isSelected()) {
			StringOperator op = fuparams.schemaNameFilter.getOperator();
			if ((schemaNameMatcher == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
				schemaNameMatcher = createMatcher(op, fuparams.schemaNameFilter.getValue());
				if (schemaNameMatcher == null) {
					return false;
				}
			}
			if (testStringFilter(parsedFuncName.getSchema(), fuparams.schemaNameFilter.getValue(), fuparams.schemaNameFilter.getOperator(), schemaNameMatcher) == false) { 
				return false;
			}				
		}
		// Four parameter filters are tested against the four slots that parseFunctionName always
		// fills.
		for (int i = 0; i < 4; i++) {
			if (fuparams.paramsFilter[i].isSelected()) {
				StringOperator op = fuparams.paramsFilter[i].getOperator();
				if ((funcParamsMatcher[i] == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
					funcParamsMatcher[i] = createMatcher(op, fuparams.paramsFilter[i].getValue());
					if (funcParamsMatcher[i] == null) {
						return false;
					}
				}
				// Parameters absent from the name are empty strings, so an empty-value operator
				// such as NULL_FUNC_PARAM matches them.
				if (testStringFilter(parsedFuncName.getParams()[i], fuparams.paramsFilter[i].getValue(), fuparams.paramsFilter[i].getOperator(), funcParamsMatcher[i]) == false) { 
					return false;
				}				
			}
		}
		filterMatchedItems++;
		return true;
	}
	
	public boolean filterFunction(WageTypeView.Function item, FilterParameters.Function fuparams) {
		return filterFunction(item.getName(), fuparams);
	}

	public boolean filterOperation(String name, FilterParameters.Operation opparams) {
		totalItems++;
		// The operation name is parsed once, and both the operation and rule checks read from the
		// result.
		ParsedOperationName parsedOpName = parseOperationName(name);		
		if (opparams.operationNameFilter.isSelected()) {
			StringOperator op = opparams.operationNameFilter.getOperator();
			if ((opNameMatcher == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
				opNameMatcher = createMatcher(op, opparams.operationNameFilter.getValue());
				if (opNameMatcher == null) {
					return false;
				}
			}
			if (testStringFilter(parsedOpName.getOperation(), opparams.operationNameFilter.getValue(), opparams.operationNameFilter.getOperator(), opNameMatcher) == false) { 
				return false;
			}				
		}
		if (opparams.ruleNameFilter.isSelected()) {			
			StringOperator op = opparams.ruleNameFilter.getOperator();			
			if ((ruleNameMatcher == null) && ((op == StringOperator.CONTAINS) || (op == StringOperator.MATCHES))) {
				ruleNameMatcher = createMatcher(op, opparams.ruleNameFilter.getValue());
				if (ruleNameMatcher == null) {
					return false;
				}
			}		
			if (testStringFilter(parsedOpName.getRule(), opparams.ruleNameFilter.getValue(), opparams.ruleNameFilter.getOperator(), ruleNameMatcher) == false) { 
				return false;
			}				
		}				
		filterMatchedItems++;
		return true;
	}
	
	public boolean filterOperation(WageTypeView.Operation item, FilterParameters.Operation opparams) {
		return filterOperation(item.getName(), opparams);
	}
	
	@SuppressWarnings("boxing")
	public String getFilterMsg() {
		String typeStr = null;
		// Types 0, 1 and 2 pick the noun. Any other type leaves typeStr null, which string
		// concatenation renders as "null".
		if (params.getType() == 0) {
			typeStr = " wage types";
		}
		else if (params.getType() == 1) {
			typeStr = " functions";
		}
		else if (params.getType() == 2) {
			typeStr = " operations";
		}
		return "(Search returned " + filterMatchedItems + " of " + totalItems + typeStr + ")";
	}
	
	/**
	 * Splits a display number into {other characters, numeric text}. Digits and dots are kept in
	 * order. The first minus sign is moved to the front wherever it appears, so a trailing sign
	 * becomes a leading one, and any further minus goes into the first element with all other
	 * characters.
	 */
	private String[] normalizeNumber(String d) {
		String number = "";
		String sign = "";
		for (int i = 0; i < d.length(); i++) {
			char c = d.charAt(i);		
			if (Character.isDigit(c) || (c == '.')) {
				number += c;
			}
			else if ((c == '-') && (number.length() == 0 || number.charAt(0) != '-')) {
				number = c + number;
			}
			else {
				sign += c;
			}
		}		
		return new String[]{sign, number};
	}
	
	/**
	 * Both strings must parse as doubles, otherwise the entry is rejected. An empty numeric part,
	 * such as from a value without digits, fails here. An operator not listed also rejects the
	 * entry.
	 */
	private boolean testNumberFilter(String sValComp, String sValCompWith, NumberOperator op) {
		double valueToCompare = 0;
		double valueToCompareWith = 0;
		try {
			valueToCompare = Double.parseDouble(sValComp);
			valueToCompareWith = Double.parseDouble(sValCompWith);
		}
		catch (NumberFormatException e) {
			return false;
		}
		if (op == NumberOperator.EQUAL) {
			if (valueToCompare == valueToCompareWith) {
				return true;
			}
			else {
				return false;	
			}
		}
		else if (op == NumberOperator.LESS_THAN) {
			if (valueToCompare < valueToCompareWith) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (op == NumberOperator.LESS_OR_EQUAL) {
			if (valueToCompare <= valueToCompareWith) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (op == NumberOperator.GREATER_THAN) {
			if (valueToCompare > valueToCompareWith) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (op == NumberOperator.GREATER_OR_EQUAL) {
			if (valueToCompare >= valueToCompareWith) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (op == NumberOperator.NOT_EQUAL) {
			if (valueToCompare != valueToCompareWith) {
				return true;
			}
			else {
				return false;
			}			
		}
		else {
			return false;
		}		
	}
	
	/**
	 * EQUALS compares without regard to case. CONTAINS and MATCHES both rely on the cached pattern
	 * and use find(), so a MATCHES pattern can hit any part of the value rather than only the
	 * whole string. A null pattern rejects the entry.
	 */
	private boolean testStringFilter(String sValComp, String sValCompWith, StringOperator op, Pattern matcher) {
		if (op == StringOperator.EQUALS) {
			if (sValComp.compareToIgnoreCase(sValCompWith) != 0) {
				return false;
			}
		}
		else if (op == StringOperator.CONTAINS) {
			if ((matcher == null) || (matcher.matcher(sValComp).find() == false)) {
				return false;
			}
		}
		else if (op == StringOperator.MATCHES) {
			if ((matcher == null) || (matcher.matcher(sValComp).find() == false)) {
				return false;
			}	
		}
		else if ((op == StringOperator.CURRENCY_DEFAULT) || (op == StringOperator.NULL_FUNC_PARAM)) {
			if (sValComp.compareToIgnoreCase(EMPTY_STRING) != 0) {
				return false;
			}
		}
		else {
			return false;
		}
		return true;
	}	

	// Builds the regex for CONTAINS / MATCHES; returns null if the pattern is invalid.
	private Pattern createMatcher(StringOperator op, String val) {
		Pattern matcher = null;
		try {
			if (op == StringOperator.CONTAINS) {
				StringBuffer sb =  new StringBuffer();				
				// Each character is wrapped in its own bracket class so it matches literally; for
				// example, "a.b" becomes ".*[a][.][b].*". An empty value yields ".*.*", which
				// matches everything.
				sb.append(".*");								
				for (int i = 0; i < val.length(); i++) {
					sb.append('[');
					// A lone backslash inside brackets would escape the closing bracket, so it is
					// doubled to stand for a literal backslash.
					if (val.charAt(i) == '\\') {
						sb.append("\\\\");
					}
					else {
						sb.append(val.charAt(i));
					}					
					sb.append(']');					
				}
				sb.append(".*");				
				matcher = Pattern.compile(sb.toString());				
			}
			else if (op == StringOperator.MATCHES) {
				// An empty value or a single "*" means match anything, rather than being compiled
				// as a regex, where a lone "*" is a syntax error.
				if ((val.length() == 0) || (val.equals("*"))) {
					matcher = Pattern.compile(".*");					
				}
				else {					
					matcher = Pattern.compile(val);					
				}
			}
		}
		catch (PatternSyntaxException e) {
			matcher = null;
		}
		return matcher;
	}

	private ParsedFunctionName parseFunctionName(String name) {
		// The slots start empty so that the fallback result also has four non-null parameters.
		String[] params = new String[4];
		for (int i = 0; i < 4; i++) {
			params[i] = EMPTY_STRING;
		}
		Matcher regExpMatcher = funcParserPattern.matcher(name);
		if (regExpMatcher.matches() && (regExpMatcher.groupCount() == 6)) { 			
			for (int i = 3; i < 7; i++) {				
				// Optional parameter groups that did not take part in the match are null and are
				// stored as empty strings.
				if (regExpMatcher.group(i) != null) {
					params[i-3] = regExpMatcher.group(i);
				}
				else {
					params[i-3] = EMPTY_STRING;
				}
			}
			return new ParsedFunctionName(regExpMatcher.group(1), regExpMatcher.group(2), params);
		}		
		else {
			// Names that do not fit the pattern get "Unknown" for schema and function, so an
			// EQUALS filter on "Unknown" selects them.
			return new ParsedFunctionName(UNKNOWN, UNKNOWN, params);		
		}		 
	}

	private ParsedOperationName parseOperationName(String name) {
		// Expects "RULE.OP rest": the rule is the text before the first dot, and the operation is
		// the text after it up to the first space. For example, "R1.ADDWT *" gives rule "R1" and
		// operation "ADDWT". A name with no dot gives "Unknown" for both.
		int i = name.indexOf('.');
		if (i == -1) {
			return new ParsedOperationName(UNKNOWN, UNKNOWN);
		}
		String rule = name.substring(0, i);
		String temp = name.substring(i + 1);
		i = temp.indexOf(' ');
		if (i == -1) {
			// With no space after the dot, the whole remainder is the operation.
			return new ParsedOperationName(temp, rule);
		}
		String op = temp.substring(0, i);
		return new ParsedOperationName(op, rule);
	}		
	
	/**
	 * Holds the parts taken from a function name. The params array is the one built by
	 * parseFunctionName and always has four entries.
	 */
	class ParsedFunctionName {
		String schema;
		String function;
		String[] params;
		
		ParsedFunctionName(String s, String f, String[] p) {
			schema = s;
			function = f;
			params = p;
		}
		
		String getFunction() {
			return function;
		}
		
		String[] getParams() {
			return params;
		}
		
		String getSchema() {
			return schema;
		}
	}
	
	/**
	 * Holds the operation and rule parts of an operation name; the constructor takes the operation
	 * first and the rule second.
	 */
	class ParsedOperationName {
		String operation;
		String rule;
		
		ParsedOperationName(String o, String r) {
			operation = o;
			rule = r;
		}
		
		String getOperation() {
			return operation;
		}
		
		String getRule() {
			return rule;
		}		
	}
	
}
