/*
 * Builds a tree of entities keyed first by child table name and then by a string key per child, so
 * children added under the same key are kept once. getEntity attaches the children to each entity
 * recursively, bottom up, before returning it.
 */
package com.wellato.rdbms.util;

import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.model.RDBMSEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class EntityUniqueMap {

    private final RDBMSEntity entity;
    private final Map<String, Map<String, EntityUniqueMap>> childTableUniqueMap;

    public EntityUniqueMap(RDBMSEntity e) {
        entity = e;
        childTableUniqueMap = new LinkedHashMap<>();
    }

    public Map<String, EntityUniqueMap> getChildMap(String childTable) {
        // Creates the per-table map on first request. Child tables keep insertion order, but
        // children within one table follow HashMap order.
        return childTableUniqueMap.computeIfAbsent(childTable,k->new HashMap<>());
    }

    public RDBMSEntity getEntity(){
        childTableUniqueMap.forEach(this::addChildToCurrentEntity);
        return entity;
    }

    private void addChildToCurrentEntity(String childName, Map<String, EntityUniqueMap> pkHashChildEntityMap){

        EntityList relatedEntities = new EntityList();
            pkHashChildEntityMap
                    .values()
                    .stream()
                    .map(EntityUniqueMap::getEntity)
                    .filter(RDBMSEntity::isNotEmpty)
                    .forEach(relatedEntities::addEntity);
        // Child entities that report empty are dropped, and a table left with no entities is not
        // attached at all.
        if(CollectionUtils.isNotEmpty(relatedEntities.getEntities())) {
            entity.setRelatedEntities(childName, relatedEntities);
        }
    }

}
