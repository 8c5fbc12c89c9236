/*
 * Runs catalog exploration, metadata lookup, CRUD, binary column access and stored procedure or
 * function calls against a relational database over JDBC, building annotated model objects such as
 * groups, tables, views and column metadata. Each public method gets the SQL dialect from the
 * connection in hand; the dialect builds the SQL text, and this class binds the parameters, runs
 * the statement and maps errors to RDBMS exceptions. Connection ownership differs by method. The
 * explore and detail methods close the connection they use. Delete, download and service calls
 * commit, roll back and close through the ConnectionHandler found in the context. Insert and
 * update only close their statement, so the caller controls the transaction.
 */
package com.wellato.rdbms.adapter;

import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.adapter.exception.RDBMSCreateException;
import com.wellato.rdbms.adapter.exception.RDBMSDeleteException;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.adapter.exception.RDBMSReadException;
import com.wellato.rdbms.adapter.exception.RDBMSServiceException;
import com.wellato.rdbms.adapter.exception.RDBMSUpdateException;
import com.wellato.rdbms.batching.BatchInfo;
import com.wellato.rdbms.batching.BatchUtil;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.connection.ConnectionManager;
import com.wellato.rdbms.database.AbstractDataBaseDialect;
import com.wellato.rdbms.database.DataBaseDialect;
import com.wellato.rdbms.expand.HierarchicalODataContainer;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.AnnotatedView;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.FunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSAnnotatedGroup;
import com.wellato.rdbms.metadata.model.StoredProcMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.model.ConnectionHandler;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.model.RDBMSUpdateValue;
import com.wellato.rdbms.util.EntityUniqueMap;
import com.wellato.rdbms.util.EventNotifyUtils;
import com.wellato.rdbms.util.ExpandUtil;
import com.wellato.rdbms.util.RDBMSConstants;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.io.InputStream;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The overridden hooks at the bottom turn raw names and column objects into RDBMSAnnotatedGroup,
 * AnnotatedTable, AnnotatedView and ColumnMetadata instances, so the inherited traversal code
 * produces the annotated model.
 */
public class AnnotatedRDBMSEngine extends RDBMSDataAdapterEngine {

	private static final Logger LOGGER = LogManager.getLogger(AnnotatedRDBMSEngine.class);

	/**
	 * Appends the top-level groups to metadataList: schemas when the dialect is schema based,
	 * otherwise catalogs. The connection is closed in finally on every path, so the caller must
	 * not use it afterwards.
	 */
	public void exploreRoot(Connection connection, Context context, Criteria criteria,
			List<RDBMSAnnotatedGroup> metadataList) throws DataAdapterException {
		try {
			boolean isSchemaBased = getDialect(connection).isSchemaBased();
			if (isSchemaBased) {
				dbSelectSchemas(connection, null, null, context, null, metadataList);
			} else {
				dbSelectCatalogs(connection, context, criteria, metadataList);
			}
		} catch (SQLException ex) {
			throw new RDBMSException("Fetching RDBMS Groups Failed:" + ex.getMessage(), ex);
		} finally {
			ConnectionManager.closeConnection(connection);
		}
	}

	/**
	 * The group name is passed as the schema or catalog filter, depending on the dialect. Only
	 * objects of JDBC type "TABLE" are requested, and the passed connection is always closed.
	 */
	public void exploreGroupForTables(Connection connection, Context context, Criteria criteria,
			List<AnnotatedTable> metadataList, RDBMSAnnotatedGroup aGroup) throws DataAdapterException {

		String[] artifactTypes = { "TABLE" };
		try {
			boolean isSchemaBased = getDialect(connection).isSchemaBased();
			dbSelectTables(connection, context, criteria, metadataList, aGroup.getName(), isSchemaBased, artifactTypes);
		} catch (SQLException e) {
			throw new RDBMSException("Fetching Tables for  Group " + aGroup.getName() + "Failed:" + e.getMessage(), e);
		} finally {
			ConnectionManager.closeConnection(connection);
		}
	}

	/**
	 * Same flow as table exploration, but it asks only for "VIEW" objects and fills a list of
	 * AnnotatedView.
	 */
	public void exploreGroupForViews(Connection connection, Context context, Criteria criteria,
			List<AnnotatedView> metadataList, RDBMSAnnotatedGroup aGroup) throws DataAdapterException {

		String[] artifactTypes = { "VIEW" };
		try {
			boolean isSchemaBased = getDialect(connection).isSchemaBased();
			dbSelectTables(connection, context, criteria, metadataList, aGroup.getName(), isSchemaBased, artifactTypes);
		} catch (SQLException e) {
			throw new RDBMSException("Fetching Views for the  Group " + aGroup.getName() + "Failed:" + e.getMessage(),
					e);
		} finally {
			ConnectionManager.closeConnection(connection);
		}
	}

	/**
	 * Opens its own connection from the manager and closes it in finally. The columns are read
	 * through the dialect's metadata tweaker, using the table's schema name and table name.
	 */
	public void fetchTableDetails(AnnotatedJDBCConnectionManager connectionInfo, AnnotatedTable table,
			List<ColumnMetadata> columnDetailList) throws DataAdapterException {
		Connection connection = null;
		try {
			connection = connectionInfo.getConnection();
			DataBaseDialect dialect = getDialect(connection);
			DatabaseMetaData dbmd = connection.getMetaData();
			boolean isSchemaBased = dialect.isSchemaBased();
			dialect.getMetaDataTweaker().populateTableColumns(dbmd, columnDetailList, table.getSchemaName(),
					table.getName(), null, isSchemaBased, true);
		} catch (SQLException e) {
			throw new RDBMSException("Fetching Column Details for the Table " + table.getName(), e);
		} finally {
			ConnectionManager.closeConnection(connection);
		}

	}

	/**
	 * Fills tableRelations from the JDBC metadata through the dialect's tweaker. The connection
	 * comes from the manager and is released in finally even when the lookup fails.
	 */
	public void fetchTableRelations(AnnotatedJDBCConnectionManager connectionInfo, AnnotatedTable table,
			List<TableRelationships> tableRelations) throws DataAdapterException {
		Connection connection = null;
		try {
			connection = connectionInfo.getConnection();
			DataBaseDialect dialect = getDialect(connection);
			DatabaseMetaData dbmd = connection.getMetaData();
			boolean isSchemaBased = dialect.isSchemaBased();
			dialect.getMetaDataTweaker().populateTableRelationships(dbmd, tableRelations, table.getSchemaName(),
					table.getName(), isSchemaBased);
		} catch (SQLException e) {
			throw new RDBMSException("Fetching relationship details for the Table " + table.getName(), e);
		} finally {
			ConnectionManager.closeConnection(connection);
		}
	}

	/**
	 * Builds an entity holding every input parameter plus the binary field. The binary field is
	 * set first, so an input parameter with the same name is applied after it.
	 */
	private RDBMSEntity prepareEntity(Map<String, Object> inputParams, String binaryFieldName,
			Object binaryFieldValue) {
		RDBMSEntity entity = new RDBMSEntity();
		entity.setFieldValue(binaryFieldName, binaryFieldValue);
		for (Map.Entry<String, Object> aField : inputParams.entrySet()) {
			entity.setFieldValue(aField.getKey(), aField.getValue());
		}
		return entity;
	}

	/**
	 * Inserts one row and then writes any database-generated key values back into the entity.
	 * Neither commit nor close happens here: only the statement is released, so the surrounding
	 * transaction belongs to the caller.
	 */
	public void insertRecord(Connection connection, AnnotatedTable table, Entity entity, Context context,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {
		PreparedStatement statement = null;
		// The list collects bound values only when debug logging is on; otherwise null is passed
		// and nothing is collected for logging.
		List<Object> parameterList = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		try {
			AbstractDataBaseDialect databaseDialect = (AbstractDataBaseDialect) getDialect(connection);
			String insSql = databaseDialect.buildInsertStatement(entity, table, false);
			/*
			 * Insert operation is a special-case operation that has to change
			 * according to the primary keys and RDBMS capabilities. Hence
			 * setting the values in this method only.
			 */
			List<ColumnMetadata> columnDetails = table.getColumnMetadata();
			List<ColumnMetadata> autoGeneratedColumnDetails = new ArrayList<>();
			List<String> autoGeneratedColumns = new ArrayList<>();
			// Has to run before the statement is prepared, because the dialect needs the generated
			// column names when it creates the statement that can return keys.
			populateAutoGeneratedColumnDetails(entity, columnDetails, autoGeneratedColumnDetails, autoGeneratedColumns);
			statement = databaseDialect.markAutoGeneratedKeysForRetrival(connection, autoGeneratedColumns, insSql);
			// Binds placeholders in column-metadata order. It skips non-creatable columns and any
			// field the entity lacks, so the parameter index counts only the columns actually
			// bound.
			setPreparedStatementValue(entity, statement, parameterList, columnDetails);
			logSqlStatement(insSql, parameterList);
			// The update count is handed to the dialect with the statement, so the dialect can
			// read back generated keys after execution.
			int result = StatementExecutor.executeUpdate(statement, context, dataAdapterEventNotifier, insSql);

			// Runs after execution because generated keys exist only once the row has been
			// written.
			databaseDialect.populateAutoGeneratedColumns(result, statement, entity, autoGeneratedColumnDetails,
					connection, table);
		} catch (SQLException e) {
			throw new RDBMSCreateException("Create operation failed on  " + table.getName() + ":" + e.getMessage(), e);
		} finally {
			cleanup(statement);
		}

	}

	/**
	 * Stores an uploaded stream by updating an existing row. The stream becomes the binary
	 * column's field value, and the other input parameters ride along in the same entity, so they
	 * go through updateRecordWithEntity and its missing-row check.
	 */
	public void uploadBinary(Connection connection, AnnotatedTable table, Map<String, Object> inputParams,
			InputStream inputStream, ColumnMetadata binaryColumnMeta, Context context,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws SQLException, DataAdapterException {

		List<ColumnMetadata> requiredColumnsMeta = getColumnsMeta(table, inputParams);

		requiredColumnsMeta.add(binaryColumnMeta);
		Entity entity = prepareEntity(inputParams, binaryColumnMeta.getName(), inputStream);
		updateRecordWithEntity(connection, table, entity, context, dataAdapterEventNotifier);
	}

	/**
	 * Turns an entity into an UPDATE. The WHERE criteria come from makeCriteria. Only updatable,
	 * non-primary columns whose field name the entity contains become SET values, so a field
	 * present with a null value sets the column to null. Example: columns id (primary), name,
	 * photo; entity {id=7, photo=null} gives the single SET value photo=null.
	 */
	public void updateRecordWithEntity(Connection connection, AnnotatedTable table, Entity entity, Context context,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {
		Criteria criteria = makeCriteria(entity, table);
		List<RDBMSUpdateValue> updateValues = new ArrayList<>();
		for (ColumnMetadata columnDetail : table.getColumnMetadata()) {
			if (columnDetail.isPrimary() || !columnDetail.isUpdatable()) {
				continue;
			}
			String fieldName = columnDetail.getName();
			if (entity.getFieldNames().contains(fieldName)) {
				Object fieldValue = entity.getFieldValue(fieldName);
				updateValues.add(new RDBMSUpdateValue(columnDetail, fieldValue));
			}
		}

		updateRecordWithCriteria(connection, table, context, criteria, updateValues, dataAdapterEventNotifier);
	}

	/**
	 * Strict update: a statement that matches zero rows is treated as a missing key and raises
	 * RDBMSUpdateException. SQL errors are wrapped in the same exception type with the table name.
	 */
	public void updateRecordWithCriteria(Connection connection, AnnotatedTable table, Context context,
			Criteria criteria, List<RDBMSUpdateValue> updateValues,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {
		try {
			int updateCount = updateRecord(connection, table, updateValues, criteria, context, dataAdapterEventNotifier);
			if (updateCount == 0) {
				throw new RDBMSUpdateException("Record doesn't exist with the specified Key");
			}

		} catch (SQLException e) {
			throw new RDBMSUpdateException("Update operation failed on  " + table.getName() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * Same as the strict variant, except that zero matched rows is accepted silently.
	 */
	public void updateRecordQuietlyWithCriteria(Connection connection, AnnotatedTable table, Context context,
			Criteria criteria, List<RDBMSUpdateValue> updateValues, DataAdapterEventNotifier dataAdapterEventNotifier)
			throws DataAdapterException {
		try {
			updateRecord(connection, table, updateValues, criteria, context, dataAdapterEventNotifier);
		} catch (SQLException e) {
			throw new RDBMSUpdateException("Update operation failed on  " + table.getName() + ":" + e.getMessage(), e);
		}
	}

	/**
	 * Binds the SET values at indexes 0 to n-1, then binds the WHERE values starting at offset n.
	 * Example: with two update values, the criteria parameters begin at offset 2. The row count is
	 * read from statement.getUpdateCount() after execution, and only the statement is cleaned up.
	 */
	private int updateRecord(Connection connection, AnnotatedTable table, List<RDBMSUpdateValue> updateValues,
			Criteria criteria, Context context, DataAdapterEventNotifier dataAdapterEventNotifier)
			throws DataAdapterException, SQLException {
		int updateCount = 0;
		PreparedStatement statement = null;
		List<Object> parameterList = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		try {
			AbstractDataBaseDialect databaseDialect = (AbstractDataBaseDialect) getDialect(connection);
			String updSql = databaseDialect.buildUpdateStatement(table, updateValues, criteria);
			statement = connection.prepareStatement(updSql);
			for (int i = 0; i < updateValues.size(); i++) {
				RDBMSUpdateValue updateValue = updateValues.get(i);
				ColumnMetadata columnDetails = updateValue.getColumnDetails();
				Object fieldValue = updateValue.getFieldValue();
				setPreparedStatementValue(statement, i, columnDetails, fieldValue, parameterList, false);
			}
			// The offset must equal the number of SET values already bound, or the WHERE
			// parameters would land on the SET placeholders.
			setPreparedStatementWhereClauseValues(statement, table.getColumnMetadata(), criteria, updateValues.size(),
					parameterList, null);
			logSqlStatement(updSql, parameterList);
			StatementExecutor.executeUpdate(statement, context, dataAdapterEventNotifier, updSql);
			updateCount = statement.getUpdateCount();
		} finally {
			cleanup(statement);
		}
		return updateCount;

	}

	/**
	 * Clears a binary column by running an ordinary entity update. A missing row therefore
	 * surfaces as RDBMSUpdateException, not as a delete exception.
	 */
	public void deleteBinary(Connection connection, AnnotatedTable tableMetadata, Map<String, Object> inputParams,
			ColumnMetadata binaryColumnMeta, Context context, DataAdapterEventNotifier dataAdapterEventNotifier)
			throws DataAdapterException {
		RDBMSEntity entity = prepareEntity(inputParams, binaryColumnMeta.getName(), null);
		/*
		 * The binary field is set to null so that the update clears its
		 * content.
		 */
		updateRecordWithEntity(connection, tableMetadata, entity, context, dataAdapterEventNotifier);

	}

	/**
	 * The connection comes from the context's ConnectionHandler, and the method commits only after
	 * at least one row was deleted. The zero-row RDBMSDeleteException is not an SQLException, so
	 * it skips the rollback branch and leaves through finally, which still closes the connection.
	 */
	public void deleteRecord(AnnotatedJDBCConnectionManager connectionManager, AnnotatedTable table, Entity entity,
			Context context, DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {
		PreparedStatement statement = null;
		List<Object> parameterList = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		ConnectionHandler connectionHandler = RDBMSUtilities.getConnectionHandler(context);
		Connection connection = RDBMSUtilities.getConnection(connectionHandler, connectionManager);

		try {
			// A criteria object stored in the context wins over one derived from the entity.
			Criteria criteria = getCriteriaObject(table, entity, context);
			AbstractDataBaseDialect databaseDialect = (AbstractDataBaseDialect) getDialect(connection);
			String delSql = databaseDialect.buildDeleteStatement(table, criteria);
			statement = connection.prepareStatement(delSql);
			setPreparedStatementValues(table, criteria, statement, delSql, parameterList);
			int deletedCount = StatementExecutor.executeUpdate(statement, context, dataAdapterEventNotifier, delSql);
			if (deletedCount == 0) {
				throw new RDBMSDeleteException("Record doesn't exist with the specified Key");
			}
			connectionHandler.commit();
		} catch (SQLException e) {
			connectionHandler.rollbackConnection();
			throw new RDBMSDeleteException("Delete operation failed on  " + table.getName() + ":" + e.getMessage(), e);
		} finally {
			cleanup(statement);
			connectionHandler.closeConnection();
		}
	}

	/**
	 * Returns the context's criteria under CONTEXT_CRITERIA_OBJECT when one is present; otherwise
	 * it builds criteria from the entity and table.
	 */
	public Criteria getCriteriaObject(AnnotatedTable table, Entity entity, Context context) {
		Criteria criteria = (Criteria) context.get(RDBMSConstants.CONTEXT_CRITERIA_OBJECT);
		return criteria == null ? makeCriteria(entity, table) : criteria;
	}

	/**
	 * Reads one binary column value and slices it between startPosition and endPosition through
	 * the dialect. The passed criteria object gets equality filters added to it, so the caller
	 * sees those filters afterwards; it must not be null. The statement and the connection are
	 * both released before the name and MIME type are set.
	 */
	public BinaryData fetchBinary(AnnotatedJDBCConnectionManager connectionInfo, AnnotatedTable table,
			Map<String, Object> inputParams, Criteria criteria, Context context, BigInteger startPosition,
			BigInteger endPosition, ColumnMetadata binaryColumnMeta) throws DataAdapterException, SQLException {

		BinaryData binaryData = null;
		PreparedStatement statement = null;
		String selSql = null;
		StringBuilder sb = new StringBuilder();
		List<Object> parameterList = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		Connection connection = connectionInfo.getConnection();

		try {

			DataBaseDialect databaseDialect = getDialect(connection);
			List<ColumnMetadata> requiredColumnsMeta = getColumnsMeta(table, inputParams);

			// Primary key columns take priority. Example: a table keyed on id with inputParams
			// {id=5, name=a} gets only the filter id EQ "5". A table without a key filters on
			// every input parameter that matches a column.
			if (!table.getPrimaryKeyColumnMetadata().isEmpty()) {
				criteria = prepareCriteria(table.getPrimaryKeyColumnMetadata(), inputParams, criteria);
			} else {
				criteria = prepareCriteria(requiredColumnsMeta, inputParams, criteria);
			}
			QueryFieldMapContext fieldsMapContext = new QueryFieldMapContext(table, "T1");
			// The SELECT list holds only the binary column, aliased through a field map context
			// using the "T1" prefix.
			sb.append(databaseDialect.getSqlFieldSignifier(getColumnName(binaryColumnMeta), table.getName(),
					getJdbcType(binaryColumnMeta), getJdbcTypeName(binaryColumnMeta), fieldsMapContext));
			String fullListOfColumns = sb.toString();
			String groupName = databaseDialect.getGroupName(table);
			HierarchicalODataContainer oDataContainer = HierarchicalODataContainer.create(criteria, fieldsMapContext,
					connectionInfo);
			selSql = databaseDialect.buildSelectStatement(groupName, table, criteria, context, fullListOfColumns,
					fieldsMapContext, oDataContainer, connectionInfo);

			statement = connection.prepareStatement(selSql);
			setPreparedStatementValues(table, criteria, statement, selSql, parameterList);
			ResultSet rs = statement.executeQuery();
			binaryData = databaseDialect.getBinaryData(startPosition, endPosition, rs);

		} catch (SQLException e) {
			throw new RDBMSReadException("Read operation failed on  " + table.getName() + ":" + e.getMessage(), e);
		} finally {
			cleanup(statement, null);
			ConnectionManager.closeConnection(connection);
		}
		// The name comes from the column metadata, and the MIME type is always the generic
		// octet-stream type, whatever is stored.
		binaryData.setName(binaryColumnMeta.getName());
		binaryData.setMimeType("application/octet-stream");
		return binaryData;
	}

	/**
	 * Binds criteria values starting at parameter offset 0, then logs the SQL with the collected
	 * values. Select and delete use it because they have no SET values before the WHERE clause.
	 */
	public void setPreparedStatementValues(AnnotatedTable table, Criteria criteria, PreparedStatement statement,
			String selSql, List<Object> parameterList) throws DataAdapterException, SQLException {
		setPreparedStatementWhereClauseValues(statement, table.getColumnMetadata(), criteria, 0, parameterList, null);
		logSqlStatement(selSql, parameterList);
	}

	/**
	 * For each listed column that has a key in inputParams, adds an EQ filter using the value's
	 * toString form. It changes the given criteria and returns that same object.
	 */
	private Criteria prepareCriteria(List<ColumnMetadata> requiredColumnsMeta, Map<String, Object> inputParams,
			Criteria criteria) {
		for (ColumnMetadata column : requiredColumnsMeta) {
			if (inputParams.containsKey(column.getName())) {

				criteria.addFilter(new Filter(column.getName(), inputParams.get(column.getName()).toString(),
						Filter.FilterType.EQ));

			}
		}
		return criteria;
	}

	/**
	 * Returns the table's columns whose names appear as keys in inputParams, in table-metadata
	 * order rather than map order.
	 */
	private List<ColumnMetadata> getColumnsMeta(AnnotatedTable table, Map<String, Object> inputParams) {
		List<ColumnMetadata> columnsMeta = new ArrayList<ColumnMetadata>();
		for (ColumnMetadata column : table.getColumnMetadata()) {
			if (inputParams.containsKey(column.getName()))
				columnsMeta.add(column);
		}
		return columnsMeta;
	}

	/**
	 * Batch download is used whenever BatchUtil builds a BatchInfo for this request. A null result
	 * falls back to a single query through downloadRecords.
	 */
	public void fetchRecords(AnnotatedJDBCConnectionManager connectionInfo, AnnotatedTable table, EntityList entityList,
			Criteria criteria, Context context, DataAdapterEventNotifier dataAdapterEventNotifier)
			throws DataAdapterException {
		BatchInfo batchInfo = BatchUtil.prepareBatchInfo(context, table, criteria, connectionInfo, entityList);
		if (batchInfo != null) {
			LOGGER.debug("Starting batch download.");
			BatchUtil.initiateBatching().process(connectionInfo, batchInfo, dataAdapterEventNotifier);
		} else {
			downloadRecords(connectionInfo, table, entityList, criteria, context, dataAdapterEventNotifier);
		}
	}

	/**
	 * Builds and runs one SELECT over all the table's metadata columns, using the context's
	 * ConnectionHandler. On success it commits; on SQLException it rolls back and rethrows as
	 * RDBMSReadException; in every case it releases the statement and closes through the handler.
	 */
	public void downloadRecords(AnnotatedJDBCConnectionManager connectionInfo, AnnotatedTable table,
			EntityList entityList, Criteria criteria, Context context,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {
		PreparedStatement statement = null;
		String selSql = null;
		List<Object> parameterList = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		ConnectionHandler connectionHandler = RDBMSUtilities.getConnectionHandler(context);
		Connection connection = RDBMSUtilities.getConnection(connectionHandler, connectionInfo);
		try {
			DataBaseDialect databaseDialect = getDialect(connection);
			boolean isExpandClauseExist = ExpandUtil.isExpandClauseExists(criteria);
			// The field map context gets a clone of the table rather than the table itself.
			QueryFieldMapContext fieldsMapContext = new QueryFieldMapContext(table.clone(), "T1");
			String fullListOfColumns = getFieldListFromMetadata(table.getColumnMetadata(), table.getName(),
					databaseDialect, fieldsMapContext);
			String groupName = databaseDialect.getGroupName(table);
			HierarchicalODataContainer odataContainer = HierarchicalODataContainer.create(criteria, fieldsMapContext,
					connectionInfo);
			selSql = databaseDialect.buildSelectStatement(groupName, table, criteria, context, fullListOfColumns,
					fieldsMapContext, odataContainer, connectionInfo);
			statement = connection.prepareStatement(selSql);
			setPreparedStatementValues(table, criteria, statement, selSql, parameterList);

			// Queries with an expand clause go through populateEntityList with the hierarchical
			// container, so related entities can be assembled. Plain queries use the inherited
			// criteria-based population.
			if (isExpandClauseExist) {
				populateEntityList(statement, table, entityList, criteria, databaseDialect, context,
						dataAdapterEventNotifier, selSql, fieldsMapContext, odataContainer, connectionInfo);
			} else {
				populateEntityListWithCriteria(statement, table, entityList, criteria, databaseDialect, context,
						dataAdapterEventNotifier, selSql, fieldsMapContext);
			}
			connectionHandler.commit();
		} catch (SQLException e) {
			connectionHandler.rollbackConnection();
			throw new RDBMSReadException("Read operation failed on  " + table.getName(), e);
		} finally {
			cleanup(statement);
			connectionHandler.closeConnection();
		}
	}

	@Override
	protected Object getCatalogue(String catalogueName) {

		// Catalog names are used unchanged as both name and display name of the group.
		RDBMSAnnotatedGroup group = new RDBMSAnnotatedGroup();
		group.setName(catalogueName);
		group.setDisplayName(catalogueName);
		return group;
	}

	@Override
	protected Object getSchema(String catalogueName, String schemaName) {
		// The catalog name is ignored, so the group is identified by the schema name alone.
		RDBMSAnnotatedGroup group = new RDBMSAnnotatedGroup();
		group.setName(schemaName);
		group.setDisplayName(schemaName);
		return group;
	}

	@Override
	protected String getColumnName(Object column) {
		return ((ColumnMetadata) column).getName();
	}

	@Override
	protected int getJdbcType(Object column) {
		return ((ColumnMetadata) column).getJdbcType();
	}

	@Override
	protected String getJdbcTypeName(Object column) {
		return ((ColumnMetadata) column).getColumnTypeName();
	}

	/**
	 * Reports the column's decimal digits as its precision.
	 */
	@Override
	protected long getPrecision(Object column) {
		return ((ColumnMetadata) column).getColumnDecimalDigits();
	}

	@Override
	protected Object getTableObject(String tableCatalog, String tableSchema, String tableName, String tableRemarks,
			boolean isView, boolean isSchemabased) {
		// The group name goes into schemaName from either the schema or the catalog, matching how
		// group names are chosen during root exploration.
		String schemaName = isSchemabased ? tableSchema : tableCatalog;
		if (isView) {
			AnnotatedView view = new AnnotatedView();
			view.setName(tableName);
			view.setSchemaName(schemaName);
			view.setDisplayName(tableName);
			return view;
		} else {
			AnnotatedTable table = new AnnotatedTable();
			table.setName(tableName);
			table.setSchemaName(schemaName);
			table.setDisplayName(tableName);
			return table;
		}
	}

	/**
	 * Flags the column metadata as primary, which later decides which columns update and insert
	 * treat as keys.
	 */
	@Override
	protected void markAsPrimaryKey(Object fieldMetadata) {
		((ColumnMetadata) fieldMetadata).setPrimary(true);
	}

	/**
	 * Creates an empty RDBMSEntity named after the table.
	 */
	@Override
	public RDBMSEntity getRDBMSEntity(Object entityMetadata) {
		return new RDBMSEntity(((AnnotatedTable) entityMetadata).getName());
	}

	/**
	 * Lists stored procedures for one group through the shared service traversal, then always
	 * closes the connection.
	 */
	public void exploreGroupForStoredProcedures(Connection connection, Context context, Criteria criteria,
			List<StoredProcMetadata> storedProcList, RDBMSAnnotatedGroup aGroup) throws DataAdapterException {

		try {
			boolean isSchemaBased = getDialect(connection).isSchemaBased();
			dbSelectServices(connection, context, criteria, storedProcList, aGroup.getName(), isSchemaBased);
		} catch (SQLException e) {
			throw new RDBMSException("Fetching storedProcedures for  Group " + aGroup.getName() + "Failed:"
					+ e.getMessage(), e);
		} finally {
			ConnectionManager.closeConnection(connection);
		}
	}

	/**
	 * Lists functions for one group the same way the stored procedure exploration does, and closes
	 * the connection in finally.
	 */
	public void exploreGroupForFunctions(Connection connection, Context context, Criteria criteria,
			List<FunctionMetadata> functionsList, RDBMSAnnotatedGroup aNode) throws DataAdapterException {
		try {
			boolean isSchemaBased = getDialect(connection).isSchemaBased();
			dbSelectServices(connection, context, criteria, functionsList, aNode.getName(), isSchemaBased);
		} catch (SQLException e) {
			throw new RDBMSException("Fetching Functions for  Group " + aNode.getName() + "Failed:" + e.getMessage(), e);
		} finally {
			ConnectionManager.closeConnection(connection);
		}
	}

	/**
	 * Fills function or stored procedure parameter metadata, depending on the metadata subtype.
	 * Any other subtype raises DataAdapterException. SQLException is not wrapped here, and the
	 * connection is closed in every case.
	 */
	public void fetchServiceDetails(Connection connection, AbstractServiceMetadata service)
			throws DataAdapterException, SQLException {
		String catalog = service.getCatalogName();
		String schema = service.getSchemaName();
		String storeProcName = service.getName();

		LOGGER.debug("catalog ={}\t schema={}\t Service name ={}", catalog, schema, storeProcName);
		try {
			DataBaseDialect dialect = getDialect(connection);
			if (service instanceof FunctionMetadata) {
				dialect.getMetaDataTweaker().populateAnnotatedFunctionMetaData(catalog, schema, storeProcName,
						connection, service);
			} else if (service instanceof StoredProcMetadata) {
				dialect.getMetaDataTweaker().populateAnnotatedStoredProcedureMetaData(catalog, schema, storeProcName,
						connection, service);
			} else
				throw new DataAdapterException(
						"MetaData is neither an instanceof RDBMSFunctionMetadata nor RDBMSStoredProcMetaData");
		} finally {
			ConnectionManager.closeConnection(connection);
		}

	}

	/**
	 * Returns the map produced by the dialect's invokeFunction or invokeStoredProc, committing
	 * after a successful call. SQLExceptions roll back and are wrapped. The unknown-type
	 * RDBMSServiceException is not an SQLException, so it skips rollback but still reaches the
	 * handler's closeConnection.
	 */
	public Map<String, Object> invokeService(AbstractServiceMetadata serviceMetadata, Map<String, Object> input,
			Map<String, Object> outputList, AnnotatedJDBCConnectionManager connectionManager, Criteria criteria,
			Context context) throws DataAdapterException, SQLException {
		ConnectionHandler connectionHandler = RDBMSUtilities.getConnectionHandler(context);
		Connection connection = RDBMSUtilities.getConnection(connectionHandler, connectionManager);
		try {
			DataBaseDialect databaseDialect = getDialect(connection);
			LOGGER.debug("Preparing to invokeService");
			if (serviceMetadata instanceof FunctionMetadata) {
				outputList = databaseDialect.invokeFunction(connection, serviceMetadata, input, context);
			} else if (serviceMetadata instanceof StoredProcMetadata) {
				outputList = databaseDialect.invokeStoredProc(connection, serviceMetadata, input, context);
			} else
				throw new RDBMSServiceException(
						"MetaData is neither an instanceof RDBMSFunctionMetadata nor RDBMSStoredProcMetaData");
			connectionHandler.commit();
		} catch (SQLException exception) {
			LOGGER.error(exception);
			connectionHandler.rollbackConnection();
			throw new RDBMSServiceException("Service invocation failed on " + serviceMetadata.getName() + ":"
					+ exception.getMessage(), exception);
		} finally {
			connectionHandler.closeConnection();
		}
		return outputList;
	}

	/**
	 * Used for queries with an expand clause. It sends request and response events around
	 * execution and gives the dialect a fresh root unique map for each call, which it uses when
	 * building the nested results. The statement and result set are cleaned up here, not by the
	 * caller.
	 */
	public void populateEntityList(PreparedStatement statement, AnnotatedTable entityMetadata, EntityList entityList,
			Criteria criteria, DataBaseDialect dialect, Context context,
			DataAdapterEventNotifier dataAdapterEventNotifier, String sql, QueryFieldMapContext fieldMapContext,
			HierarchicalODataContainer odataContainer, AnnotatedJDBCConnectionManager connMng)
			throws DataAdapterException {
		ResultSet rs = null;
		try {
			EventNotifyUtils.notifyRequest(dataAdapterEventNotifier, context, statement, sql);
			rs = statement.executeQuery();
			Map<String, EntityUniqueMap> rootUniqueMap = new HashMap<String, EntityUniqueMap>();
			dialect.fetchEntityData(rs, entityMetadata, entityList, rootUniqueMap, criteria, fieldMapContext,
					odataContainer, connMng);
			EventNotifyUtils.notifyResponse(dataAdapterEventNotifier, context, entityList);
		} catch (SQLException e) {
			throw new RDBMSReadException("Error while executing the SQL" + e.getMessage(), e);
		} finally {
			cleanup(statement, rs);
		}
	}

	/**
	 * Binds insert values. The index advances only when a creatable column's field exists in the
	 * entity, so positions stay dense: with columns a, b (not creatable) and c, and an entity
	 * holding a and c, a binds at 0 and c at 1.
	 */
	private void setPreparedStatementValue(Entity entity, PreparedStatement statement, List<Object> parameterList,
			List<ColumnMetadata> columnDetails) throws DataAdapterException, SQLException {
		int i = 0;
		for (ColumnMetadata columnDetail : columnDetails) {
			if (!columnDetail.isCreatable()) {
				continue;
			}
			String fieldName = columnDetail.getName();
			if (entity.getFieldNames().contains(fieldName)) {
				Object fieldValueObj = entity.getFieldValue(fieldName);
				setPreparedStatementValue(statement, i++, columnDetail, fieldValueObj, parameterList, false);
			}
		}
	}

	/*
	 * This method populates auto generated column into the
	 * list:autoGeneratedColumns.This shall be used during the Insert operation.
	 */
	private void populateAutoGeneratedColumnDetails(Entity entity, List<ColumnMetadata> columnDetails,
			List<ColumnMetadata> autoGeneratedColumnDetails, List<String> autoGeneratedColumns) {
		for (ColumnMetadata columnDetail : columnDetails) {
			if (!(columnDetail.isPrimary()
					&& (columnDetail.isAutoGenerated() || entity.getFieldValue(columnDetail.getName()) == null))) {
				continue;
			}
			autoGeneratedColumnDetails.add(columnDetail);
			autoGeneratedColumns.add(columnDetail.getName());
		}
	}

}
