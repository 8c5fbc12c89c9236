/*
 * Pairs a value to be written with the metadata that describes its target. That metadata is either
 * a FieldMetadata or a ColumnMetadata, depending on which constructor is used; the other one stays
 * null unless it is set later through its setter.
 */
package com.wellato.rdbms.model;

import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.rdbms.metadata.model.ColumnMetadata;

public class RDBMSUpdateValue {
    private FieldMetadata fieldMetadata;
    private Object fieldValue;
    private ColumnMetadata columnDetails;

    public ColumnMetadata getColumnDetails() {
        return columnDetails;
    }
    public void setColumnDetails(ColumnMetadata columnDetails) {
        this.columnDetails = columnDetails;
    }
    /**
     * columnDetails stays null with this constructor.
     */
    public RDBMSUpdateValue(FieldMetadata fieldMetadata, Object fieldValue) {
        this.fieldMetadata = fieldMetadata;
        this.fieldValue = fieldValue;
    }
    /**
     * fieldMetadata stays null with this constructor.
     */
    public RDBMSUpdateValue(ColumnMetadata columnDetails, Object fieldValue) {
        this.columnDetails = columnDetails;
        this.fieldValue = fieldValue;
    }
    public FieldMetadata getFieldMetadata() {
        return fieldMetadata;
    }
    public Object getFieldValue() {
        return fieldValue;
    }
    public void setFieldMetadata(FieldMetadata fieldMetadata) {
        this.fieldMetadata = fieldMetadata;
    }
    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }
}
