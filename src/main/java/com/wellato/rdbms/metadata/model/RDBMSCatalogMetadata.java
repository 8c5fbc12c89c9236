/*
 * Represents a database catalog as an entity group: a name, the child metadata objects under it,
 * and a flag for whether it has been explored. Its fields map to JSON as name, schemametadata and
 * explored, and it reports the catalog name as its display name, with null for description and
 * group type.
 */
package com.wellato.rdbms.metadata.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellato.adapter.metadata.model.DescendantType;
import com.wellato.adapter.metadata.model.EntityGroupMetadata;
import com.wellato.adapter.metadata.model.Metadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RDBMSCatalogMetadata implements EntityGroupMetadata {

    @JsonProperty(value = "name")
    private String name;

    @JsonProperty(value = "schemametadata", required = false)
    private List<Metadata> childObjects;

    @JsonProperty(value = "explored", required = false)
    private boolean explored;

    /**
     * Filled by getDescendantTypes; being a set, repeated calls add no duplicates.
     */
    private final Set<DescendantType> descendantTypes = new HashSet<>();

    /**
     * Leaves childObjects null, so getEntityCount throws until a list is set.
     */
    public RDBMSCatalogMetadata() {
    }

    public RDBMSCatalogMetadata(String name) {
        this.name = name;
        childObjects = new ArrayList<>();
        explored = false;
    }

    public RDBMSCatalogMetadata(String name, List<Metadata> childObjects, boolean explored) {
        this.name = name;
        this.childObjects = childObjects;
        this.explored = explored;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public List<Metadata> getChildObjects() {
        return childObjects;
    }

    public boolean isExplored() {
        return explored;
    }

    @Override
    public String getGroupType() {
        return null;
    }

    public int getEntityCount() {
        // Counts only the direct children held in the list.
        return childObjects.size();
    }

    public void setExplored(boolean explored) {
        this.explored = explored;
    }

    public void setChildObjects(List<Metadata> childObjects) {
        this.childObjects = childObjects;
    }

    @Override
    public Set<DescendantType> getDescendantTypes() {
        // Every call adds the same three kinds, entities, groups and services, so the set stays at
        // three.
        descendantTypes.add(DescendantType.ENTITY);
        descendantTypes.add(DescendantType.GROUP);
        descendantTypes.add(DescendantType.SERVICE);
        return descendantTypes;
    }
}
