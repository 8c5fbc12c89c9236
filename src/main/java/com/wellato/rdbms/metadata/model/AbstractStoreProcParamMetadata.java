/*
 * Carries one parameter of a stored procedure or function, set once through the thirteen-argument
 * constructor. No method changes a field afterwards, and only the name, inout type, SQL type code,
 * ordinal position and type name are read back. The no-argument constructor leaves every field at
 * null, false or zero.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.service.meta.ServiceParamMetadata;

/**
 * A parameter of a stored procedure or function as the classic adapter knows it: where it stands
 * in the call, its SQL type and whether it is IN, OUT, INOUT or a return value
 * (DatabaseMetaData's column types).
 */
public class AbstractStoreProcParamMetadata implements ServiceParamMetadata {
    private String name;
    private String displayName;
    private String description;
    private boolean nullable;
    /**
     * The adapter-level type, held beside the numeric SQL type code in sqlDataType and the
     * database's own type name in typeName.
     */
    private FieldType type;
    private long length;
    private long precision;
    private String format;
    /**
     * A short, matching the width of the parameter-kind codes it carries.
     */
    private short inoutType;
    private String defaultValue;
    private int sqlDataType;
    private int ordinalPosition;
    private String typeName;

    public AbstractStoreProcParamMetadata() {
    }

    public AbstractStoreProcParamMetadata(String name, String displayName, String description, boolean nullable,
                                          FieldType type, long length, long precision, String format,
                                          short inoutType, String defaultValue, int sqlDataType,
                                          int ordinalPosition, String typeName) {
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

    @Override
    public String getName() {
        return name;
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
