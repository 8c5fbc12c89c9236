/*
 * Reads one column of the current result-set row and stores it on an entity. of() fixes the column
 * index and the JDBC type once from the result-set metadata, with the type adjusted by column
 * scale, so each row reuses them. processAndFill returns the value it read, which callers use for
 * purposes such as building a primary-key string.
 */
package com.wellato.rdbms.expand;

import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public final class FieldProcessingStrategy implements ResultSetProcessingStrategy {
	private final int jdbcType;
	private final String fieldName;
	private final int colIndexToRetrieveValueFrom;
	private final String columnAlias;

	private FieldProcessingStrategy(int jdbcType, String fieldName, int colIndex, String columnAlias) {
		super();
		this.jdbcType = jdbcType;
		this.fieldName = fieldName;
		this.colIndexToRetrieveValueFrom = colIndex;
		this.columnAlias = columnAlias;
	}

	@Override
	public Object processAndFill(ResultSet rs, RDBMSEntity currentEntity) throws SQLException {
		final Object fieldValue = RDBMSUtilities.getFieldValueFromResultSet(rs, colIndexToRetrieveValueFrom, jdbcType);
		// With a null field name the value is still read and returned but not stored on the
		// entity.
		if (fieldName != null) {
			currentEntity.setFieldValue(fieldName, fieldValue);
		}
		return fieldValue;
	}

	public static FieldProcessingStrategy of(ResultSetMetaData rsmd, String clmnName, int colIndex, String alias) throws SQLException {
		final int jdbcType = RDBMSUtilities.tweakJdbcColumnType(rsmd.getColumnType(colIndex), rsmd.getScale(colIndex));
		return new FieldProcessingStrategy(jdbcType, clmnName, colIndex, alias);
	}

	@Override
	public String getAliasName() {
		return this.columnAlias;
	}
}
