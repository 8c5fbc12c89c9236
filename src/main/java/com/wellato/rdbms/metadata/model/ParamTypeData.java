/*
 * Represents a single scalar parameter of a service, adding nothing to the element metadata beyond
 * its @ParamType marker.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.service.ParamType;

@ParamType
public class ParamTypeData extends ServiceElementMetadata {

    public ParamTypeData() {
    }

    public ParamTypeData(String name, String displayName, String description, boolean nullable, ParamsType type,
                         long length, long precision, String format, short inoutType, String defaultValue,
                         int sqlDataType, int ordinalPosition, String typeName) {
        super(name, displayName, description, nullable, type, length, precision, format, inoutType, defaultValue,
               sqlDataType, ordinalPosition, typeName);
    }

    public ParamTypeData(String name, ParamsType type) {
        // Name-and-type form: the name doubles as display name, nullable is false, and the
        // remaining sizes, codes and strings are zero or null.
        super(name, name, null, false, type, 0, 0, null, (short) 0, null, 0, 0, null);
    }
}
