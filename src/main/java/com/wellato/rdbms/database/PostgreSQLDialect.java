package com.wellato.rdbms.database;

import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.rdbms.batching.BatchUtil;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.expand.ExpandStrategy;
import com.wellato.rdbms.expand.HierarchicalODataContainer;
import com.wellato.rdbms.expand.PostgreSQLLOJStrategy;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ParamsType;
import com.wellato.rdbms.model.FieldsMapContext;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.util.ExpandUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL dialect for PostgreSQL: table names and aliases are double-quoted and prefixed with the
 * schema, row limits go through the top and skip clauses, and stored procedures are called by
 * parameter index.
 */
public class PostgreSQLDialect extends AbstractDataBaseDialect {

    /** Maximum row count passed when building the skip clause */
    private static final String MAX_TOP_SIZE = "9223372036854775807";

    @Override
    public boolean isSchemaBased() {
        return true;
    }

    /**
     * The shared select of the classic adapter, with PostgreSQL's LIMIT and OFFSET for $top and
     * $skip.
     */
    @Override
    public String buildSelectStatement(String groupName, String tableName, Criteria criteria, Context context,
            String allTheColumnsOfThisTable, List<FieldMetadata> fieldMetadataList, FieldsMapContext fieldsMapContext)
            throws DataAdapterException {
        return super.buildSelectStatement(groupName, tableName, criteria, context, allTheColumnsOfThisTable,
                fieldMetadataList, fieldsMapContext) + getTopClause(context, false) + getSkipClause(context, false);
    }

    @Override
    public String buildSelectStatement(String groupName, AnnotatedTable annotatedTable, Criteria criteria, Context context,
            String allTheColumnsOfThisTable, QueryFieldMapContext fieldsMapContext, HierarchicalODataContainer odataContainer,
            AnnotatedJDBCConnectionManager cnnMng) throws DataAdapterException {
        // When the criteria carry an expand clause, the column list comes from the expand
        // strategy. Any select fields in the criteria are then ignored.
        boolean expandCluseExists = ExpandUtil.isExpandClauseExists(criteria);
        StringBuilder selSql = new StringBuilder();
        selSql.append("select");
        selSql.append(' ');
        if (expandCluseExists) {
            getStrategy(cnnMng.getContext()).fillQuery(selSql, odataContainer, context);
        } else {
            List<String> selectFields = null;
            if (criteria != null) {
                selectFields = validateFields(criteria.getSelectFields(), annotatedTable);
            }
            // A null or empty select list, including null criteria, falls back to every column of
            // the table.
            if (selectFields != null && selectFields.size() != 0) {
                selSql.append(getFieldList(selectFields, annotatedTable.getTableName(), fieldsMapContext));
            } else {
                selSql.append(allTheColumnsOfThisTable);
            }
        }

        // Filters, top and skip are appended in this order after the column list, so the limit
        // follows any filter text.
        appendOdataFilters(groupName, criteria, expandCluseExists, selSql, fieldsMapContext);
        Boolean isBatchMode = BatchUtil.isBatchMode(annotatedTable.getLastModifiedColumn(), context.getBatchContext(),
                isBatchingSupported());
        selSql.append(getTopClause(context, isBatchMode));
        selSql.append(getSkipClause(context, isBatchMode));
        return selSql.toString();
    }

    @Override
    protected ExpandStrategy<PostgreSQLDialect> getStrategy(Map<String, Object> connCtxt) {
        // A new strategy is built on every call, and the connection context is not used.
        return new PostgreSQLLOJStrategy(this);
    }

    @Override
    public String getCurrentTimestampSelectString() {
        return null;
    }

    @Override
    public List<String[]> getIgnoredCatalogsAndSchemas() {
        return null;
    }

    @Override
    public String getSqlFieldSignifier(String fieldName, String tableName, int cloumnType, String columnTypeName,
            FieldsMapContext fieldsMapContext) {
        return getSqlFieldSignifier(fieldName, tableName, fieldsMapContext);
    }

    @Override
    public String getSqlTableSignifier(String groupName, String tableName) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(groupName)) {
            sb.append(groupName);
            sb.append('.');
        }
        // Quoting keeps the table name's case and allows reserved words. The schema prefix is left
        // unquoted.
        sb.append('"');
        sb.append(tableName);
        sb.append('"');
        return sb.toString();
    }

    @Override
    public String getSqlTableSignifier(AnnotatedTable annotatedTable) {
        return getSqlTableSignifier(annotatedTable.getSchemaName(), annotatedTable.getName());
    }

    @Override
    public String getEscapeName(String name) {
        // Null stays null instead of becoming a quoted "null".
        return name == null? null: '"' + name + '"';
    }

    @Override
    public boolean supportsCurrentTimestampSelection() {
        return false;
    }

    @Override
    public MetaDataTweaker getMetaDataTweaker() {
        return new PostgreSQLMetaDataTweaker();
    }

    @Override
    protected String getSkipClause(Context context, boolean isBatchMode) throws DataAdapterException {
        return getSkipClause(context, MAX_TOP_SIZE, isBatchMode).toString();
    }

    @Override
    public BinaryData getBinaryData(BigInteger startPosition, BigInteger endPosition, ResultSet rs)
            throws SQLException, DataAdapterException {
        byte[] bytes = null;
        boolean isEmptyRange = false;
        try {
            // Only the first row's first column is read. With no row, the bytes stay null and the
            // result is the empty, error-flagged form.
            if (rs.next()) {
                bytes = rs.getBytes(rs.getMetaData().getColumnLabel(1));
            }
            if (bytes != null) {
                // Positions come in 0-based and are turned into 1-based inclusive positions for
                // prepareBinaryData.
                if (startPosition == null) {
                    if (endPosition == null) {
                        /*
                         * no range requested: serve the whole binary.
                         */
                        isEmptyRange = true;
                        startPosition = BigInteger.ONE;
                    } else {
                        // An end with no start is read as a suffix length. For 10 bytes and end 3,
                        // start = 10 - 2 = 8, which serves bytes 8 to 10.
                        startPosition = BigInteger.valueOf(bytes.length).subtract(endPosition.subtract(BigInteger.ONE));
                    }
                    endPosition = BigInteger.valueOf(bytes.length);
                } else {
                    // Both ends are shifted by one. For 0-based start 2 and end 5 on 10 bytes,
                    // this gives 3 to 6, and the end is capped at the array length.
                    startPosition = startPosition.add(BigInteger.ONE);
                    endPosition = (endPosition == null) ? BigInteger.valueOf(bytes.length) : BigInteger.valueOf(Math.min(bytes.length, endPosition.add(BigInteger.ONE).longValue()));
                }
            }
            return prepareBinaryData(bytes, startPosition, endPosition, isEmptyRange);
        } catch (Exception e) {
            // Every failure, including a SQLException from the result set, is wrapped in a
            // DataAdapterException.
            throw new DataAdapterException("Error while reading the binary:" + e.getMessage(), e);
        }
    }

    /** pgjdbc has no named CallableStatement parameters, so procedures are called by index. */
    @Override
    public ServiceOutput invokeStroProc(Connection connection, ServiceMetadata servMetaData, ServiceData payload,
            Context context) throws DataAdapterException, SQLException {
        return invokeServiceByIndex(connection, servMetaData, payload, context);
    }

    @Override
    public Map<String, Object> invokeStroProc(Connection connection, AbstractServiceMetadata servMetaData,
            Map<String, Object> payload, Context context) throws DataAdapterException, SQLException {
        return invokeServiceByIndex(connection, servMetaData, payload, context);
    }

    @Override
    public String getSqlTableSignifierWithAlias(QueryFieldMapContext aliasBean) {
        StringBuilder sb = new StringBuilder();
        AnnotatedTable table = aliasBean.getEntityMetadata();
        sb.append(getSqlTableSignifier(table.getSchemaName(), table.getName()));
        sb.append(' ').append("AS").append(' ');
        sb.append('"').append(aliasBean.getEntityAliasName()).append('"');
        return sb.toString();
    }

    @Override
    public Object getCustomQueryParamValue(ParamsType elementType, String value) {
        if (ParamsType.DATE.equals(elementType)) {
            // Date parameters must be in the Timestamp.valueOf format, yyyy-mm-dd hh:mm:ss[.f...].
            // Other text throws IllegalArgumentException.
            return Timestamp.valueOf(value);
        }
        return super.getCustomQueryParamValue(elementType, value);
    }

    /**
     * Builds the binary data for the requested range of the given bytes
     * (1-based, inclusive positions).
     */
    private BinaryData prepareBinaryData(byte[] bytes, BigInteger startPosition, BigInteger endPosition,
            boolean isEmptyRange) throws SQLException {
        BinaryData binaryData = new BinaryData(new ByteArrayInputStream(new byte[0]));
        // A start past the data or after the end gives the empty, error-flagged result instead of
        // a failed copy.
        if (bytes != null && startPosition.longValue() <= bytes.length
                && startPosition.longValue() <= endPosition.longValue()) {
            // copyOfRange takes a 0-based inclusive start and an exclusive end, so the 1-based
            // inclusive range maps as start-1 to end.
            byte[] arrayToBeServed = Arrays.copyOfRange(bytes, startPosition.intValue() - 1,
                    endPosition.intValue());
            // The length is end - start + 1. The positions are turned back into 0-based values for
            // the response.
            binaryData = prepareBinaryData(binaryData, false, new ByteArrayInputStream(arrayToBeServed),
                    bytes.length, endPosition.longValue() - startPosition.longValue() + 1,
                    startPosition.subtract(BigInteger.ONE), endPosition.subtract(BigInteger.ONE), isEmptyRange);

        } else {
            binaryData = prepareBinaryData(binaryData, true, null, 0, 0, null, null, isEmptyRange);
        }
        return binaryData;
    }
}
