/*
 * Turns JDBC DatabaseMetaData result sets into the adapter's metadata model: lists of functions
 * and stored procedures, their parameters, a table's columns, and the foreign keys that other
 * tables hold against a table. There are two parallel families. One builds the RDBMS* model
 * (RDBMSFunctionMetadata, RDBMSStoredProcMetaData, StoreProc*ParamMetada). The other builds the
 * annotated model (FunctionMetadata, StoredProcMetadata, ParamTypeData, DatasetTypeData,
 * ColumnMetadata). The listing methods read a result set the caller opened and leave it open. The
 * populate methods open their own metadata queries and close them in finally blocks. Protected
 * hooks such as getColumns, getOrdinalPosition, getTableObject, getFieldDetails and
 * tweakTimeStampColumn give database-specific subclasses a place to change single steps without
 * copying the loops.
 */
package com.wellato.rdbms.database;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.DatasetTypeData;
import com.wellato.rdbms.metadata.model.FunctionMetadata;
import com.wellato.rdbms.metadata.model.ParamTypeData;
import com.wellato.rdbms.metadata.model.ParamsType;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSFunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.RelationshipKeys;
import com.wellato.rdbms.metadata.model.ServiceElementMetadata;
import com.wellato.rdbms.metadata.model.StoreProcInputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcOutputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcServiceInputMetadata;
import com.wellato.rdbms.metadata.model.StoreProcServiceOutputMetadata;
import com.wellato.rdbms.metadata.model.StoredProcMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state, so one instance can serve many calls; every result comes from the
 * arguments and the metadata queries made during the call.
 */
public class AbstractMetaDataTweaker implements MetaDataTweaker {
    private static final Logger LOGGER = LogManager.getLogger(AbstractMetaDataTweaker.class);

    /**
     * Reads rows laid out as DatabaseMetaData.getFunctions reports them and appends one
     * RDBMSFunctionMetadata per row to procList, returning that same list object. The result set
     * is advanced to its end but not closed, so the caller keeps ownership of it; an empty result
     * set returns procList unchanged.
     */
    protected List<RDBMSServiceMetadata> getFunctionMetaDataList(List<RDBMSServiceMetadata> procList, ResultSet rs)
            throws SQLException {
        while (rs.next()) {
            final String funcCatalog; // (0 can be null)
            String funcSchema; // (0 can be null)
            final String funcName; // (0 must)
            final String funcUniqueName;
            final String funcRemarks; // (0 can be null)

            funcCatalog = rs.getString("FUNCTION_CAT");
            funcSchema = rs.getString("FUNCTION_SCHEM");
            funcName = rs.getString("FUNCTION_NAME");
            // The unique name comes from the same FUNCTION_NAME column as the name, so for every
            // row the two values are equal.
            funcUniqueName = rs.getString("FUNCTION_NAME");
            funcRemarks = rs.getString("REMARKS");
            // When the driver reports no schema the catalog takes its place, so databases that
            // group objects only by catalog still get a schema value; if both columns are null the
            // schema stays null.
            if (funcSchema == null) {
                funcSchema = funcCatalog;
            }

            RDBMSFunctionMetadata functionMetadata = new RDBMSFunctionMetadata(funcName, funcUniqueName, funcName,
                    funcRemarks, funcCatalog, funcSchema);
            procList.add(functionMetadata);
        }
        return procList;
    }

    /**
     * Appends only procedures that report no result, and only when isStoredProcOnly is true. When it
     * is false, the rows are consumed and nothing is added.
     */
    protected List<RDBMSServiceMetadata> getStoreProcedureMetaDataList(List<RDBMSServiceMetadata> procList, ResultSet rs,
            boolean isStoredProcOnly) throws SQLException {
        // Reads rows laid out as DatabaseMetaData.getProcedures reports them; like the function
        // reader it appends to the caller's list and leaves the result set open.
        while (rs.next()) {
            final String procCatalog; // (0 can be null)
            String procSchema; // (0 can be null)
            final String procName; // (0 must)
            final String procUniqueName;
            final String procProcType;
            final String procRemarks; // (0 can be null)

            procCatalog = rs.getString("PROCEDURE_CAT");
            procSchema = rs.getString("PROCEDURE_SCHEM");
            procName = rs.getString("PROCEDURE_NAME");
            procUniqueName = rs.getString("PROCEDURE_NAME");
            procProcType = rs.getString("PROCEDURE_TYPE");
            procRemarks = rs.getString("REMARKS");
            // Same catalog-for-schema fallback as the function reader, for databases that report
            // only a catalog.
            if (procSchema == null) {
                procSchema = procCatalog;
            }

            // PROCEDURE_TYPE is read as text, and "1" is the JDBC value of procedureNoResult. For
            // example, a row reporting "2" (procedureReturnsResult), "0" (procedureResultUnknown)
            // or null counts as a function and is skipped.
            boolean isFunction = !"1".equals(procProcType);
            if (isStoredProcOnly && !isFunction) {
                RDBMSStoredProcMetaData storedProcMetadata = new RDBMSStoredProcMetaData(procName, procUniqueName,
                        procName, procRemarks, procCatalog, procSchema);
                procList.add(storedProcMetadata);
            }
        }
        return procList;
    }

    /**
     * Picks the reader by flag, so the caller must pass a result set whose column labels match:
     * getProcedures layout when isStoredProcOnly is true, getFunctions layout when false. A
     * mismatched result set fails on the first getString with a label it lacks, because JDBC
     * throws SQLException for unknown column labels.
     */
    @Override
    public List<RDBMSServiceMetadata> getServiceMetaDataList(List<RDBMSServiceMetadata> serviceMetaData, ResultSet rs,
            boolean isStoredProcOnly) throws SQLException {
        if (isStoredProcOnly) {
            return getStoreProcedureMetaDataList(serviceMetaData, rs, isStoredProcOnly);
        } else {
            return (getFunctionMetaDataList(serviceMetaData, rs));
        }
    }

    /**
     * Runs two metadata queries, primary keys first and then columns. For each column row it
     * builds one details object, appends it to fieldMetadataList and puts it in the returned map
     * under the column name. The list is raw: its elements are ColumnMetadata when
     * isAnnotationBased is true and RDBMSFieldMetadata otherwise. The columns cursor is closed in
     * the finally block even when a row fails.
     */
    @Override
    public Map<String, Object> populateTableColumns(DatabaseMetaData dbmd, List fieldMetadataList, String groupName, String tableName,
            String fieldPattern, boolean isSchemaBased, boolean isAnnotationBased) throws SQLException, DataAdapterException {

        // Because the key set is gathered first, its cursor is already closed before the columns
        // cursor opens, and each column's key status becomes a set lookup.
        Set<String> primaryKeys = getPrimaryKeys(dbmd, groupName, tableName, fieldPattern, isSchemaBased);

        ResultSet rs = getColumns(dbmd, groupName, tableName, fieldPattern, isSchemaBased);

        Map<String, Object> fieldMetadataMap = new HashMap<String, Object>();

        try {
            while (rs.next()) {
                final String columnName;
                String columnDescription;
                final int columnType;
                final String columnTypeName;
                final int columnSize;

                final int columnDecimalDigits;

                boolean columnIsAutoIncrement;
                final boolean columnIsNullable;
                boolean columnIsGenerated;

                columnName = rs.getString("COLUMN_NAME");
                columnDescription = rs.getString("REMARKS");
                // A null or empty REMARKS falls back to the column name, so the description is
                // only empty when the column name itself is.
                if (columnDescription == null || columnDescription.length() == 0)
                    columnDescription = columnName;
                columnType = rs.getInt("DATA_TYPE");
                columnTypeName = rs.getString("TYPE_NAME");
                columnSize = rs.getInt("COLUMN_SIZE");

                columnDecimalDigits = rs.getInt("DECIMAL_DIGITS");

                // A driver whose getColumns result has no IS_AUTOINCREMENT column throws
                // SQLException here; it is logged and read as false, so one missing flag does not
                // abort the whole table. IS_GENERATEDCOLUMN below gets the same treatment.
                try {
                    columnIsAutoIncrement = "YES".equals(rs.getString("IS_AUTOINCREMENT"));
                } catch (SQLException sqlex) {
                    LOGGER.error(sqlex);
                    columnIsAutoIncrement = false;
                }
                // IS_NULLABLE is "YES", "NO" or an empty string when unknown; only "YES" counts,
                // so unknown is treated as not nullable.
                columnIsNullable = "YES".equals(rs.getString("IS_NULLABLE"));
                try {
                    columnIsGenerated = "YES".equals(rs.getString("IS_GENERATEDCOLUMN"));
                } catch (SQLException sqlex) {
                    LOGGER.error(sqlex);
                    columnIsGenerated = false;
                }

                // The JDBC type mapping passes through the overridable tweakTimeStampColumn hook,
                // so a subclass can map vendor timestamp types by type name or precision while
                // this class delegates to the shared converter.
                FieldType fieldType =
                        tweakTimeStampColumn(columnType, columnTypeName, columnDecimalDigits);
                boolean isAutoGenerated = columnIsAutoIncrement || columnIsGenerated;
                boolean isCalculated = columnIsAutoIncrement || columnIsGenerated;
                boolean isNullable = columnIsNullable;
                boolean isCreatable = !columnIsAutoIncrement && !columnIsGenerated;
                boolean isPrimaryKey = primaryKeys.contains(columnName);
                boolean isUpdatable = !columnIsAutoIncrement && !columnIsGenerated && !isPrimaryKey;

                // getFieldDetails chooses the annotated or RDBMS field model from
                // isAnnotationBased; the result is typed Object because the two models share no
                // type used here.
                Object fieldDetails = getFieldDetails(tableName, isAnnotationBased, columnName, columnDescription, columnType,
                        columnTypeName, columnSize, columnDecimalDigits, fieldType, isAutoGenerated,
                        isCalculated, isNullable, isCreatable, isPrimaryKey, isUpdatable);
                fieldMetadataList.add(fieldDetails);
                // The list keeps every row, but the map keeps only the last object for a column
                // name. For example, when tableName is a pattern matching two tables that both
                // have an "id" column, both entries stay in the list and one in the map.
                fieldMetadataMap.put(columnName, fieldDetails);
            }
        } finally {
            // The first argument is passed as null because only the result set is released here.
            RDBMSUtilities.cleanup(null, rs);
            rs = null;
        }
        return fieldMetadataMap;
    }

    /**
     * Protected so a database-specific subclass can change how the columns query is issued.
     * tableName and fieldPattern are passed in the pattern positions of getColumns, so JDBC treats
     * "%" and "_" in them as wildcards. Catalog and schema are both derived from groupName and
     * isSchemaBased by the shared helpers, the same way getPrimaryKeys derives them.
     */
    protected ResultSet getColumns(DatabaseMetaData dbmd, String groupName, String tableName, String fieldPattern, boolean isSchemaBased)
            throws SQLException {
        return dbmd.getColumns(RDBMSUtilities.getCatalogue(groupName, isSchemaBased), RDBMSUtilities.getSchema(groupName, isSchemaBased), tableName,
                fieldPattern);
    }

    /**
     * Forwards to one of the two builders. This method takes isNullable before isCreatable, but
     * both builders take isCreatable before isNullable, so the calls below swap the two; anyone
     * adding or reordering flags must keep these positions matched.
     */
    protected Object getFieldDetails(String tableName, boolean isAnnotationBased,
            final String columnName, final String columnDescription, final int columnType,
            final String columnTypeName, final int columnSize, final int columnDecimalDigits,
            FieldType fieldType, boolean isAutoGenerated, boolean isCalculated, boolean isNullable, boolean isCreatable,
            boolean isPrimaryKey, boolean isUpdatable) {
        Object fieldDetails;
        if (isAnnotationBased) {
            fieldDetails = getColumnDetails(columnName, columnDescription, fieldType, columnType, columnTypeName, columnSize, columnDecimalDigits, isAutoGenerated,
                    isCalculated, isCreatable, isNullable, isPrimaryKey, isUpdatable, tableName);
        } else {
            fieldDetails = getFieldDetails(columnName, columnDescription, fieldType, columnType, columnTypeName, columnSize, columnDecimalDigits, isAutoGenerated,
                    isCalculated, isCreatable, isNullable, isPrimaryKey, isUpdatable);
        }
        return fieldDetails;
    }

    /**
     * Collects the COLUMN_NAME of every key row into a set. A composite key yields several names,
     * and a table without a primary key yields an empty set, in which case no column is marked
     * primary. The cursor is closed in finally whether or not iteration succeeds.
     */
    protected Set<String> getPrimaryKeys(DatabaseMetaData dbmd, String groupName, String tableName,
            String fieldPattern, boolean isSchemaBased) throws SQLException {
        ResultSet primaryKeysResultSet = dbmd.getPrimaryKeys(
                RDBMSUtilities.getCatalogue(groupName, isSchemaBased),
                RDBMSUtilities.getSchema(groupName, isSchemaBased), tableName);
        Set<String> primaryKeys = new HashSet<String>();

        try {
            while (primaryKeysResultSet.next()) {
                String pkey = primaryKeysResultSet.getString("COLUMN_NAME");
                primaryKeys.add(pkey);
            }
        } finally {
            RDBMSUtilities.cleanup(null, primaryKeysResultSet);
            primaryKeysResultSet = null;
        }
        return primaryKeys;
    }

    /**
     * Builds the non-annotated field model in one constructor call. The column name fills both the
     * first and third arguments, and the three literal true values are fixed for every column this
     * class produces.
     */
    public RDBMSFieldMetadata getFieldDetails(final String columnName, final String columnDescription,
            FieldType fieldType, final int columnType, final String columnTypeName, final int columnSize,
            final int columnDecimalDigits, boolean isAutoGenerated, boolean isCalculated, boolean isCreatable,
            boolean isNullable, boolean isPrimaryKey, boolean isUpdatable) {
        RDBMSFieldMetadata fieldMetadata = new RDBMSFieldMetadata(columnName, columnDescription, columnName,
                fieldType, columnType, columnTypeName, columnSize, columnDecimalDigits,
                isAutoGenerated, isCalculated, isCreatable, true, true, isNullable, isPrimaryKey, true, isUpdatable);
        return fieldMetadata;
    }

    /**
     * Builds the annotated column model through setters, using the column name as both name and
     * display name and widening the int size to long for setColumnSize.
     */
    public ColumnMetadata getColumnDetails(final String columnName, final String columnDescription,
            FieldType fieldType, final int columnType, final String columnTypeName, final int columnSize,
            final int columnDecimalDigits, boolean isAutoGenerated, boolean isCalculated, boolean isCreatable,
            boolean isNullable, boolean isPrimaryKey, boolean isUpdatable, String tableName) {
        ColumnMetadata fieldMetadata = new ColumnMetadata();
        fieldMetadata.setCalculated(isCalculated);
        fieldMetadata.setAutoGenerated(isAutoGenerated);
        fieldMetadata.setColumnDecimalDigits(columnDecimalDigits);
        fieldMetadata.setColumnSize((long) columnSize);
        fieldMetadata.setColumnTypeName(columnTypeName);
        fieldMetadata.setCreatable(isCreatable);
        fieldMetadata.setDisplayName(columnName);
        fieldMetadata.setFieldType(fieldType);
        fieldMetadata.setJdbcType(columnType);
        fieldMetadata.setName(columnName);
        fieldMetadata.setNullable(isNullable);
        fieldMetadata.setPrimary(isPrimaryKey);
        fieldMetadata.setUpdatable(isUpdatable);
        return fieldMetadata;
    }

    /**
     * Reads DatabaseMetaData.getFunctionColumns for one function and sorts each row into the input
     * or output container of the given metadata. The cast to RDBMSFunctionMetadata happens before
     * any query, so passing another ServiceMetadata type fails with ClassCastException and opens
     * no cursor.
     */
    @Override
    public void populateFunctionMetaData(String catalog, String schema, String storeProcName, Connection connection,
            Context context, ServiceMetadata serviceMeta) throws SQLException, DataAdapterException {
        DatabaseMetaData dbmd;
        ResultSet rs = null;
        RDBMSFunctionMetadata storeProcMeta = (RDBMSFunctionMetadata) serviceMeta;

        dbmd = connection.getMetaData();
        try {
            rs = dbmd.getFunctionColumns(catalog, schema, storeProcName, null);

            StoreProcServiceInputMetadata serviceInputMeta = new StoreProcServiceInputMetadata();
            StoreProcServiceOutputMetadata serviceOutputMeta = new StoreProcServiceOutputMetadata();

            // The containers are attached before the loop and filled in place, so if a row throws
            // partway through, the metadata still holds the parameters read so far.
            storeProcMeta.setInputParamMetadata(serviceInputMeta);
            storeProcMeta.setOutputParamMetadata(serviceOutputMeta);

            while (rs.next()) {
                final String paramName;
                String description;
                final int columnType;
                final String columnTypeName;
                final int columnDecimalDigits;
                final boolean nullable;
                final short scale;
                final short radix;
                final short inOutType;
                final String defaultValue;
                final int ordinalPosition;

                paramName = rs.getString("COLUMN_NAME");
                description = rs.getString("REMARKS");
                if (description == null) {
                    description = paramName;
                }
                columnType = rs.getInt("DATA_TYPE");
                columnTypeName = rs.getString("TYPE_NAME");
                columnDecimalDigits = rs.getInt("RADIX");
                // Positions come from the overridable getOrdinalPosition hook rather than from
                // ORDINAL_POSITION directly, so a subclass override changes the numbering for
                // every populate method.
                ordinalPosition = getOrdinalPosition(rs);

                // NULLABLE 1 is the JDBC value of functionNullable and procedureNullable; both "no
                // nulls" (0) and "unknown" (2) read as false.
                nullable = rs.getShort("NULLABLE") == 1;

                scale = rs.getShort("SCALE");
                radix = rs.getShort("RADIX");
                inOutType = rs.getShort("COLUMN_TYPE");
                // The getFunctionColumns result has no COLUMN_DEF column, so function parameters
                // always get a null default, unlike the procedure readers.
                defaultValue = null;
                FieldType fieldType = RDBMSUtilities.
                        convertJdbcTypeToFieldType(columnType, columnDecimalDigits);

                // The procedureColumn constants are compared against function-column codes. This
                // works because In (1) and InOut (2) share values with functionColumnIn and
                // functionColumnInOut, and the out, return and result codes (3, 4, 5) are all
                // handled by the same out branch in both numberings. Rows of unknown kind (0) fall
                // through every branch and are not recorded.
                if (inOutType == DatabaseMetaData.procedureColumnIn) {
                    StoreProcInputParamMetada inputParamMetaData = new StoreProcInputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceInputMeta.addParamMetadata(inputParamMetaData);

                    LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);

                } else if (inOutType == DatabaseMetaData.procedureColumnOut ||
                        inOutType == DatabaseMetaData.procedureColumnReturn ||
                        inOutType == DatabaseMetaData.procedureColumnResult) {
                    // OUT parameters, the function's return value and result columns all land in
                    // the output container, so a scalar function's return value appears there as
                    // an output parameter.
                    StoreProcOutputParamMetada outputParamMetaData = new StoreProcOutputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceOutputMeta.addParamMetadata(outputParamMetaData);

                    LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                } else if (inOutType == DatabaseMetaData.procedureColumnInOut) {
                    LOGGER.debug("Found INOUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                    // An INOUT parameter is recorded twice, as separate input and output objects
                    // built from identical values, so changing one does not affect the other.
                    StoreProcInputParamMetada inputParamMetaData = new StoreProcInputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceInputMeta.addParamMetadata(inputParamMetaData);

                    StoreProcOutputParamMetada outputParamMetaData = new StoreProcOutputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceOutputMeta.addParamMetadata(outputParamMetaData);
                }
            }
        } finally {
            RDBMSUtilities.cleanup(null, rs);
            rs = null;
        }
    }

    /**
     * Mirrors populateFunctionMetaData for getProcedureColumns, with two differences. It reads
     * COLUMN_DEF as the default value. Only procedureColumnOut rows go to the outputs, so
     * procedure rows reported as return value or result column are not recorded. The cast to
     * RDBMSStoredProcMetaData fails before any query for another metadata type.
     */
    @Override
    public void populateStoredProcedureMetaData(String catalog, String schema, String storeProcName, Connection connection,
            Context context, ServiceMetadata serviceMeta) throws SQLException, DataAdapterException {
        DatabaseMetaData dbmd = null;
        ResultSet rs = null;
        RDBMSStoredProcMetaData storeProcMeta = (RDBMSStoredProcMetaData) serviceMeta;

        dbmd = connection.getMetaData();
        try {
            rs = dbmd.getProcedureColumns(catalog, schema, storeProcName, null);

            StoreProcServiceInputMetadata serviceInputMeta = new StoreProcServiceInputMetadata();
            StoreProcServiceOutputMetadata serviceOutputMeta = new StoreProcServiceOutputMetadata();

            // As in the function reader, the containers are attached before reading so partial
            // results stay visible if a row throws.
            storeProcMeta.setInputParamMetadata(serviceInputMeta);
            storeProcMeta.setOutputParamMetadata(serviceOutputMeta);

            while (rs.next()) {
                final String paramName;
                final int columnType;
                final String columnTypeName;
                final int columnDecimalDigits;
                final boolean nullable;
                final short scale;
                final short radix;
                final short inOutType;
                final String defaultValue;
                String description;
                final int ordinalPosition;

                paramName = rs.getString("COLUMN_NAME");
                description = rs.getString("REMARKS");
                if (description == null) {
                    description = paramName;
                }
                columnType = rs.getInt("DATA_TYPE");
                columnTypeName = rs.getString("TYPE_NAME");
                columnDecimalDigits = rs.getInt("RADIX");
                nullable = rs.getShort("NULLABLE") == 1;
                ordinalPosition = getOrdinalPosition(rs);
                scale = rs.getShort("SCALE");
                radix = rs.getShort("RADIX");
                inOutType = rs.getShort("COLUMN_TYPE");
                // COLUMN_DEF holds the default value as text, and is null when the database
                // reports none.
                defaultValue = rs.getString("COLUMN_DEF");
                FieldType fieldType = RDBMSUtilities.
                        convertJdbcTypeToFieldType(columnType, columnDecimalDigits);

                if (inOutType == DatabaseMetaData.procedureColumnIn) {
                    StoreProcInputParamMetada inputParamMetaData = new StoreProcInputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceInputMeta.addParamMetadata(inputParamMetaData);

                    LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);

                } else if (inOutType == DatabaseMetaData.procedureColumnOut) {
                    StoreProcOutputParamMetada outputParamMetaData = new StoreProcOutputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceOutputMeta.addParamMetadata(outputParamMetaData);

                    LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                } else if (inOutType == DatabaseMetaData.procedureColumnInOut) {
                    LOGGER.debug("Found INOUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                    // INOUT parameters are again split into an input object and a separate output
                    // object with identical values.
                    StoreProcInputParamMetada inputParamMetaData = new StoreProcInputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceInputMeta.addParamMetadata(inputParamMetaData);

                    StoreProcOutputParamMetada outputParamMetaData = new StoreProcOutputParamMetada(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                    serviceOutputMeta.addParamMetadata(outputParamMetaData);
                }
            }
        } finally {
            RDBMSUtilities.cleanup(null, rs);
            rs = null;
        }
    }

    /**
     * Annotated-model counterpart of getServiceMetaDataList, with the same requirement that the
     * result set layout matches the flag.
     */
    @Override
    public List<AbstractServiceMetadata> getAnnotatedServiceMetaDataList(List<AbstractServiceMetadata> serviceMetaData,
            ResultSet rs, boolean isStoredProcOnly) throws SQLException {
        if (isStoredProcOnly) {
            return getAnnotatedStoreProcedureMetaDataList(serviceMetaData, rs, isStoredProcOnly);
        } else {
            return (getAnnotatedFunctionMetaDataList(serviceMetaData, rs));
        }
    }

    /**
     * Same filtering rule as getStoreProcedureMetaDataList, but builds StoredProcMetadata. The
     * caller's result set is left open, and an isStoredProcOnly of false consumes every row and
     * adds nothing.
     */
    protected List<AbstractServiceMetadata> getAnnotatedStoreProcedureMetaDataList(List<AbstractServiceMetadata> procList,
            ResultSet rs, boolean isStoredProcOnly) throws SQLException {
        while (rs.next()) {
            final String procCatalog; // (0 can be null)
            String procSchema; // (0 can be null)
            final String procName; // (0 must)
            final String procUniqueName;
            final String procProcType;
            final String procRemarks; // (0 can be null)

            procCatalog = rs.getString("PROCEDURE_CAT");
            procSchema = rs.getString("PROCEDURE_SCHEM");
            procName = rs.getString("PROCEDURE_NAME");
            procUniqueName = rs.getString("PROCEDURE_NAME");
            procProcType = rs.getString("PROCEDURE_TYPE");
            procRemarks = rs.getString("REMARKS");
            // Catalog stands in for a missing schema, matching the RDBMS-model readers.
            if (procSchema == null) {
                procSchema = procCatalog;
            }

            // As in the RDBMS reader, only the text "1" (procedureNoResult) marks a stored
            // procedure; for example, a row of type "2" is skipped.
            boolean isFunction = !"1".equals(procProcType);
            if (isStoredProcOnly && !isFunction) {
                StoredProcMetadata storedProcMetadata = new StoredProcMetadata(procName, procUniqueName, procName, procRemarks, procCatalog, procSchema);
                procList.add(storedProcMetadata);
            }
        }
        return procList;
    }

    /**
     * Builds one FunctionMetadata per getFunctions row and appends it to the caller's list,
     * leaving the result set open.
     */
    protected List<AbstractServiceMetadata> getAnnotatedFunctionMetaDataList(List<AbstractServiceMetadata> procList, ResultSet rs)
            throws SQLException {
        while (rs.next()) {
            final String funcCatalog; // (0 can be null)
            String funcSchema; // (0 can be null)
            final String funcName; // (0 must)
            final String funcUniqueName;
            final String funcRemarks; // (0 can be null)

            funcCatalog = rs.getString("FUNCTION_CAT");
            funcSchema = rs.getString("FUNCTION_SCHEM");
            funcName = rs.getString("FUNCTION_NAME");
            funcUniqueName = rs.getString("FUNCTION_NAME");
            funcRemarks = rs.getString("REMARKS");
            // Catalog stands in for a missing schema here as well.
            if (funcSchema == null) {
                funcSchema = funcCatalog;
            }

            FunctionMetadata functionMetadata = new FunctionMetadata(funcName, funcUniqueName, funcName, funcRemarks, funcCatalog, funcSchema);
            procList.add(functionMetadata);
        }
        return procList;
    }

    /**
     * Reads getProcedureColumns for one procedure into local lists and sets them on the service
     * only after the last row is read. If any row throws, the service keeps whatever parameter
     * lists it had before. The cast to StoredProcMetadata fails before any query for another
     * service type.
     */
    @Override
    public void populateAnnotatedStoredProcedureMetaData(String catalog, String schema, String storeProcName,
            Connection connection, AbstractServiceMetadata service) throws SQLException, DataAdapterException {
        DatabaseMetaData dbmd = null;
        ResultSet rs = null;
        StoredProcMetadata storeProcMeta = (StoredProcMetadata) service;

        dbmd = connection.getMetaData();
        try {
            rs = dbmd.getProcedureColumns(catalog, schema, storeProcName, null);

            List<ServiceElementMetadata> inputParamsMetadata = new ArrayList<ServiceElementMetadata>();
            List<ServiceElementMetadata> outParamsMetadata = new ArrayList<ServiceElementMetadata>();
            DatasetTypeData dataSetData = null;
            ParamTypeData paramData = null;

            while (rs.next()) {
                final String paramName;
                final int columnType;
                final String columnTypeName;
                final int columnDecimalDigits;
                final boolean nullable;
                final short scale;
                final short radix;
                final short inOutType;
                final String defaultValue;
                String description;
                final int ordinalPosition;

                paramName = rs.getString("COLUMN_NAME");
                description = rs.getString("REMARKS");
                if (description == null) {
                    description = paramName;
                }
                columnType = rs.getInt("DATA_TYPE");
                columnTypeName = rs.getString("TYPE_NAME");
                columnDecimalDigits = rs.getInt("RADIX");
                nullable = rs.getShort("NULLABLE") == 1;
                ordinalPosition = getOrdinalPosition(rs);
                scale = rs.getShort("SCALE");
                radix = rs.getShort("RADIX");
                inOutType = rs.getShort("COLUMN_TYPE");
                defaultValue = rs.getString("COLUMN_DEF");
                // Each row's JDBC type is mapped to a ParamsType. ParamsType.OTHER rows are
                // wrapped as DatasetTypeData, and every other type as ParamTypeData.
                ParamsType fieldType = RDBMSUtilities.
                        convertJdbcTypeToParamsType(columnType, columnDecimalDigits);

                // The two holders outlive each iteration, but the same fieldType test picks which
                // one is added below. So only the object built for the current row is added, never
                // a leftover from an earlier row.
                if (fieldType == ParamsType.OTHER) {
                    dataSetData = new DatasetTypeData(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                } else {
                    paramData = new ParamTypeData(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                }

                // Only IN, OUT and INOUT rows are kept here. Rows reported as return value, result
                // column or unknown are dropped, unlike in the annotated function reader.
                if (inOutType == DatabaseMetaData.procedureColumnIn) {
                    if (fieldType == ParamsType.OTHER) {
                        inputParamsMetadata.add(dataSetData);
                    } else {
                        inputParamsMetadata.add(paramData);
                    }
                    LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);

                } else if (inOutType == DatabaseMetaData.procedureColumnOut) {
                    if (fieldType == ParamsType.OTHER) {
                        outParamsMetadata.add(dataSetData);
                    } else {
                        outParamsMetadata.add(paramData);
                    }
                    LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                } else if (inOutType == DatabaseMetaData.procedureColumnInOut) {
                    LOGGER.debug("Found INOUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                    // For INOUT the same object instance goes into both lists, so a change made
                    // through the input list is visible in the output list. The RDBMS-model
                    // readers build two separate objects instead.
                    if (fieldType == ParamsType.OTHER) {
                        inputParamsMetadata.add(dataSetData);
                    } else {
                        inputParamsMetadata.add(paramData);
                    }

                    if (fieldType == ParamsType.OTHER) {
                        outParamsMetadata.add(dataSetData);
                    } else {
                        outParamsMetadata.add(paramData);
                    }
                }
            }
            // Both lists are replaced even when empty, so a procedure with no parameter rows ends
            // with empty lists rather than null.
            storeProcMeta.setInputParams(inputParamsMetadata);
            storeProcMeta.setOutputParams(outParamsMetadata);
        } finally {
            RDBMSUtilities.cleanup(null, rs);
            rs = null;
        }
    }

    /**
     * JDBC reports ORDINAL_POSITION 0 for a return value and numbers parameters from 1, so adding
     * 1 shifts everything up by one. For example, a return value becomes 1 and the first declared
     * parameter, reported as 1, becomes 2. Every populate method takes its positions from here; an
     * override that numbers procedures otherwise keeps this numbering for functions.
     */
    protected int getOrdinalPosition(ResultSet rs) throws SQLException {
        return rs.getInt("ORDINAL_POSITION") + 1;
    }

    /**
     * Annotated-model counterpart of populateFunctionMetaData. It reads getFunctionColumns into
     * local lists and attaches them only after the last row, so a failure leaves the service's
     * previous lists in place. The cast to FunctionMetadata fails before any query for another
     * service type.
     */
    @Override
    public void populateAnnotatedFunctionMetaData(String catalog, String schema, String funcName,
            Connection connection, AbstractServiceMetadata service) throws SQLException, DataAdapterException {
        DatabaseMetaData dbmd;
        ResultSet rs = null;
        FunctionMetadata funcMeta = (FunctionMetadata) service;

        dbmd = connection.getMetaData();
        try {
            rs = dbmd.getFunctionColumns(catalog, schema, funcName, null);

            List<ServiceElementMetadata> inputParamsMetadata = new ArrayList<ServiceElementMetadata>();
            List<ServiceElementMetadata> outParamsMetadata = new ArrayList<ServiceElementMetadata>();
            DatasetTypeData dataSetData = null;
            ParamTypeData paramData = null;

            while (rs.next()) {
                final String paramName;
                String description;
                final int columnType;
                final String columnTypeName;
                final int columnDecimalDigits;
                final boolean nullable;
                final short scale;
                final short radix;
                final short inOutType;
                final String defaultValue;
                final int ordinalPosition;

                paramName = rs.getString("COLUMN_NAME");
                description = rs.getString("REMARKS");
                if (description == null) {
                    description = paramName;
                }
                columnType = rs.getInt("DATA_TYPE");
                columnTypeName = rs.getString("TYPE_NAME");
                columnDecimalDigits = rs.getInt("RADIX");
                ordinalPosition = getOrdinalPosition(rs);

                nullable = rs.getShort("NULLABLE") == 1;

                scale = rs.getShort("SCALE");
                radix = rs.getShort("RADIX");
                inOutType = rs.getShort("COLUMN_TYPE");
                // No COLUMN_DEF column exists in the getFunctionColumns layout, so defaults are
                // always null for function parameters.
                defaultValue = null;
                ParamsType fieldType = RDBMSUtilities.
                        convertJdbcTypeToParamsType(columnType, columnDecimalDigits);

                // Holder choice works as in the procedure reader: ParamsType.OTHER becomes
                // DatasetTypeData, and the branch below adds only the holder built for this row.
                if (fieldType == ParamsType.OTHER) {
                    dataSetData = new DatasetTypeData(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                } else {
                    paramData = new ParamTypeData(paramName, paramName, description,
                            nullable, fieldType, scale, radix, null, inOutType,
                            defaultValue, columnType, ordinalPosition, columnTypeName);
                }

                // As in populateFunctionMetaData, the procedureColumn constants line up with the
                // function codes for In and InOut. Out, return and result together cover codes 3
                // to 5 in either numbering, and unknown rows are dropped.
                if (inOutType == DatabaseMetaData.procedureColumnIn) {
                    if (fieldType == ParamsType.OTHER) {
                        inputParamsMetadata.add(dataSetData);
                    } else {
                        inputParamsMetadata.add(paramData);
                    }
                    LOGGER.debug("Found IN param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);

                } else if (inOutType == DatabaseMetaData.procedureColumnOut ||
                        inOutType == DatabaseMetaData.procedureColumnReturn ||
                        inOutType == DatabaseMetaData.procedureColumnResult) {
                    if (fieldType == ParamsType.OTHER) {
                        outParamsMetadata.add(dataSetData);
                    } else {
                        outParamsMetadata.add(paramData);
                    }
                    LOGGER.debug("Found OUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                } else if (inOutType == DatabaseMetaData.procedureColumnInOut) {
                    LOGGER.debug("Found INOUT param by name {}\t of SQL Type ={}\t InoutType={}", paramName,
                            columnType, inOutType);
                    // An INOUT parameter is added to both lists as the same instance.
                    if (fieldType == ParamsType.OTHER) {
                        inputParamsMetadata.add(dataSetData);
                    } else {
                        inputParamsMetadata.add(paramData);
                    }

                    if (fieldType == ParamsType.OTHER) {
                        outParamsMetadata.add(dataSetData);
                    } else {
                        outParamsMetadata.add(paramData);
                    }
                }
            }
            // Set only after a complete read, so an empty function signature yields empty lists on
            // the service.
            funcMeta.setInputParams(inputParamsMetadata);
            funcMeta.setOutputParams(outParamsMetadata);
        } finally {
            RDBMSUtilities.cleanup(null, rs);
            rs = null;
        }
    }

    /**
     * Exported keys are the foreign keys in other tables that point at this table's key columns.
     * Each distinct FK_NAME becomes one TableRelationships to the child table, appended to
     * tableRelations in first-seen order. Further rows with the same name add key pairs to that
     * relationship. The keys cursor is closed in finally.
     */
    @Override
    public void populateTableRelationships(DatabaseMetaData dbmd, List<TableRelationships> tableRelations,
            String tableSchema, String tableName, boolean isSchemaBased) throws SQLException, DataAdapterException {
        ResultSet keys = null;
        String fkTableName = null;
        // tableSchema is passed as the schema with a null catalog when isSchemaBased is true,
        // otherwise as the catalog with a null schema.
        if (isSchemaBased) {
            keys = dbmd.getExportedKeys(null, tableSchema, tableName);
        } else {
            keys = dbmd.getExportedKeys(tableSchema, null, tableName);
        }
        Map<String, TableRelationships> foreignKeyRelationshipsMap = new HashMap<String, TableRelationships>();
        try {
            while (keys.next()) {
                RelationshipKeys relationshipKey = new RelationshipKeys();
                fkTableName = keys.getString("FKTABLE_NAME");
                String fkColumnName = keys.getString("FKCOLUMN_NAME");
                String fkName = keys.getString("FK_NAME");
                String pkColumnName = keys.getString("PKCOLUMN_NAME");
                String cascadeDel = keys.getString("DELETE_RULE");

                // Target is the child's foreign-key column and source is this table's key column;
                // each ColumnMetadata carries only the name.
                relationshipKey.setTargetKey(prepareColumnMetadata(fkColumnName));
                relationshipKey.setSourceKey(prepareColumnMetadata(pkColumnName));
                // Composite keys arrive as one row per column pair under a shared FK_NAME. For
                // example, a two-column key "fk_line" gives two rows: the first creates the
                // relationship and the second only appends its key pair. A null FK_NAME is a valid
                // HashMap key, so rows without a name are grouped together.
                if (foreignKeyRelationshipsMap.containsKey(fkName)) {
                    TableRelationships tableRelationships = foreignKeyRelationshipsMap.get(fkName);
                    tableRelationships.getRelationshipKeys().add(relationshipKey);
                    continue;
                } else {
                    // The child table is built with tableSchema, the schema value passed for this
                    // table, through the overridable getTableObject hook.
                    AnnotatedTable childTable = getTableObject(tableSchema, fkTableName);

                    List<RelationshipKeys> relationshipKeyList = new ArrayList<RelationshipKeys>();
                    relationshipKeyList.add(relationshipKey);
                    TableRelationships tableRelationships = new TableRelationships(childTable, relationshipKeyList);
                    tableRelationships.setRelationshipName(fkName);
                    foreignKeyRelationshipsMap.put(fkName, tableRelationships);

                    // DELETE_RULE is read as text. "0" is importedKeyCascade and "1" is
                    // importedKeyRestrict. Other rules, such as set null (2), no action (3) or set
                    // default (4), leave the cascade flag at whatever TableRelationships holds by
                    // default.
                    if ("0".equals(cascadeDel)) {
                        tableRelationships.setCascadeDelete(true);
                    } else if ("1".equals(cascadeDel)) {
                        tableRelationships.setCascadeDelete(false);
                    }

                    // Every relationship found here is recorded as one-to-many from this table to
                    // the child table.
                    tableRelationships.setRelationshipType(RelationType.ONE_TO_MANY);
                    tableRelations.add(tableRelationships);
                }
            }
        } finally {
            RDBMSUtilities.cleanup(null, keys);
        }
    }

    /**
     * Builds a name-only column reference for a relationship key pair; no type or flag data is
     * filled in.
     */
    private ColumnMetadata prepareColumnMetadata(String name) {
        ColumnMetadata columnMetadata = new ColumnMetadata();
        columnMetadata.setName(name);
        return columnMetadata;
    }

    /**
     * Protected so a subclass can qualify or rename child tables. The default uses the table name
     * as both name and display name.
     */
    protected AnnotatedTable getTableObject(String tableSchema, String tableName) {
        AnnotatedTable table = new AnnotatedTable();
        table.setName(tableName);
        table.setSchemaName(tableSchema);
        table.setDisplayName(tableName);
        return table;
    }

    /**
     * Default type mapping with no timestamp-specific handling; it maps by JDBC type code and
     * decimal digits alone. Subclasses override it to treat vendor timestamp types by type name or
     * precision.
     */
    @Override
    public FieldType tweakTimeStampColumn(int columnType, String columnTypeName, int columnDecimalDigits) throws DataAdapterException {
        FieldType fieldType = RDBMSUtilities.convertJdbcTypeToFieldType(columnType, columnDecimalDigits);
        return fieldType;
    }

}
