package com.sap.rnz.payroll.code;

/**
 * This class provides methods for building ids used in generated xml.
 *
 */
public class XmlGenerator {

    /**
     * This method will get the wage type id by given parameters.
     * 
     * @param country Country name.
     * @param wageType Wage type.
     * @return Wage type id.
     */
    public static String getWageTypeId(String country, String wageType) {
        return country + ":WT:" + wageType;
    }

    /**
     * This method will get the processing class id by given parameters.
     * 
     * @param country Country name.
     * @param processingClass Processing class.
     * @return Processing class id.
     */
    public static String getPrclId(String country, String processingClass) {
        return country + ":PC:" + processingClass;
    }

    /**
     * This method will get the processing class value id by given parameters.
     * 
     * @param country Country name.
     * @param processingClassValue Processing class value.
     * @return Processing class value id.
     */
    public static String getPcvId(String country, String processingClassValue) {
        return country + ":PCV:" + processingClassValue;
    }
    
    /**
     * This method will get the evaluation class value id by given parameters.
     * 
     * @param country Country name.
     * @param processingClassValue Evaluation class value.
     * @return Evaluation class value id.
     */
    public static String getEcvId(String country, String processingClassValue) {
        return country + ":ECV:" + processingClassValue;
    }
    

    
    public static String getProcessingClassValueId(String country, String name, String value) {
        return getPcvId(country, name + '.' + value);
    }

    public static String getEvaluationClassValueId(String country, String name, String value) {
        return getEcvId(country, name + '.' + value);
    }
    
    public static String string2XmlString(String value) {
        return value;
    }

}
