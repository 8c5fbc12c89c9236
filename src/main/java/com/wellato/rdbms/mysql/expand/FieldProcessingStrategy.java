/*
 * Copies one result set column into an entity field for the current row. The value is read through
 * RDBMSUtilities with the JDBC type fixed at construction, and it is stored under the field name
 * unless that name is null.
 */
package com.wellato.rdbms.mysql.expand;

import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FieldProcessingStrategy implements ResultSetProcessingStrategy {
    
    private final int jdbcType;
    private final String fieldName;

    public FieldProcessingStrategy(int jdbcType, String fieldName) {
        this.jdbcType = jdbcType;
        this.fieldName = fieldName;
    }

    @Override
    public void processResultSet(int columnNumber, ResultSet rs, RDBMSEntity currentEntity) throws SQLException {
        Object fieldValue = RDBMSUtilities.getFieldValueFromResultSet(rs, columnNumber, jdbcType);
        // Null means the column maps to no entity field
        if (fieldName != null) {
            currentEntity.setFieldValue(fieldName, fieldValue);
        }
    }
    
}
