package com.wellato.rdbms.customquery;

/**
 * This file contains the customquery specific constants
 * 
 */
public final class CustomQueryConstants {
    /**
     * Default service name for custom query services.
     */
    public static final String CUSTOM_QUERY_DEFAULT_SERVICE = "CustomQuery";
    /**
     * Input param type value, compared ignoring case, that marks a param as a dataset instead of a
     * scalar.
     */
    public static final String COLLECTION = "collection";

    private CustomQueryConstants() {
        // Do Nothing
    }

}
