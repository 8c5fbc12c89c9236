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
     * Returns table column information as a map; isUnique and includeRelationshipInfo control
     * which extra details are collected.
     */
    public Map<String, Object> populateTableColumns(DatabaseMetaData metaData, List posplanEntitiesName,
            String databaseSchema, String databaseTable, String catalog, boolean includeRelationshipInfo,
            boolean isUnique) throws SQLException, DataAdapterException;

    public void populateFunctionMetaData(String sCatalog, String sSchema, String sProcedureName,
            Connection connection, Context context, ServiceMetadata procedureMetaData)
            throws SQLException, DataAdapterException;

    /**
     * Appends one entry per row of resultSet to the given list and returns it; isFunction marks
     * whether rows describe functions or procedures.
     */
    public List<RDBMSServiceMetadata> getServiceMetaDataList(List<RDBMSServiceMetadata> serviceMetaDataList,
            ResultSet resultSet, boolean isFunction) throws SQLException;

    public List<AbstractServiceMetadata> getAnnotatedServiceMetaDataList(List<AbstractServiceMetadata> serviceMetaDataList,
            ResultSet resultSet, boolean isFunction) throws SQLException;

    public void populateAnnotatedStoredProcedureMetaData(String pCatalog, String pSchema, String sProcedureName,
            Connection connection, AbstractServiceMetadata procedureMetaData)
            throws SQLException, DataAdapterException;
    
    public void populateAnnotatedFunctionMetaData(String sCatalog, String sSchema, String functionName,
            Connection connection, AbstractServiceMetadata procedureMetaData)
            throws SQLException, DataAdapterException;

    /**
     * Fills relationship information into the given tables list for the catalog and schema.
     */
    public void populateTableRelationships(DatabaseMetaData metaData, List<TableRelationships> tables, String catalog, String schema, boolean includeRelationshipInfo)
            throws SQLException, DataAdapterException;

    /**
     * Maps a timestamp column to a field type using its JDBC type code, type name and size, since
     * these differ across databases.
     */
    public FieldType tweakTimeStampColumn(int dataType, String typeName, int columnSize)
            throws DataAdapterException;

}
