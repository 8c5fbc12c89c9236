package com.wellato.rdbms.customquery;

/**
 * The list of attributes are required to define as part of custom service configuration json.
 * 
 * 
 */
public enum CustomQueryAttributes {

    /**
     * Each constant carries the key looked up in the input map of updateCustomQueryMetadata, so
     * changing a string changes which input key is read.
     */
    SERVICE_NAME("servicename"), INPUT_PARAMS("inputparams"), OUTPUT_PARAMS("outputparams"), QUERY("query");

    private final String name;

    private CustomQueryAttributes(String attributeName) {
        this.name = attributeName;
    }

    public String getName() {
        return name;
    }

}
