/*
 * Describes one element of an annotated service with the same thirteen values as a stored
 * procedure parameter, typed by ParamsType instead of FieldType. Values come in only through the
 * full constructor, and no setters exist.
 */
package com.wellato.rdbms.metadata.model;

/**
 * One input or output element of an annotated service: a parameter, a record or a dataset.
 */
public class ServiceElementMetadata {
    private String name;
    private String displayName;
    private String description;
    private boolean nullable;
    private ParamsType type;
    private long length;
    private long precision;
    private String format;
    private short inoutType;
    private String defaultValue;
    private int sqlDataType;
    private int ordinalPosition;
    private String typeName;

    /**
     * Leaves every field at null, false or zero, so getName and getType then return null.
     */
    public ServiceElementMetadata() {
    }

    public ServiceElementMetadata(String name, String displayName, String description, boolean nullable,
                                  ParamsType type, long length, long precision, String format, short inoutType,
                                  String defaultValue, int sqlDataType, int ordinalPosition, String typeName) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.nullable = nullable;
        this.type = type;
        this.length = length;
        this.precision = precision;
        this.format = format;
        this.inoutType = inoutType;
        this.defaultValue = defaultValue;
        this.sqlDataType = sqlDataType;
        this.ordinalPosition = ordinalPosition;
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    /**
     * The only getter here returning ParamsType; the SQL-level type is read separately through
     * getSqlDataType and getTypeName.
     */
    public ParamsType getType() {
        return type;
    }

    public short getInoutType() {
        return inoutType;
    }

    public int getSqlDataType() {
        return sqlDataType;
    }

    public int getOrdinalPosition() {
        return ordinalPosition;
    }

    public String getTypeName() {
        return typeName;
    }
}
