/*
 * Holds one catalog and schema pair and the metadata objects found under it, plus an explored flag
 * and a schema-based flag. Jackson maps the catalog, name, children (as "tablemetadata"), explored
 * and isSchemabased properties. The two-argument constructor starts an empty, unexplored,
 * schema-based group; children are then added to the list from getChildObjects or swapped in with
 * setChildObjects.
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

public class RDBMSSchemaMetadata implements EntityGroupMetadata {

    @JsonProperty("catalog")
    private String        catalog;

    @JsonProperty("name")
    private String        name;

    /**
     * Holds any Metadata, not only tables, and getEntityCount counts all of them.
     */
    @JsonProperty(value = "tablemetadata", required = false)
    private List<Metadata> childObjects;

    @JsonProperty(value = "explored", required = false)
    private boolean       explored;

    private final Set<DescendantType> descendantTypes = new HashSet<>();

    private boolean       isSchemabased;
    
    /**
     * Leaves childObjects null, so getEntityCount throws a NullPointerException until
     * setChildObjects or Jackson fills it.
     */
    public RDBMSSchemaMetadata() {
    }

    public RDBMSSchemaMetadata(String catalog, String name) {
        this.catalog = catalog;
        this.name = name;
        this.childObjects = new ArrayList<>();
        this.explored = false;
        this.isSchemabased = true;
    }

    public RDBMSSchemaMetadata(String catalog, String name, List<Metadata> childObjects, 
        boolean explored, boolean isSchemabased) {

        this.catalog = catalog;
        this.name = name;
        // Keeps the caller's list itself, so later changes to that list show up here.
        this.childObjects = childObjects;
        this.explored = explored;
        this.isSchemabased = isSchemabased;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getDescription() {
        return null;
    }

    public List<Metadata> getChildObjects() {
        return childObjects;
    }

    public boolean isExplored() {
        return explored;
    }

    public String getGroupType() {
        return null;
    }

    public int getEntityCount() {
        return childObjects.size();
    }

    public void setExplored(boolean explored) {
        this.explored = explored;
    }

    public void setChildObjects(List<Metadata> childObjects) {
        this.childObjects = childObjects;
    }

    @JsonProperty(value = "isSchemabased", required = false)
    public boolean isSchemabased() {
        return isSchemabased;
    }

    public void setSchemabased(boolean schemaBased) {
        this.isSchemabased = schemaBased;
    }

    /**
     * The three types are added on every call; the set ignores duplicates, so repeated calls still
     * leave three entries unless a caller adds to the live set that is returned.
     */
    public Set<DescendantType> getDescendantTypes() {
        descendantTypes.add(DescendantType.ENTITY);
        descendantTypes.add(DescendantType.GROUP);
        descendantTypes.add(DescendantType.SERVICE);
        return descendantTypes;
    }

}
