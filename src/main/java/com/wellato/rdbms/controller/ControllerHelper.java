/*
 * Static helpers that carry primary-key values from a saved entity to its related entities and
 * build primary-key filters. fKsMap is state shared between calls: it maps a related table name to
 * the foreign-key column names and values that entity should receive.
 * preserveFKsForRelatedEntities fills it from a parent, and a later updateFKIfAny copies the
 * stored values into a child whose entity name equals that table name.
 */
package com.wellato.rdbms.controller;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Entity;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.RelationshipKeys;
import com.wellato.rdbms.metadata.model.TableRelationships;

import java.util.HashMap;
import java.util.Map;

public final class ControllerHelper {

    private ControllerHelper() {

    }

    static void updateFKIfAny(final Entity currentEntity,
            final Map<String, Map<String, Object>> fKsMap) {
        // Entries are looked up by entity name but stored under target table names, so the two
        // must match for values to be copied. An entity with no entry is left unchanged.
        if (fKsMap.containsKey(currentEntity.getEntityName())) {
            final Map<String, Object> currentEntityFks = fKsMap.get(currentEntity.getEntityName());
            for (final Map.Entry<String, Object> mapEntry : currentEntityFks.entrySet()) {
                currentEntity.setFieldValue(mapEntry.getKey(), mapEntry.getValue());
            }
        }
    }

    static void preserveFKsForRelatedEntities(final Entity currentEntity, final AnnotatedTable tableMetadata,
            final Map<String, Map<String, Object>> fKsMap) throws DataAdapterException {
        // Example: an orders row with PK id = 7, related to order_items with source key id and
        // target key order_id, leaves {order_items: {order_id: 7}} in fKsMap. A missing PK field
        // throws, though entries from earlier PK columns may already be stored.
        for (final ColumnMetadata columnMeta : tableMetadata.getPrimaryKeyColumnMetadata()) {
            if (currentEntity.getFieldNames().contains(columnMeta.getName())) {
                for (final TableRelationships aTableRelationship : tableMetadata.getRelatedTableList()) {
                    preserveFKsForARelatedEntity(currentEntity, fKsMap, columnMeta, aTableRelationship);
                }
            } else {
                throw new DataAdapterException("PK value not present in entity");
            }
        }
    }

    private static void preserveFKsForARelatedEntity(final Entity currentEntity,
            final Map<String, Map<String, Object>> fKsMap, final ColumnMetadata columnMeta,
            final TableRelationships aTableRelationship) {
        for (final RelationshipKeys relationshipKey : aTableRelationship.getRelationshipKeys()) {
            if (relationshipKey.getSourceKey().getName().equals(columnMeta.getName())) {
                populateRelatedEntityFKs(aTableRelationship.getTargetTable().getName(),
                        relationshipKey.getTargetKey().getName(), currentEntity.getFieldValue(columnMeta.getName()),
                        fKsMap);
            }
        }
    }

    private static void populateRelatedEntityFKs(final String tableName, final String targetKey,
            final Object fieldValue, final Map<String, Map<String, Object>> fKsMap) {

        // A repeated target key for the same table overwrites the earlier value.
        if (fKsMap.keySet().contains(tableName)) {
            fKsMap.get(tableName).put(targetKey, fieldValue);
        } else {
            final Map<String, Object> entityFks = new HashMap<>();
            entityFks.put(targetKey, fieldValue);
            fKsMap.put(tableName, entityFks);
        }
    }

    static boolean prepareCriteriaWithPK(final Criteria criteria, final Entity currentEntity,
            final AnnotatedTable tableMetadata) {

        // An empty PK list adds no filters and returns true. A missing PK field returns false, and
        // filters for earlier columns stay in the criteria.
        for (final ColumnMetadata columnMeta : tableMetadata.getPrimaryKeyColumnMetadata()) {
            if (currentEntity.getFieldNames().contains(columnMeta.getName())) {
                criteria.addFilter(new Filter(columnMeta.getName(),
                        currentEntity.getFieldValue(columnMeta.getName()).toString(),
                        Filter.FilterType.EQ));
            } else {
                return false;
            }
        }
        return true;
    }

}
