/*
 * Turns the advanced connection settings JSON into an AdvancedJDBCConnectionProperties object
 * using one shared Gson instance. A null, empty or whitespace-only string skips parsing and yields
 * a default-constructed object instead.
 */
package com.wellato.rdbms.connection;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

public final class RDBMSConnectionPropertyUtils {

    private static final Gson GSON = new Gson();

    public static AdvancedJDBCConnectionProperties getAdvancedConnectionPropertiesAsObject(final String advancedSettings){

        AdvancedJDBCConnectionProperties advProperties = null;

        if (StringUtils.isNotBlank(advancedSettings)) {
            advProperties = GSON.fromJson(advancedSettings, AdvancedJDBCConnectionProperties.class);
        }else {
            advProperties = new AdvancedJDBCConnectionProperties();
        }

        return advProperties;
    }

    private RDBMSConnectionPropertyUtils() {
        super();
    }
}
