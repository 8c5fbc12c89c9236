/*
 * Wraps the column in UPPER() so the filter compares upper-cased column values.
 */
package com.wellato.rdbms.odata.filter;

public class ToUpperStrategy extends FilterStrategy {

    @Override
    public String prepareColumnName(String columnName) {
        return "UPPER(" + columnName + ")";
    }

}
