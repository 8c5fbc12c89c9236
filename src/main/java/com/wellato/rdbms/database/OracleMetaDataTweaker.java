package com.wellato.rdbms.database;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.rdbms.util.RDBMSUtilities;

public class OracleMetaDataTweaker extends AbstractMetaDataTweaker {

    @Override
    //Columns whose type name contains TIMESTAMP are mapped to TIMESTAMP regardless of the JDBC type
    public FieldType tweakTimeStampColumn(int columnType, String columnTypeName, int columnDecimalDigits)
            throws DataAdapterException {
        FieldType fieldType = null;
        // Oracle reports TIMESTAMP variants with type names like "TIMESTAMP(6) WITH TIME ZONE", so
        // matching the substring catches all of them. A null type name throws
        // NullPointerException.
        if (columnTypeName.contains("TIMESTAMP")) {
            fieldType = FieldType.TIMESTAMP;
        } else {
            fieldType = RDBMSUtilities.convertJdbcTypeToFieldType(columnType, columnDecimalDigits);
        }
        return fieldType;
    }
}
