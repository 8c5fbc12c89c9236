/*
 * Holds one stored procedure or function for the classic adapter as a mutable bean. The
 * six-argument constructor sets the names, catalog and schema. The input and output parameter
 * metadata come only through their setters and stay null until then. getName, getDisplayName,
 * getDescription and the two parameter getters answer ServiceMetadata, while uniqueName, catalog
 * and schema have accessors of their own.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.service.meta.ServiceInputMetadata;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;

/**
 * A stored procedure or function as the classic adapter knows it: its names, its catalog and
 * schema, and its input and output parameter metadata.
 */
public class RDBMSServiceMetadata implements ServiceMetadata {
    private String name;
    private String uniqueName;
    private String displayName;
    private String description;
    /**
     * Catalog and schema are kept apart, with no combined qualified name; the constructor stores
     * either one as given, null included.
     */
    private String catalog;
    private String schema;
    /**
     * Null after either constructor until setInputParamMetadata runs, so a reader of the inputs
     * has to allow for null.
     */
    private ServiceInputMetadata inputParamMetadata;
    /**
     * Likewise null until setOutputParamMetadata is called.
     */
    private ServiceOutputMetadata outputParamMetadata;

    public RDBMSServiceMetadata() {
    }

    public RDBMSServiceMetadata(String name, String uniqueName, String displayName, String description,
                                String catalog, String schema) {
        this.name = name;
        this.uniqueName = uniqueName;
        this.displayName = displayName;
        this.description = description;
        this.catalog = catalog;
        this.schema = schema;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    @Override
    public ServiceInputMetadata getInputParamMetadata() {
        // Returns the stored reference as it is, with no default object for the unset case.
        return inputParamMetadata;
    }

    public void setInputParamMetadata(ServiceInputMetadata inputParamMetadata) {
        this.inputParamMetadata = inputParamMetadata;
    }

    @Override
    public ServiceOutputMetadata getOutputParamMetadata() {
        return outputParamMetadata;
    }

    public void setOutputParamMetadata(ServiceOutputMetadata outputParamMetadata) {
        this.outputParamMetadata = outputParamMetadata;
    }
}
