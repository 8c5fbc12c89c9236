// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.model;

import java.util.Map;
import java.util.Set;

import com.wellato.adapter.metadata.model.EntityMetadata;

/** One row: field values by name, and related rows by child table name. */
public interface Entity {
    String getEntityName();
    EntityMetadata getEntityMetaData();
    Object getFieldValue(String fieldName);
    void setFieldValue(String fieldName, Object value);
    Set<String> getFieldNames();
    Map<String, EntityList> getRelatedEntityMap();
    String getOpCode();
    void setOpCode(String opCode);
}