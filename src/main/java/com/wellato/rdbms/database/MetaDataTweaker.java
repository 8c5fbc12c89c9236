package com.wellato.rdbms.database;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Database specific hooks for reading procedure, function, table and relationship metadata through
 * JDBC.
 */
public interface MetaDataTweaker {
    public void populateStoredProcedureMetaData(String pCatalog, String pSchema, String sProcedureName,
            Connection connection, Context context, ServiceMetadata procedureMetaData)
            throws SQLException, DataAdapterException;

    /**
     * Adds the table's columns to fieldMetadataList and returns them keyed by column name;
     * isAnnotationBased chooses ColumnMetadata over RDBMSFieldMetadata.
     */
    public Map<String, Object> populateTableColumns(DatabaseMetaData dbmd, List fieldMetadataList,
            String groupName, String tableName, String fieldPattern, boolean isSchemaBased,
            boolean isAnnotationBased) throws SQLException, DataAdapterException;

    public void populateFunctionMetaData(String sCatalog, String sSchema, String sProcedureName,
            Connection connection, Context context, ServiceMetadata procedureMetaData)
            throws SQLException, DataAdapterException;

    /**
     * Appends one entry per row of resultSet to the given list and returns it; isStoredProcOnly
     * tells that the rows describe procedures rather than functions.
     */
    public List<RDBMSServiceMetadata> getServiceMetaDataList(List<RDBMSServiceMetadata> serviceMetaDataList,
            ResultSet resultSet, boolean isStoredProcOnly) throws SQLException;

    public List<AbstractServiceMetadata> getAnnotatedServiceMetaDataList(List<AbstractServiceMetadata> serviceMetaDataList,
            ResultSet resultSet, boolean isStoredProcOnly) throws SQLException;

    public void populateAnnotatedStoredProcedureMetaData(String pCatalog, String pSchema, String sProcedureName,
            Connection connection, AbstractServiceMetadata procedureMetaData)
            throws SQLException, DataAdapterException;
    
    public void populateAnnotatedFunctionMetaData(String sCatalog, String sSchema, String functionName,
            Connection connection, AbstractServiceMetadata procedureMetaData)
            throws SQLException, DataAdapterException;

    /**
     * Adds to tableRelations the relationships of the tables whose foreign keys point at this
     * table.
     */
    public void populateTableRelationships(DatabaseMetaData dbmd, List<TableRelationships> tableRelations, String tableSchema, String tableName, boolean isSchemaBased)
            throws SQLException, DataAdapterException;

    /**
     * Maps a column to a field type using its JDBC type code, type name and decimal digits, since
     * databases report timestamp columns differently.
     */
    public FieldType tweakTimeStampColumn(int columnType, String columnTypeName, int columnDecimalDigits)
            throws DataAdapterException;

}
