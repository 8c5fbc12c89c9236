/*
 * Builds aliases for a table's columns and, recursively, a child context for each related table,
 * so that a query can refer to every column through a short and unique alias. The constructor sets
 * the alias name and metadata before it builds the maps, because both builder methods read them.
 * Child contexts are stored by target table name and can be fetched with
 * getChildQueryFieldMapContext.
 */
package com.wellato.rdbms.model;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;

import org.apache.commons.collections.CollectionUtils;

public class QueryFieldMapContext extends FieldsMapContext {
    private AnnotatedTable entityMetadata;
    private BiMap<String, QueryFieldMapContext> relatedEntitiesContext = HashBiMap.create();      //Related table name as the key and its map context as the value.
    
    public QueryFieldMapContext(AnnotatedTable entityMetadata, String entityAliasName) {
        this.setEntityAliasName(entityAliasName);
        this.setEntityMetadata(entityMetadata);
        this.setEntityName(entityMetadata.getName());
        // Column aliases must be built before child contexts are built; each child then builds its
        // own maps in its own constructor.
        this.setColumnAliasMap();
        this.setChildColumnAliasMap();
    }

    public BiMap<String, QueryFieldMapContext> getRelatedEntitiesContext() {
        return relatedEntitiesContext;
    }

    public AnnotatedTable getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(AnnotatedTable entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
    
    public void setColumnAliasMap() {
        BiMap<String,String> aliasMap = getAliasColumnMap();
        int index = 1;
        String entityAliasName = getEntityAliasName();
        // Aliases are numbered from 1 in column order, so alias "T" gives T_F1, T_F2 and so on.
        // The map is filled only when it is still empty. Two columns with the same name would make
        // the BiMap throw.
        if(CollectionUtils.isNotEmpty(entityMetadata.getColumnMetadata()) && aliasMap.isEmpty()) {
            for(ColumnMetadata columnMetadata : this.entityMetadata.getColumnMetadata()) {
                aliasMap.put(new StringBuilder().append(entityAliasName).append("_F").append(index).toString(),columnMetadata.getName());
                index+=1;
            }
        }
        // Stores the same map instance back, because it was filled in place.
        setAliasColumnMap(aliasMap);
    }
    
    /**
     * Each child's alias is the parent alias plus "C" plus a running index, so T gives TC1 and
     * TC2, and the columns of TC1 become TC1_F1 and so on.
     */
    public void setChildColumnAliasMap() {
        int childTableIndex = 1;
        String entityAliasName = getEntityAliasName();
        if(CollectionUtils.isNotEmpty(this.entityMetadata.getRelatedTableList())) {
            for(TableRelationships relatedEntity : this.entityMetadata.getRelatedTableList()) {
                // Keyed by the target table name, so a second relationship to a table with the
                // same name replaces the earlier context under that key.
                this.relatedEntitiesContext.put(relatedEntity.getTargetTable().getTableName()
                        ,new QueryFieldMapContext(relatedEntity.getTargetTable(),
                                new StringBuilder().append(entityAliasName).append("C").append(childTableIndex++).toString()));
            }
            
        }
    }
    
    public QueryFieldMapContext getChildQueryFieldMapContext(String childTableName) {
        // Returns null when no related table has this name.
        return this.relatedEntitiesContext.get(childTableName);
    }
}
