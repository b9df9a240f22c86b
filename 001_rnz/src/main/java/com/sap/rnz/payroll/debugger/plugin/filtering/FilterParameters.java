/*
 * Holds the criteria a user sets for filtering wage types, functions or operations. Each criterion
 * is a StringValueFilter or NumberValueFilter recording whether it is active, an operator and a
 * text value. Operators are enum constants that convert to and from label strings, and getIndex
 * gives a constant's position in the matching label array. The WageType, Function and Operation
 * groups offer setters that select or deselect one criterion, plus isFilterSet to check all of
 * them. FilterParameters wraps one group and tags it with an int type taken from its runtime
 * class, so callers read getType before casting getParameters.
 */
package com.sap.rnz.payroll.debugger.plugin.filtering;

/**
 * Helper class to keep Filter parameters together.
 * 
 */
public class FilterParameters {

  /**
   * These values are what the constructor taking a group stores in type, one for each group class.
   */
  public static final int WAGE_TYPE = 0;
  public static final int FUNCTION = 1;
  public static final int OPERATION = 2;

  public enum StringOperator {

    EQUALS, // equals to input value
    CONTAINS, // contains the input value string
    MATCHES, // matches the input value regex
    CURRENCY_DEFAULT, // value is default system currency
    NULL_FUNC_PARAM; // value is not provided (function parameters)

    private static final String EQUALS_STR = "equals";
    private static final String CONTAINS_STR = "contains";
    private static final String MATCHES_STR = "matches";
    private static final String CURRENCY_DEFAULT_STR = "is default";
    private static final String NULL_FUNC_PARAM_STR = "is empty";
    /**
     * Array order matches getIndex: equals 0, contains 1, matches 2. Slot 3 holds either the
     * currency label or the empty-parameter label, which is why CURRENCY_DEFAULT and
     * NULL_FUNC_PARAM both map to index 3.
     */
    private static final String[] allOperators = {EQUALS_STR, CONTAINS_STR, MATCHES_STR};
    private static final String[] allCurrencyOperators = {EQUALS_STR, CONTAINS_STR, MATCHES_STR, CURRENCY_DEFAULT_STR};
    private static final String[] allFuncParamOperators =
        {EQUALS_STR, CONTAINS_STR, MATCHES_STR, NULL_FUNC_PARAM_STR};

    /**
     * Matching is exact and case-sensitive, and any unknown label falls back to EQUALS, so
     * "Equals" yields EQUALS by default rather than by match. A null argument throws
     * NullPointerException because equals is called on it.
     */
    public static StringOperator getFromString(String operator) {
      if (operator.equals(EQUALS_STR)) {
        return EQUALS;
      } else if (operator.equals(CONTAINS_STR)) {
        return CONTAINS;
      } else if (operator.equals(MATCHES_STR)) {
        return MATCHES;
      } else if (operator.equals(CURRENCY_DEFAULT_STR)) {
        return CURRENCY_DEFAULT;
      } else if (operator.equals(NULL_FUNC_PARAM_STR)) {
        return NULL_FUNC_PARAM;
      } else {
        return EQUALS;
      }
    }
    
    /**
     * Returns the shared static array itself, so a caller that writes into it changes the list
     * every later caller sees.
     */
    public static String[] getOperators() {
      return allOperators;
    }
    
    public static String[] getCurrencyOperators() {
      return allCurrencyOperators;
    }
    
    public static String[] getFuncParamOperators() {
      return allFuncParamOperators;
    }
    
    /**
     * A null op throws NullPointerException at the switch. The trailing return 0 is reached only
     * by a constant that has no case.
     */
    public static int getIndex(StringOperator op) {
      switch (op) {
        case EQUALS: return 0;
        case CONTAINS: return 1;
        case MATCHES: return 2;
        case CURRENCY_DEFAULT: return 3;
        case NULL_FUNC_PARAM: return 3;
      }
      return 0;
    }
  }

  public enum NumberOperator {

    EQUAL, // equal
    LESS_THAN, // less than
    LESS_OR_EQUAL, // less than or equal
    GREATER_THAN, // greater than
    GREATER_OR_EQUAL, // greater than or equal
    NOT_EQUAL; // not equal

    private static final String EQUAL_STR = "equals to";
    private static final String LESS_STR = "less than";
    private static final String LESS_EQUAL_STR = "less or equal to";
    private static final String GREATER_STR = "greater than";
    private static final String GREATER_EQUAL_STR = "greater or equal to";
    private static final String NOT_EQUAL_STR = "not equals to";
    /**
     * Order matches getIndex: EQUAL 0 through NOT_EQUAL 5, so index and label array stay in step.
     */
    private static final String[] allOperators = {EQUAL_STR, LESS_STR, LESS_EQUAL_STR,
        GREATER_STR, GREATER_EQUAL_STR, NOT_EQUAL_STR};

    /**
     * Same fallback as the string operators: an unknown label gives EQUAL, and null throws
     * NullPointerException.
     */
    public static NumberOperator getFromString(String operator) {
      if (operator.equals(EQUAL_STR)) {
        return EQUAL;
      } else if (operator.equals(LESS_STR)) {
        return LESS_THAN;
      } else if (operator.equals(LESS_EQUAL_STR)) {
        return LESS_OR_EQUAL;
      } else if (operator.equals(GREATER_STR)) {
        return GREATER_THAN;
      } else if (operator.equals(GREATER_EQUAL_STR)) {
        return GREATER_OR_EQUAL;
      } else if (operator.equals(NOT_EQUAL_STR)) {
        return NOT_EQUAL;
      } else {
        return EQUAL;
      }
    }

    public static String[] getOperators() {
      return allOperators;
    }
    
    public static int getIndex(NumberOperator op) {
      switch (op) {
        case EQUAL: return 0;
        case LESS_THAN: return 1;
        case LESS_OR_EQUAL: return 2;
        case GREATER_THAN: return 3;
        case GREATER_OR_EQUAL: return 4;
        case NOT_EQUAL: return 5;
      }
      return 0;
    }
  }

  /**
   * One criterion. The filter applies only while selected is true, and value is the raw text typed
   * for it.
   */
  public static class StringValueFilter {
    private boolean selected = false;
    private StringOperator operator = StringOperator.EQUALS;
    private String value = "";

    /**
     * A null value always deselects, and an empty one deselects only when allowEmptyString is
     * false. For example, select(CONTAINS, "", false) deselects, while select(CONTAINS, "", true)
     * stays active with an empty value.
     */
    public void select(StringOperator op, String val, boolean allowEmptyString) {
      if (val == null || (!allowEmptyString && val.length() == 0)) {
        deselect();
      } else {
        selected = true;
        operator = op;
        value = val;
      }
      
    }

    /**
     * The operator is kept, so getOperator still reports the last selected operator after
     * deselecting.
     */
    public void deselect() {
      selected = false;
      value = "";
    }

    public StringOperator getOperator() {
      return operator;
    }

    public boolean isSelected() {
      return selected;
    }

    public String getValue() {
      return value;
    }
  }

  public static class NumberValueFilter {
    private boolean selected = false;
    private NumberOperator operator = NumberOperator.EQUAL;
    private String value = "";

    /**
     * Empty or null text always deselects. The text is not parsed here, so "abc" is accepted and
     * fails only when getDoubleValue is called.
     */
    public void select(NumberOperator op, String val) {
      if (val == null || val.length() == 0) {
        deselect();
      } else {
        selected = true;
        operator = op;
        value = val;
      }
    }

    public void deselect() {
      selected = false;
      value = "";
    }

    public NumberOperator getOperator() {
      return operator;
    }

    public boolean isSelected() {
      return selected;
    }

    public String getValue() {
      return value;
    }

    /**
     * Parses on each call, for example "12.5" gives 12.5 and "abc" throws NumberFormatException.
     */
    public double getDoubleValue() throws NumberFormatException {
      return Double.parseDouble(value);
    }
  }

  public static class WageType {
    /**
     * Name and number criteria need non-empty text, while the two currency criteria accept empty
     * text, as their setters show.
     */
    public StringValueFilter nameFilter = new StringValueFilter();
    public NumberValueFilter numberFilter = new NumberValueFilter();
    public NumberValueFilter rateFilter = new NumberValueFilter();
    public NumberValueFilter amountFilter = new NumberValueFilter();
    public StringValueFilter rateCurrencyFilter = new StringValueFilter();
    public StringValueFilter amountCurrencyFilter = new StringValueFilter();

    /**
     * Each setter follows one pattern: false always deselects and ignores op and val, and true
     * delegates to select, which may still deselect on null or empty text.
     */
    public void setNameFilter(boolean selected, StringOperator op, String val) {
      if (selected) {
        nameFilter.select(op, val, false);
      } else {
        nameFilter.deselect();
      }
    }

    public void setNumberFilter(boolean selected, NumberOperator op, String val) {
      if (selected) {
        numberFilter.select(op, val);
      } else {
        numberFilter.deselect();
      }
    }

    public void setRateFilter(boolean selected, NumberOperator op, String val) {
      if (selected) {
        rateFilter.select(op, val);
      } else {
        rateFilter.deselect();
      }
    }

    public void setAmountFilter(boolean selected, NumberOperator op, String val) {
      if (selected) {
        amountFilter.select(op, val);
      } else {
        amountFilter.deselect();
      }
    }

    /**
     * Passing true lets an empty currency text keep the criterion active.
     */
    public void setRateCurrencyFilter(boolean selected, StringOperator op, String val) {
      if (selected) {
        rateCurrencyFilter.select(op, val, true);
      } else {
        rateCurrencyFilter.deselect();
      }
    }
    
    public void setAmountCurrencyFilter(boolean selected, StringOperator op, String val) {
      if (selected) {
        amountCurrencyFilter.select(op, val, true);
      } else {
        amountCurrencyFilter.deselect();
      }
    }
    
    /**
     * Returns true as soon as at least one of the six criteria is selected.
     */
    public boolean isFilterSet() {
      if (!nameFilter.isSelected() && 
          !numberFilter.isSelected() && 
          !rateFilter.isSelected() && 
          !amountFilter.isSelected() &&
          !rateCurrencyFilter.isSelected() && 
          !amountCurrencyFilter.isSelected()) {
        return false;
      } else {
        return true;
      }
    }
  }

  public static class Function {
    public StringValueFilter schemaNameFilter = new StringValueFilter();
    public StringValueFilter funcNameFilter = new StringValueFilter();
    /**
     * Four parameter slots, each filled by the constructor so none is null when the setters or
     * isFilterSet run.
     */
    public StringValueFilter[] paramsFilter = new StringValueFilter[4];

    public Function() {
      for (int i = 0; i < 4; i++) {
        paramsFilter[i] = new StringValueFilter();
      }
    }

    public void setSchemaNameFilter(boolean selected, StringOperator op, String val) {
      if (selected) {
        schemaNameFilter.select(op, val, false);
      } else {
        schemaNameFilter.deselect();
      }
    }

    public void setFuncNameFilter(boolean selected, StringOperator op, String val) {
      if (selected) {
        funcNameFilter.select(op, val, false);
      } else {
        funcNameFilter.deselect();
      }
    }

    /**
     * index must be 0 to 3, or the array access throws ArrayIndexOutOfBoundsException. Empty
     * parameter text keeps the criterion active.
     */
    public void setParamFilter(int index, boolean selected, StringOperator op, String val) {
      if (selected) {
        paramsFilter[index].select(op, val, true);
      } else {
        paramsFilter[index].deselect();
      }
    }
    
    /**
     * The four parameter slots are checked by fixed index, so changing the array size also needs
     * this check changed.
     */
    public boolean isFilterSet() {
      if (!schemaNameFilter.isSelected() && 
          !funcNameFilter.isSelected() && 
          !paramsFilter[0].isSelected() && 
          !paramsFilter[1].isSelected() &&
          !paramsFilter[2].isSelected() &&
          !paramsFilter[3].isSelected()) {
        return false;
      } else {
        return true;
      }
    }
  }

  public static class Operation {
    public StringValueFilter operationNameFilter = new StringValueFilter();
    public StringValueFilter ruleNameFilter = new StringValueFilter();

    public void setOperationNameFilter(boolean selected, StringOperator op, String val) {
      if (selected) {
        operationNameFilter.select(op, val, false);
      } else {
        operationNameFilter.deselect();
      }
    }

    public void setRuleNameFilter(boolean selected, StringOperator op, String val) {
      if (selected) {
        ruleNameFilter.select(op, val, false);
      } else {
        ruleNameFilter.deselect();
      }
    }
    
    /**
     * True when either the operation name or the rule name criterion is selected.
     */
    public boolean isFilterSet() {
      if (!operationNameFilter.isSelected() && 
          !ruleNameFilter.isSelected()) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Defaults to 0, the WAGE_TYPE value, after the no-argument constructor or when params is not
   * one of the three groups.
   */
  private int type;
  private Object params; // can be WageType, Function or Operation
  private static final String EMPTY_STRING = "";

  public FilterParameters() {
  }

  /**
   * The type is chosen from the runtime class. For example, new FilterParameters(new Function())
   * stores FUNCTION, which is 1. A null or other object leaves type at 0 but is still stored as
   * params.
   */
  public FilterParameters(Object params) {
    if (params instanceof WageType) {
      type = WAGE_TYPE;
    } else if (params instanceof Function) {
      type = FUNCTION;
    } else if (params instanceof Operation) {
      type = OPERATION;
    }
    this.params = params;
  }

  public Object getParameters() {
    return params;
  }

  public int getType() {
    return type;
  }

}
