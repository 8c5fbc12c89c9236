package com.wellato.rdbms.model;

import com.google.common.collect.BiMap;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldMetadata;

/**
 * Builds aliases for every field of an EntityMetadata, using the same alias_F<n> scheme as
 * QueryFieldMapContext. It builds no child contexts.
 */
public class RDBMSFieldMapContext extends FieldsMapContext {
    private EntityMetadata entityMetadata;

    public RDBMSFieldMapContext(EntityMetadata entityMetadata, String entityAliasName) {
        this.setEntityAliasName(entityAliasName);
        this.setEntityMetadata(entityMetadata);
        this.setEntityName(entityMetadata.getName());
        this.setColumnAliasMap();
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
    
    
    public void setColumnAliasMap() {
        BiMap<String,String> aliasMap = getAliasColumnMap();
        int index = 1;
        String entityAliasName = getEntityAliasName();
        // Every field gets an alias, numbered from 1 in getFieldMetaData order. Unlike
        // QueryFieldMapContext, there is no check that the map is empty first. Entity alias "E"
        // gives E_F1, E_F2 and so on.
        for(FieldMetadata fieldMetadata : this.entityMetadata.getFieldMetaData()) {
            aliasMap.put(new StringBuilder().append(entityAliasName).append("_F").append(index).toString(),fieldMetadata.getName());
            index+=1;
        }
        // Stores the same map instance back, because it was filled in place.
        setAliasColumnMap(aliasMap);
    }

    
}
