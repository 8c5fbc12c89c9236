// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.wellato.adapter.metadata.model.EntityMetadata;

/** The host's entity for incoming payloads. */
public class DataEntity implements Entity {
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, EntityList> relatedEntities = new LinkedHashMap<>();
    private String entityName;
    private EntityMetadata entityMetaData;
    private String opCode;

    public DataEntity() {
    }

    public DataEntity(String entityName) {
        this.entityName = entityName;
    }

    public DataEntity(EntityMetadata entityMetaData) {
        this(entityMetaData.getName());
        this.entityMetaData = entityMetaData;
    }

    @Override public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    @Override public EntityMetadata getEntityMetaData() { return entityMetaData; }
    @Override public Object getFieldValue(String fieldName) { return fields.get(fieldName); }
    @Override public void setFieldValue(String fieldName, Object value) { fields.put(fieldName, value); }
    @Override public Set<String> getFieldNames() { return fields.keySet(); }
    @Override public Map<String, EntityList> getRelatedEntityMap() { return relatedEntities; }
    public EntityList getRelatedEntities(String name) { return relatedEntities.get(name); }
    public void setRelatedEntities(String name, EntityList list) { relatedEntities.put(name, list); }
    @Override public String getOpCode() { return opCode; }
    @Override public void setOpCode(String opCode) { this.opCode = opCode; }

    @Override
    public String toString() { return fields + (relatedEntities.isEmpty() ? "" : " " + relatedEntities); }
}