/*
 * Represents a dataset-shaped service element: the usual element metadata plus a list of nested
 * elements, held as Object.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.service.DatasetType;
import com.wellato.adapter.annotations.service.ServiceElementTypeList;

import java.util.ArrayList;
import java.util.List;

@DatasetType
public class DatasetTypeData extends ServiceElementMetadata {

    @ServiceElementTypeList
    private List<Object> datasetElements = new ArrayList<>();

    public DatasetTypeData() {
    }

    public DatasetTypeData(String name, String displayName, String description, boolean nullable, ParamsType type,
                           long length, long precision, String format, short inoutType, String defaultValue,
                           int sqlDataType, int ordinalPosition, String typeName) {
        super(name, displayName, description, nullable, type, length, precision, format, inoutType, defaultValue,
                sqlDataType, ordinalPosition, typeName);
    }

    public DatasetTypeData(String name) {
        // Name-only form: the name doubles as display name, nullable is false, the numeric fields
        // and inout type are zero, and type and strings are null.
        super(name, name, null, false, null, 0, 0, null, (short) 0, null, 0, 0, null);
    }

    public List<Object> getDatasetElements() {
        return datasetElements;
    }

    public void setDatasetElements(List<Object> datasetElements) {
        this.datasetElements = datasetElements;
    }
}
