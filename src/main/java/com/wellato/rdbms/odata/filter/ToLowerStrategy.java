/*
 * Wraps the column in LOWER() so the filter compares lower-cased column values.
 */
package com.wellato.rdbms.odata.filter;

public class ToLowerStrategy extends FilterStrategy {
    @Override
    public String prepareColumnName(String columnName) {
        return "LOWER(" + columnName + ")";
    }
}
