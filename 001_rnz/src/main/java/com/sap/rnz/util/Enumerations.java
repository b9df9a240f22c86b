package com.sap.rnz.util;

/**
 * A container class for global enums.
 * 
 */
public class Enumerations {

    /**
     * Units of date granularity.
     */
    public static enum DateGranularityEnum {
        DAYS, HOURS
    }

}
