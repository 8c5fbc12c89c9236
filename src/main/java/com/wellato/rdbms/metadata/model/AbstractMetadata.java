/*
 * Holds the common names of an annotated metadata node, each with a plain getter and setter.
 * getQualifiedName derives the qualified name from schemaName and name unless setQualifiedName has
 * stored one, and neither constructor sets it.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.meta.RuntimeInfo;

/**
 * Base of the annotated metadata nodes: tables, views, services and groups. A node is known to
 * the host by its qualified name, "schema.name", unless one has been set.
 */
public class AbstractMetadata {
    @RuntimeInfo
    private String name;

    private String displayName;

    private String description;

    @RuntimeInfo
    private String uniqueName;

    @RuntimeInfo
    private String schemaName;

    /**
     * Null until set; while null, getQualifiedName builds the value anew on each call.
     */
    private String qualifiedName;

    public AbstractMetadata() {
    }

    public AbstractMetadata(String name, String displayName, String description, String uniqueName,
                            String schemaName) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.uniqueName = uniqueName;
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getQualifiedName() {
        // With schemaName "sales" and name "orders" this returns "sales.orders". String
        // concatenation turns a null part into "null", for example "null.orders". Setting
        // qualifiedName back to null restores the derived form.
        return qualifiedName != null ? qualifiedName : schemaName + "." + name;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }
}
