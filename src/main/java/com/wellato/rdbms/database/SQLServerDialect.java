/*
 * Generates SQL Server statements for a generic RDBMS adapter. Paged reads under a
 * PaginationBatchContext become a row_number() subquery that is filtered on a RowNum range, with
 * table prefixes stripped from the outer column list. Other non-expand reads add OFFSET ... ROWS
 * and FETCH NEXT ... ROWS ONLY, or fall through to the superclass. Expand queries hand the query
 * head to a left-outer-join strategy before the shared where, group, order, skip and top steps.
 * Identifiers are quoted in square brackets, and both function invocations delegate to
 * invokeServiceByName.
 */
package com.wellato.rdbms.database;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.PaginationBatchContext;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.adapter.RDBMSDataAdapterEngine;
import com.wellato.rdbms.adapter.exception.RDBMSReadException;
import com.wellato.rdbms.batching.BatchUtil;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.expand.ExpandStrategy;
import com.wellato.rdbms.expand.HierarchicalODataContainer;
import com.wellato.rdbms.expand.SQLServerLOJExpandStrategy;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.FieldsMapContext;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.util.ExpandUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SQLServerDialect extends AbstractDataBaseDialect {

	/**
	 * Each entry pairs a catalog, here null, with a schema name. Arrays.asList gives a fixed-size
	 * list, so the getter returns a new ArrayList that callers can change without touching this
	 * constant; the inner arrays are still shared.
	 */
	private static final List<String[]> IGNORED_CATALOGS_AND_SCHEMAS = Arrays.asList(new String[][] { new String[] { null, "db_accessadmin" }, new String[] { null, "db_backupoperator" }, new String[] { null, "db_datareader" }, new String[] { null, "db_datawriter" }, new String[] { null, "db_ddladmin" }, new String[] { null, "db_denydatareader" }, new String[] { null, "db_denydatawriter" }, new String[] { null, "db_owner" }, new String[] { null, "db_securityadmin" }, new String[] { null, "INFORMATION_SCHEMA" }, new String[] { null, "sys" } });

	/**
	 * RowNum names the computed row_number() column that the outer WHERE filters on and the outer
	 * ORDER BY sorts by.
	 */
	private static final String ROWNUM_ALIAS = "RowNum";
	/**
	 * Derived-table alias for the numbered subquery, which SQL Server requires on a subquery in
	 * FROM.
	 */
	private static final String ROW_CONSTRAINED_RESULT_ALIAS = "RowConstrainedResult";

	private static final String SQL_AS = "as";
	private static final String SQL_OVER = "over";
	private static final String SQL_ROW_NUMBER_FUNCTION = "row_number()";
	/** The order inside OVER for rows with no ordering and no primary key: none in particular. */
	private static final String SQL_ORDER_BY_NOTHING = " order by (select null)";

	/**
	 * Together with SQL_CASTAS this wraps a column as "cast( <column> as bigint)".
	 */
	private static final String SQL_CAST = "cast( ";
	private static final String SQL_CASTAS = " as bigint)";

	/**
	 * These pieces form " OFFSET n ROWS" and " FETCH NEXT m ROWS ONLY" in getSkipClause and
	 * getTopClause.
	 */
	private static final String TOP_CLAUSE_FETCH_NEXT = "FETCH NEXT";
	private static final String SKIP_CLAUSE = "OFFSET";
	private static final String SKIP_CLAUSE_ROWS = "ROWS";
	private static final String TOP_CLAUSE_ROWS_ONLY = "ROWS ONLY";

	/**
	 * Under a pagination context with a positive offset or limit, the result has this shape:
	 * select <cols> from ( select row_number() over ( <order> ) as RowNum, * from [g].[t] <where>
	 * <group> ) as RowConstrainedResult where <range> order by RowNum. For example, offset 20 and
	 * limit 10 yield "RowNum > 20 and  RowNum <=30", which is rows 21 to 30. Any other case is
	 * built by the superclass.
	 */
	@Override
	public String buildSelectStatement(String groupName, String tableName, Criteria criteria, Context context, String allTheColumnsOfThisTable, List<FieldMetadata> fieldMetadataList, FieldsMapContext fieldsMapContext) throws DataAdapterException {

		final BatchContext batchContext = context.getBatchContext();

		if (batchContext != null && batchContext instanceof PaginationBatchContext) {

			// The outer select reads from the RowConstrainedResult derived table, so "[table]."
			// qualifiers are removed; a table-qualified name would not resolve there.
			String allColumns = allTheColumnsOfThisTable.replace("[" + tableName + "].", "");

			final PaginationBatchContext paginationBatchContext = (PaginationBatchContext) batchContext;
			final long offset = paginationBatchContext.getBatchPointerLong();
			final long limit = paginationBatchContext.getPageSize();

			// Offset 0 with limit 0 means no paging, and control falls to the superclass call at
			// the end.
			if (offset > 0 || limit > 0) {

				// Page via a row_number() subquery filtered on the row number range
				StringBuilder selSql = new StringBuilder();
				selSql.append("select");
				selSql.append(' ');

				List<String> selectFields = null;

				// With null criteria, or no valid select fields, the outer select lists every
				// column.
				if (criteria != null)
					selectFields = validateFields(criteria.getSelectFields(), fieldMetadataList, tableName);

				if (selectFields != null && selectFields.size() != 0) {

					List<FieldMetadata> selectFieldsMetadata = getSelectFieldsMetadata(fieldMetadataList, selectFields);
					String selectedFields = new RDBMSDataAdapterEngine().getFieldListFromMetadata(selectFieldsMetadata, tableName, this, fieldsMapContext);
					selSql.append(selectedFields.replace("[" + tableName + "].", ""));
				} else {
					selSql.append(allColumns);
				}

				selSql.append(' ');
				selSql.append("from");
				selSql.append(" ( ");
				selSql.append("select");
				selSql.append(' ');
				selSql.append(SQL_ROW_NUMBER_FUNCTION);
				selSql.append(' ');
				selSql.append(SQL_OVER);
				selSql.append(" ( ");

				// row_number() requires an ORDER BY inside OVER. When the criteria give no
				// ordering, the primary key columns are used instead. A table with no primary key
				// is numbered by (select null), in no particular order.
				String orderByClause = getOrderByClauseWithOnlyColumnNames(criteria, tableName);
				// Fallback order: first the criteria ordering, then the primary key columns, then
				// " order by (select null)" when the table has no key.
				if (StringUtils.isEmpty(orderByClause)) {
					orderByClause = StringUtils.defaultIfEmpty(getOrderByClauseWithOnlyPrimaryKeyColumnNames(fieldMetadataList), SQL_ORDER_BY_NOTHING);
				}
				selSql.append(orderByClause);
				selSql.append(" ) ");
				selSql.append(SQL_AS);
				selSql.append(' ');
				selSql.append(ROWNUM_ALIAS);
				selSql.append(", ");
				selSql.append("*");
				selSql.append(' ');
				selSql.append("from");
				selSql.append(' ');
				selSql.append(getSqlTableSignifier(groupName, tableName));
				selSql.append(getWhereClause(criteria));
				selSql.append(getGroupByClause(criteria, false, fieldsMapContext));
				selSql.append(" ) ");
				selSql.append(SQL_AS);
				selSql.append(' ');
				selSql.append(ROW_CONSTRAINED_RESULT_ALIAS);
				selSql.append(' ');
				selSql.append("where");
				// Only offset gives "RowNum > offset"; only limit gives "RowNum <=limit"; both are
				// joined by "and".
				if (offset > 0) {
					selSql.append(' ');
					selSql.append(ROWNUM_ALIAS);
					selSql.append(' ');
					selSql.append(">");
					selSql.append(' ');
					selSql.append(offset);
				}
				if (limit > 0) {
					selSql.append(' ');
					if (offset > 0) {
						selSql.append("and");
						selSql.append(' ');
					}
					selSql.append(' ');
					selSql.append(ROWNUM_ALIAS);
					selSql.append(' ');
					selSql.append("<=");
					// The upper bound is an absolute row number, offset plus limit. A negative
					// offset counts as 0 here, so offset -5 with limit 10 gives only "RowNum
					// <=10", since the lower bound was skipped above.
					selSql.append(Math.max(offset, 0) + limit);
				}
				// Without this outer ORDER BY, SQL Server does not guarantee that the page comes
				// back in row-number order.
				selSql.append(' ');
				selSql.append("order by");
				selSql.append(' ');
				selSql.append(ROWNUM_ALIAS);
				return selSql.toString();
			}
		}
		return super.buildSelectStatement(groupName, tableName, criteria, context, allTheColumnsOfThisTable, fieldMetadataList, fieldsMapContext);
	}

	@Override
	public String buildInsertStatement(Entity entity, AnnotatedTable table, boolean forAllFields) throws DataAdapterException {
		// An empty entity would otherwise give an empty column list. When the key is generated,
		// "default values" lets the table fill every column.
		if (entity.getFieldNames().isEmpty() && table.hasAutogeneratedPrimaryKey()) {
			return buildInsertStatementForEmptyEntity(table);
		}
		return super.buildInsertStatement(entity, table, forAllFields);
	}

	/**
	 * Yields "insert into  [g].[t] default values", or "[t]" when no group is set.
	 */
	private String buildInsertStatementForEmptyEntity(AnnotatedTable table) {
		StringBuilder insSql = new StringBuilder();
		insSql.append("insert into ");
		insSql.append(' ');
		insSql.append(getSqlTableSignifier(table));
		insSql.append(' ');
		insSql.append("default");
		insSql.append(' ');
		insSql.append("values");

		return insSql.toString();
	}

	@Override
	public String getCurrentTimestampSelectString() {
		return "select current_timestamp";
	}

	@Override
	public List<String[]> getIgnoredCatalogsAndSchemas() {
		return new ArrayList<String[]>(IGNORED_CATALOGS_AND_SCHEMAS);
	}

	/**
	 * Returns " OFFSET n ROWS" when the skip string is not blank and "" otherwise. SQL Server
	 * accepts OFFSET only after an ORDER BY.
	 */
	@Override
	protected String getSkipClause(Context context, boolean isBatchMode) throws DataAdapterException {

		StringBuilder sbSkipClause = new StringBuilder();
		String skipCount = getSkipString(context, isBatchMode);
		if (StringUtils.isNotBlank(skipCount)) {
			sbSkipClause.append(' ').append(SKIP_CLAUSE).append(' ').append(skipCount).append(' ').append(SKIP_CLAUSE_ROWS);
		}
		return sbSkipClause.toString();
	}

	@Override
	public String getSqlFieldSignifier(String fieldName) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(fieldName);
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns "[group].[table]", or "[table]" when the group name is blank.
	 */
	@Override
	public String getSqlTableSignifier(String groupName, String tableName) {
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotBlank(groupName)) {
			sb.append('[');
			sb.append(groupName);
			sb.append(']');
			sb.append('.');
		}
		sb.append('[');
		sb.append(tableName);
		sb.append(']');
		return sb.toString();
	}

	@Override
	protected String getTopClause(Context context, boolean isBatchMode) throws DataAdapterException {

		StringBuilder sbTopClause = new StringBuilder();
		// A top count of 0 or less adds nothing.
		long topCount = getTopString(context, isBatchMode);
		if (topCount > 0) {
			// FETCH NEXT requires a preceding OFFSET clause
			if (StringUtils.isBlank(getSkipString(context, isBatchMode))) {
				// With top 10 and no skip, the result is " OFFSET 0 ROWS FETCH NEXT 10 ROWS ONLY".
				// With skip 5, getSkipClause has already written " OFFSET 5 ROWS", and this adds
				// only " FETCH NEXT 10 ROWS ONLY".
				sbTopClause.append(' ').append(SKIP_CLAUSE).append(' ').append("0").append(' ').append(SKIP_CLAUSE_ROWS);
			}
			sbTopClause.append(' ').append(TOP_CLAUSE_FETCH_NEXT).append(' ').append(topCount).append(' ').append(TOP_CLAUSE_ROWS_ONLY);
		}
		return sbTopClause.toString();
	}

	@Override
	public boolean supportsCurrentTimestampSelection() {
		return true;
	}

	@Override
	public String getEscapeName(String name) {
		// A null name passes through unquoted.
		if (name == null) {
			return null;
		} else {
			return '[' + name + ']';
		}
	}

	@Override
	public ServiceOutput invokeFunction(Connection connection, ServiceMetadata servMetaData, ServiceData payload, Context context) throws DataAdapterException, SQLException {
		// Both overloads run the function the same way as a named service call; they differ only
		// in the metadata and payload types.
		return invokeServiceByName(connection, servMetaData, payload, context);
	}

	@Override
	public Map<String, Object> invokeFunction(Connection connection, AbstractServiceMetadata servMetaData, Map<String, Object> payload, Context context) throws DataAdapterException, SQLException {
		return invokeServiceByName(connection, servMetaData, payload, context);
	}

	@Override
	public MetaDataTweaker getMetaDataTweaker() {
		// A new tweaker is created on every call.
		return new SqlServerMetaDataTweaker();
	}

	@Override
	public boolean isSchemaBased() {
		return true;
	}

	/**
	 * criteria is dereferenced at once, so it must be non-null. A pagination request with no
	 * expand children goes to the row-number subquery builder. Every other request is built as a
	 * flat select in this order: head, where, group by, order by, then OFFSET and FETCH NEXT.
	 */
	@Override
	public String buildSelectStatement(String groupName, AnnotatedTable annotatedTable, Criteria criteria, Context context, String allTheColumnsOfThisTable, QueryFieldMapContext fieldsMapContext, HierarchicalODataContainer odataContainer, AnnotatedJDBCConnectionManager cnnMng) throws DataAdapterException {

		if (criteria.getExpandTree().getChildren().isEmpty() && context.getBatchContext() != null && context.getBatchContext() instanceof PaginationBatchContext) {
			// Strips "[table]." from the full column list for the outer select over the derived
			// table.
			String allColumns = allTheColumnsOfThisTable.replace("[" + annotatedTable.getTableName() + "].", "");
			final PaginationBatchContext paginationBatchContext = (PaginationBatchContext) context.getBatchContext();
			final String batchPointer = paginationBatchContext.getBatchPointer();
			final long offset = paginationBatchContext.getBatchPointerLong();
			final long limit = paginationBatchContext.getPageSize();
			// A negative value, or a $skip that is no number, is rejected here, as the top/skip
			// builder has no branch for it.
			if (offset < 0 || limit < 0) {
				throw new RDBMSReadException("Incorrect format for $top or $skip argument");
			} else {
				return buildSelectStatementForTopSkipWithoutExpand(groupName, annotatedTable, criteria, allColumns, batchPointer, offset, limit, fieldsMapContext);
			}
		}

		final boolean expandClauseExists = ExpandUtil.isExpandClauseExists(criteria);
		StringBuilder selSql = new StringBuilder();

		selSql.append("select");
		selSql.append(' ');
		if (expandClauseExists) {
			// The expand strategy receives selSql and the container and writes the rest of the
			// query head. The plain column list and FROM below are built only when there is no
			// expand clause.
			getStrategy(cnnMng.getContext()).fillQuery(selSql, odataContainer, context);
		} else {
			List<String> selectFields = validateFields(criteria.getSelectFields(), annotatedTable);
			if (selectFields != null && selectFields.size() != 0) {
				List<ColumnMetadata> selectFieldsMetadata = getSelectFieldsMetadata(annotatedTable, selectFields);
				String selectedFields = new AnnotatedRDBMSEngine().getFieldListFromMetadata(selectFieldsMetadata, annotatedTable.getName(), this, fieldsMapContext);
				selSql.append(selectedFields);
			} else {
				selSql.append(allTheColumnsOfThisTable);
			}
			selSql.append(' ');
			selSql.append("from");
			selSql.append(' ');
			selSql.append(getSqlTableSignifier(groupName, annotatedTable.getTableName()));
		}
		selSql.append(getWhereClauseForExpand(criteria, fieldsMapContext, expandClauseExists));
		// Both validateFields calls are made only for their checks; their return values are
		// unused.
		validateFields(criteria.getGroupByFields(), annotatedTable);
		selSql.append(getGroupByClause(criteria, expandClauseExists, fieldsMapContext));
		validateFields(getFieldsFromOrderClause(criteria), annotatedTable);
		String orderByClause = getOrderByClause(criteria, expandClauseExists, fieldsMapContext);
		// A paged expand query with no requested order is sorted by primary key, so OFFSET has an
		// ORDER BY to follow. A table without a key still gets an empty clause.
		if (context.getBatchContext() != null && context.getBatchContext() instanceof PaginationBatchContext && StringUtils.isEmpty(orderByClause)) {
			orderByClause = getOrderByClauseWithPrimaryKey(fieldsMapContext, expandClauseExists);
		}

		selSql.append(orderByClause);

		// The same batch-mode flag is passed to both the skip and the top builder, so they agree
		// on where their counts come from.
		boolean isBatchMode = BatchUtil.isBatchMode(annotatedTable.getLastModifiedColumn(), context.getBatchContext(), isBatchingSupported());
		// The skip must be appended before the top, because FETCH NEXT is valid only after OFFSET.
		selSql.append(getSkipClause(context, isBatchMode));
		selSql.append(getTopClause(context, isBatchMode));
		return selSql.toString();
	}

	/**
	 * Builds the same row_number() subquery as the first buildSelectStatement, but from
	 * AnnotatedTable metadata. Its WHERE range also depends on the batch pointer when the limit is
	 * 0.
	 */
	private String buildSelectStatementForTopSkipWithoutExpand(String groupName, AnnotatedTable annotatedTable, Criteria criteria, String allColumns, String batchPointer, long offset, long limit, FieldsMapContext fieldsMapContext) throws DataAdapterException {

		StringBuilder selSql = new StringBuilder();
		selSql.append("select");
		selSql.append(' ');

		List<String> selectFields = null;
		if (criteria != null)
			selectFields = validateFields(criteria.getSelectFields(), annotatedTable);
		if (selectFields != null && selectFields.size() != 0) {
			List<ColumnMetadata> selectFieldsMetadata = getSelectFieldsMetadata(annotatedTable, selectFields);
			String selectedFields = new AnnotatedRDBMSEngine().getFieldListFromMetadata(selectFieldsMetadata, annotatedTable.getName(), this, fieldsMapContext);
			// Column names are unqualified so they resolve against the RowConstrainedResult
			// derived table.
			selSql.append(selectedFields.replace("[" + annotatedTable.getTableName() + "].", ""));

		} else {
			selSql.append(allColumns);
		}

		selSql.append(' ');
		selSql.append("from");
		selSql.append(" ( ");
		selSql.append("select");
		selSql.append(' ');
		selSql.append(SQL_ROW_NUMBER_FUNCTION);
		selSql.append(' ');
		selSql.append(SQL_OVER);
		selSql.append(" ( ");

		// The numbering order is the criteria order, else the primary key, else (select null).
		String orderByClause = getOrderByClauseWithOnlyColumnNames(criteria, annotatedTable.getTableName());
		if (StringUtils.isEmpty(orderByClause)) {
			orderByClause = StringUtils.defaultIfEmpty(getOrderByClauseWithOnlyPrimaryKeyColumnNames(annotatedTable), SQL_ORDER_BY_NOTHING);
		}
		selSql.append(orderByClause);
		selSql.append(" ) ");
		selSql.append(SQL_AS);
		selSql.append(' ');
		selSql.append(ROWNUM_ALIAS);
		selSql.append(", ");
		selSql.append("*");
		selSql.append(' ');
		selSql.append("from");
		selSql.append(' ');
		selSql.append(getSqlTableSignifier(groupName, annotatedTable.getTableName()));
		selSql.append(getWhereClause(criteria));
		String groupByClause = getGroupByClause(criteria, false, fieldsMapContext);
		selSql.append(groupByClause);
		selSql.append(" ) ");
		selSql.append(SQL_AS);
		selSql.append(' ');
		selSql.append(ROW_CONSTRAINED_RESULT_ALIAS);
		selSql.append(' ');
		selSql.append("where");
		// With a positive limit both bounds are written. Offset 0 with limit 25 gives "RowNum > 0
		// and  RowNum <=25".
		if (offset >= 0 && limit > 0) {
			selSql.append(' ');
			selSql.append(ROWNUM_ALIAS);
			selSql.append(' ');
			selSql.append(">");
			selSql.append(' ');
			selSql.append(offset);
			selSql.append(' ');
			selSql.append("and");
			selSql.append(' ');
			selSql.append(' ');
			selSql.append(ROWNUM_ALIAS);
			selSql.append(' ');
			selSql.append("<=");
			selSql.append(Math.max(offset, 0) + limit);
		} else if (offset >= 0 && limit == 0) {
			// With limit 0, a positive offset or a present batch pointer gives only a lower bound,
			// for example offset 40 selects row 41 onward. Otherwise the result is "RowNum <=0",
			// which no row matches because row_number() starts at 1.
			if (offset > 0 || batchPointer != null) {
				selSql.append(' ');
				selSql.append(ROWNUM_ALIAS);
				selSql.append(' ');
				selSql.append(">");
				selSql.append(' ');
				selSql.append(offset);
			} else {
				selSql.append(' ');
				selSql.append(ROWNUM_ALIAS);
				selSql.append(' ');
				selSql.append("<=");
				selSql.append(Math.max(offset, 0) + limit);
			}
		}

		selSql.append(' ');
		selSql.append("order by");
		selSql.append(' ');
		selSql.append(ROWNUM_ALIAS);
		return selSql.toString();
	}

	/**
	 * Keeps the table's column order, not the order of selectFields. Names that match no column
	 * are dropped, and a name repeated in selectFields is added only once.
	 */
	private List<ColumnMetadata> getSelectFieldsMetadata(AnnotatedTable annotatedTable, List<String> selectFields) {
		List<ColumnMetadata> selectFieldsMetadata = new ArrayList<ColumnMetadata>();
		for (ColumnMetadata column : annotatedTable.getColumnMetadata()) {
			if (selectFields.contains(column.getName())) {
				selectFieldsMetadata.add(column);
			}
		}
		return selectFieldsMetadata;
	}

	/**
	 * Works the same way for FieldMetadata: the list order is kept and unknown names are ignored.
	 */
	private List<FieldMetadata> getSelectFieldsMetadata(List<FieldMetadata> fieldMetadataList, List<String> selectFields) {
		List<FieldMetadata> selectFieldsMetadata = new ArrayList<FieldMetadata>();

		for (FieldMetadata fieldMeta : fieldMetadataList) {
			if (selectFields.contains(fieldMeta.getName())) {
				selectFieldsMetadata.add(fieldMeta);
			}
		}
		return selectFieldsMetadata;
	}

	/**
	 * Returns " order by [a],[b]" for key columns a and b, or "" when the table has no key. On "",
	 * callers fall back to SQL_ORDER_BY_NOTHING.
	 */
	protected String getOrderByClauseWithOnlyPrimaryKeyColumnNames(AnnotatedTable annotatedTable) {
		StringBuilder sb = new StringBuilder();
		List<ColumnMetadata> primaryKeyFields = annotatedTable.getPrimaryKeyColumnMetadata();
		if (primaryKeyFields != null && primaryKeyFields.size() > 0) {
			sb.append(' ');
			sb.append("order by");
			sb.append(' ');
			for (ColumnMetadata columnMetadata : primaryKeyFields) {
				sb.append(getSqlFieldSignifier(columnMetadata.getName()));
				sb.append(",");
			}
			// Removes the trailing comma left by the loop.
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	protected String getOrderByClauseWithOnlyPrimaryKeyColumnNames(List<FieldMetadata> fieldMetadataList) {
		StringBuilder sb = new StringBuilder();

		// i counts key fields. The first key writes the " order by " header, and any later key
		// only appends, so keys id and code give " order by [id],[code]".
		int i = 0;
		for (FieldMetadata fieldMetadata : fieldMetadataList) {
			if (fieldMetadata.isPrimaryKey()) {
				if (i == 0) {
					sb.append(' ');
					sb.append("order by");
					sb.append(' ');
				}
				sb.append(getSqlFieldSignifier(fieldMetadata.getName()));
				sb.append(",");
				i++;
			}
		}
		// With no key fields the builder is still empty, so nothing is deleted.
		if (i > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	@Override
	public String getSqlFieldSignifier(String fieldName, String tableNameOrItsAlias, int columnType, String columnTypeName, FieldsMapContext fieldsMapContext) {
		StringBuilder sb = new StringBuilder();
		// The cast is applied only when the JDBC type is INTEGER or BIGINT and the type name
		// equals "timestamp" exactly (case-sensitive). All other columns go to the ordinary
		// three-argument signifier.
		if (!(columnType == Types.INTEGER || columnType == Types.BIGINT) || !"timestamp".equals(columnTypeName)) {
			sb.append(getSqlFieldSignifier(fieldName, tableNameOrItsAlias, fieldsMapContext));
		} else {
			// Numeric columns of type name "timestamp" are selected cast to bigint
			sb.append(SQL_CAST);
			// Produces "cast( <unaliased column> as bigint) as [<alias>]". The alias is added
			// again because a cast expression has no column name of its own.
			sb.append(getSqlFieldSignifierWithoutAlias(fieldName, tableNameOrItsAlias));
			sb.append(SQL_CASTAS);
			sb.append(' ');
			sb.append(SQL_AS);
			sb.append(' ');
			sb.append(getEscapeName(getColumnAlias(tableNameOrItsAlias, fieldName, fieldsMapContext)));
		}
		return sb.toString();
	}

	@Override
	protected ExpandStrategy<SQLServerDialect> getStrategy(Map<String, Object> connCtxt) {
		// A new left-outer-join strategy is created on every call; connCtxt is not read.
		return new SQLServerLOJExpandStrategy(this);
	}

	@Override
	public String getSqlTableSignifierWithAlias(QueryFieldMapContext aliasBean) {
		final StringBuilder sb = new StringBuilder();

		final AnnotatedTable table = aliasBean.getEntityMetadata();
		// Gives "[schema].[name] AS [alias]", or "[name] AS [alias]" when the schema is blank.
		sb.append(getSqlTableSignifier(table.getSchemaName(), table.getName()));

		sb.append(' ');
		sb.append("AS");
		sb.append(' ');
		sb.append('[').append(aliasBean.getEntityAliasName()).append(']');

		return sb.toString();
	}

	private String getOrderByClauseWithPrimaryKey(QueryFieldMapContext aliasBean, boolean expandClauseExists) {
		StringBuilder sb = new StringBuilder();
		List<ColumnMetadata> primaryKeyFields = aliasBean.getEntityMetadata().getPrimaryKeyColumnMetadata();
		// Under an expand, columns are qualified by the entity alias used in the joined FROM;
		// otherwise they are qualified by the entity name.
		String tableOrItsAliasName = expandClauseExists ? aliasBean.getEntityAliasName() : aliasBean.getEntityName();
		if (primaryKeyFields != null && primaryKeyFields.size() > 0) {
			sb.append(' ');
			sb.append("order by");
			sb.append(' ');
			for (ColumnMetadata columnMetadata : primaryKeyFields) {
				sb.append(getSqlFieldSignifierWithoutAlias(columnMetadata.getName(), tableOrItsAliasName));
				sb.append(",");
			}
			// Removes the trailing comma. When there is no primary key, the result stays "" and no
			// ORDER BY is added.
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
}
