/*
 * Holds an entity's name, its alias and a two-way map between column aliases and column names. The
 * inverse view lets callers go from a real column name back to its alias.
 */
package com.wellato.rdbms.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

public class FieldsMapContext {
    private String entityName;
    private String entityAliasName;
    /**
     * Keys are aliases and values are column names. HashBiMap.put throws IllegalArgumentException
     * if the value is already bound to another key, so two aliases can never share one column.
     */
    private BiMap<String,String> columnAliasMap = HashBiMap.create();
    
    
    public String getEntityAliasName() {
        return entityAliasName;
    }
    public void setEntityAliasName(String entityAliasName) {
        this.entityAliasName = entityAliasName;
    }
    public String getEntityName() {
        return entityName;
    }
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
   
    public BiMap<String, String> getAliasColumnMap() {
        return columnAliasMap;
    }
    public void setAliasColumnMap(BiMap<String,String> aliasMap) {
        this.columnAliasMap = aliasMap;
    }
    public String getAliasForColumn(String columnName) {
        // Looks the column up through the inverse view and returns null when the column has no
        // alias.
        return columnAliasMap.inverse().get(columnName);
    }
}
