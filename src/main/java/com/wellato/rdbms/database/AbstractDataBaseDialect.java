/*
 * Builds the SQL text a relational dialect sends through JDBC: delete, insert, update and select
 * statements with where, group by, order by and LIMIT/OFFSET clauses, plus LEFT JOIN clauses for
 * expanded child tables. It also calls stored procedures and functions through CallableStatement
 * and turns their out parameters and result sets into ServiceOutput trees or nested maps. Each
 * leaf filter writes a "?" placeholder, or a literal NULL when its value is the text "null", so
 * callers must bind values in the same left-to-right order as the update columns and filters
 * appear. The skip clause and the expand strategy come from subclasses through abstract methods,
 * and quoting and timestamp updates can be overridden through getEscapeName and
 * buildTimeStampUpdateQuery.
 */
package com.wellato.rdbms.database;

import com.google.common.collect.BiMap;
import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.CompositeFilter;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.criteria.IFilter;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceInputObject;
import com.wellato.adapter.service.runtime.ServiceInputParam;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.adapter.service.runtime.ServiceOutputList;
import com.wellato.adapter.service.runtime.ServiceOutputObject;
import com.wellato.adapter.service.runtime.ServiceOutputParam;
import com.wellato.adapter.service.util.ServiceMetadataUtil;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.adapter.exception.RDBMSReadException;
import com.wellato.rdbms.adapter.exception.RDBMSServiceException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.expand.ExpandStrategy;
import com.wellato.rdbms.expand.HierarchicalODataContainer;
import com.wellato.rdbms.expand.ResultSetProcess;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.FunctionMetadata;
import com.wellato.rdbms.metadata.model.ParamsType;
import com.wellato.rdbms.metadata.model.RDBMSFunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.rdbms.metadata.model.RelationshipKeys;
import com.wellato.rdbms.metadata.model.ServiceElementMetadata;
import com.wellato.rdbms.metadata.model.StoreProcInputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcOutputParamMetada;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.model.FieldsMapContext;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSUpdateValue;
import com.wellato.rdbms.odata.filter.ODataFilterOperatorStrategyFactory;
import com.wellato.rdbms.util.EntityUniqueMap;
import com.wellato.rdbms.util.RDBMSConstants;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for database dialects; a concrete dialect must supply getSkipClause and getStrategy and may
 * override quoting, the timestamp update fragment, the max query and the functions metadata
 * lookup.
 */
public abstract class AbstractDataBaseDialect implements DataBaseDialect {

    private static final Logger LOGGER = LogManager.getLogger(AbstractDataBaseDialect.class);

    private static final String AND_CONJUNCTION = " and ";
    private static final String OR_CONJUNCTION = " or ";

    /**
     * Does nothing by default; a dialect that needs setup work once it has its connection manager
     * overrides this.
     */
    @Override
    public void init(AnnotatedJDBCConnectionManager connMng) throws DataAdapterException {
    }

    /**
     * Casts the metadata to RDBMSTableMetadata, so other EntityMetadata types fail with
     * ClassCastException. A null criteria adds no where clause, so the statement then covers every
     * row. Example: schema "sales", table "orders" and one filter on id give "delete from
     * sales.orders where "id" = ? ", and the caller binds one value.
     */
    @Override
    public String buildDeleteStatement(EntityMetadata metadata, Criteria criteria)
            throws DataAdapterException {
        StringBuilder delSql = new StringBuilder();
        delSql.append("delete from").append(' ');
        delSql.append(getSqlTableSignifier(((RDBMSTableMetadata) metadata).getSchema(), ((RDBMSTableMetadata) metadata).getName()));
        delSql.append(getWhereClause(criteria));
        return delSql.toString();
    }

    /**
     * Same statement for an AnnotatedTable; the target is built from getSchemaName and getName,
     * not getTableName.
     */
    public String buildDeleteStatement(AnnotatedTable table, Criteria criteria)
            throws DataAdapterException {
        StringBuilder delSql = new StringBuilder();
        delSql.append("delete from").append(' ');
        delSql.append(getSqlTableSignifier(table));
        delSql.append(getWhereClause(criteria));
        return delSql.toString();
    }

    /**
     * Emits the aliased column lists of every expanded child table, comma-separated, in the
     * iteration order of the set. Each child's own QueryFieldMapContext is looked up in the
     * parent's related-entities map by the table's getName, and that context decides the "AS"
     * alias of each column, so every child must be registered there under that name.
     */
    protected String getChildTableColumnsSignifier(Set<AnnotatedTable> interestedAnnotatedTables, FieldsMapContext fieldsMapContext) {
        StringBuilder sb = new StringBuilder();
        boolean addDelimiter = false;
        BiMap relatedEntitiesContext = ((QueryFieldMapContext) fieldsMapContext).getRelatedEntitiesContext();
        for (AnnotatedTable annotatedTable : interestedAnnotatedTables) {
            QueryFieldMapContext childFieldsMapContext = (QueryFieldMapContext) relatedEntitiesContext.get(annotatedTable.getName());
            if (addDelimiter) {
                sb.append(',');
            }
            sb.append(bindTableColumnNames(annotatedTable.getTableName(), annotatedTable.getColumnMetadata(), childFieldsMapContext));
            addDelimiter = true;
        }
        return sb.toString();
    }

    /**
     * Finishes an expand query after the select list. Without a child table it writes "from
     * group.table" itself; with one, the caller has already written the from part and the joins,
     * and columns are then qualified by the entity alias.
     */
    protected void appendOdataFilters(String groupName, Criteria criteria, boolean isChildTableExists, StringBuilder selSql, QueryFieldMapContext fieldsMapContext)
            throws DataAdapterException {
        AnnotatedTable annotatedTable = fieldsMapContext.getEntityMetadata();
        if (!isChildTableExists) {
            selSql.append(' ').append("from").append(' ');
            selSql.append(getSqlTableSignifier(groupName, annotatedTable.getTableName()));
        }
        selSql.append(getWhereClauseForExpand(criteria, fieldsMapContext, isChildTableExists));
        if (criteria != null) {
            // Group-by names are checked against the table's columns before any text is appended,
            // so an unknown name throws RDBMSReadException and the partly built SQL is dropped.
            this.validateFields(criteria.getGroupByFields(), annotatedTable);
        }
        selSql.append(getGroupByClause(criteria, isChildTableExists, fieldsMapContext));
        // getFieldsFromOrderClause returns an empty list for a null criteria, so this check needs
        // no null guard of its own.
        this.validateFields(getFieldsFromOrderClause(criteria), annotatedTable);
        selSql.append(getOrderByClause(criteria, isChildTableExists, fieldsMapContext));
    }

    /**
     * Produces " LEFT JOIN schema.name ON a = b and c = d" from the key pairs getJoinKeys finds
     * between the two tables. Example: orders.cust_id to customers.id gives " LEFT JOIN
     * sales.customers ON orders.cust_id = customers.id".
     */
    protected String getExpandClause(AnnotatedTable annotatedTable, AnnotatedTable interestedAnnotatedTable) {
        StringBuilder sb = new StringBuilder();
        List<String> joinKeys = getJoinKeys(annotatedTable, interestedAnnotatedTable);
        sb.append(' ').append("LEFT JOIN").append(' ');
        sb.append(getSqlTableSignifier(interestedAnnotatedTable)).append(' ').append("ON").append(' ');
        for (int i = 0; i < joinKeys.size(); i++) {
            if (i > 0) {
                sb.append(' ').append("and").append(' ');
            }
            sb.append(joinKeys.get(i));
        }
        return sb.toString();
    }

    /**
     * Scans every relationship of the source table. Only relationships whose target table name
     * equals the interested table's name contribute, one "source.key = target.key" string per key
     * pair, qualified with table names rather than aliases. A table with no relationship list
     * yields an empty list.
     */
    protected List<String> getJoinKeys(AnnotatedTable annotatedTable, AnnotatedTable interestedAnnotatedTable) {
        List<TableRelationships> tableRelationships = annotatedTable.getRelatedTableList();
        List<String> targetKeys = new ArrayList<>();
        if (tableRelationships == null) {
            return targetKeys;
        }
        for (TableRelationships tblRes : tableRelationships) {
            AnnotatedTable targetTable = tblRes.getTargetTable();
            for (RelationshipKeys keys : tblRes.getRelationshipKeys()) {
                if (interestedAnnotatedTable.getTableName().equals(targetTable.getTableName())) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getSqlFieldSignifierWithoutAlias(keys.getSourceKey().getName(), annotatedTable.getTableName()));
                    sb.append(' ').append("=").append(' ');
                    sb.append(getSqlFieldSignifierWithoutAlias(keys.getTargetKey().getName(), targetTable.getTableName()));
                    targetKeys.add(sb.toString());
                }
            }
        }
        return targetKeys;
    }

    /**
     * Walks the expand tree depth-first and joins each LEFT JOIN with a single space. For a root
     * with child B whose child is C, the result is "LEFT JOIN B ... LEFT JOIN C ...". A root with
     * no selected children gives an empty string.
     */
    public String getEntireLOJClause(HierarchicalODataContainer root) {
        List<String> allJoinStmts = new ArrayList<>();
        addAllLOJClauses(root, allJoinStmts);
        return StringUtils.join(allJoinStmts, ' ');
    }

    /**
     * A child's join is added before recursing into it, so each ON condition only names aliases
     * joined earlier in the list.
     */
    private void addAllLOJClauses(HierarchicalODataContainer odata, List<String> buffer) {
        for (Map.Entry<String, HierarchicalODataContainer> childEntry : odata.getAllSelectedChildren().entrySet()) {
            String childEntityName = childEntry.getKey();
            HierarchicalODataContainer childOdata = childEntry.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append("LEFT JOIN").append(' ').append(getSqlTableSignifierWithAlias(childOdata.getAliasBean())).append(' ').append("ON").append(' ');
            sb.append(getJoinOnConditions(odata, childEntityName));
            buffer.add(sb.toString());
            addAllLOJClauses(childOdata, buffer);
        }
    }

    /**
     * Combines every relationship from the container to one child with "or", each relationship
     * holding its own and-ed key pairs, and qualifies columns with the entity alias names.
     * Example: two relations give "((p.a = c.b) or (p.k = c.m))"; a single relation with one key
     * gives "((p.a = c.b))".
     */
    protected String getJoinOnConditions(HierarchicalODataContainer container, String childName) {
        List<String> allRelationsToChild = new ArrayList<>();
        List<TableRelationships> childRelations = container.getRelationsForAChild(childName);
        for (TableRelationships eachRelation : childRelations) {
            String srcTableAlias = container.getAliasBean().getEntityAliasName();
            String trgTableAlias = container.getChildODataContainer(childName).getAliasBean().getEntityAliasName();
            allRelationsToChild.add(getEqForASingleRelation(srcTableAlias, trgTableAlias, eachRelation));
        }
        return '(' + StringUtils.join(allRelationsToChild, " or ") + ')';
    }

    /**
     * Key pairs of one relationship are and-ed inside parentheses, for example "(p.a = c.b and p.x
     * = c.y)".
     */
    private String getEqForASingleRelation(String srcAliasName, String trgAliasName, TableRelationships relation) {
        List<String> relKeys = new ArrayList<>();
        for (RelationshipKeys keys : relation.getRelationshipKeys()) {
            StringBuilder sb = new StringBuilder();
            sb.append(getSqlFieldSignifierWithoutAlias(keys.getSourceKey().getName(), srcAliasName));
            sb.append(' ').append("=").append(' ');
            sb.append(getSqlFieldSignifierWithoutAlias(keys.getTargetKey().getName(), trgAliasName));
            relKeys.add(sb.toString());
        }
        return '(' + StringUtils.join(relKeys, " and ") + ')';
    }

    /**
     * Lists only creatable columns, in column-metadata order. When forAllFields is false it also
     * skips columns the entity carries no value for. The number of "?" placeholders always equals
     * the number of listed columns, and the caller must bind values in that column order. Example:
     * columns id (not creatable), name and age, with an entity holding only name, give columns (
     * "name" ) and values ( ? ).
     */
    public String buildInsertStatement(Entity entity, AnnotatedTable table, boolean forAllFields)
            throws DataAdapterException {
        List<ColumnMetadata> columnDetails = table.getColumnMetadata();

        StringBuilder insSql = new StringBuilder();
        insSql.append("insert into ").append(' ');
        insSql.append(getSqlTableSignifier(table));
        insSql.append(" ( ");

        int fieldCount = 0;
        // The set is left null for forAllFields because the short-circuit in the check below then
        // never reads it.
        Set<String> fieldNamesPresent = forAllFields ? null : entity.getFieldNames();
        for (ColumnMetadata columnDetail : columnDetails) {
            if (columnDetail.isCreatable()) {
                String fieldName = columnDetail.getName();
                if (!forAllFields && !fieldNamesPresent.contains(fieldName)) {
                    continue;
                }
                if (fieldCount > 0) {
                    insSql.append(", ");
                }
                insSql.append(getSqlFieldSignifier(fieldName));
                fieldCount += 1;
            }
        }
        insSql.append(" ) ");
        insSql.append("values").append(" (");
        for (int i = 0; i < fieldCount; i++) {
            if (i > 0) {
                insSql.append(", ");
            }
            insSql.append('?');
        }
        insSql.append(" )");
        return insSql.toString();
    }

    /**
     * Same algorithm driven by the entity's FieldMetadata list. The table comes from casting the
     * entity metadata to RDBMSTableMetadata and reading its schema and name.
     */
    @Override
    public String buildInsertStatement(Entity entity, boolean forAllFields)
            throws DataAdapterException {
        EntityMetadata entityMetadata = entity.getEntityMetaData();
        List<FieldMetadata> fieldMetadataList = entityMetadata.getFieldMetaData();

        StringBuilder insSql = new StringBuilder();
        insSql.append("insert into ").append(' ');
        insSql.append(getSqlTableSignifier(((RDBMSTableMetadata) entity.getEntityMetaData()).getSchema(), ((RDBMSTableMetadata) entity.getEntityMetaData()).getName()));
        insSql.append(" ( ");

        int fieldCount = 0;
        Set<String> fieldNamesPresent = forAllFields ? null : entity.getFieldNames();
        for (FieldMetadata fieldMetadata : fieldMetadataList) {
            if (fieldMetadata.isCreatable()) {
                String fieldName = fieldMetadata.getName();
                if (!forAllFields && !fieldNamesPresent.contains(fieldName)) {
                    continue;
                }
                if (fieldCount > 0) {
                    insSql.append(", ");
                }
                insSql.append(getSqlFieldSignifier(fieldName));
                fieldCount += 1;
            }
        }
        insSql.append(" ) ");
        insSql.append("values").append(" (");
        for (int i = 0; i < fieldCount; i++) {
            if (i > 0) {
                insSql.append(", ");
            }
            insSql.append('?');
        }
        insSql.append(" )");
        return insSql.toString();
    }

    /**
     * Builds "select … from group.table" with the shared where, group by and order by clauses.
     * Select fields are checked against fieldMetadataList when one is given, and an empty or null
     * metadata list skips that check. The where clause uses bare quoted names, while group by and
     * order by are qualified with the entity name, not its alias.
     */
    public String buildSelectStatement(String groupName, String tableName, Criteria criteria, Context context, String allTheColumnsWithSqlFieldSignifier, List<FieldMetadata> fieldMetadataList, FieldsMapContext fieldsMapContext)
            throws DataAdapterException {
        StringBuilder selSql = new StringBuilder();

        selSql.append("select").append(' ');
        List<String> selectFields = null;
        if (criteria != null) {
            selectFields = validateFields(criteria.getSelectFields(), fieldMetadataList, tableName);
        }
        // A null criteria or an empty select list falls back to the caller's prebuilt all-columns
        // text. A non-empty list is rendered as "table.col AS alias" items.
        if ((selectFields == null) || (selectFields.size() == 0)) {
            selSql.append(allTheColumnsWithSqlFieldSignifier);
        } else {
            selSql.append(getFieldList(selectFields, tableName, fieldsMapContext));
        }
        selSql.append(' ').append("from").append(' ');
        selSql.append(getSqlTableSignifier(groupName, tableName));
        selSql.append(getWhereClause(criteria));
        selSql.append(getGroupByClause(criteria, false, fieldsMapContext));
        selSql.append(getOrderByClause(criteria, false, fieldsMapContext));
        return selSql.toString();
    }

    /**
     * Returns false without checking the requested names when the table has no relationship list.
     * Otherwise every expand node's toString must equal some relationship's target table name, or
     * RDBMSReadException names the whole requested list. Every relationship whose target matches a
     * requested name has its target table added to the caller's set.
     */
    protected boolean validateExpandClause(List<TreeNode<String>> expandTreeNode, AnnotatedTable annotatedTable, Set<AnnotatedTable> interestedAnnotatedTable)
            throws DataAdapterException {
        boolean compareStatus = false;
        List<TableRelationships> tblRelations = annotatedTable.getRelatedTableList();
        if (tblRelations == null) {
            return compareStatus;
        }
        List<String> givenList = new ArrayList<>();
        List<String> existingList = new ArrayList<>();
        for (int i = 0; i < expandTreeNode.size(); i++) {
            givenList.add(expandTreeNode.get(i).toString());
        }
        for (TableRelationships tr : tblRelations) {
            existingList.add(tr.getTargetTable().getTableName());
        }
        compareStatus = existingList.containsAll(givenList);
        if (!compareStatus) {
            throw new RDBMSReadException("Could not find a property named '" + expandTreeNode.toString() + "' on Object '" + annotatedTable.getTableName() + "'.");
        }
        // Reached with compareStatus true only, since a false result has already thrown above.
        if (compareStatus) {
            for (int x = 0; x < expandTreeNode.size(); x++) {
                String givenTableName = expandTreeNode.get(x).toString();
                for (int y = 0; y < tblRelations.size(); y++) {
                    String existingTableName = tblRelations.get(y).getTargetTable().getTableName();
                    if (givenTableName.equals(existingTableName)) {
                        interestedAnnotatedTable.add(tblRelations.get(y).getTargetTable());
                    }
                }
            }
        }
        return compareStatus;
    }

    /**
     * Writes " where" before the first top-level filter and " and" before each later one. Each
     * filter's field names are checked against the entity's columns before it is written. Columns
     * are qualified with the alias when a child table is joined, and with the entity name
     * otherwise.
     */
    protected String getWhereClauseForExpand(Criteria criteria, QueryFieldMapContext tableContext, boolean useAliasForTableName)
            throws DataAdapterException {
        StringBuilder sb = new StringBuilder();

        if (criteria != null) {
            List<IFilter> filters = criteria.getFilters();
            if ((filters != null) && (filters.size() > 0)) {
                for (int i = 0; i < filters.size(); i++) {
                    sb.append(' ');
                    sb.append(i == 0 ? "where" : "and");
                    validateFields(getFieldsFromFilter(filters.get(i)), tableContext.getEntityMetadata());
                    String tNameOrItsAlias = useAliasForTableName ? tableContext.getEntityAliasName() : tableContext.getEntityName();
                    prepareFilter(sb, filters.get(i), tNameOrItsAlias);
                }
            }
        }
        return sb.toString();
    }

    /**
     * A CompositeFilter writes " (", its children with the operator text exactly as getOperator
     * returns it between them, each child after a space, and then ") ". A composite with no
     * children writes nothing. A Filter writes the qualified, possibly function-wrapped column and
     * its SQL operator.
     */
    protected void prepareFilter(StringBuilder sb, IFilter ifilter, String tNameOrItsAlias) throws RDBMSException {
        if ((ifilter instanceof CompositeFilter)) {
            CompositeFilter compFilter = (CompositeFilter) ifilter;
            IFilter[] compFilters = compFilter.getFilters();
            if (compFilters.length > 0) {
                sb.append(" (");
                for (int j = 0; j < compFilters.length; j++) {
                    if (j != 0) {
                        sb.append(compFilter.getOperator());
                    }
                    sb.append(' ');
                    prepareFilter(sb, compFilters[j], tNameOrItsAlias);
                }
                sb.append(") ");
            }
        } else if ((ifilter instanceof Filter)) {
            Filter filter = (Filter) ifilter;
            sb.append(' ');
            sb.append(buildColumnNamesForSelectStatement(filter, tNameOrItsAlias));
            sb.append(' ');
            // The value "null", in any case, becomes a literal NULL with no placeholder, so no
            // bind value is expected for that filter. Example: name eq "NULL" gives " t.name <op>
            // NULL " with the operator chosen by getSqlOperator for a null value.
            boolean isNullValue = "null".equalsIgnoreCase(filter.getFilterValue());
            sb.append(RDBMSUtilities.getSqlOperator(filter, isNullValue));
            if (isNullValue) {
                sb.append(" NULL ");
                return;
            }
            sb.append(" ? ");
        }
    }

    /**
     * Qualifies the filter key as "tableOrAlias.key" through getEscapeName, then lets
     * prepareColumnName wrap it.
     */
    private String buildColumnNamesForSelectStatement(Filter filter, String tNameOrItsAlias) throws RDBMSException {
        String filterKey = RDBMSUtilities.getFilterKey(filter);
        return prepareColumnName(filter, getSqlFieldSignifierWithoutAlias(filterKey, tNameOrItsAlias));
    }

    /** The column as the filter's OData function (tolower, toupper, ...) wraps it, if it has one. */
    private String prepareColumnName(Filter filter, String columnName) throws RDBMSException {
        FilterOperation filterOperation = filter.getFilterOperator();
        if (filterOperation != null) {
            // A new strategy factory is made for every filter; the strategy for the operator type
            // returns the wrapped column expression that replaces the bare column.
            columnName = new ODataFilterOperatorStrategyFactory().getStrategy(filterOperation.getFilterOperatorType()).prepareColumnName(columnName);
        }
        return columnName;
    }

    /**
     * Flattens a filter tree into its filter keys, depth-first and left to right, keeping
     * duplicates. IFilter types other than the two handled here contribute nothing.
     */
    protected List<String> getFieldsFromFilter(IFilter ifilter) {
        List<String> filterFields = new ArrayList<>();
        if ((ifilter instanceof CompositeFilter)) {
            CompositeFilter compFilter = (CompositeFilter) ifilter;
            IFilter[] compFilters = compFilter.getFilters();
            if (compFilters.length > 0) {
                for (int j = 0; j < compFilters.length; j++) {
                    filterFields.addAll(getFieldsFromFilter(compFilters[j]));
                }
            }
        } else if ((ifilter instanceof Filter)) {
            Filter filter = (Filter) ifilter;
            filterFields.add(RDBMSUtilities.getFilterKey(filter));
        }
        return filterFields;
    }

    /**
     * Returns only column names, without direction; a null criteria or an empty order list gives
     * an empty list.
     */
    protected List<String> getFieldsFromOrderClause(Criteria criteria) {
        List<String> orderFields = new ArrayList<>();
        List<ColumnOrder> orderByFields = criteria == null ? null : criteria.getOrderByFields();
        if ((orderByFields != null) && (orderByFields.size() > 0)) {
            for (ColumnOrder columnOrder : orderByFields) {
                orderFields.add(columnOrder.getColumnName());
            }
        }
        return orderFields;
    }

    /**
     * Column names from the table's metadata, used for exact, case-sensitive membership checks.
     */
    protected Set<String> getAnnotatedTableColumnList(AnnotatedTable table) {
        Set<String> tableColumnsList = new HashSet<>();
        for (ColumnMetadata column : table.getColumnMetadata()) {
            tableColumnsList.add(column.getName());
        }
        return tableColumnsList;
    }

    /**
     * Throws RDBMSReadException on the first given name that is not a column of the table;
     * otherwise returns the given list itself. The list must be non-null because it is iterated
     * directly.
     */
    protected List<String> validateFields(List<String> givenSelectFields, AnnotatedTable table)
            throws DataAdapterException {
        Set<String> annotatedTableColumns = getAnnotatedTableColumnList(table);
        return validateFields(givenSelectFields, table.getTableName(), annotatedTableColumns);
    }

    /**
     * Shared check: stops at the first unknown field, so later unknown fields are not reported in
     * the same message.
     */
    private List<String> validateFields(List<String> givenSelectFields, String tableName, Set<String> tableColumns)
            throws DataAdapterException {
        for (String field : givenSelectFields) {
            if (!tableColumns.contains(field)) {
                throw new RDBMSReadException(String.format("Could not find a property named '%s' on Object '%s'.", field, tableName));
            }
        }
        return givenSelectFields;
    }

    /**
     * With no field metadata there is nothing to check against, so every given name is accepted
     * as-is.
     */
    protected List<String> validateFields(List<String> givenSelectFields, List<FieldMetadata> fieldMetadataList, String tableName)
            throws DataAdapterException {
        if ((fieldMetadataList == null) || (fieldMetadataList.isEmpty())) {
            return givenSelectFields;
        }
        Set<String> tableColumns = getColumnSet(fieldMetadataList);
        return validateFields(givenSelectFields, tableName, tableColumns);
    }

    /**
     * Field names as a HashSet; duplicates in the metadata collapse into one entry.
     */
    protected Set<String> getColumnSet(List<FieldMetadata> fieldMetadataList) {
        Set<String> tableColumnsList = new HashSet<>();
        for (FieldMetadata fieldMetadata : fieldMetadataList) {
            tableColumnsList.add(fieldMetadata.getName());
        }
        return tableColumnsList;
    }

    /**
     * Builds "update schema.name set "a" = ?, "b" = ?" followed by the where clause. Update values
     * are bound first, in list order, and filter values after them. An empty update list writes no
     * set clause at all.
     */
    public String buildUpdateStatement(EntityMetadata entityMetadata, List<RDBMSUpdateValue> updateValues, Criteria criteria) throws DataAdapterException {
        StringBuilder updSql = new StringBuilder();

        updSql.append("update").append(' ');
        updSql.append(getSqlTableSignifier(((RDBMSTableMetadata) entityMetadata).getSchema(), ((RDBMSTableMetadata) entityMetadata).getName()));
        for (int i = 0; i < updateValues.size(); i++) {
            RDBMSUpdateValue updateValue = updateValues.get(i);
            if (i == 0) {
                updSql.append(' ').append("set").append(' ');
            } else {
                updSql.append(", ");
            }
            updSql.append(getSqlFieldSignifier(updateValue.getFieldMetadata().getName()));
            updSql.append(" = ?");
        }
        updSql.append(getWhereClause(criteria));
        return updSql.toString();
    }

    /**
     * Table variant that places the dialect's timestamp fragment after the set list and before the
     * where clause. The fragment is built from the count of update values, so a subclass can tell
     * whether its text follows other assignments.
     */
    public String buildUpdateStatement(AnnotatedTable annotatedTable, List<RDBMSUpdateValue> updateValues, Criteria criteria) throws DataAdapterException {
        StringBuilder updSql = new StringBuilder();

        updSql.append("update").append(' ');
        updSql.append(getSqlTableSignifier(annotatedTable));
        String sql = buildTimeStampUpdateQuery(annotatedTable, updateValues.size());
        for (int i = 0; i < updateValues.size(); i++) {
            RDBMSUpdateValue updateValue = updateValues.get(i);
            if (i == 0) {
                updSql.append(' ').append("set").append(' ');
            } else {
                updSql.append(", ");
            }
            updSql.append(getSqlFieldSignifier(updateValue.getColumnDetails().getName()));
            updSql.append(" = ?");
        }
        updSql.append(sql);
        updSql.append(getWhereClause(criteria));
        return updSql.toString();
    }

    /**
     * Returns the first column flagged as last-modified, or null when the table has none.
     */
    protected ColumnMetadata getLastUpdateColumnMeta(AnnotatedTable annotatedTable) {
        for (ColumnMetadata columnMeta : annotatedTable.getColumnMetadata()) {
            if (columnMeta.isLastModified()) {
                return columnMeta;
            }
        }
        return null;
    }

    /**
     * Renders each field as "tableOrAlias.col AS alias", comma-separated. A null list gives an
     * empty string.
     */
    protected String getFieldList(List<String> fields, String tNameOrItsAlias, FieldsMapContext fieldsMapContext) {
        StringBuilder sb = new StringBuilder();
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(getSqlFieldSignifier(fields.get(i), tNameOrItsAlias, fieldsMapContext));
            }
        }
        return sb.toString();
    }

    /**
     * Group-by items go through getFieldList, so they take the same "qualified AS alias" form as
     * select items. The entity alias is used when a child table is joined, and the entity name
     * otherwise.
     */
    protected String getGroupByClause(Criteria criteria, boolean useAliasName, FieldsMapContext fieldsMapContext) {
        StringBuilder sb = new StringBuilder();
        if (criteria != null) {
            List<String> groupByFields = criteria.getGroupByFields();
            if ((groupByFields != null) && (groupByFields.size() > 0)) {
                sb.append(' ').append("group by").append(' ');
                String tableOrAliasName = useAliasName ? fieldsMapContext.getEntityAliasName() : fieldsMapContext.getEntityName();
                sb.append(getFieldList(groupByFields, tableOrAliasName, fieldsMapContext));
            }
        }
        return sb.toString();
    }

    /**
     * The qualifier is read before the null-criteria check, so aliasContext must be non-null even
     * when criteria is null. Example: orders [a asc, b desc] on table t give " order by t.a,t.b
     * desc". The last comma is removed with deleteCharAt.
     */
    protected String getOrderByClause(Criteria criteria, boolean useAlias, FieldsMapContext aliasContext) {
        StringBuilder sb = new StringBuilder();
        String tableOrAliasName = useAlias ? aliasContext.getEntityAliasName() : aliasContext.getEntityName();
        if (criteria != null) {
            List<ColumnOrder> orderByFields = criteria.getOrderByFields();

            if ((orderByFields != null) && (orderByFields.size() > 0)) {
                sb.append(' ').append("order by").append(' ');
                for (ColumnOrder columnOrder : orderByFields) {
                    sb.append(getSqlFieldSignifierWithoutAlias(columnOrder.getColumnName(), tableOrAliasName));
                    if (!columnOrder.isAscending()) {
                        sb.append(" ").append("desc");
                    }
                    sb.append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Makes a SQL delimited identifier: embedded double quotes are doubled and the name is wrapped
     * in double quotes, so my"col becomes "my""col".
     */
    public String getSqlFieldSignifier(String fieldName)
    {
        String quotedName = fieldName.replace("\"", "\"\"");
        return new StringBuilder(quotedName.length() + 2).append('"').append(quotedName).append('"').toString();
    }

    /**
     * Adds the group prefix only when it is not blank, and quotes neither part. ("sales",
     * "orders") gives sales.orders, while (" ", "orders") gives orders.
     */
    public String getSqlTableSignifier(String groupName, String tableName)
    {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(groupName)) {
            sb.append(groupName).append('.');
        }
        sb.append(tableName);
        return sb.toString();
    }

    /**
     * Uses the table's schema name and getName, in the same unquoted "schema.name" form.
     */
    public String getSqlTableSignifier(AnnotatedTable annotatedTable) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(annotatedTable.getSchemaName())) {
            sb.append(annotatedTable.getSchemaName()).append('.');
        }
        sb.append(annotatedTable.getName());
        return sb.toString();
    }

    /**
     * Returns the row limit, or -1 for no limit. A pagination context always yields its page size;
     * any other batch context yields a buffer size only in batch mode, and getBatchSize casts it
     * to BufferBatchContext. No context or no batch context gives -1.
     */
    protected long getTopString(Context context, boolean isBatchMode) throws DataAdapterException {
        if ((context != null) && (context.getBatchContext() != null)) {
            BatchContext batchContext = context.getBatchContext();
            if ((batchContext instanceof PaginationBatchContext)) {
                return getPageSize(context, batchContext, isBatchMode);
            }
            if (isBatchMode) {
                return getBatchSize(context, batchContext, isBatchMode);
            }
        }
        return -1L;
    }

    /**
     * Writes " LIMIT n" unless getTopString reports -1, for example " LIMIT 50" for a page size of
     * 50.
     */
    protected String getTopClause(Context context, boolean isBatchMode) throws DataAdapterException
    {
        StringBuilder sbTopClause = new StringBuilder();
        long topCount = getTopString(context, isBatchMode);
        if (topCount != -1L) {
            sbTopClause.append(' ').append("LIMIT").append(' ').append(topCount);
        }
        return sbTopClause.toString();
    }

    /**
     * When a skip value exists but no LIMIT would be written, maxTopSize is put in so OFFSET
     * always follows a LIMIT. Example: skip "20" with no page size and maxTopSize "1000" gives "
     * LIMIT 1000 OFFSET 20"; with a page size of 10 it gives only " OFFSET 20".
     */
    protected String getSkipClause(Context context, String maxTopSize, boolean isBatchMode) throws DataAdapterException
    {
        StringBuilder sbSkipClause = new StringBuilder();
        String skipCount = getSkipString(context, isBatchMode);
        if (StringUtils.isNotBlank(skipCount)) {
            if (StringUtils.isEmpty(getTopClause(context, isBatchMode))) {
                sbSkipClause.append(' ').append("LIMIT").append(' ').append(maxTopSize);
            }
            sbSkipClause.append(' ').append("OFFSET").append(' ').append(skipCount);
        }
        return sbSkipClause.toString();
    }

    protected String getSkipString(Context context, boolean isBatchMode) throws DataAdapterException {
        // Outside batch mode a buffer's pointer ("" or "lower---upper") is no $skip.
        if ((context != null) && (context.getBatchContext() != null)
                && (isBatchMode || !(context.getBatchContext() instanceof BufferBatchContext))) {
            // The pointer must parse as a long or RDBMSReadException is thrown. A null pointer
            // skips the parse and is returned as null. No context or no batch context gives the
            // empty string.
            BatchContext batchContext = context.getBatchContext();
            try {
                if (batchContext.getBatchPointer() != null) {
                    Long.parseLong(batchContext.getBatchPointer());
                }
            } catch (Exception e) {
                throw new RDBMSReadException("Incorrect format for $skip argument", e);
            }
            return batchContext.getBatchPointer();
        }
        return "";
    }

    /**
     * Dialect-specific OFFSET/skip syntax.
     */
    protected abstract String getSkipClause(Context context, boolean isBatchMode)
            throws DataAdapterException;

    /**
     * Same where layout as the expand variant, but columns are bare quoted names with no table
     * qualifier, and field names are not checked against any metadata.
     */
    protected String getWhereClause(Criteria criteria) throws RDBMSException {
        StringBuilder sb = new StringBuilder();
        if (criteria != null) {
            List<IFilter> filters = criteria.getFilters();
            if ((filters != null) && (filters.size() > 0)) {
                for (int i = 0; i < filters.size(); i++) {
                    sb.append(' ');
                    sb.append(i == 0 ? "where" : "and");
                    prepareFilter(sb, filters.get(i));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Mirrors the alias-based prepareFilter. The only difference is the column text, which comes
     * from getSqlFieldSignifier and is therefore always double-quoted and never qualified.
     */
    private void prepareFilter(StringBuilder sb, IFilter ifilter)
            throws RDBMSException {
        if ((ifilter instanceof CompositeFilter)) {
            CompositeFilter compFilter = (CompositeFilter) ifilter;
            IFilter[] compFilters = compFilter.getFilters();
            if (compFilters.length > 0) {
                sb.append(" (");
                for (int j = 0; j < compFilters.length; j++) {
                    if (j != 0) {
                        sb.append(compFilter.getOperator());
                    }
                    sb.append(' ');
                    prepareFilter(sb, compFilters[j]);
                }
                sb.append(") ");
            }
        } else if ((ifilter instanceof Filter)) {
            Filter filter = (Filter) ifilter;
            sb.append(' ');
            sb.append(prepareColumnName(filter, getSqlFieldSignifier(RDBMSUtilities.getFilterKey(filter))));
            sb.append(' ');
            boolean isNullValue = "null".equalsIgnoreCase(filter.getFilterValue());
            sb.append(RDBMSUtilities.getSqlOperator(filter, isNullValue));
            if (isNullValue) {
                sb.append(" NULL ");
                return;
            }
            sb.append(" ? ");
        }
    }

    /**
     * Counts the call's placeholders: payload params that name an input parameter, plus output
     * parameters the payload does not already supply. Example: inputs a and b supplied and output
     * x not supplied give 3, so "{call sch.proc ( ?,?,?)}". A function whose unnamed return output
     * is not in the payload, with input a supplied, counts 2, minus 1 for the return, so "{? =call
     * sch.fn ( ?)}".
     */
    public String buildServiceCallableStatement(ServiceMetadata servMetaData, ServiceData payload, Context context) throws DataAdapterException {
        int validInputParamCounter = 0;
        ServiceInputObject payLoadRecord = new ServiceInputObject();

        if (payload != null) {
            // A single PARAM is wrapped in a fresh record and a RECORD is used directly. A null
            // payload leaves an empty record, so only unsupplied outputs are counted. Any other
            // type throws RDBMSServiceException.
            if (payload.getType() == CollectionType.PARAM) {
                payLoadRecord.addParamRecordDataset(payload);
            } else if (payload.getType() == CollectionType.RECORD) {
                payLoadRecord = (ServiceInputObject) payload;
            } else {
                throw new RDBMSServiceException("Service Input Param should be ServiceParam or ServiceRecord");
            }
        }
        for (ServiceData aParam : payLoadRecord.getParamRecordDataset()) {
            String payLoadName = aParam.getName();
            StoreProcInputParamMetada paramMeta = (StoreProcInputParamMetada) ServiceMetadataUtil.getServiceInputParamByName(payLoadName, servMetaData);
            if (paramMeta == null) {
                continue;
            }
            validInputParamCounter++;
        }

        int exclusiveOutPutParamCount = 0;
        ServiceOutputMetadata genericOutParams = servMetaData.getOutputParamMetadata();
        if (genericOutParams != null) {
            for (ServiceParamMetadata anOutMeta : genericOutParams.getParamMetadataList()) {
                boolean found = false;
                for (ServiceData aPayLoadParam : payLoadRecord.getParamRecordDataset()) {
                    // Output names that are null or empty never match a payload name, so an
                    // unnamed output, such as a function's return value, is always counted.
                    if ((anOutMeta.getName() != null) && (!anOutMeta.getName().equals(""))
                            && (anOutMeta.getName().equals(aPayLoadParam.getName()))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    exclusiveOutPutParamCount++;
                }
            }
        }

        int wildCardParamCount = validInputParamCounter + exclusiveOutPutParamCount;

        StringBuilder insSql = new StringBuilder();

        // a function's return value takes the leading placeholder
        if ((servMetaData instanceof RDBMSFunctionMetadata)) {
            wildCardParamCount--;
            insSql.append("{? =call");
        } else {
            insSql.append("{call");
        }
        insSql.append(' ');
        // The schema is preferred over the catalog as the prefix, and both pass through
        // getEscapeName. The metadata must be an RDBMSServiceMetadata for this cast.
        String schema = ((RDBMSServiceMetadata) servMetaData).getSchema();
        String prefix = schema != null ? schema : ((RDBMSServiceMetadata) servMetaData).getCatalog();
        if (prefix != null) {
            insSql.append(getEscapeName(prefix));
            insSql.append(".");
        }
        insSql.append(getEscapeName(servMetaData.getName()));

        insSql.append(" ( ");
        for (int i = 0; i < wildCardParamCount; i++) {
            insSql.append("?,");
        }

        // Drops the trailing comma when at least one placeholder was written. With zero
        // placeholders the last character is a space, so nothing is removed and the text ends "(
        // )}".
        if (insSql.lastIndexOf(",") == insSql.length() - 1) {
            insSql.deleteCharAt(insSql.length() - 1);
        }
        insSql.append(")}");
        LOGGER.debug("The callable statement with wild cards = {}", insSql);
        return insSql.toString();
    }

    /**
     * Reduces the field metadata to names and delegates to the name-based overload.
     */
    public PreparedStatement markAutoGeneratedKeysForRetrival(Connection connection, String insSQL, List<FieldMetadata> autogeneratedKeys)
            throws SQLException {
        List<String> autoGenKeyNameList = new ArrayList<>();

        for (FieldMetadata aFieldMeta : autogeneratedKeys) {
            autoGenKeyNameList.add(aFieldMeta.getName());
        }

        return markAutoGeneratedKeysForRetrival(connection, autoGenKeyNameList, insSQL);
    }

    /**
     * The column names only decide the flag; they are not passed to the driver. A null or empty
     * list prepares with NO_GENERATED_KEYS, and anything else with RETURN_GENERATED_KEYS.
     */
    public PreparedStatement markAutoGeneratedKeysForRetrival(Connection connection, List<String> autoGeneratedColumnNames, String insSQL) throws SQLException {
        boolean autoGeneratedKeysExist = (autoGeneratedColumnNames != null) && (autoGeneratedColumnNames.size() > 0);
        PreparedStatement statement = !autoGeneratedKeysExist ? connection.prepareStatement(insSQL, Statement.NO_GENERATED_KEYS) : connection.prepareStatement(insSQL, Statement.RETURN_GENERATED_KEYS);
        return statement;
    }

    public void populateAutoGeneratedKeys(int result, Statement statement, Entity entity, List<FieldMetadata> autogeneratedFields, Connection connection, String schemaName, String tableName)
            throws SQLException {
        if ((result > 0) && (autogeneratedFields.size() > 0)) {
            Object genValue = fetchGeneratedId(statement);
            if (autogeneratedFields.size() == 1) {
                entity.setFieldValue(autogeneratedFields.get(0).getName(), genValue);
                return;
            }
            for (FieldMetadata aKeyField : autogeneratedFields) {
                if (aKeyField.isAutoGenerated()) {
                    entity.setFieldValue(aKeyField.getName(), genValue);
                    return;
                }
            }
        }
    }

    /**
     * Returns null when the driver yields no generated-key row. The result set and the statement
     * are passed to RDBMSUtilities.cleanup whether or not the read succeeds.
     */
    protected Object fetchGeneratedId(Statement statement) throws SQLException {
        ResultSet rs = statement.getGeneratedKeys();

        Object genValue = null;
        try {
            if (rs.next()) {
                genValue = rs.getObject(1);
            }
        } finally {
            RDBMSUtilities.cleanup(statement, rs);
        }
        return genValue;
    }

    public void populateAutoGeneratedColumns(int result, Statement statement, Entity entity, List<ColumnMetadata> autogeneratedFields, Connection connection, AnnotatedTable table)
            throws SQLException {
        if ((result > 0) && (autogeneratedFields.size() > 0)) {
            Object genValue = fetchGeneratedId(statement);
            if (autogeneratedFields.size() == 1) {
                entity.setFieldValue(autogeneratedFields.get(0).getName(), genValue);
                return;
            }
            for (ColumnMetadata aKeyField : autogeneratedFields) {
                if (aKeyField.isAutoGenerated()) {
                    entity.setFieldValue(aKeyField.getName(), genValue);
                    return;
                }
            }
        }
    }

    /**
     * Returns the name unchanged by default. Dialects override it to quote identifiers used in
     * "table.col" qualifiers, column aliases and procedure names.
     */
    public String getEscapeName(String name) {
        return name;
    }

    /**
     * Functions bind their parameters by ordinal position.
     */
    public ServiceOutput invokeFunction(Connection connection, ServiceMetadata servMetaData, ServiceData payload, Context context)
            throws DataAdapterException, SQLException {
        return invokeServiceByIndex(connection, servMetaData, payload, context);
    }

    /**
     * Stored procedures bind their parameters by name.
     */
    public ServiceOutput invokeStoredProc(Connection connection, ServiceMetadata servMetaData, ServiceData payload, Context context)
            throws DataAdapterException, SQLException {
        return invokeServiceByName(connection, servMetaData, payload, context);
    }

    /**
     * Map-based function call, bound by ordinal position.
     */
    public Map<String, Object> invokeFunction(Connection connection, AbstractServiceMetadata servMetaData, Map<String, Object> payload, Context context)
            throws DataAdapterException, SQLException {
        return invokeServiceByIndex(connection, servMetaData, payload, context);
    }

    /**
     * Map-based stored procedure call, bound by name.
     */
    public Map<String, Object> invokeStoredProc(Connection connection, AbstractServiceMetadata servMetaData, Map<String, Object> payload, Context context)
            throws DataAdapterException, SQLException {
        return invokeServiceByName(connection, servMetaData, payload, context);
    }

    /**
     * Delegates to DatabaseMetaData.getFunctions; dialects can override it when their driver
     * reports functions differently.
     */
    public ResultSet getFunctionsResultSet(DatabaseMetaData dbmd, String catalogPattern, String schemaPattern, String storeProcPattern)
            throws SQLException {
        return dbmd.getFunctions(catalogPattern, schemaPattern, storeProcPattern);
    }

    /**
     * Builds the call text, then binds each payload param that has input metadata at its ordinal
     * position. It registers outputs the payload did not supply, executes, reads every output by
     * ordinal into the output list, and appends any result sets. Every record element is cast to
     * ServiceInputParam, so a record may hold only such params.
     */
    protected ServiceOutput invokeServiceByIndex(Connection connection, ServiceMetadata servMetaData, ServiceData payload, Context context)
            throws DataAdapterException, SQLException {
        CallableStatement callable = null;
        try {
            String callableSql = buildServiceCallableStatement(servMetaData, payload, context);
            callable = connection.prepareCall(callableSql);

            ServiceOutputList list = new ServiceOutputList();
            List<ServiceData> payLoadParamList = new ArrayList<>();

            if (payload != null) {
                if (payload.getType() == CollectionType.PARAM) {
                    payLoadParamList.add(payload);
                } else if (payload.getType() == CollectionType.RECORD) {
                    payLoadParamList = ((ServiceInputObject) payload).getParamRecordDataset();
                } else {
                    throw new RDBMSServiceException("service Input Param should be ServiceParam or ServiceRecord");
                }
            }

            for (ServiceData aPayload : payLoadParamList) {
                ServiceInputParam aPayloadParam = (ServiceInputParam) aPayload;
                StoreProcInputParamMetada paramMeta = (StoreProcInputParamMetada) ServiceMetadataUtil.getServiceInputParamByName(aPayloadParam.getName(), servMetaData);
                if (paramMeta == null) {
                    LOGGER.debug("The payload by name {}\t could not be found in ServiceInputMetadata.Continuing...", aPayloadParam.getName());
                    continue;
                }
                int sqlType = paramMeta.getSqlDataType();
                // For Types.OTHER the driver infers the type
                if (Types.OTHER == sqlType) {
                    callable.setObject(paramMeta.getOrdinalPosition(), aPayloadParam.getValue());
                } else {
                    // An INOUT parameter shares one position for input and output, so it is
                    // registered as an out parameter and also given its input value.
                    if (paramMeta.getInoutType() == DatabaseMetaData.procedureColumnInOut) {
                        callable.registerOutParameter(paramMeta.getOrdinalPosition(), sqlType);
                    }
                    callable.setObject(paramMeta.getOrdinalPosition(), aPayloadParam.getValue(), sqlType);
                    LOGGER.debug("Setting the value of the input param {}\t of SQL type {}\t with value:{}", aPayloadParam.getName(), sqlType, aPayloadParam.getValue());
                }
            }
            ServiceOutputMetadata genericOutParams = servMetaData.getOutputParamMetadata();
            if (genericOutParams != null) {
                for (ServiceParamMetadata anOutMeta : genericOutParams.getParamMetadataList()) {
                    boolean found = false;
                    // Outputs whose name matches a payload param were already bound above and are
                    // skipped. Unnamed outputs never match and are always registered.
                    for (ServiceData aPayload : payLoadParamList) {
                        if ((anOutMeta.getName() != null) && (!anOutMeta.getName().equals(""))) {
                            ServiceInputParam aPayloadParam = (ServiceInputParam) aPayload;
                            if (anOutMeta.getName().equals(aPayloadParam.getName())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        callable.registerOutParameter(((StoreProcOutputParamMetada) anOutMeta).getOrdinalPosition(), ((StoreProcOutputParamMetada) anOutMeta).getSqlDataType());
                        LOGGER.debug("Registering out param by name {}", anOutMeta.getName());
                    }
                }
            }
            LOGGER.debug("Callable Statement is {}", callable);
            // execute returns true when the first result is a result set, which decides whether
            // getServiceResultSet reads anything.
            boolean results = callable.execute();
            if (genericOutParams != null) {
                for (ServiceParamMetadata anOutMeta : genericOutParams.getParamMetadataList()) {
                    // Every output is read back, including INOUT ones bound above. An unnamed
                    // output, such as a function return, is stored under RETURN_VALUE.
                    Object anOutPut = callable.getObject(((StoreProcOutputParamMetada) anOutMeta).getOrdinalPosition());
                    String name = anOutMeta.getName();
                    if ((name == null) || ("".equals(name))) {
                        name = RDBMSConstants.RETURN_VALUE;
                    }
                    list.addParamRecordDataset(new ServiceOutputParam(name, anOutPut));
                }
            }
            return getServiceResultSet(list, callable, results);
        } finally {
            RDBMSUtilities.cleanup(callable, null);
        }
    }

    /**
     * Reads result sets while the current result is one. Each becomes a list whose id comes from
     * getDatasetId with counter 0, 1, 2, and so on. Each row is an object holding one param per
     * column, named by its column label. getMoreResults returns false at an update count as well
     * as at the end, so result sets after an update count are not read.
     */
    protected ServiceOutput getServiceResultSet(ServiceOutput highLevelDataSet, CallableStatement callable, boolean results)
            throws DataAdapterException, SQLException {
        int counter = 0;
        try {
            while (results) {
                // Try-with-resources closes each result set before the next is requested.
                try (ResultSet resultSet = callable.getResultSet()) {
                    ResultSetMetaData resultMeta = resultSet.getMetaData();
                    String dataSetID = RDBMSUtilities.getDatasetId(counter);
                    counter++;
                    ServiceOutputList list = new ServiceOutputList(dataSetID);
                    highLevelDataSet.addParamRecordDataset(list);
                    while (resultSet.next()) {
                        ServiceOutputObject object = new ServiceOutputObject();
                        list.addParamRecordDataset(object);
                        // JDBC columns are 1-based, hence i + 1 for both label and value.
                        for (int i = 0; i < resultMeta.getColumnCount(); i++) {
                            object.addParamRecordDataset(new ServiceOutputParam(resultMeta.getColumnLabel(i + 1), resultSet.getObject(i + 1)));
                        }
                    }
                }
                results = callable.getMoreResults();
            }
        } finally {
            RDBMSUtilities.cleanup(callable);
        }
        return highLevelDataSet;
    }

    /**
     * Map form of the same walk: the dataset id maps to a list of rows, and each row maps column
     * label to value. A repeated label within one row keeps only the last column's value.
     */
    protected Map<String, Object> getServiceResultSet(Map<String, Object> highLevelDataSet, CallableStatement callable, boolean results)
            throws DataAdapterException, SQLException {
        int counter = 0;
        try {
            while (results) {
                try (ResultSet resultSet = callable.getResultSet()) {
                    ResultSetMetaData resultMeta = resultSet.getMetaData();
                    String dataSetID = RDBMSUtilities.getDatasetId(counter);
                    counter++;
                    List<Map<String, Object>> cursorRecordList = new ArrayList<>();
                    highLevelDataSet.put(dataSetID, cursorRecordList);
                    while (resultSet.next()) {
                        Map<String, Object> cursorRecord = new HashMap<>();
                        cursorRecordList.add(cursorRecord);
                        for (int i = 0; i < resultMeta.getColumnCount(); i++) {
                            cursorRecord.put(resultMeta.getColumnLabel(i + 1), resultSet.getObject(i + 1));
                        }
                    }
                    results = callable.getMoreResults();
                }
            }
        } finally {
            RDBMSUtilities.cleanup(callable);
        }
        return highLevelDataSet;
    }

    /**
     * Binds supplied inputs by parameter name. It registers every output by name, including ones
     * also supplied as input, then executes and lets postExecute gather outputs and result sets.
     * Payload params without input metadata are logged and skipped.
     */
    protected ServiceOutput invokeServiceByName(Connection connection, ServiceMetadata servMetaData, ServiceData payload, Context context)
            throws DataAdapterException, SQLException {
        CallableStatement callable = null;

        try {
            String callableSql = buildServiceCallableStatement(servMetaData, payload, context);
            callable = connection.prepareCall(callableSql);

            List<ServiceData> payLoadParamList = new ArrayList<>();

            if (payload != null) {
                if (payload.getType() == CollectionType.PARAM) {
                    payLoadParamList.add(payload);
                } else if (payload.getType() == CollectionType.RECORD) {
                    payLoadParamList = ((ServiceInputObject) payload).getParamRecordDataset();
                } else {
                    throw new RDBMSServiceException("Stored Procedure Input Param should be ServiceParam or ServiceRecord");
                }
            }
            for (ServiceData aPayload : payLoadParamList) {
                ServiceInputParam aPayloadParam = (ServiceInputParam) aPayload;
                StoreProcInputParamMetada paramMeta = (StoreProcInputParamMetada) ServiceMetadataUtil.getServiceInputParamByName(aPayloadParam.getName(), servMetaData);
                if (paramMeta == null) {
                    LOGGER.debug("The payload by name {}\t could not be found in ServiceInputMetadata.Continuing...", aPayloadParam.getName());
                    continue;
                }
                int sqlType = paramMeta.getSqlDataType();
                if (Types.OTHER == sqlType) {
                    callable.setObject(aPayloadParam.getName(), aPayloadParam.getValue());
                } else {
                    callable.setObject(aPayloadParam.getName(), aPayloadParam.getValue(), sqlType);
                    LOGGER.debug("Setting the value of the input param {}\t of SQL type {}\t with value:{}", aPayloadParam.getName(), sqlType, aPayloadParam.getValue());
                }
            }

            ServiceOutputMetadata genericOutParams = servMetaData.getOutputParamMetadata();
            if (genericOutParams != null) {
                for (ServiceParamMetadata anOutMeta : genericOutParams.getParamMetadataList()) {
                    registerOutParameter(anOutMeta, callable);
                }
            }
            LOGGER.debug("Callable Statement is " + callable);
            boolean results = callable.execute();
            return postExecute(callable, genericOutParams, results);
        } finally {
            RDBMSUtilities.cleanup(callable, null);
        }
    }

    /**
     * The metadata must be a StoreProcOutputParamMetada for the SQL type to be read.
     */
    protected void registerOutParameter(ServiceParamMetadata anOutMeta, CallableStatement callable)
            throws SQLException, DataAdapterException {
        LOGGER.debug("Registering out param by name {}", anOutMeta.getName());
        callable.registerOutParameter(anOutMeta.getName(), ((StoreProcOutputParamMetada) anOutMeta).getSqlDataType());
    }

    /**
     * Registers by name with the element's own SQL type.
     */
    protected void registerOutParameter(ServiceElementMetadata anOutMeta, CallableStatement callable)
            throws SQLException, DataAdapterException {
        LOGGER.debug("Registering out param by name {}", anOutMeta.getName());
        callable.registerOutParameter(anOutMeta.getName(), anOutMeta.getSqlDataType());
    }

    /**
     * Reads each output by name into the map first. Result sets are added only when execute
     * reported one, under their dataset ids.
     */
    public Map<String, Object> postExecute(CallableStatement callable, List<ServiceElementMetadata> genericOutParams, boolean results)
            throws SQLException, DataAdapterException {
        Map<String, Object> highLevelDataSet = new HashMap<>();
        if (genericOutParams != null) {
            for (ServiceElementMetadata anOutMeta : genericOutParams) {
                populateServiceOutput(highLevelDataSet, anOutMeta, callable);
            }
        }
        return results ? getServiceResultSet(highLevelDataSet, callable, results) : highLevelDataSet;
    }

    /**
     * Reads the output by name, so the call must have registered it by that name.
     */
    protected void populateServiceOutput(Map<String, Object> highLevelDataSet, ServiceElementMetadata anOutMeta, CallableStatement callable)
            throws SQLException {
        Object anOutPut = callable.getObject(anOutMeta.getName());
        highLevelDataSet.put(anOutMeta.getName(), anOutPut);
    }

    /**
     * Always goes through getServiceResultSet, which adds nothing when results is false.
     */
    protected ServiceOutput postExecute(CallableStatement callable, ServiceOutputMetadata genericOutParams, boolean results)
            throws SQLException, DataAdapterException {
        ServiceOutputList list = new ServiceOutputList();
        if (genericOutParams != null) {
            for (ServiceParamMetadata anOutMeta : genericOutParams.getParamMetadataList()) {
                populateServiceOutput(list, anOutMeta, callable);
            }
        }
        return getServiceResultSet(list, callable, results);
    }

    /**
     * Adds the output as a ServiceOutputParam named after its metadata.
     */
    protected void populateServiceOutput(ServiceOutput highLevelDataSet, ServiceParamMetadata anOutMeta, CallableStatement callable)
            throws SQLException {
        Object anOutPut = callable.getObject(anOutMeta.getName());
        highLevelDataSet.addParamRecordDataset(new ServiceOutputParam(anOutMeta.getName(), anOutPut));
    }

    /**
     * Schema-based dialects group tables by schema; others group them by catalog.
     */
    public String getGroupName(RDBMSTableMetadata table) {
        return isSchemaBased() ? table.getSchema() : table.getCatalog();
    }

    /**
     * Annotated tables are grouped by their schema name.
     */
    public String getGroupName(AnnotatedTable table) {
        return table.getSchemaName();
    }

    /**
     * Walks the input metadata rather than the payload, binding each parameter whose name is a
     * payload key, even one mapped to null. Outputs are registered by name and read by
     * postExecute. The payload must be non-null.
     */
    protected Map<String, Object> invokeServiceByName(Connection connection, AbstractServiceMetadata servMetaData, Map<String, Object> payload, Context context)
            throws DataAdapterException, SQLException {
        CallableStatement callable = null;
        try {
            String callableSql = buildServiceCallableStatement(servMetaData, payload, context);
            callable = connection.prepareCall(callableSql);
            for (ServiceElementMetadata elementMeta : servMetaData.getInputParams()) {
                if (payload.containsKey(elementMeta.getName())) {
                    int sqlType = elementMeta.getSqlDataType();
                    if (Types.OTHER == sqlType) {
                        callable.setObject(elementMeta.getName(), payload.get(elementMeta.getName()));
                    } else {
                        callable.setObject(elementMeta.getName(), payload.get(elementMeta.getName()), sqlType);
                        LOGGER.debug("Setting the value of the input param {}\t of SQL type {}\t with value:{}", elementMeta.getName(), sqlType, payload.get(elementMeta.getName()));
                    }
                }
            }

            List<ServiceElementMetadata> genericOutParams = servMetaData.getOutputParams();
            if (genericOutParams != null) {
                for (ServiceElementMetadata anOutMeta : genericOutParams) {
                    registerOutParameter(anOutMeta, callable);
                }
            }
            LOGGER.debug("Callable Statement is {}", callable);
            boolean results = callable.execute();
            return postExecute(callable, genericOutParams, results);
        } finally {
            RDBMSUtilities.cleanup(callable, null);
        }
    }

    /**
     * Binds present inputs by ordinal, registering INOUT ones as outputs too. It then registers
     * outputs the payload does not supply, executes, and stores each output under its name, or
     * RETURN_VALUE when it is unnamed. Result sets are merged into the same map.
     */
    protected Map<String, Object> invokeServiceByIndex(Connection connection, AbstractServiceMetadata servMetaData, Map<String, Object> payload, Context context)
            throws DataAdapterException, SQLException {
        CallableStatement callable = null;
        try {
            String callableSql = buildServiceCallableStatement(servMetaData, payload, context);
            callable = connection.prepareCall(callableSql);
            Map<String, Object> highLevelDataSet = new HashMap<>();
            for (ServiceElementMetadata elementMeta : servMetaData.getInputParams()) {
                if (payload.containsKey(elementMeta.getName())) {
                    int sqlType = elementMeta.getSqlDataType();
                    if (Types.OTHER == sqlType) {
                        callable.setObject(elementMeta.getOrdinalPosition(), payload.get(elementMeta.getName()));
                    } else {
                        if (elementMeta.getInoutType() == DatabaseMetaData.procedureColumnInOut) {
                            callable.registerOutParameter(elementMeta.getOrdinalPosition(), sqlType);
                        }
                        callable.setObject(elementMeta.getOrdinalPosition(), payload.get(elementMeta.getName()), sqlType);
                        LOGGER.debug("Setting the value of the input param {}\t of SQL type {}\t with value:{}", elementMeta.getName(), sqlType, payload.get(elementMeta.getName()));
                    }
                }
            }
            if (servMetaData.getOutputParams() != null) {
                for (ServiceElementMetadata anOutMeta : servMetaData.getOutputParams()) {
                    // A payload key equal to an output's name means that position is already
                    // bound, so registering it again is skipped.
                    if (!payload.containsKey(anOutMeta.getName())) {
                        callable.registerOutParameter(anOutMeta.getOrdinalPosition(), anOutMeta.getSqlDataType());
                        LOGGER.debug("Registering out param by name {}", anOutMeta.getName());
                    }
                }
            }

            LOGGER.debug("Callable Statement is {}", callable);
            boolean results = callable.execute();
            List<ServiceElementMetadata> genericOutParams = servMetaData.getOutputParams();
            if (genericOutParams != null) {
                for (ServiceElementMetadata anOutMeta : genericOutParams) {
                    Object anOutPut = callable.getObject(anOutMeta.getOrdinalPosition());
                    String name = anOutMeta.getName();
                    if ((name == null) || ("".equals(name))) {
                        name = RDBMSConstants.RETURN_VALUE;
                    }
                    highLevelDataSet.put(name, anOutPut);
                }
            }
            return results ? getServiceResultSet(highLevelDataSet, callable, results) : highLevelDataSet;
        } finally {
            RDBMSUtilities.cleanup(callable, null);
        }
    }

    /**
     * Map form of the placeholder count: payload keys that name an input, plus outputs missing
     * from the payload, minus one for a FunctionMetadata return. Example: payload {a, b} for
     * inputs a, b and outputs x, y give 2 + 2 = 4 placeholders.
     */
    public String buildServiceCallableStatement(AbstractServiceMetadata servMetaData, Map<String, Object> payload, Context context)
            throws DataAdapterException {
        int validInputParamCounter = 0;

        Set<String> inputParamsNames = new HashSet<>();
        populateParamsNames(servMetaData.getInputParams(), inputParamsNames);
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            if (inputParamsNames.contains(entry.getKey())) {
                validInputParamCounter++;
            }
        }

        int exclusiveOutPutParamCount = 0;
        if (servMetaData.getOutputParams() != null) {
            for (ServiceElementMetadata anOutMeta : servMetaData.getOutputParams()) {
                if (!payload.containsKey(anOutMeta.getName())) {
                    exclusiveOutPutParamCount++;
                }
            }
        }

        int wildCardParamCount = validInputParamCounter + exclusiveOutPutParamCount;

        StringBuilder insSql = new StringBuilder();

        if ((servMetaData instanceof FunctionMetadata)) {
            wildCardParamCount--;
            insSql.append("{? =call");
        } else {
            insSql.append("{call");
        }
        insSql.append(' ');
        String schema = servMetaData.getSchemaName();
        String prefix = schema != null ? schema : servMetaData.getCatalogName();
        if (prefix != null) {
            insSql.append(getEscapeName(prefix));
            insSql.append(".");
        }
        insSql.append(getEscapeName(servMetaData.getName()));

        insSql.append(" ( ");
        for (int i = 0; i < wildCardParamCount; i++) {
            insSql.append("?,");
        }

        if (insSql.lastIndexOf(",") == insSql.length() - 1) {
            insSql.deleteCharAt(insSql.length() - 1);
        }
        insSql.append(")}");
        LOGGER.debug("The callable statement with wild cards {}", insSql);
        return insSql.toString();
    }

    /**
     * Gathers the input names into the caller's set so payload keys can be checked in constant
     * time.
     */
    private void populateParamsNames(List<ServiceElementMetadata> paramsList, Set<String> inputParamsNames) {
        for (ServiceElementMetadata servParam : paramsList) {
            inputParamsNames.add(servParam.getName());
        }
    }

    /**
     * Orders by bare quoted column names with no qualifier. Example: [a desc, b] gives " order by
     * "a" desc,"b"".
     */
    protected String getOrderByClauseWithOnlyColumnNames(Criteria criteria, String tableName) {
        StringBuilder sb = new StringBuilder();
        if (criteria != null) {
            List<ColumnOrder> orderByFields = criteria.getOrderByFields();
            if ((orderByFields != null) && (orderByFields.size() > 0)) {
                sb.append(' ').append("order by").append(' ');
                for (ColumnOrder columnOrder : orderByFields) {
                    sb.append(getSqlFieldSignifier(columnOrder.getColumnName()));
                    if (!columnOrder.isAscending()) {
                        sb.append(" ").append("desc");
                    }
                    sb.append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Joins qualifier and field with a dot, each through getEscapeName. By default that leaves
     * them unquoted, such as orders.id.
     */
    public String getSqlFieldSignifierWithoutAlias(String fieldName, String tNameOrItsAlias)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getEscapeName(tNameOrItsAlias)).append('.').append(getEscapeName(fieldName));
        return sb.toString();
    }

    /**
     * Gives "tableOrAlias.col AS alias", where the alias comes from getColumnAlias and is also
     * passed through getEscapeName.
     */
    public String getSqlFieldSignifier(String fieldName, String tNameOrItsAlias, FieldsMapContext fieldsMapContext) {
        StringBuilder sb = new StringBuilder();
        sb.append(getSqlFieldSignifierWithoutAlias(fieldName, tNameOrItsAlias)).append(' ');
        sb.append("AS").append(' ').append(getEscapeName(getColumnAlias(tNameOrItsAlias, fieldName, fieldsMapContext)));
        return sb.toString();
    }

    /**
     * Renders every column of one table in the aliased select form, comma-separated with no
     * spaces.
     */
    protected String bindTableColumnNames(String tableName, List<ColumnMetadata> columnList, FieldsMapContext fieldsMapContext) {
        StringBuilder sb = new StringBuilder();
        for (int y = 0; y < columnList.size(); y++) {
            if (y > 0) {
                sb.append(',');
            }
            sb.append(getSqlFieldSignifier(columnList.get(y).getName(), tableName, fieldsMapContext));
        }
        return sb.toString();
    }

    /**
     * Only for the context's own entity, matched by entity name or alias name, is a column alias
     * looked up in the inverted alias map. Example: map {"custName" → "name"} turns column name
     * into "custName". Other tables, and unmapped columns, keep the column name.
     */
    public String getColumnAlias(String tableNameOrItsAlias, String columnName, FieldsMapContext fieldsMapContext) {
        if ((fieldsMapContext.getEntityName().equals(tableNameOrItsAlias)) || (fieldsMapContext.getEntityAliasName().equals(tableNameOrItsAlias))) {
            if (fieldsMapContext.getAliasColumnMap().inverse().containsKey(columnName)) {
                return fieldsMapContext.getAliasColumnMap().inverse().get(columnName);
            }
            return columnName;
        }
        return columnName;
    }

    /**
     * Reads the first column of the first row as a Blob. Incoming positions are zero-based and
     * inclusive and are shifted to the Blob's one-based positions. Both null means the whole blob,
     * reported with null positions. Example: length 100, start 0, end 9 reads bytes 1 to 10,
     * serves 10 and reports 0 to 9. Any failure is wrapped in DataAdapterException, and the blob
     * is freed in finally.
     */
    public BinaryData getBinaryData(BigInteger startPosition, BigInteger endPosition, ResultSet rs)
            throws SQLException, DataAdapterException {
        Blob blob = null;
        boolean isEmptyRange = false;
        BinaryData binaryData = new BinaryData(new ByteArrayInputStream(new byte[0]));
        try {
            if (rs.next()) {
                blob = rs.getBlob(rs.getMetaData().getColumnLabel(1));
            }
            if (blob != null) {
                if (startPosition == null) {
                    if (endPosition == null) {
                        isEmptyRange = true;
                        startPosition = BigInteger.ONE;
                    } else {
                        // A null start with an end value takes the last "end" bytes: length 100
                        // and end 10 give start 91 and end 100. max(ONE) turns a suffix longer
                        // than the blob into the whole blob, so length 5 and end 10 give start 1.
                        startPosition = BigInteger.valueOf(blob.length()).subtract(endPosition.subtract(BigInteger.ONE)).max(BigInteger.ONE);
                    }
                    endPosition = BigInteger.valueOf(blob.length());
                } else {
                    startPosition = startPosition.add(BigInteger.ONE);
                    endPosition = endPosition == null ? BigInteger.valueOf(blob.length()) : BigInteger.valueOf(Math.min(blob.length(), endPosition.add(BigInteger.ONE).longValue()));
                }
            }
            // No row, a null blob, a start past the end of the blob, or a start after the end all
            // give an empty result with zero totals.
            if ((blob == null) || (startPosition.longValue() > blob.length()) || (startPosition.longValue() > endPosition.longValue())) {
                binaryData = prepareBinaryData(binaryData, true, null, 0L, 0L, null, null, isEmptyRange);
            } else {
                binaryData = prepareBinaryData(binaryData, false, getStream(startPosition.longValue(), endPosition.longValue(), blob), blob.length(), endPosition.longValue() - startPosition.longValue() + 1L, startPosition.subtract(BigInteger.ONE), endPosition.subtract(BigInteger.ONE), isEmptyRange);
            }
        } catch (Exception e) {
            throw new DataAdapterException("Error while reading the binary", e);
        } finally {
            if (blob != null) {
                blob.free();
            }
        }
        return binaryData;
    }

    /**
     * Picks the expand strategy from the connection manager's context, builds its process from the
     * result set metadata and the expand tree, and fills the given list, which is then returned.
     */
    public EntityList fetchEntityData(ResultSet rs, AnnotatedTable entityMetadata, EntityList entityList, Map<String, EntityUniqueMap> rootUniqueMap, Criteria criteria, QueryFieldMapContext currentFieldMapContext, HierarchicalODataContainer odataContainer, AnnotatedJDBCConnectionManager cnnMng)
            throws DataAdapterException, SQLException {
        ResultSetProcess rsProcess = getStrategy(cnnMng.getContext()).getProcess();
        rsProcess.build(rs.getMetaData(), odataContainer);
        rsProcess.processAndFill(rs, entityList);
        return entityList;
    }

    /**
     * No max query exists by default; any dialect that supports one must override this.
     */
    public String buildMaxQuery(String tableName, String changeTrackingColumnName, String groupName) throws DataAdapterException
    {
        throw new DataAdapterException("Max Query not supported not supported for this database");
    }

    /**
     * INT goes through Integer.valueOf, which throws NumberFormatException for non-numeric text.
     * BOOLEAN gives true only for "true" in any case. Every other type returns the string
     * unchanged.
     */
    public Object getCustomQueryParamValue(ParamsType elementType, String value) {
        if (ParamsType.INT.equals(elementType)) {
            return Integer.valueOf(value);
        }
        if (ParamsType.BOOLEAN.equals(elementType)) {
            return Boolean.valueOf(value);
        }
        return value;
    }

    /**
     * Dialect-supplied expand strategy whose process turns a joined result set into entities.
     */
    protected abstract ExpandStrategy<? extends AbstractDataBaseDialect> getStrategy(Map<String, Object> context);

    /**
     * The stream is set only for non-empty results, so an empty result keeps the zero-length
     * stream it was created with. A whole-blob request reports null start and end positions.
     */
    protected BinaryData prepareBinaryData(BinaryData binaryData, boolean isEmpty, InputStream inputStream, long totalBytes, long bytesServed,
            BigInteger startPosition, BigInteger endPosition, boolean isEmptyRange) throws SQLException {
        if (!isEmpty) {
            binaryData.setInputStream(inputStream);
        }
        binaryData.setEmpty(isEmpty);
        binaryData.setTotalBytes(totalBytes);
        binaryData.setBytesServed(bytesServed);
        if (isEmptyRange) {
            binaryData.setStartPosition(null);
            binaryData.setEndPosition(null);
        } else {
            binaryData.setStartPosition(startPosition);
            binaryData.setEndPosition(endPosition);
        }

        return binaryData;
    }

    protected InputStream getStream(long startPosition, long endPosition, Blob blob) throws SQLException {
        // Copies the requested range into memory, limiting the length to the blob's size before
        // the int cast.
        byte[] bytes = blob.getBytes(startPosition, (int) Math.min(endPosition - startPosition + 1L, blob.length()));
        InputStream binaryStream = new ByteArrayInputStream(bytes);
        return binaryStream;
    }

    /**
     * No timestamp assignment by default. A dialect may return text, placed right after the set
     * list, such as an assignment to the last-modified column.
     */
    protected String buildTimeStampUpdateQuery(AnnotatedTable annotatedTable, int updateValuesSize) {
        return "";
    }

    private long getBatchSize(Context context, BatchContext batchContext, boolean isBatchMode)
            throws DataAdapterException {
        long batchSize = ((BufferBatchContext) batchContext).getBufferSize();
        // With size 0 the method returns -1, meaning no LIMIT, whenever getSkipString gives a
        // non-null string, including the empty one. Only a null batch pointer lets 0 through.
        // getSkipString also throws here on a non-numeric pointer.
        if ((batchSize == 0L) && (getSkipString(context, isBatchMode) != null))
        {
            return -1L;
        }
        return batchSize;
    }

    private long getPageSize(Context context, BatchContext batchContext, boolean isBatchMode)
            throws DataAdapterException {
        // Same rule for page size: 0 becomes -1 (no LIMIT) unless the batch pointer is null, and a
        // non-numeric pointer throws RDBMSReadException.
        long pageSize = ((PaginationBatchContext) batchContext).getPageSize();
        if ((pageSize == 0L) && (getSkipString(context, isBatchMode) != null))
        {
            return -1L;
        }
        return pageSize;
    }
}
