/*
 * Generates Oracle-specific SQL and handles Oracle-specific JDBC behaviour, overriding the generic
 * dialect base class. Select statements are built as plain text and then wrapped in templates from
 * getTopClause and getSkipClause. Each template's "***" placeholder receives the inner query: the
 * top template is applied first and the skip template wraps its result, which gives rownum-based
 * paging. Identifiers are double-quoted, with an optional schema prefix, and generated column
 * values are read back after an insert by rowid. Stored procedure out parameters of type OTHER are
 * accepted only as ref cursors and are read after execution into name-keyed row lists.
 */
package com.wellato.rdbms.database;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.adapter.service.runtime.ServiceOutputList;
import com.wellato.adapter.service.runtime.ServiceOutputObject;
import com.wellato.adapter.service.runtime.ServiceOutputParam;
import com.wellato.rdbms.adapter.exception.RDBMSServiceException;
import com.wellato.rdbms.batching.BatchUtil;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.expand.ExpandStrategy;
import com.wellato.rdbms.expand.HierarchicalODataContainer;
import com.wellato.rdbms.expand.OracleLOJExpandStrategy;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.ServiceElementMetadata;
import com.wellato.rdbms.metadata.model.StoreProcOutputParamMetada;
import com.wellato.rdbms.model.FieldsMapContext;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.util.ExpandUtil;
import com.wellato.rdbms.util.RDBMSConstants;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements various operations which are required to connect and run queries over Oracle DB.
 *
 */
public class OracleDialect extends AbstractDataBaseDialect {

    private static final Logger                 LOGGER                     = LogManager.getLogger(OracleDialect.class);

    /**
     * Used by getCurrentTimestampSelectString; casting systimestamp to timestamp drops the time
     * zone that systimestamp carries, so the value comes back as a plain TIMESTAMP.
     */
    private static final String                 TIMESTAMP_EXPRESSION       = "cast(systimestamp as timestamp)";
    /**
     * Oracle's single-row table; a select needs a from clause even when it only evaluates an
     * expression.
     */
    private static final String                 DUAL                       = "dual";
    /**
     * Alias given to the inner query when rows are numbered, so its columns can be selected as
     * "a.*" next to rownum.
     */
    private static final String                 QUERY_ALIAS                = "a";
    /**
     * Marker carried by the top and skip templates; the builders substitute the finished inner
     * query for it with StringUtils.replace.
     */
    private static final String                 QUERY_PLACEHOLDER          = "***";

    /**
     * Oracle's pseudo-column numbering rows as they are returned; the top template caps on it.
     */
    public static final String                  ROWNUM                     = "rownum";
    /**
     * Name under which rownum leaves the numbered inner query, so the outer skip condition filters
     * on a fixed number after the inner cap has run.
     */
    public static final String                  ROWNUM_ALIAS               = "rnum";
    /**
     * Catalog and schema pairs returned by getIgnoredCatalogsAndSchemas; the catalog is null in
     * every entry, and two schema entries are written with regular-expression escapes rather than
     * as literal names.
     */
    private static final List<String[]>         IGNORED_CATALOGS_AND_SCHEMAS    = Arrays
            .asList(new String[][] { { null, "ANONYMOUS" }, { null, "APEX_\\d{6}" }, { null, "APEX_PUBLIC_USER" },
                    { null, "APPQOSSYS" }, { null, "CTXSYS" }, { null, "DBSNMP" }, { null, "DIP" }, { null, "EXFSYS" },
                    { null, "FLOWS_FILES" }, { null, "MDSYS" }, { null, "MGMT_VIEW" }, { null, "OLAPSYS" },
                    { null, "ORACLE_OCM" }, { null, "ORDDATA" }, { null, "ORDPLUGINS" }, { null, "ORDSYS" },
                    { null, "OUTLN" }, { null, "OWBSYS" }, { null, "OWBSYS_AUDIT" }, { null, "SI_INFORMTN_SCHEMA" },
                    { null, "SYS" }, { null, "SYSMAN" }, { null, "SYSTEM" }, { null, "WMSYS" }, { null, "XDB" },
                    { null, "XS\\$NULL" } });

    /**
     * Builds a paged select from plain table and field metadata. Where, group by and order by are
     * appended in that order, the order SQL requires. The top template then wraps the query, and
     * the skip template wraps that result, because the skip filter reads rnum, which the top
     * template defines.
     */
    @Override
    public String buildSelectStatement(String groupName, String tableName, Criteria criteria, Context context,
            String allTheColumnsOfThisTable, List<FieldMetadata> fieldMetadataList, FieldsMapContext fieldsMapContext)
            throws DataAdapterException {
        String topClause = getTopClause(context, false);
        String skipClause = getSkipClause(context, false);

        StringBuilder selSql = new StringBuilder();
        selSql.append("select").append(' ');

        List<String> selectFields = null;
        if(criteria != null) {
            // The requested names pass through validateFields with this table's field metadata;
            // only its result, not the raw request, decides the column list, and a null criteria
            // always means all columns.
            selectFields = this.validateFields(criteria.getSelectFields(), fieldMetadataList, tableName);
        }

        if(selectFields != null && selectFields.size() != 0) {
            selSql.append(getFieldList(selectFields, tableName, fieldsMapContext));
        } else {
            selSql.append(allTheColumnsOfThisTable);
        }

        selSql.append(' ');
        selSql.append("from").append(' ');
        selSql.append(this.getSqlTableSignifier(groupName, tableName));
        selSql.append(this.getWhereClause(criteria));
        selSql.append(this.getGroupByClause(criteria, false, fieldsMapContext));
        selSql.append(this.getOrderByClauseWithOnlyColumnNames(criteria, tableName));

        String selSqlStr = selSql.toString();

        // With page size 10 and pointer "20", this yields select a.*, rownum rnum from ( Q ) a
        // where rownum <= 30, where Q is the query built above.
        if (StringUtils.isNotBlank(topClause)) {
            selSqlStr = StringUtils.replace(topClause, QUERY_PLACEHOLDER, selSqlStr);
        }

        // The skip template then puts that whole string inside select * from ( ... ) where rnum >
        // n; with a skip string of 20 only rows 21 to 30 remain.
        if (StringUtils.isNotBlank(skipClause)) {
            selSqlStr = StringUtils.replace(skipClause, QUERY_PLACEHOLDER, selSqlStr);
        }

        return selSqlStr;
    }

    /**
     * Builds the select for the annotated-table path, which may include expand. Batch mode is
     * decided by BatchUtil from the table's last-modified column, the request's batch context and
     * isBatchingSupported, and is passed to both template builders. Wrapping works as in the other
     * overload: top first, skip around it.
     */
    @Override
    public String buildSelectStatement(String groupName, AnnotatedTable annotatedTable, Criteria criteria,
                Context context, String allTheColumnsOfThisTable,
                QueryFieldMapContext fieldsMapContext, HierarchicalODataContainer odataContainer,
                AnnotatedJDBCConnectionManager cnnMng) throws DataAdapterException {

        boolean isBatchMode = BatchUtil.isBatchMode(annotatedTable.getLastModifiedColumn(), context.getBatchContext(),
                                                                                isBatchingSupported());

        String topClause = getTopClause(context, isBatchMode);

        String skipClause = getSkipClause(context, isBatchMode);

        StringBuilder selSql = new StringBuilder();

        boolean expandClauseExists = ExpandUtil.isExpandClauseExists(criteria);
        selSql.append("select").append(' ');

        // With an expand clause, the expand strategy writes the whole column list.
        if (expandClauseExists) {
            // The strategy receives the connection manager's context map and the hierarchical
            // container describing the expanded entities, and writes into the same builder.
            getStrategy(cnnMng.getContext()).fillQuery(selSql, odataContainer, context);

        } else {
            List<String> selectFields = null;
            if (criteria != null) {
                selectFields = this.validateFields(criteria.getSelectFields(), annotatedTable);
            }

            if(selectFields != null && selectFields.size() != 0) {
                selSql.append(getFieldList(selectFields, annotatedTable.getTableName(), fieldsMapContext));
            } else {
                selSql.append(allTheColumnsOfThisTable);
            }
        }

        // Everything after the column list is written by appendOdataFilters, which is told whether
        // the expand path produced the columns.
        appendOdataFilters(groupName, criteria, expandClauseExists, selSql, fieldsMapContext);

        String selSqlStr = selSql.toString();

        if(StringUtils.isNotBlank(topClause)) {
            selSqlStr = StringUtils.replace(topClause, QUERY_PLACEHOLDER, selSqlStr);
        }

        if (StringUtils.isNotBlank(skipClause)) {
            selSqlStr = StringUtils.replace(skipClause, QUERY_PLACEHOLDER, selSqlStr);
        }

        return selSqlStr;
    }

    /**
     * A new strategy bound to this dialect is created on each call, so each query gets its own
     * instance.
     */
    @Override
    protected ExpandStrategy<OracleDialect> getStrategy(Map<String, Object> connCtxt){
        //the Oracle strategy does not use the connection context
        return new OracleLOJExpandStrategy(this);
    }

    @Override
    public String buildInsertStatement(Entity entity, AnnotatedTable table, boolean forAllFields)
            throws DataAdapterException {
        if(entity.getFieldNames().isEmpty() && table.hasAutogeneratedPrimaryKey()) {
            //Creating an insert statement with only the auto generated key columns
            return buildInsertStatementForEmptyEntity(table);
        }
        return super.buildInsertStatement(entity, table, forAllFields);
    }

    /**
     * Names only the primary key columns marked creatable and gives each the keyword default, so
     * the database supplies their values. For a single creatable key column ID on table T in
     * schema S, the column list is ( "ID" ) and the values list is ( default ).
     */
    private String buildInsertStatementForEmptyEntity(AnnotatedTable table) {
        StringBuilder insSql = new StringBuilder();
        insSql.append("insert into ").append(' ');
        insSql.append(this.getSqlTableSignifier(table));
        insSql.append(" ( ");
        List<ColumnMetadata> primaryKeyColumnMetadata = table.getPrimaryKeyColumnMetadata();

        int fieldCount = 0;
        for (ColumnMetadata columnDetail : primaryKeyColumnMetadata) {
            if (columnDetail.isCreatable()) {
                String fieldName = columnDetail.getName();
                if (fieldCount > 0) {
                    insSql.append(", ");
                }
                insSql.append(this.getSqlFieldSignifier(fieldName));
                fieldCount++;
            }
        }
        insSql.append(" ) ");
        insSql.append("values").append(" (");

        // Emitting one default per counted column keeps both lists the same length; key columns
        // that are not creatable were skipped above and get no value.
        for (int i = 0; i < fieldCount; i++) {
            if (i > 0) {
                insSql.append(", ");
            }

            insSql.append("default");
        }

        insSql.append(" )");
        return insSql.toString();
    }

    /**
     * Returns select cast(systimestamp as timestamp) from dual; supportsCurrentTimestampSelection
     * returns true for this dialect.
     */
    @Override
    public String getCurrentTimestampSelectString() {
        StringBuffer sb = new StringBuffer();
        sb.append("select").append(' ').append(TIMESTAMP_EXPRESSION).append(' ');
        sb.append("from").append(' ');
        sb.append(DUAL);

        return sb.toString();
    }

    /**
     * Returns a new list on each call, so callers may add or remove entries without touching the
     * constant. The String arrays inside are the same objects, so changing an array's contents
     * would change the constant's entries too.
     */
    @Override
    public List<String[]> getIgnoredCatalogsAndSchemas() {
        return new ArrayList<String[]>(IGNORED_CATALOGS_AND_SCHEMAS);
    }

    /**
     * Builds the outer template that drops rows already passed. The bound comes from
     * getSkipString, and a null context or a blank skip string gives no skip wrapper at all. For a
     * skip string of 20 with no top clause, the result is select * from ( select a.*, rownum rnum
     * from ( *** ) a ) where rnum > 20.
     */
    @Override
    public String getSkipClause(Context context, boolean isBatchMode) throws DataAdapterException {
        if (context == null) {
            return "";
        }

        String batchPointer = this.getSkipString(context, false);

        if (StringUtils.isBlank(batchPointer)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Produces "select * from ( *** ) where rnum > n", where the top clause supplies rnum. With
        // no top clause the select is numbered here, outside its order by, as the top clause does.
        sb.append("select").append(' ').append("*").append(' ').append("from").append(" ( ");
        // Asks getTopClause with the same inputs, so both templates agree on which one adds the
        // rnum column; when the top template is empty, this one must number the rows itself.
        if (StringUtils.isBlank(getTopClause(context, isBatchMode))) {
            appendNumberedQuery(sb);
        } else {
            sb.append(QUERY_PLACEHOLDER);
        }
        sb.append(" ) ").append("where").append(' ').append(ROWNUM_ALIAS).append(' ').append(">")
            .append(' ').append(batchPointer);
        return sb.toString();
    }

    /**
     * Both parts are double-quoted, which makes Oracle match them case-sensitively, so names must
     * be in the case stored in the dictionary. Group HR and table EMP give "HR"."EMP"; a blank
     * group gives just "EMP".
     */
    @Override
    public String getSqlTableSignifier(String groupName, String tableName) {
        StringBuilder sb = new StringBuilder();

        if(StringUtils.isNotBlank(groupName)) {
            sb.append('"').append(groupName).append('"').append('.');
        }
        sb.append('"').append(tableName).append('"');
        return sb.toString();
    }

    /**
     * Quotes in the same way as the name-based overload, taking the schema and table names from
     * the annotated table.
     */
    @Override
    public String getSqlTableSignifier(AnnotatedTable annotatedTable) {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(annotatedTable.getSchemaName())) {
            sb.append('"').append(annotatedTable.getSchemaName()).append('"').append('.');
        }
        sb.append('"').append(annotatedTable.getTableName()).append('"');
        return sb.toString();
    }

    /**
     * Builds the inner template that caps how many rows are read. A null context or a null batch
     * context means no cap, and the batch context must be a PaginationBatchContext or the cast
     * fails. Without a pointer the cap is the page size; with a pointer it is pointer plus page
     * size, with rows numbered for the skip clause.
     */
    @Override
    public String getTopClause(Context context, boolean isBatchMode) {
        if (context == null) {
            return "";
        }

        PaginationBatchContext batchContext = (PaginationBatchContext) context.getBatchContext();
        if (batchContext == null) {
            return "";
        }

        long pageSize = batchContext.getPageSize();
        String batchPointer = batchContext.getBatchPointer();

        StringBuilder sb = new StringBuilder();

        // A page size of 0 together with a pointer means "skip only". The top clause is then
        // empty, and the skip clause numbers the rows itself.
        if (pageSize == 0 && !StringUtils.isBlank(batchPointer)) {
            return "";
        }

        // First page: page size 10 gives select * from ( *** ) where rownum <= 10. The rownum
        // condition sits outside the inner query, so the inner order by is applied before the cut.
        if (StringUtils.isBlank(batchPointer)) {
            sb.append("select").append(" * ").append("from").append(" ( ");
            sb.append(QUERY_PLACEHOLDER).append(" ) ").append("where").append(' ').append(ROWNUM)
            .append(' ').append("<=").append(pageSize);
        } else {
            // The pointer must parse as a long, or Long.valueOf throws NumberFormatException.
            // Pointer "20" with page size 10 gives an upper limit of 30, so numbered rows 1 to 30
            // reach the skip wrapper, which keeps those above 20.
            long upperLimit = Long.valueOf(batchPointer) + pageSize;
            appendNumberedQuery(sb);
            sb.append(' ').append("where").append(' ').append(ROWNUM).append(' ').append("<=").append(upperLimit);
        }

        return sb.toString();
    }

    /** Appends "select a.*, rownum rnum from ( *** ) a": the query's rows numbered in its own order. */
    private static void appendNumberedQuery(StringBuilder sb) {
        sb.append("select").append(' ').append(QUERY_ALIAS).append('.').append("*").append(',').append(' ')
        .append(ROWNUM).append(' ').append(ROWNUM_ALIAS).append(' ').append("from").append(" ( ");
        sb.append(QUERY_PLACEHOLDER).append(" ) ").append(QUERY_ALIAS);
    }

    @Override
    public boolean supportsCurrentTimestampSelection() {
        return true;
    }

    /**
     * Reads back generated values only when the insert affected at least one row and at least one
     * generated field exists; otherwise nothing is read. Field names are taken from the metadata
     * and passed to the shared name-based overload.
     */
    @Override
    public void populateAutoGeneratedKeys(int result, Statement statement, Entity entity, List<FieldMetadata> autogeneratedFields
                                            ,Connection connection, String schemaName, String tableName) throws SQLException {

        if(result > 0 && autogeneratedFields.size() > 0) {
            List<String> fieldList = new ArrayList<String>(autogeneratedFields.size());
            for (FieldMetadata fieldMetadata : autogeneratedFields) {
                fieldList.add(fieldMetadata.getName());
            }
            populateAutoGeneratedKeys(result, statement, entity, connection, schemaName, tableName, fieldList);
        }
    }

    /**
     * Finds the inserted row by the id that fetchGeneratedId reads from the insert statement, then
     * selects the requested columns for that rowid. Only the first row is read, and if none comes
     * back the entity is unchanged. Each value is stored on the entity under the column name that
     * the result set metadata reports.
     */
    protected void populateAutoGeneratedKeys(int result, Statement statement, Entity entity
                                            ,Connection connection, String schemaName, String tableName
                                            ,List<String> fieldList) throws SQLException {
        // the generated id is the rowid of the inserted row, used to read back the generated columns
        Object rowid = super.fetchGeneratedId(statement);

        String autoGeneratedKeySQL = this.prepareAutoGeneratedKeySQL(schemaName, tableName, fieldList);
        PreparedStatement generatedKeysStatement = connection.prepareStatement(autoGeneratedKeySQL);
        ResultSet rs = null;
        try {
            // The rowid object is bound unchanged with setObject, leaving its SQL type to the
            // driver.
            generatedKeysStatement.setObject(1, rowid);
            rs = generatedKeysStatement.executeQuery();
            if (rs.next()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                for(int colInd = 1; colInd <= rsmd.getColumnCount(); colInd++) {
                    entity.setFieldValue(rsmd.getColumnName(colInd), rs.getObject(colInd));
                }
            }
        } finally {
            // Cleanup covers the insert statement, this result set and the key-lookup statement.
            RDBMSUtilities.cleanup(statement, rs, generatedKeysStatement);
        }
    }

    /**
     * For fields ID and CREATED on table T in schema S, this produces select followed by both
     * fields, from "S"."T" WHERE rowid = ?. Each field is written by
     * getSqlFieldSignifierWithoutAlias, and the single placeholder is bound by the caller.
     */
    private String prepareAutoGeneratedKeySQL(String schemaName, String tableName, List<String> autogeneratedFields){

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select").append(' ');

        boolean firstField = true;
        for(String autoGenField : autogeneratedFields) {
            if (!firstField) {
                queryBuilder.append(", ");
            }
            queryBuilder.append(this.getSqlFieldSignifierWithoutAlias(autoGenField, tableName));
            firstField = false;
        }

        queryBuilder.append(' ');
        queryBuilder.append("from").append(' ');
        queryBuilder.append(this.getSqlTableSignifier(schemaName, tableName));
        queryBuilder.append(" WHERE rowid = ?");
        return queryBuilder.toString();
    }

    /**
     * Performs the same read-back as populateAutoGeneratedKeys, driven by column metadata and
     * taking schema and name from the annotated table.
     */
    @Override
    public void populateAutoGeneratedColumns(int result, Statement statement, Entity entity, List<ColumnMetadata> autogeneratedFields
                                            ,Connection connection, AnnotatedTable table)  throws SQLException {

        if(result > 0 && autogeneratedFields.size() > 0) {
            List<String> fieldList = new ArrayList<String>(autogeneratedFields.size());
            for (ColumnMetadata fieldMetadata : autogeneratedFields) {
                fieldList.add(fieldMetadata.getName());
            }
            populateAutoGeneratedKeys(result, statement, entity, connection, table.getSchemaName(), table.getName(), fieldList);
        }
    }

    /**
     * A null name stays null; any other name is wrapped in double quotes, so ORDER becomes
     * "ORDER".
     */
    @Override
    public String getEscapeName(String name) {
        if (name == null) {
            return null;
        }
        return '"' + name + '"';
    }

    /**
     * A fresh tweaker is created on each call; it maps columns whose type name contains TIMESTAMP
     * to the timestamp field type.
     */
    @Override
    public MetaDataTweaker getMetaDataTweaker() {
        return new OracleMetaDataTweaker();
    }

    /**
     * Out parameters of JDBC type OTHER are accepted only when their type name equals the ref
     * cursor constant, and are then registered by name. Any other OTHER type raises
     * RDBMSServiceException before registration; all remaining types go to the base class. The
     * metadata must be a StoreProcOutputParamMetada, or the casts fail.
     */
    @Override
    protected void registerOutParameter(ServiceParamMetadata anOutMeta,
            CallableStatement callable) throws SQLException, DataAdapterException {
        if (Types.OTHER == ((StoreProcOutputParamMetada)anOutMeta).getSqlDataType()) {
            LOGGER.debug("Attempting to register out param of Type Other  by name {}", anOutMeta.getName());
            if (!RDBMSConstants.ORACLE_REF_CURSOR.equals(((StoreProcOutputParamMetada)anOutMeta).getTypeName())) {
                throw new RDBMSServiceException("Unhandled oracle specific datatype");
            }
            LOGGER.debug("Registering out param of Type Other and type name {} by name {}", RDBMSConstants.ORACLE_REF_CURSOR, anOutMeta.getName());
            // -10 is the Oracle cursor type
            callable.registerOutParameter(anOutMeta.getName(), -10);
        } else {
            super.registerOutParameter(anOutMeta, callable);
        }
    }

    /**
     * Applies the same rule as the other overload, but reads the SQL type and type name straight
     * from the element metadata, so no cast is needed.
     */
    @Override
    protected void registerOutParameter(ServiceElementMetadata anOutMeta,
            CallableStatement callable) throws SQLException, DataAdapterException {
        if (Types.OTHER == anOutMeta.getSqlDataType()) {
            LOGGER.debug("Attempting to register out param of Type Other  by name {}", anOutMeta.getName());
            if (!RDBMSConstants.ORACLE_REF_CURSOR.equals(anOutMeta.getTypeName())) {
                throw new RDBMSServiceException("Unhandled oracle specific datatype");
            }
            LOGGER.debug("Registering out param of Type Other and type name {} by name {}", RDBMSConstants.ORACLE_REF_CURSOR, anOutMeta.getName());
            // -10 is the Oracle cursor type
            callable.registerOutParameter(anOutMeta.getName(), -10);
        } else {
            super.registerOutParameter(anOutMeta, callable);
        }
    }

    /*
     * Reads the values from result set and populates them in the map
     *
     */
    private void populateServiceOutput(Map<String, Object> highLevelDataSet, ResultSet resultSet, String cursorName)
            throws DataAdapterException, SQLException {
        try {
            ResultSetMetaData resultMeta = resultSet.getMetaData();
            // The list is stored under the cursor name before any row is read, so a cursor with no
            // rows still appears as an empty list. A later cursor with the same name replaces the
            // earlier entry.
            List<Map<String, Object>> cursorRecordList = new ArrayList<Map<String, Object>>();
            highLevelDataSet.put(cursorName, cursorRecordList);
            while (resultSet.next()) {
                Map<String, Object> cursorRecord = new HashMap<String, Object>();
                cursorRecordList.add(cursorRecord);
                // JDBC columns are numbered from 1, hence i + 1 for both name and value. In the
                // HashMap, two columns with the same name keep only the later value.
                for (int i = 0; i < resultMeta.getColumnCount(); i++) {
                    cursorRecord.put(resultMeta.getColumnName(i + 1), resultSet.getObject(i + 1));
                }
            }
        } finally {
            // The result set is passed to cleanup in every case, including a read that fails
            // partway.
            RDBMSUtilities.cleanup(null, resultSet);
        }
    }

    private void populateServiceOutput(ServiceOutput highLevelDataSet, ResultSet resultSet, String cursorName)
            throws DataAdapterException, SQLException {
        try {
            ResultSetMetaData resultMeta = resultSet.getMetaData();
            // Each cursor becomes a named list added to the caller's output before its rows are
            // read, so an empty cursor still appears. Each row is an object holding one named
            // param per column, in column order.
            ServiceOutputList list = new ServiceOutputList(cursorName);
            highLevelDataSet.addParamRecordDataset(list);
            while (resultSet.next()) {
                ServiceOutputObject object = new ServiceOutputObject();

                list.addParamRecordDataset(object);
                for (int i = 0; i < resultMeta.getColumnCount(); i++) {
                    object.addParamRecordDataset(new ServiceOutputParam(resultMeta.getColumnName(i + 1), resultSet.getObject(i + 1)));
                }
            }
        } finally {
            RDBMSUtilities.cleanup(null, resultSet);
        }
    }

    /**
     * Walks the out parameters in order after the call has run. Ref cursors are read as result
     * sets and stored under the parameter name as lists of row maps, and the base class fills all
     * other non-OTHER parameters into the same map. An OTHER type that is not a ref cursor throws,
     * even after earlier cursors were read. A null parameter list gives an empty map.
     */
    @Override
    public Map<String, Object> postExecute(
                CallableStatement callable, List<ServiceElementMetadata> genericOutParams, boolean results
                )  throws SQLException, DataAdapterException {

        Map<String, Object> highLevelDataSet = new HashMap<>();
        ResultSet resultSet = null;
        if (genericOutParams != null) {
            for (ServiceElementMetadata anOutMeta : genericOutParams) {
                if (Types.OTHER == anOutMeta.getSqlDataType()) {
                    LOGGER.debug("Attempting to read value of Other Types {}", anOutMeta.getName());
                    if (RDBMSConstants.ORACLE_REF_CURSOR.equals(anOutMeta.getTypeName())) {
                        LOGGER.debug("Attempting to read value of Other Types and {}\t {}", RDBMSConstants.ORACLE_REF_CURSOR, anOutMeta.getName());
                        String cursorName = anOutMeta.getName();
                        // The cursor is fetched by the same name it was registered under in
                        // registerOutParameter.
                        resultSet = (ResultSet) callable.getObject(cursorName);
                        populateServiceOutput(highLevelDataSet, resultSet, cursorName);
                    } else {
                        throw new RDBMSServiceException("Unhandled oracle specific datatype");
                    }
                } else {
                    super.populateServiceOutput(highLevelDataSet, anOutMeta, callable);
                }
            }
        }
        return highLevelDataSet;
    }

    /**
     * Performs the same walk as the map-based postExecute, but builds a ServiceOutputList: each
     * ref cursor becomes a named nested list, and the base class adds the other parameters. A null
     * metadata object gives an empty list.
     */
    @Override
    protected ServiceOutput postExecute(
            CallableStatement callable, ServiceOutputMetadata genericOutParams, boolean results
            )  throws SQLException, DataAdapterException {

    ServiceOutputList list = new ServiceOutputList();
    ResultSet resultSet = null;
    if (genericOutParams != null) {
        for (ServiceParamMetadata anOutMeta : genericOutParams.getParamMetadataList()) {
            if (Types.OTHER == ((StoreProcOutputParamMetada)anOutMeta).getSqlDataType()) {
                LOGGER.debug("Attempting to read value of Other Types {}", anOutMeta.getName());
                if (RDBMSConstants.ORACLE_REF_CURSOR.equals(((StoreProcOutputParamMetada)anOutMeta).getTypeName())) {
                    LOGGER.debug("Attempting to read value of Other Types and {}\t {}", RDBMSConstants.ORACLE_REF_CURSOR, anOutMeta.getName());
                    String cursorName = anOutMeta.getName();
                    resultSet = (ResultSet) callable.getObject(cursorName);
                    populateServiceOutput(list, resultSet, cursorName);
                } else {
                    throw new RDBMSServiceException("Unhandled oracle specific datatype");
                }
            } else {
                super.populateServiceOutput(list, anOutMeta, callable);
            }
        }
    }
    return list;
   }

    /**
     * Returns true; table signifiers in this dialect prefix the schema or group name whenever one
     * is given.
     */
    @Override
    public boolean isSchemaBased() {
        return true;
    }

    /**
     * The column type and type name do not affect the result; the call goes to the three-argument
     * form with the same name, table and map context.
     */
    @Override
    public String getSqlFieldSignifier(String fieldName, String tableName, int columnType,
            String columnTypeName, FieldsMapContext fieldsMapContext) {
        return this.getSqlFieldSignifier(fieldName, tableName, fieldsMapContext);
    }

    /**
     * Writes the quoted table followed by the quoted alias, for example "S"."T" "t1"; Oracle takes
     * a table alias without the AS keyword.
     */
    @Override
    public String getSqlTableSignifierWithAlias(QueryFieldMapContext aliasBean) {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getSqlTableSignifier(aliasBean.getEntityMetadata())).append(' ');
        sb.append('"').append(aliasBean.getEntityAliasName()).append('"');
        return sb.toString();
    }

}
