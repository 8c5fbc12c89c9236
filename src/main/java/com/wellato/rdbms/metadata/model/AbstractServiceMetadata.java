/*
 * Holds the catalog name and the lists of input and output parameter metadata shared by
 * service-like database objects, on top of the naming fields kept in AbstractMetadata.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.meta.RuntimeInfo;
import com.wellato.adapter.annotations.service.ServiceInput;
import com.wellato.adapter.annotations.service.ServiceOutput;

import java.util.ArrayList;
import java.util.List;

public class AbstractServiceMetadata extends AbstractMetadata {
    @RuntimeInfo
    private String catalogName;

    @RuntimeInfo
    @ServiceInput
    private List<ServiceElementMetadata> inputParams = new ArrayList<>();

    @RuntimeInfo
    @ServiceOutput
    private List<ServiceElementMetadata> outputParams = new ArrayList<>();

    public AbstractServiceMetadata(String name, String uniqueName, String displayName, String description,
                                   String catalog, String schema) {
        // The superclass takes uniqueName after description, so the arguments are passed in a
        // different order from this constructor's signature.
        super(name, displayName, description, uniqueName, schema);
        catalogName = catalog;
    }

    public AbstractServiceMetadata() {
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public void setInputParams(List<ServiceElementMetadata> inputTypes) {
        this.inputParams = inputTypes;
    }

    public void setOutputParams(List<ServiceElementMetadata> outputTypes) {
        this.outputParams = outputTypes;
    }

    public List<ServiceElementMetadata> getInputParams() {
        return inputParams;
    }

    public List<ServiceElementMetadata> getOutputParams() {
        return outputParams;
    }

}
