/*
 * Runtime reconfiguration settings for the adapter. For now it holds one connection property: a
 * JSON object that maps old schema names to new ones, with "{}" as its default.
 * getSchemaMappingAsMap parses that string with Gson into a Map<String,String>. A blank value
 * gives an empty map, and a parse failure is logged and rethrown as an RDBMSException.
 */
package com.wellato.rdbms.model;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.annotations.param.Default;
import com.wellato.adapter.annotations.reconfiguration.RuntimeReconfigurationManager;
import com.wellato.rdbms.adapter.exception.RDBMSException;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RuntimeReconfigurationManager
public class ReconfigurationProperties {
    
    private static final Gson GSON = new Gson();
    
    private static final Logger LOGGER = LogManager.getLogger(ReconfigurationProperties.class);
    
    /**
     * Defaults to an empty JSON object, which parses to an empty map.
     */
    @Default("{}")
    @ConnectionInputProperty(displayName = "Schema Mapping JSON"
            , description = SCHEMA_MAPPING_JSON_DESCRIPTION
            , example = "{\"Old schema name\" : \"New schema name\"}"
            , order = 1, uiFieldType = ConnectionInputProperty.UIFieldType.TEXTBOX
            )
    private String schemaMapping;
    
    public String getSchemaMapping() {
        return schemaMapping;
    }
    
    public void setSchemaMapping(String schemaMapping) {
        this.schemaMapping = schemaMapping;
    }
   
    public Map<String, String> getSchemaMappingAsMap() throws RDBMSException{
        // A blank string skips parsing and returns an immutable empty map.
        if (StringUtils.isBlank(getSchemaMapping())) {
            return Collections.emptyMap();
        }
        try {
            // The anonymous subclass captures the generic type Map<String,String> for Gson. It
            // declares serialVersionUID because TypeToken is Serializable.
            TypeToken<Map<String,String>> type = new TypeToken<Map<String,String>>(){
		private static final long serialVersionUID = 1L;
	    };
            // For example, {"OLD":"NEW"} gives a map with one entry, OLD to NEW.
            Map<String, String> result = GSON.fromJson(getSchemaMapping(), type.getType());
            return result;
        } catch (Exception e) {
            // Any parsing failure is both logged and rethrown, with the original exception kept as
            // the cause.
            LOGGER.error("Error while parsing schema mapping specified in reconfiguration", e);
            throw new RDBMSException("Error while parsing schema mapping specified in reconfiguration", e);
        }
    }
    
    private final static String SCHEMA_MAPPING_JSON_DESCRIPTION = "User can switch to another schema than the one on which he/she created the service by providing a mapping json eg: {\"Old schema name\" :\"New schema name\"}";
}
