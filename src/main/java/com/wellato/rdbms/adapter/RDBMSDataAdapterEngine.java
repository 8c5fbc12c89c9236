/*
 * Runs entity create, read, update and delete, single or batched, against a relational database
 * through JDBC. It also discovers catalogs, schemas, tables, columns, keys, relationships,
 * procedures and functions, and invokes procedures and functions. Every operation takes its
 * connection from getConnection and releases it in a finally block. getConnection hands out the
 * session's transaction connection through a proxy while a transaction is open, and otherwise
 * opens a new connection from a JNDI data source or the ConnectionManager. The Context session
 * tokens carry the shared state: the transaction connection, the in-transaction flag and the
 * detected dialect, which getDialect caches on first use. The dialect builds the SQL text and
 * reads vendor metadata; this engine binds the parameters, batches, logs and maps result columns
 * back to entity fields.
 */
package com.wellato.rdbms.adapter;

import com.google.common.collect.BiMap;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.rdbms.connection.ConnectionManager;
import com.wellato.rdbms.database.DataBaseDialect;
import com.wellato.rdbms.database.DataBaseFactory;
import com.wellato.rdbms.metadata.model.AbstractServiceMetadata;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.RDBMSCatalogMetadata;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSFunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSRelationshipMetadata;
import com.wellato.rdbms.metadata.model.RDBMSSchemaMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.rdbms.model.FieldsMapContext;
import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.model.RDBMSFieldMapContext;
import com.wellato.rdbms.model.RDBMSUpdateValue;
import com.wellato.rdbms.util.EventNotifyUtils;
import com.wellato.rdbms.util.RDBMSConstants;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The helpers called here without a qualifier, such as cleanup, setPreparedStatementValue,
 * logSqlStatement, makeKeyCriteria and groupEntitiesByEntityMetadata, come from RDBMSUtilities.
 */
public class RDBMSDataAdapterEngine extends RDBMSUtilities {

	/**
	 * Besides logging, the debug level decides whether the bulk and single-row operations collect
	 * bound values and SQL text for the log at all.
	 */
	private static final Logger LOGGER = LogManager.getLogger(RDBMSDataAdapterEngine.class);

	/**
	 * Rows added to one prepared statement before executeBatch runs. For example, 2500 entities of
	 * one type that share a key-null pattern run as batches of 1000, 1000 and 500.
	 */
	private static final int BATCH_SIZE = 1000;

	/**
	 * Determines whether or not the given catalog and schema names (either of
	 * which may be null) pertain to schema objects that should be ignored,
	 * according to the current list of filtered out catalog/schema combos. If no
	 * filtered out combos have been defined, the method returns false all the
	 * time.
	 * 
	 * @param tableCatalog
	 * @param tableSchema
	 * @param catalogsAndSchemasToIgnore
	 *            The current list of filtered out catalog/schema combos
	 * @return whether or not the given catalog and schema combo is filtered out
	 */
	private static boolean catalogSchemaComboIsIgnored(String tableCatalog, String tableSchema,
			List<Pattern[]> catalogsAndSchemasToIgnore) {

		// A null list means the dialect declared nothing to ignore. Each array holds the catalog
		// pattern at index 0 and the schema pattern at index 1, so it needs at least two entries.
		if (catalogsAndSchemasToIgnore != null) {
			// The list is walked from last to first; order does not change the result, because any
			// matching pair returns true.
			for (int i = catalogsAndSchemasToIgnore.size(); i-- > 0;) {
				Pattern[] ds = catalogsAndSchemasToIgnore.get(i);

				// A null pattern or a null name counts as a match for that half. matches() needs
				// the whole name to match, so the pair {null, "SYS.*"} ignores schema "SYSTEM" in
				// any catalog but keeps schema "APP".
				Pattern catalogPattern = ds[0];
				if (catalogPattern != null) {
					if (tableCatalog != null) {
						if (!catalogPattern.matcher(tableCatalog).matches()) {
							continue;
						}
					}
				}

				Pattern schemaPattern = ds[1];
				if (schemaPattern != null) {
					if (tableSchema != null) {
						if (!schemaPattern.matcher(tableSchema).matches()) {
							continue;
						}
					}
				}

				// Both halves matched, or were wildcards, for this pair. A pair with two null
				// patterns therefore ignores every combo.
				return true;
			}
		}

		return false;

	}

	protected static void dbBeginTransaction(Context context) throws DataAdapterException, SQLException {

		// The flag is compared by identity with Boolean.TRUE. This works because the methods here
		// only ever store the Boolean.TRUE and Boolean.FALSE constants.
		Boolean inMST = (Boolean) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST);

		if (inMST == Boolean.TRUE) {
			throw new DataAdapterException("Already in a transaction");
		}

		// The flag is not TRUE at this point, so getConnection returns a fresh connection rather
		// than the proxy.
		Connection con = getConnection(context);
		// The transaction's connection is kept for the session until commit, rollback or
		// disconnect ends it.
		context.putSessionToken(RDBMSConstants.SESSION_TOKEN_CONNECTION, con);

		// Auto-commit is switched off so that every later statement on this connection joins the
		// transaction until commit or rollback.
		con.setAutoCommit(false);

		// The flag is set last. From here on, getConnection wraps the stored connection in the
		// proxy that ignores close, so the operations' finally blocks leave it open.
		context.putSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST, Boolean.TRUE);

	}

	/**
	 * Entities are grouped by their metadata, and each group gets its own prepared DELETE. The
	 * statement text comes from the key criteria of the entity that builds it, so it depends on
	 * which key values are null. For keys (A, B), an entity with A=1 and B=null sets isKeyNull to
	 * {false, true}. A later entity with A=2 and B=3 then flushes the pending batch and forces a
	 * new statement.
	 */
	protected void dbBulkDelete(EntityList entityList, Context context) throws DataAdapterException, SQLException {

		Map<EntityMetadata, List<Entity>> entitiesWithTheirEntityMetadataMap = groupEntitiesByEntityMetadata(
				entityList);

		PreparedStatement ps = null;
		// Both of these stay null unless debug logging is on; every use below checks for null
		// first.
		List<Object> params = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		StringBuilder sqlBuf = LOGGER.isDebugEnabled() ? new StringBuilder() : null;
		String delSql = null;
		Connection con = null;

		try {
			con = getConnection(context);

			DataBaseDialect databaseDialect = getDialect(context, true);

			for (EntityMetadata entityMetadata : entitiesWithTheirEntityMetadataMap.keySet()) {

				// The previous group's statement is closed before a new group starts, because the
				// SQL differs per table.
				if (ps != null) {
					cleanup(ps, null);
					ps = null;
				}

				List<FieldMetadata> primaryKeyList = entityMetadata.getPrimaryKeyMetaData();
				FieldMetadata[] primaryKeys = new FieldMetadata[primaryKeyList.size()];
				primaryKeyList.toArray(primaryKeys);

				// Records, for each key, whether it was null in the entity that built the current
				// statement; later entities must match this pattern to share it.
				boolean[] isKeyNull = new boolean[primaryKeys.length];

				List<Entity> entities = entitiesWithTheirEntityMetadataMap.get(entityMetadata);

				int batchSz = 0;
				for (Entity entity : entities) {

					// Cleared per entity, so the logged statement shows only this row's values.
					if (params != null) {
						params.clear();
					}

					// A statement exists, so the keys are checked and bound in a single pass. The
					// first mismatch flushes any pending rows and drops the statement, so it is
					// rebuilt below.
					if (ps != null) {
						// Check whether all primary keys have null status as
						// prescribed by the first entity in the batch -
						// otherwise there is a mismatch in the parameter
						// placeholders.

						for (int i = 0; i < primaryKeys.length; i++) {
							FieldMetadata keyField = primaryKeys[i];
							String keyName = keyField.getName();
							Object tableFieldValue = entity.getFieldValue(keyName);

							if ((tableFieldValue == null) != isKeyNull[i]) {
								if (batchSz > 0) {
									if (sqlBuf != null) {
										logSqlStatement(sqlBuf.toString());
										sqlBuf.setLength(0);
									}
									ps.executeBatch();
									batchSz = 0;
								}

								cleanup(ps, null);
								ps = null;
								break;
							}

							// Key i is bound at parameter index i; the DELETE has only key
							// parameters.
							setPreparedStatementValue(ps, i, keyField, tableFieldValue, params, false);
						}
					}

					// Reached for the first entity of a group, or after a key-null mismatch
					// dropped the previous statement.
					if (ps == null) {
						Criteria criteria = makeKeyCriteria(entity);
						delSql = databaseDialect.buildDeleteStatement(entityMetadata, criteria);
						ps = con.prepareStatement(delSql);

						for (int i = 0; i < primaryKeys.length; i++) {
							FieldMetadata keyField = primaryKeys[i];
							String keyName = keyField.getName();
							Object tableFieldValue = entity.getFieldValue(keyName);
							isKeyNull[i] = (tableFieldValue == null);

							setPreparedStatementValue(ps, i, keyField, tableFieldValue, params, false);
						}

					}

					// Every entity adds exactly one row, whichever path bound its keys.
					ps.addBatch();

					// The log buffer joins the row statements with ";\r\n" and is flushed together
					// with each executeBatch, so each log entry matches one batch.
					if (sqlBuf != null) {
						if (batchSz > 0) {
							sqlBuf.append(";\r\n");
						}

						sqlBuf.append(buildCompleteSqlStatement(delSql, params));
					}

					// batchSz counts rows since the last executeBatch. It is reset on each flush
					// so the next batch starts at zero.
					if (++batchSz >= BATCH_SIZE) {
						if (sqlBuf != null) {
							logSqlStatement(sqlBuf.toString());
							sqlBuf.setLength(0);
						}

						ps.executeBatch();
						batchSz = 0;
					}
				}

				// Runs whatever is left of the group after the loop; with exactly 1000 rows,
				// batchSz is already zero and nothing runs here.
				if (batchSz > 0) {
					if (sqlBuf != null) {
						logSqlStatement(sqlBuf.toString());
						sqlBuf.setLength(0);
					}
					ps.executeBatch();
				}
			}
		} finally {
			// Releases the last statement and the connection even when a batch throws. Rows from
			// batches already executed are not undone here.
			cleanup(ps, null);
			ConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Prepares one INSERT per entity group, built from the group's first entity, and reuses it for
	 * every entity in that group. Unlike delete and update, no key-null check is needed, because
	 * every creatable field is bound for every entity.
	 */
	protected void dbBulkInsert(EntityList entityList, Context context) throws DataAdapterException, SQLException {

		Map<EntityMetadata, List<Entity>> entitiesWithTheirEntityMetadataMap = groupEntitiesByEntityMetadata(
				entityList);

		PreparedStatement ps = null;
		List<Object> params = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		StringBuilder sqlBuf = LOGGER.isDebugEnabled() ? new StringBuilder() : null;
		String insSql = null;
		Connection con = null;
		try {
			con = getConnection(context);

			DataBaseDialect databaseDialect = getDialect(context, true);

			for (EntityMetadata entityMetadata : entitiesWithTheirEntityMetadataMap.keySet()) {

				if (ps != null) {
					cleanup(ps, null);
					ps = null;
				}

				List<FieldMetadata> fieldMetadataList = entityMetadata.getFieldMetaData();
				FieldMetadata[] fields = new FieldMetadata[fieldMetadataList.size()];
				fieldMetadataList.toArray(fields);

				List<Entity> entities = entitiesWithTheirEntityMetadataMap.get(entityMetadata);

				int batchSz = 0;
				for (Entity entity : entities) {

					if (params != null) {
						params.clear();
					}

					if (ps == null) {
						// The true flag asks the dialect for the bulk form of the INSERT. Its
						// placeholders must follow the same creatable-field order that the loop
						// below binds.
						insSql = databaseDialect.buildInsertStatement(entity, true);
						ps = con.prepareStatement(insSql);
					}

					// i counts only creatable fields, so fields id (creatable), created (not
					// creatable) and name (creatable) bind to indexes 0 and 1.
					int i = 0;
					for (FieldMetadata field : fields) {
						if (field.isCreatable()) {
							String fieldName = field.getName();
							Object tableFieldValue = entity.getFieldValue(fieldName);
							setPreparedStatementValue(ps, i++, field, tableFieldValue, params, false);
						}
					}

					ps.addBatch();

					if (sqlBuf != null) {
						if (batchSz > 0) {
							sqlBuf.append(";\r\n");
						}

						sqlBuf.append(buildCompleteSqlStatement(insSql, params));
					}

					if (++batchSz >= BATCH_SIZE) {
						if (sqlBuf != null) {
							logSqlStatement(sqlBuf.toString());
							sqlBuf.setLength(0);
						}

						ps.executeBatch();
						batchSz = 0;
					}
				}

				if (batchSz > 0) {
					if (sqlBuf != null) {
						logSqlStatement(sqlBuf.toString());
						sqlBuf.setLength(0);
					}
					ps.executeBatch();
				}
			}
		} finally {
			cleanup(ps, null);
			ConnectionManager.closeConnection(con);

		}

	}

	/**
	 * Prepares one UPDATE per entity group. Its SET list holds the updatable non-key fields and
	 * its WHERE clause holds the keys. The statement is rebuilt when an entity's key-null pattern
	 * differs from the one that built it, exactly as in the bulk delete.
	 */
	protected void dbBulkUpdate(EntityList entityList, Context context) throws DataAdapterException, SQLException {
		Map<EntityMetadata, List<Entity>> entitiesWithTheirEntityMetadataMap = groupEntitiesByEntityMetadata(
				entityList);

		PreparedStatement ps = null;
		List<Object> params = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		StringBuilder sqlBuf = LOGGER.isDebugEnabled() ? new StringBuilder() : null;
		String updSql = null;
		Connection con = null;

		try {
			con = getConnection(context);

			DataBaseDialect databaseDialect = getDialect(context, true);

			for (EntityMetadata entityMetadata : entitiesWithTheirEntityMetadataMap.keySet()) {

				if (ps != null) {
					cleanup(ps, null);
					ps = null;
				}

				List<FieldMetadata> primaryKeyList = entityMetadata.getPrimaryKeyMetaData();
				FieldMetadata[] primaryKeys = new FieldMetadata[primaryKeyList.size()];
				primaryKeyList.toArray(primaryKeys);

				// A copy is made so that removing the key and read-only fields does not touch the
				// metadata's own list.
				List<FieldMetadata> nonPrimaryList = new ArrayList<FieldMetadata>(entityMetadata.getFieldMetaData());
				// Walking backwards lets remove(i) run without shifting elements that have not
				// been visited yet.
				for (int i = nonPrimaryList.size(); i-- > 0;) {
					FieldMetadata field = nonPrimaryList.get(i);
					// Every field metadata here must be an RDBMSFieldMetadata, or the cast throws.
					if (((RDBMSFieldMetadata) field).isPrimaryKey() || (!field.isUpdatable())) {
						nonPrimaryList.remove(i);
					}
				}

				FieldMetadata[] nonKeyFields = new FieldMetadata[nonPrimaryList.size()];
				nonPrimaryList.toArray(nonKeyFields);

				int fieldCount = nonKeyFields.length;

				// A group with no updatable non-key fields has nothing to SET and is skipped
				// entirely.
				if (fieldCount <= 0) {
					continue;
				}

				// Holds the SET columns for the statement builder. Their values are filled from
				// the entity that triggers a rebuild, just before buildUpdateStatement.
				List<RDBMSUpdateValue> updVals = new ArrayList<RDBMSUpdateValue>(fieldCount);
				for (int i = 0; i < fieldCount; i++) {
					updVals.add(new RDBMSUpdateValue(nonKeyFields[i], null));
				}

				boolean[] isKeyNull = new boolean[primaryKeys.length];

				List<Entity> entities = entitiesWithTheirEntityMetadataMap.get(entityMetadata);

				int batchSz = 0;
				for (Entity entity : entities) {

					if (params != null) {
						params.clear();
					}

					if (ps != null) {

						// Check whether all primary keys have null status as
						// prescribed by the first entity in the batch -
						// otherwise there is a mismatch in the parameter
						// placeholders.

						for (int i = 0; i < primaryKeys.length; i++) {
							FieldMetadata keyField = primaryKeys[i];
							String keyName = keyField.getName();
							Object tableFieldValue = entity.getFieldValue(keyName);

							if ((tableFieldValue == null) != isKeyNull[i]) {
								if (batchSz > 0) {
									if (sqlBuf != null) {
										logSqlStatement(sqlBuf.toString());
										sqlBuf.setLength(0);
									}
									ps.executeBatch();
									batchSz = 0;
								}

								cleanup(ps, null);
								ps = null;
								break;
							}

							// Key parameters follow the SET parameters. With 3 SET fields and 2
							// keys, the keys bind at indexes 3 and 4.
							setPreparedStatementValue(ps, fieldCount + i, keyField, tableFieldValue, params, false);
						}
					}

					if (ps == null) {
						for (RDBMSUpdateValue updValObj : updVals) {
							FieldMetadata sourceField = updValObj.getFieldMetadata();

							String sourceFieldName = sourceField.getName();
							Object tableFieldValue = entity.getFieldValue(sourceFieldName);

							updValObj.setFieldValue(tableFieldValue);
						}

						Criteria criteria = makeKeyCriteria(entity);

						updSql = databaseDialect.buildUpdateStatement(entityMetadata, updVals, criteria);

						ps = con.prepareStatement(updSql);

						for (int i = 0; i < primaryKeys.length; i++) {
							FieldMetadata keyField = primaryKeys[i];
							String keyName = keyField.getName();
							Object tableFieldValue = entity.getFieldValue(keyName);
							isKeyNull[i] = (tableFieldValue == null);

							setPreparedStatementValue(ps, fieldCount + i, keyField, tableFieldValue, params, false);
						}
					}

					// SET values are bound for every entity, including the one that just built the
					// statement, at indexes 0 to fieldCount-1.
					for (int i = 0; i < nonKeyFields.length; i++) {
						FieldMetadata sourceField = nonKeyFields[i];

						String sourceFieldName = sourceField.getName();
						Object tableFieldValue = entity.getFieldValue(sourceFieldName);

						setPreparedStatementValue(ps, i, sourceField, tableFieldValue, params, false);
					}

					ps.addBatch();

					if (sqlBuf != null) {
						if (batchSz > 0) {
							sqlBuf.append(";\r\n");
						}

						sqlBuf.append(buildCompleteSqlStatement(updSql, params));
					}

					if (++batchSz >= BATCH_SIZE) {
						if (sqlBuf != null) {
							logSqlStatement(sqlBuf.toString());
							sqlBuf.setLength(0);
						}

						ps.executeBatch();
						batchSz = 0;
					}
				}

				if (batchSz > 0) {
					if (sqlBuf != null) {
						logSqlStatement(sqlBuf.toString());
						sqlBuf.setLength(0);
					}
					ps.executeBatch();
				}

			}
		} finally {
			cleanup(ps, null);
			ConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Does nothing unless a transaction is open. Inside one, getConnection returns the proxy, and
	 * commit and setAutoCommit pass through it to the real connection.
	 */
	protected static void dbCommitTransaction(Context context) throws DataAdapterException, SQLException {

		Boolean inMST = (Boolean) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST);

		if (inMST == Boolean.TRUE) {

			Connection con = getConnection(context);

			con.commit();
			con.setAutoCommit(true);

			// The flag is cleared before closeConnection, because the proxy checks the flag at
			// close time; with it still TRUE the close would be ignored.
			context.putSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST, Boolean.FALSE);

			closeConnection(con, context);
		}
	}

	protected static void dbConnect(Context context) throws DataAdapterException, SQLException {

		// The connection serves only to read the database metadata and is released at the end. The
		// dialect stays cached in the session after that.
		Connection con = getConnection(context);

		/*
		 * Use the passed data to detect the database engine, and instantiate a
		 * dialect object accordingly. The dialect object instance is
		 * dependent on the engine, and will contain vendor specific information
		 * like among other things, SQL keywords and syntax.
		 */
		DatabaseMetaData dbMetadata = con.getMetaData();
		if (dbMetadata != null) {
			DataBaseDialect dialect = DataBaseFactory.getDatabaseDialect(dbMetadata);

			// Stored even when the factory returns null; getDialect then treats the missing
			// dialect as absent and tries to detect it again.
			context.putSessionToken(RDBMSConstants.SESSION_TOKEN_DIALECT, dialect);

			if (dialect != null) {
				// The ignored catalog and schema names are cached in the session only when the
				// dialect declares some.
				List<String[]> ignoredCatalogsAndSchemas = dialect.getIgnoredCatalogsAndSchemas();
				if (ignoredCatalogsAndSchemas != null) {
					context.putSessionToken(RDBMSConstants.SESSION_TOKEN_IGNORED_CATALOGS_AND_SCHEMAS, ignoredCatalogsAndSchemas);
				}
			}
		}
		ConnectionManager.closeConnection(con);
	}

	/**
	 * Obtain a JDBC {@link Connection} using a JNDI data source
	 * 
	 * @param context
	 * @param address
	 *            The JNDI data source address
	 * @return the Connection
	 * @throws DataAdapterException
	 * @throws SQLException
	 */

	private static Connection dbConnectWithJNDI(Context context, String address)
			throws DataAdapterException, SQLException {
		// A new InitialContext is built on every call, so the lookup uses the JNDI environment
		// defaults of the running platform.
		Connection con = null;

		try {
			javax.naming.Context initContext = new InitialContext();

			DataSource datasource = (DataSource) initContext.lookup(address);
			if (datasource == null) {
				throw new DataAdapterException("Could not resolve JNDI address '" + address + "'");
			}

			// Credentials come from the top-level user and password entries. Only when no
			// top-level user exists are both read from the auth params map, and then the map's
			// password replaces any top-level one.
			String userName = (String) context.get(RDBMSConstants.CONTEXT_DB_USER);
			String password = (String) context.get(RDBMSConstants.CONTEXT_DB_PASSWORD);
			if (userName == null) {
				Map<?, ?> authParamsMap = (Map<?, ?>) context.get(RDBMSConstants.CONTEXT_AUTH_PARAMS);
				if (authParamsMap != null) {
					userName = (String) authParamsMap.get(RDBMSConstants.AUTH_USER);
					password = (String) authParamsMap.get(RDBMSConstants.AUTH_PASSWORD);
				}
			}

			// With no user found anywhere, the data source's own default credentials are used.
			if (userName == null) {
				con = datasource.getConnection();
			} else {
				con = datasource.getConnection(userName, password);
			}

		} catch (NamingException nex) {
			// Naming failures are wrapped in the adapter's exception type; SQL failures from
			// getConnection pass through unchanged.
			throw new DataAdapterException("A JNDI problem has occurred", nex);
		}

		return con;

	}

	protected static void dbDisconnect(Context context) throws DataAdapterException, SQLException {

		// The raw session connection is read directly, not through getConnection, so close here
		// reaches the real connection and is not swallowed by the proxy.
		Connection con = (Connection) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_CONNECTION);
		Boolean inMST = (Boolean) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST);

		if (con != null) {
			// An open transaction is rolled back before the close. A rollback failure is only
			// logged, so the close still runs.
			if (inMST == Boolean.TRUE) {
				try {
					con.rollback();
				} catch (SQLException sqlex) {
					LOGGER.error(sqlex, sqlex);
				}
			}
			con.close();
		}

		// The flag is reset only if one was ever stored. The connection token is left in the
		// session, and getConnection ignores it while the flag is not TRUE.
		if (inMST != null) {
			context.putSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST, Boolean.FALSE);
		}
	}

	protected void dbDelete(EntityMetadata entityMetadata, Criteria criteria, Context context)
			throws DataAdapterException, SQLException {

		PreparedStatement ps = null;
		List<Object> params = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		Connection con = null;

		try {
			con = getConnection(context);

			DataBaseDialect databaseDialect = getDialect(context, true);

			// The dialect turns the criteria into the WHERE clause. The values are then bound from
			// parameter index 0, since a DELETE has no other parameters.
			String delSql = databaseDialect.buildDeleteStatement(entityMetadata, criteria);

			ps = con.prepareStatement(delSql);

			setPreparedStatementWhereClauseValues(ps, entityMetadata.getFieldMetaData(), criteria, 0, params, context);

			logSqlStatement(delSql, params);

			ps.executeUpdate();

		} finally {
			cleanup(ps, null);
			ConnectionManager.closeConnection(con);
		}

	}

	/**
	 * Inserts a single entity and then lets the dialect write generated key values back into it.
	 * Only the creatable fields the entity actually holds are bound, which matches the non-bulk
	 * form of the INSERT built with the false flag.
	 */
	protected void dbInsert(Entity entity, Context context) throws DataAdapterException, SQLException {

		ResultSet rs = null;
		PreparedStatement ps = null;
		List<Object> params = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		Connection con = null;

		try {
			con = getConnection(context);

			DataBaseDialect databaseDialect = getDialect(context, true);

			String insSql = databaseDialect.buildInsertStatement(entity, false);

			List<FieldMetadata> pkFieldMetadataList = entity.getEntityMetaData().getPrimaryKeyMetaData();

			List<FieldMetadata> autoGeneratedField = new ArrayList<FieldMetadata>();

			for (FieldMetadata pkFieldMetadata : pkFieldMetadataList) {

				if (!pkFieldMetadata.isAutoGenerated()
						&& (entity.getFieldValue(pkFieldMetadata.getName()) != null)) {
					continue;
				}
				autoGeneratedField.add(pkFieldMetadata);

			}

			// The dialect prepares the statement itself, so it can ask the driver to return the
			// generated keys named here.
			ps = databaseDialect.markAutoGeneratedKeysForRetrival(con, insSql, autoGeneratedField);

			int i = 0;
			List<FieldMetadata> entityFieldMetadata = entity.getEntityMetaData().getFieldMetaData();
			for (FieldMetadata field : entityFieldMetadata) {

				if (field.isCreatable()) {
					String fieldName = field.getName();
					// Fields the entity never set are left out, unlike in the bulk insert, where
					// every creatable field is bound.
					if (entity.getFieldNames().contains(fieldName)) {
						Object tableFieldValue = entity.getFieldValue(fieldName);
						setPreparedStatementValue(ps, i++, field, tableFieldValue, params, false);
					}
				}
			}

			logSqlStatement(insSql, params);

			int result = ps.executeUpdate();

			// The row count and the table's schema and name are passed along so the dialect can
			// fetch the new key values. The entity's metadata must be an RDBMSTableMetadata for
			// these casts.
			databaseDialect.populateAutoGeneratedKeys(result, ps, entity, autoGeneratedField, con,
					((RDBMSTableMetadata) entity.getEntityMetaData()).getSchema(),
					((RDBMSTableMetadata) entity.getEntityMetaData()).getName());

		} finally {
			// rs is never assigned here, so only the statement is actually closed.
			cleanup(ps, rs);
			ConnectionManager.closeConnection(con);
		}
	}

	protected static void dbRollbackTransaction(Context context) throws DataAdapterException, SQLException {

		Boolean inMST = (Boolean) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST);

		if (inMST == Boolean.TRUE) {

			// The raw session connection is used, not the proxy. If no connection is stored, only
			// the flag is reset, and closeConnection receives null.
			Connection con = (Connection) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_CONNECTION);

			if (con != null) {
				con.rollback();
				con.setAutoCommit(true);
			}

			// The flag is cleared before the close, as in dbCommitTransaction, so the session is
			// out of the transaction before the connection is released.
			context.putSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST, Boolean.FALSE);

			closeConnection(con, context);
		}
	}

	/**
	 * Selects the entities described by the passed metadata that match the
	 * passed criteria.
	 * 
	 * @param entityMetadata
	 *            the {@link EntityMetadata} of the table to select from
	 * @param criteria
	 *            the {@link Criteria} used to build the WHERE clause; it may be
	 *            null
	 * @param context
	 *            the context used to obtain the connection and the dialect
	 * @return the selected entities
	 * @throws DataAdapterException
	 * @throws SQLException
	 */
	protected EntityList dbSelect(EntityMetadata entityMetadata, Criteria criteria, Context context)
			throws DataAdapterException, SQLException {

		// A fresh list is returned for each call; an empty list means no row matched.
		EntityList entityList = new EntityList();

		PreparedStatement ps = null;
		String selSql = null;
		List<Object> params = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
		Connection con = null;

		try {
			con = getConnection(context);

			DataBaseDialect databaseDialect = getDialect(context, true);

			// The field map context records the alias T1 and the column aliases that the dialect
			// generates while building the SELECT. populateEntityList later uses the same context
			// to map result labels back to field names.
			FieldsMapContext contextData = new RDBMSFieldMapContext(entityMetadata, "T1");

			// Builds the select list from every field of the metadata, one dialect-specific column
			// expression per field.
			String allTheColumns = getFieldListFromMetadata(entityMetadata.getFieldMetaData(),
					entityMetadata.getName(), databaseDialect, contextData);

			// Schema-based dialects name the table's group by schema, and the others by catalog.
			String groupName = databaseDialect.isSchemaBased() ? ((RDBMSTableMetadata) entityMetadata).getSchema()
					: ((RDBMSTableMetadata) entityMetadata).getCatalog();

			selSql = databaseDialect.buildSelectStatement(groupName, entityMetadata.getName(), criteria, context,
					allTheColumns, entityMetadata.getFieldMetaData(), contextData);

			ps = con.prepareStatement(selSql);

			// The WHERE values are bound from parameter index 0, because the select list contains
			// no placeholders.
			setPreparedStatementWhereClauseValues(ps, entityMetadata.getFieldMetaData(), criteria, 0, params, context);

			logSqlStatement(selSql, params);

			// The statement is closed inside populateEntityList; it is closed here too, for a
			// failure before that call.
			populateEntityList(ps, entityMetadata, entityList, databaseDialect, contextData);

		} finally {
			cleanup(ps, null);
			ConnectionManager.closeConnection(con);
		}

		return entityList;
	}

	protected void populateEntityList(PreparedStatement ps, EntityMetadata entityMetadata, EntityList entityList,
			DataBaseDialect databaseDialect, FieldsMapContext fieldsMapContext) throws SQLException {

		ResultSet rs = null;
		try {
			// Each column's alias is rebuilt with the same context that built the SELECT, so the
			// result labels can be mapped back to field names.
			rs = ps.executeQuery();

			Map<String, String> aliasNameMap = new HashMap<String, String>();

			List<FieldMetadata> columnList = entityMetadata.getFieldMetaData();

			for (FieldMetadata column : columnList) {
				String aliasString = databaseDialect.getColumnAlias(entityMetadata.getName(), column.getName(),
						fieldsMapContext);
				aliasNameMap.put(aliasString, column.getName());
			}

			ResultSetMetaData rsmd = rs.getMetaData();

			int commonColCount = rsmd.getColumnCount();

			String[] fieldNames = new String[commonColCount];
			int[] fieldTypes = new int[commonColCount];

			for (int i = commonColCount; i-- > 0;) {
				// A label with no matching alias maps to null, and that column is skipped for
				// every row.
				fieldNames[i] = aliasNameMap.get(rsmd.getColumnLabel((i + 1)));
				// The JDBC type is adjusted with the column's scale before reading, so the same
				// value reader serves each column.
				fieldTypes[i] = tweakJdbcColumnType(rsmd.getColumnType((i + 1)), rsmd.getScale((i + 1)));
			}

			while (rs.next()) {
				RDBMSEntity entity = getRDBMSEntity(entityMetadata);

				for (int i = commonColCount; i-- > 0;) {

					Object tableFieldValue = getFieldValueFromResultSet(rs, (i + 1), fieldTypes[i]);

					// Null values are not set, so a column that reads as null leaves the field
					// unset on the entity rather than present with a null value.
					if ((tableFieldValue != null) && (fieldNames[i] != null)) {
						entity.setFieldValue(fieldNames[i], tableFieldValue);
					}
				}
				entityList.addEntity(entity);
			}
		} finally {
			// Closes both the result set and the statement, even when reading a row fails.
			cleanup(ps, rs);
		}

	}

	// Runs the query and fills the entity list, mapping column labels through
	// the alias map of the fields map context; request and response are
	// reported to the event notifier.
	public void populateEntityListWithCriteria(PreparedStatement ps, AnnotatedTable table, EntityList entityList,
			Criteria criteria, DataBaseDialect dataBaseDialect, Context context,
			DataAdapterEventNotifier dataAdapterEventNotifier, String selSql, FieldsMapContext fieldsMapContext)
			throws SQLException {

		// The request is reported before the query runs, and the response only after every row is
		// read, so a failing query produces no response notification.
		ResultSet rs = null;
		try {

			EventNotifyUtils.notifyRequest(dataAdapterEventNotifier, context, ps, selSql);

			rs = ps.executeQuery();

			Map<String, String> aliasNameMap = new HashMap<String, String>();

			// Maps each result label straight to its column through the alias map the context
			// collected when the SQL was built.
			BiMap aliasColumnMap = fieldsMapContext.getAliasColumnMap();

			ResultSetMetaData rsmd = rs.getMetaData();

			int commonColCount = rsmd.getColumnCount();

			String[] fieldNames = new String[commonColCount];
			int[] fieldTypes = new int[commonColCount];

			for (int i = commonColCount; i-- > 0;) {
				fieldNames[i] = (String) aliasColumnMap.get(rsmd.getColumnLabel((i + 1)));
				fieldTypes[i] = tweakJdbcColumnType(rsmd.getColumnType((i + 1)), rsmd.getScale((i + 1)));
			}

			while (rs.next()) {
				// getRDBMSEntity receives the AnnotatedTable; this class's version casts it to
				// EntityMetadata.
				RDBMSEntity entity = getRDBMSEntity(table);

				for (int i = commonColCount; i-- > 0;) {

					Object tableFieldValue = getFieldValueFromResultSet(rs, (i + 1), fieldTypes[i]);

					// Unlike populateEntityList, null values are set too, so a null column shows
					// up as a present field holding null.
					if (fieldNames[i] != null) {
						entity.setFieldValue(fieldNames[i], tableFieldValue);
					}
				}

				entityList.addEntity(entity);
			}
			EventNotifyUtils.notifyResponse(dataAdapterEventNotifier, context, entityList);

		} finally {
			cleanup(ps, rs);
		}

	}

	protected int getColumnCount(AnnotatedTable table) {
		List<ColumnMetadata> columnList = table.getColumnMetadata();
		// Counts the annotated column entries as listed; no database call is made.
		return columnList.size();
	}

	public String getFieldListFromMetadata(List<?> fieldMetadataList, String tableNameOrItsAlias,
			DataBaseDialect dataBaseDialect, FieldsMapContext fieldsMapContext) {
		// Builds the comma-separated select list, for example "a, b" for two fields. Each item
		// comes from the dialect, given the column name, the table name or alias, and the JDBC
		// type and type name. A null list yields an empty string.
		StringBuilder sb = new StringBuilder();
		if (fieldMetadataList != null) {
			for (int i = 0; i < fieldMetadataList.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}

				sb.append(
						dataBaseDialect.getSqlFieldSignifier(getColumnName(fieldMetadataList.get(i)),
								tableNameOrItsAlias, getJdbcType(fieldMetadataList.get(i))
								, getJdbcTypeName(fieldMetadataList.get(i)), fieldsMapContext));
			}
		}
		return sb.toString();
	}

	protected String getFieldListFromMetadataT(List<Object> fieldMetadataList, DataBaseDialect dataBaseDialect) {
		// A shorter form of the select list that passes only the column name to the dialect, with
		// no alias, type or field map context.
		StringBuilder sb = new StringBuilder();
		if (fieldMetadataList != null) {
			for (int i = 0; i < fieldMetadataList.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(dataBaseDialect.getSqlFieldSignifier(getColumnName(fieldMetadataList.get(i))));
			}
		}
		return sb.toString();
	}

	public RDBMSEntity getRDBMSEntity(Object entityMetadata) {
		// A factory for the row object; the argument must be an EntityMetadata for the cast to
		// succeed.
		return new RDBMSEntity((EntityMetadata) entityMetadata);
	}

	// //////////////////////////////////////// Metadata granulation functions

	protected void dbSelectCatalogs(Context context, Criteria criteria, List<Metadata> metadataList)
			throws DataAdapterException, SQLException {

		// Opens a connection only for the listing and always releases it afterwards.
		Connection con = getConnection(context);
		try {
			dbSelectCatalogs(con, context, criteria, metadataList);
		} finally {
			ConnectionManager.closeConnection(con);
		}
	}

	protected void dbSelectCatalogs(Connection con, Context context, Criteria criteria, List metadataList)
			throws DataAdapterException, SQLException {

		ResultSet rs = null;
		try {
			DatabaseMetaData dbMetadata = con.getMetaData();
			String schemaFilter = null;
			String catalogueFilter = null;

			// Without criteria both filters stay null and every catalog is listed.
			if (criteria != null) {
				catalogueFilter = criteria.getFilterValueByKey(RDBMSConstants.CATALOG_FILTER);
				schemaFilter = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);

			}

			rs = dbMetadata.getCatalogs();

			while (rs.next()) {
				String tableCatalog = rs.getString("TABLE_CAT");
				boolean include = false;
				// Filters are compared by exact equality, not as patterns. A catalog is kept when
				// it equals either filter, so schema filter "SALES" alone keeps only a catalog
				// named "SALES".
				if ((catalogueFilter == null) && (schemaFilter == null)) {
					include = true;
				} else if ((catalogueFilter != null) && catalogueFilter.equals(tableCatalog)) {
					include = true;
				} else if ((schemaFilter != null) && schemaFilter.equals(tableCatalog)) {
					include = true;
				}
				if (include) {
					// getCatalogue is a factory, so the list receives whatever object that method
					// builds.
					Object aCatalogue = getCatalogue(tableCatalog);
					metadataList.add(aCatalogue);
				}
			}

		} finally {
			cleanup(null, rs);
			rs = null;
		}
	}

	protected Object getCatalogue(String catalogueName) {
		// A factory for catalog nodes.
		return new RDBMSCatalogMetadata(catalogueName);
	}

	protected Object getSchema(String catalogue, String schema) {
		// A factory for schema nodes.
		return new RDBMSSchemaMetadata(catalogue, schema);
	}

	protected void dbSelectSchemas(Context context, Criteria criteria, List<Metadata> metadataList, Metadata node)
			throws DataAdapterException, SQLException {

		Connection con = getConnection(context);
		try {
			String catalogPattern = null;
			String schemaPattern = null;

			if (criteria != null) {
				catalogPattern = criteria.getFilterValueByKey(RDBMSConstants.CATALOG_FILTER);
				schemaPattern = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);
			}
			// When exploring a catalog node, that node's name replaces any catalog filter from the
			// criteria.
			if (node != null) {
				if (node instanceof RDBMSCatalogMetadata) {
					RDBMSCatalogMetadata catalogMetadata = (RDBMSCatalogMetadata) node;

					catalogPattern = catalogMetadata.getName();
				}
			}

			// Any node's name is passed on, and serves below as the catalog to report when the
			// driver's result lacks a catalog column.
			String catalogue = ((node == null) ? null : node.getName());
			dbSelectSchemas(con, catalogPattern, schemaPattern, context, catalogue, metadataList);

		} finally {
			ConnectionManager.closeConnection(con);
		}

	}

	protected void dbSelectSchemas(Connection con, String catalogPattern, String schemaPattern, Context context,
			String catalogue, List metadataList) throws SQLException {
		ResultSet rs = null;
		DatabaseMetaData dbMetadata = con.getMetaData();

		try {

			// Both arguments are JDBC search patterns; null means the driver does not narrow by
			// that part.
			rs = dbMetadata.getSchemas(catalogPattern, schemaPattern);

			// Catalog and schema combos the dialect declares as ignored are
			// skipped.

			List<Pattern[]> catalogsAndSchemasToIgnore = getCatalogSchemaMatchPatterns(con);

			while (rs.next()) {

				String tableCatalog;
				try {
					// Some drivers have no TABLE_CATALOG column in this result and throw. The
					// error is logged and the node's name is used instead.
					tableCatalog = rs.getString("TABLE_CATALOG");
				} catch (SQLException sqlex) {
					LOGGER.error(sqlex);
					tableCatalog = catalogue;
				}
				String tableSchema = rs.getString("TABLE_SCHEM");

				if (catalogSchemaComboIsIgnored(tableCatalog, tableSchema, catalogsAndSchemasToIgnore)) {
					continue;
				}

				metadataList.add(getSchema(tableCatalog, tableSchema));
			}

		} finally {
			cleanup(null, rs);
			rs = null;
		}

	}

	protected static Date dbSelectServerCurrentTime(Context context) throws DataAdapterException, SQLException {

		List<String> selectStrings = new ArrayList<String>();

		// The false flag lets a missing dialect through as null, in which case only the standard
		// select is tried.
		DataBaseDialect dialectObj = getDialect(context, false);

		/*
		 * If the dialect reports that a special select is available, we use it.
		 * This is better, because it should do everything within the db
		 * environment. We also generate the clause (current_timestamp), which
		 * according to the standard should work, but is not always to be
		 * relied.
		 */
		if (dialectObj != null) {
			if (dialectObj.supportsCurrentTimestampSelection()) {
				String specializedSelect = dialectObj.getCurrentTimestampSelectString();
				if (specializedSelect != null) {
					selectStrings.add(specializedSelect);
				}
			}
		}

		// The standard select always comes last, as the fallback after any dialect-specific one.
		selectStrings.add("select current_timestamp");

		// Each attempt opens and closes its own connection. The first success returns, and an SQL
		// failure, including an empty result, is logged before the next attempt.
		for (String ss : selectStrings) {
			Connection con = null;
			Statement st = null;
			ResultSet rs = null;

			try {
				con = getConnection(context);

				st = con.createStatement();

				rs = st.executeQuery(ss);
				rs.next();

				Timestamp ts = rs.getTimestamp(1);

				// java.sql.Date keeps the full millisecond value of the timestamp, time of day
				// included.
				return new java.sql.Date(ts.getTime());

			} catch (SQLException sqle) {
				LOGGER.error(sqle, sqle);
			} finally {
				cleanup(st, rs);
				ConnectionManager.closeConnection(con);
			}
		}

		// Reached only after every select string has failed.
		throw new DataAdapterException("Cannot determine server current time");
	}

	protected static void dbSelectservices(Context context, Criteria criteria, List<Metadata> serviceList,
			Metadata node, boolean groupBySchema) throws DataAdapterException, SQLException {

		String filteredArtifacts = null;
		if (criteria !=null) {
			filteredArtifacts = criteria.getFilterValueByKey(RDBMSConstants.FILTERED_ARTIFACTS);
		}

		// A null filter lists both procedures and functions. The two service filters list one
		// kind, and any other value, such as a table-only filter, lists nothing.
		if (filteredArtifacts != null && !RDBMSConstants.FILTERED_ARTIFACTS_STORED_PROC_ONLY.equals(filteredArtifacts) && !RDBMSConstants.FILTERED_ARTIFACTS_FUNCTIONS_ONLY.equals(filteredArtifacts)){
			LOGGER.debug("filter is neither storproc nor function");
			return ;
		}

		Connection con = getConnection(context);
		try {
			DatabaseMetaData dbmd = con.getMetaData();
			String catalogPattern = null;
			String schemaPattern = null;
			if (criteria != null) {
				String catalogFilter = criteria.getFilterValueByKey(RDBMSConstants.CATALOG_FILTER);
				String schemaFilter = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);

				// In the full tree view the catalog and schema filters are used as given.
				if (getFullTreeViewFlag(context)) {
					catalogPattern = catalogFilter;
					schemaPattern = schemaFilter;
				} else {
					boolean isSchemabased;

					// Without a schema node, the database counts as schema-based when getSchemas
					// returns at least one row.
					if ((node != null) && (node instanceof RDBMSSchemaMetadata)) {
						isSchemabased = ((RDBMSSchemaMetadata) node).isSchemabased();
					} else {
						ResultSet rsSchema = null;
						try {
							rsSchema = dbmd.getSchemas();
							isSchemabased = rsSchema.next();
						} finally {
							cleanup(null, rsSchema);
						}
					}

					// The schema filter becomes the catalog pattern on catalog-only databases. For
					// example, schema filter "sales" without schemas gives catalog "sales" and no
					// schema pattern.
					catalogPattern = isSchemabased ? null : schemaFilter;
					schemaPattern = isSchemabased ? schemaFilter : null;
				}

			}

			// The explored node overrides the patterns taken from the filters.
			if (node != null) {
				if (node instanceof RDBMSCatalogMetadata) {
					RDBMSCatalogMetadata catalogMetadata = (RDBMSCatalogMetadata) node;

					catalogPattern = catalogMetadata.getName();
				} else if (node instanceof RDBMSSchemaMetadata) {
					RDBMSSchemaMetadata schemaMetadata = (RDBMSSchemaMetadata) node;

					if (schemaMetadata.isSchemabased()) {
						if (getFullTreeViewFlag(context)) {
							String schemaCatalog = schemaMetadata.getCatalog();
							if (schemaCatalog != null) {
								catalogPattern = schemaCatalog;
							}
						}
						schemaPattern = schemaMetadata.getName();
					} else {
						catalogPattern = schemaMetadata.getName();
					}
				}

			}

			String storeProcPattern = null;
			if (criteria != null) {
				storeProcPattern = criteria.getFilterValueByKey(RDBMSConstants.STORED_PROC_FILTER);
				// A non-blank schema filter is applied last, so it is the schema pattern here even
				// when a node or the catalog-only path set something else.
				if( StringUtils.isNotBlank(criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER)) ){
					schemaPattern = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);
				}
			}

			LOGGER.debug("Fetching list of services for filters {}\t {}\t {}", catalogPattern, schemaPattern,
					storeProcPattern);

			List<RDBMSServiceMetadata> procList = new ArrayList<RDBMSServiceMetadata>();

			DataBaseDialect dialect = getDialect(context, true);

			// procList is handed in and returned by each populate call, so the function listing
			// appends to the procedure listing.
			if (RDBMSConstants.FILTERED_ARTIFACTS_STORED_PROC_ONLY.equals (filteredArtifacts)) {
				procList = populateStoredProcMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);
			}else if (RDBMSConstants.FILTERED_ARTIFACTS_FUNCTIONS_ONLY.equals (filteredArtifacts)) {
				procList = populateFunctionMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);
			} else if (filteredArtifacts == null) {
				procList = populateStoredProcMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);
				procList = populateFunctionMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);

			}

			// Sorted by name only when grouping by schema; otherwise rows keep the order the
			// driver returned.
			if (groupBySchema && (procList.size() > 0)) {
				Collections.sort(procList, getMetadataNameComparator());
			}

			serviceList.addAll(procList);
		} finally {
			ConnectionManager.closeConnection(con);
		}
	}


	private static List<RDBMSServiceMetadata> populateFunctionMetadataList(DatabaseMetaData dbmd ,
			String catalogPattern, String schemaPattern, String storeProcPattern,
			List<RDBMSServiceMetadata> procList, DataBaseDialect dialect) throws SQLException {

		ResultSet rs= null;
		try{
			// Functions come through the dialect rather than straight from DatabaseMetaData, so
			// each vendor can supply its own query.
			rs = dialect.getFunctionsResultSet(dbmd, catalogPattern, schemaPattern, storeProcPattern);

			// The false flag marks the rows as functions for the dialect's metadata tweaker.
			procList = populateServiceMetaDataList(false, rs, procList, dialect);

		} finally {
			cleanup(null, rs);
		}

		return procList;
	}

	private static List<RDBMSServiceMetadata> populateStoredProcMetadataList(DatabaseMetaData dbmd ,
			String catalogPattern, String schemaPattern, String storeProcPattern,
			List<RDBMSServiceMetadata> procList, DataBaseDialect dialect) throws SQLException {
		ResultSet rs= null;
		try {
			// Procedures are listed through the standard JDBC getProcedures call with the three
			// patterns.
			rs = dbmd.getProcedures(catalogPattern, schemaPattern, storeProcPattern);

			procList = populateServiceMetaDataList(true, rs, procList, dialect);

		} finally {
			cleanup(null, rs);
		}
		return procList;

	}

	private static List<RDBMSServiceMetadata> populateServiceMetaDataList(boolean isStoredProcOnly , ResultSet rs,
			List<RDBMSServiceMetadata> procList, DataBaseDialect dialect) throws SQLException{

		// The dialect's tweaker turns the result rows into service metadata, adding them to
		// procList and returning the list.
		return dialect.getMetaDataTweaker().getServiceMetaDataList(procList ,rs , isStoredProcOnly);

	}

	protected static void dbSelectServiceParams(Context context, ServiceMetadata servMetadata)
			throws DataAdapterException, SQLException {
		// Same as the criteria form, with no criteria to fill in blank names.
		dbSelectServiceParams(context, null, servMetadata);
	}

	protected static void dbSelectServiceParams(Context context, Criteria criteria,
			ServiceMetadata serviceMeta) throws DataAdapterException, SQLException {
		RDBMSServiceMetadata storeProcMeta = (RDBMSServiceMetadata) serviceMeta;
		String catalog = storeProcMeta.getCatalog();
		String schema = storeProcMeta.getSchema();
		String storeProcName = storeProcMeta.getUniqueName();
		// Criteria only fill blanks: a blank catalog takes the schema filter, and a blank
		// procedure name takes the stored procedure filter.
		if (criteria != null) {
			catalog = getCatalog(criteria, catalog);
			storeProcName = getStoredProcName(criteria, storeProcName);
		}
		LOGGER.debug("catalog ={}\t schema={}\t Service name ={}", catalog, schema, storeProcName);
		populateMetadata(context, serviceMeta, catalog, schema, storeProcName);
	}

	protected void dbSelectTables(Context context, Criteria criteria, List<Metadata> metadataList, Metadata node)
			throws DataAdapterException, SQLException {
		// By default both tables and views are listed. A table-only or view-only filter narrows
		// the types, and any other filter value lists nothing.
		String[] artifactTypes = new String[] { "TABLE", "VIEW" };
		String filteredArtifacts = null;
		if (criteria != null) {
			filteredArtifacts = criteria.getFilterValueByKey(RDBMSConstants.FILTERED_ARTIFACTS);
		}
		if (filteredArtifacts != null) {
			if (RDBMSConstants.FILTERED_ARTIFACTS_TABLE_ONLY.equals(filteredArtifacts)) {
				artifactTypes = (new String[] { "TABLE" });
			} else if (RDBMSConstants.FILTERED_ARTIFACTS_VIEWS_ONLY.equals(filteredArtifacts)) {
				artifactTypes = (new String[] { "VIEW" });
			} else {
				return;
			}
		}

		String catalogPattern = null;
		String schemaPattern = null;
		// A catalog node sets the catalog. A schema-based schema node sets the schema, and in the
		// full tree view its catalog too. A schema node on a catalog-only database stands for a
		// catalog.
		if (node != null) {
			if (node instanceof RDBMSCatalogMetadata) {
				RDBMSCatalogMetadata catalogMetadata = (RDBMSCatalogMetadata) node;

				catalogPattern = catalogMetadata.getName();
			} else if (node instanceof RDBMSSchemaMetadata) {
				RDBMSSchemaMetadata schemaMetadata = (RDBMSSchemaMetadata) node;

				if (schemaMetadata.isSchemabased()) {
					if (getFullTreeViewFlag(context)) {
						String schemaCatalog = schemaMetadata.getCatalog();
						if (schemaCatalog != null) {
							catalogPattern = schemaCatalog;
						}
					}
					schemaPattern = schemaMetadata.getName();
				} else {
					catalogPattern = schemaMetadata.getName();
				}
			}

		}

		Connection con = getConnection(context);

		try {

			boolean isSchemabased = getDialect(con).isSchemaBased();

			DatabaseMetaData dbmd = con.getMetaData();

			// The node's own flag wins. Otherwise the database counts as schema-based when
			// getSchemas returns any row, so the dialect's answer above is always replaced.
			if ((node != null) && (node instanceof RDBMSSchemaMetadata)) {
				isSchemabased = ((RDBMSSchemaMetadata) node).isSchemabased();
			} else {
				ResultSet rsSchema = null;
				try {
					rsSchema = dbmd.getSchemas();
					isSchemabased = rsSchema.next();
				} finally {
					cleanup(null, rsSchema);
				}
			}

			// Only the pattern of the group the database actually uses is passed on.
			String groupPattern = isSchemabased ? schemaPattern : catalogPattern;

			// The callee closes con in its own finally block.
			dbSelectTables(con, context, criteria, metadataList, groupPattern, isSchemabased, artifactTypes);
		} finally {
			ConnectionManager.closeConnection(con);
		}
		// Sorting by name runs after the connection is released, on the combined list.
		if (metadataList.size() > 0) {
			Collections.sort(metadataList, getMetadataNameComparator());
		}
	}

	/**
	 * Method responsible for obtaining the list of tables or view based on the
	 * criteria or complete list if criteria not proivided. Respective
	 * dependencies on groupname which in general is a schema or catalog are sent
	 * as parameters.
	 *
	 * @param con
	 * @param context
	 * @param criteria
	 * @param metadataList
	 * @param groupPattern
	 * @param isSchemabased
	 * @param artifactTypes
	 * @throws DataAdapterException
	 * @throws SQLException
	 */
	protected void dbSelectTables(Connection con, Context context, Criteria criteria, List metadataList,
			String groupPattern, boolean isSchemabased, String[] artifactTypes)
					throws DataAdapterException, SQLException {
		// The connection passed in is closed in this method's finally block, so a caller must not
		// use it afterwards.
		ResultSet rs = null;
		try {
			DatabaseMetaData dbmd = con.getMetaData();
			String tablePattern = null;
			String catalogPattern = null;
			String schemaPattern = null;

			if (criteria != null) {
				String catalogFilter = criteria.getFilterValueByKey(RDBMSConstants.CATALOG_FILTER);
				String schemaFilter = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);
				// With no group (the flat view), the filters name the catalog and schema too.
				if (getFullTreeViewFlag(context) || groupPattern == null) {
					catalogPattern = catalogFilter;
					schemaPattern = schemaFilter;
					// The explored group is taken after the filters, as the procedure listing does.
					if (groupPattern != null) {
						if (isSchemabased) {
							schemaPattern = groupPattern;
						} else {
							catalogPattern = groupPattern;
						}
					}
				} else {
					// Splits the group into schema and catalog patterns according to
					// isSchemabased.
					schemaPattern = RDBMSUtilities.getSchema(groupPattern, isSchemabased);
					catalogPattern = RDBMSUtilities.getCatalogue(groupPattern, isSchemabased);
				}

				// A table name pattern is applied only when criteria are given; without them every
				// table in the group is listed.
				tablePattern = criteria.getFilterValueByKey(RDBMSConstants.TABLE_FILTER);
			} else {
				schemaPattern = RDBMSUtilities.getSchema(groupPattern, isSchemabased);
				catalogPattern = RDBMSUtilities.getCatalogue(groupPattern, isSchemabased);
			}

			// The JDBC call takes the catalog, schema and table patterns and the allowed table
			// types.
			rs = dbmd.getTables(catalogPattern, schemaPattern, tablePattern, artifactTypes);

			// Catalog and schema combos the dialect declares as ignored are
			// skipped.

			List<Pattern[]> catalogsAndSchemasToIgnore = getCatalogSchemaMatchPatterns(con);

			while (rs.next()) {
				String tableCatalog = rs.getString("TABLE_CAT");
				String tableSchema = rs.getString("TABLE_SCHEM");

				if (catalogSchemaComboIsIgnored(tableCatalog, tableSchema, catalogsAndSchemasToIgnore)) {
					continue;
				}

				String tableName = rs.getString("TABLE_NAME");
				String tableType = rs.getString("TABLE_TYPE");

				String tableRemarks = rs.getString("REMARKS");
				// Any TABLE_TYPE other than exactly "VIEW" is recorded as a table.
				boolean isView = "VIEW".equals(tableType);
				Object table = getTableObject(tableCatalog, tableSchema, tableName, tableRemarks, isView,
						isSchemabased);

				metadataList.add(table);
			}
		} finally {
			cleanup(null, rs);
			rs = null;
			ConnectionManager.closeConnection(con);
		}

	}

	protected Object getTableObject(String tableCatalog, String tableSchema, String tableName, String tableRemarks,
			boolean isView, boolean isSchemabased) {
		// The second argument is the schema on schema-based databases and the catalog otherwise,
		// and both raw names are passed as well.
		return new RDBMSTableMetadata(tableCatalog, (isSchemabased ? tableSchema : tableCatalog), tableSchema,
				tableName, tableRemarks, isView);
	}

	protected void dbSelectTableColumns(Context context, EntityMetadata entityMetadata)
			throws DataAdapterException, SQLException {
		// Same as the criteria form, with no criteria.
		dbSelectTableColumns(context, null, entityMetadata);
	}

	/**
	 * Obtains a list of columns for a table.
	 *
	 * @param context
	 *            The context used to obtain the connection and the dialect
	 * @param criteria
	 *            The contents of the passed criteria are consulted for clauses
	 *            valid for the operation
	 * @param entityMetadata
	 *            The metadata representing the object to be populated with
	 *            metadata
	 * @throws DataAdapterException
	 * @throws SQLException
	 */
	protected void dbSelectTableColumns(Context context, Criteria criteria, EntityMetadata entityMetadata)
			throws DataAdapterException, SQLException {

		Connection con = getConnection(context);
		ResultSet rs = null;

		// Everything after the connection is taken runs inside the try, so the connection is
		// released even when the dialect or the metadata can't be had.
		try {
			DataBaseDialect databaseDialect = getDialect(context, false);

			RDBMSTableMetadata tableMetadata = (RDBMSTableMetadata) entityMetadata;
			String tableCatalog = tableMetadata.getCatalog();
			// The original schema is used for the metadata lookups; the relationship lookup below
			// uses getSchema() instead.
			String tableSchema = tableMetadata.getOriginalSchema();
			String tableName = tableMetadata.getName();

			String fieldPattern = null;

			List<FieldMetadata> fieldMetadataList = entityMetadata.getFieldMetaData();
			// The field list is cleared first, so exploring a table again replaces its columns
			// rather than appending to them.
			fieldMetadataList.clear();

			DatabaseMetaData dbmd = con.getMetaData();

			if (criteria != null) {
				// A blank schema is replaced by the criteria's schema filter, and a blank table
				// name by the table filter.
				tableSchema = getCatalog(criteria, tableSchema);
				if (StringUtils.isBlank(tableName)
						&& StringUtils.isNotBlank(criteria.getFilterValueByKey(RDBMSConstants.TABLE_FILTER))) {
					tableName = criteria.getFilterValueByKey(RDBMSConstants.TABLE_FILTER);
				}
			}

			String groupName = RDBMSUtilities.getGroupName(tableCatalog, tableSchema);
			boolean isSchemaBased = databaseDialect.isSchemaBased();
			// The tweaker fills fieldMetadataList and returns a map from column name to field
			// object. The key and relationship steps below resolve their columns through this map.
			Map<String, Object> names2Fields = databaseDialect.getMetaDataTweaker().populateTableColumns(dbmd,
					fieldMetadataList, groupName, tableName, fieldPattern, isSchemaBased, false);

			// Views get no primary key lookup, and their key list keeps whatever it held.
			if (!tableMetadata.isView()) {
				List<FieldMetadata> pkList = entityMetadata.getPrimaryKeyMetaData();
				pkList.clear();
				getPrimaryKeyMetadata(rs, pkList, dbmd, names2Fields, databaseDialect, tableCatalog, tableSchema,
						tableName);
			}

			List<RelationshipMetadata> relList = new ArrayList<RelationshipMetadata>();

			populateRelationshipsForEntity(con, tableCatalog, tableMetadata.getSchema(), tableName, tableMetadata,
					names2Fields, relList);

			tableMetadata.setRelationships(relList);

			// Marked explored only after columns, keys and relationships have all loaded; any
			// exception leaves the flag unset.
			tableMetadata.setExplored(true);
		} finally {
			cleanup(null, rs);
			rs = null;
			ConnectionManager.closeConnection(con);
		}
	}

	protected void getPrimaryKeyMetadata(ResultSet rs, List pkList, DatabaseMetaData dbmd,
			Map<String, Object> names2Fields, DataBaseDialect databaseDialect, String tableCatalog, String tableSchema,
			String tableName) throws DataAdapterException, SQLException {
		List<String> primaryKeyColumnNames = new ArrayList<String>();

		// Closes the result set that was passed in before the parameter is reused.
		cleanup(null, rs);
		rs = dbmd.getPrimaryKeys(tableCatalog, tableSchema, tableName);

		Map<Short, String> primaryKeyColumnMap = new HashMap<Short, String>();

		try {
			while (rs.next()) {
				String columnName = rs.getString("COLUMN_NAME");
				short keySequence = rs.getShort("KEY_SEQ");
				// Keyed by KEY_SEQ, so the order comes from the sequence rather than from row
				// order. For example, rows (B, 2) and (A, 1) yield the keys A, B.
				primaryKeyColumnMap.put(keySequence, columnName);
			}
			if (primaryKeyColumnMap.isEmpty()) {

				// As a fall-back, try to see whether any unique indexed
				// fields exist.

				cleanup(null, rs);
				// The fallback asks for unique indexes only (true) and exact statistics (false).
				rs = dbmd.getIndexInfo(tableCatalog, tableSchema, tableName, true, false);
				String indexName = null;
				while (rs.next()) {
					// Only the first named unique index is used. Rows before the first non-null
					// INDEX_NAME are skipped, and the loop stops at the first row of another
					// index.
					if (indexName == null) {
						indexName = rs.getString("INDEX_NAME");
						if (indexName == null) {
							continue;
						}
					} else {
						if (!indexName.equals(rs.getString("INDEX_NAME"))) {
							break;
						}
					}

					short type = rs.getShort("TYPE");
					// Table statistics rows describe no column and are skipped.
					if (type == DatabaseMetaData.tableIndexStatistic) {
						continue;
					}

					String columnName = rs.getString("COLUMN_NAME");
					short ordinalPosition = rs.getShort("ORDINAL_POSITION");
					primaryKeyColumnMap.put(ordinalPosition, columnName);

				}
			}
		} finally {
			// The parameter is only this method's copy, so the result set is closed here.
			cleanup(null, rs);
		}

		// The TreeSet sorts the sequence numbers ascending; a repeated number keeps only the last
		// column put for it.
		List<Short> sortedKeySequences = new ArrayList<Short>(new TreeSet<Short>(primaryKeyColumnMap.keySet()));

		for (Short ks : sortedKeySequences) {
			primaryKeyColumnNames.add(primaryKeyColumnMap.get(ks));
		}

		for (String primaryKeyColumnName : primaryKeyColumnNames) {
			// Lookup is by exact column name. An unknown name throws after any earlier keys have
			// already been added to pkList.
			Object key = names2Fields.get(primaryKeyColumnName);
			if (key == null) {
				throw new DataAdapterException(
						"Primary key field '" + primaryKeyColumnName + "' was not found in table " + tableName);
			}
			pkList.add(key);

		}

	}

	/**
	 * The field must be an RDBMSFieldMetadata for the cast.
	 */
	protected void markAsPrimaryKey(Object fieldMetadata) {
		((RDBMSFieldMetadata) fieldMetadata).setPrimaryKey(true);
	}

	private void populateRelationshipsForEntity(Connection con, String tableCatalog, String tableSchema,
			String tableName, RDBMSTableMetadata entityMetadata, Map<String, Object> names2Fields, List relList)
					throws SQLException {
		DatabaseMetaData meta = con.getMetaData();
		// Exported keys are the foreign keys of other tables that point at this table's primary
		// key.
		ResultSet keys = meta.getExportedKeys(tableCatalog, tableSchema, tableName);

		try {
			// Each row describes one column pair, so a composite foreign key produces one
			// relationship per column.
			while (keys.next()) {
				String fkTableName = keys.getString("FKTABLE_NAME");
				String fkColumnName = keys.getString("FKCOLUMN_NAME");
				String pkColumnName = keys.getString("PKCOLUMN_NAME");
				getRelatedObject(tableCatalog, tableSchema, fkTableName, fkColumnName, pkColumnName, entityMetadata.isView(),
						names2Fields, entityMetadata, relList);
			}
		} finally {
			cleanup(null, keys);
		}

	}

	protected void getRelatedObject(String tableCatalog, String tableSchema, String fkTableName, String fkColumnName,
			String pkColumnName, boolean isView, Map<String, Object> names2Fields, Object entityMetadata,
			List relList) {
		// The child table takes the parent's catalog and schema and the parent's view flag,
		// together with the foreign key table's name.
		RDBMSTableMetadata childTableMetaData = new RDBMSTableMetadata(tableCatalog, tableSchema, fkTableName, isView);

		List<RelatedFieldMetadata> relatedFieldlist = new ArrayList<RelatedFieldMetadata>();
		RDBMSFieldMetadata fkField = new RDBMSFieldMetadata(fkColumnName);
		// The parent side is the field found in names2Fields for the primary key column. The child
		// side is a new field that carries only the foreign key column name.
		RelatedFieldMetadata relatedMetaData = new RelatedFieldMetadata(
				(RDBMSFieldMetadata) names2Fields.get(pkColumnName), fkField);
		relatedFieldlist.add(relatedMetaData);
		// The relationship always runs from this table to the referencing table, as one-to-many.
		RelationshipMetadata relMeta = new RDBMSRelationshipMetadata((RDBMSTableMetadata) entityMetadata,
				childTableMetaData, relatedFieldlist, RelationType.ONE_TO_MANY);
		relList.add(relMeta);

	}

	protected void dbUpdate(Entity entity, Context context) throws DataAdapterException, SQLException {

		EntityMetadata entityMetadata = entity.getEntityMetaData();

		// The WHERE clause comes from the entity's key values.
		Criteria criteria = makeKeyCriteria(entity);

		List<RDBMSUpdateValue> updVals = new ArrayList<RDBMSUpdateValue>();

		for (FieldMetadata field : entityMetadata.getFieldMetaData()) {
			// Only updatable non-key fields that the entity actually holds go into SET. If none
			// qualify, the overload runs nothing.
			if (!((RDBMSFieldMetadata) field).isPrimaryKey() && (field.isUpdatable())) {
				String fieldName = field.getName();
				if (entity.getFieldNames().contains(fieldName)) {
					Object tableFieldValue = entity.getFieldValue(fieldName);
					updVals.add(new RDBMSUpdateValue(field, tableFieldValue));
				}
			}

		}
		dbUpdate(entityMetadata, updVals, criteria, context);
	}

	protected int dbUpdate(EntityMetadata entityMetadata, List<RDBMSUpdateValue> updateValues, Criteria criteria,
			Context context) throws DataAdapterException, SQLException {

		int updateCount = 0;
		Connection con = null;

		// An empty update list returns 0 without opening a connection.
		if (!updateValues.isEmpty()) {
			PreparedStatement ps = null;
			List<Object> params = LOGGER.isDebugEnabled() ? new ArrayList<Object>() : null;
			try {
				con = getConnection(context);

				DataBaseDialect databaseDialect = getDialect(context, true);

				String updSql = databaseDialect.buildUpdateStatement(entityMetadata, updateValues, criteria);

				ps = con.prepareStatement(updSql);

				// SET values bind from index 0, in list order.
				for (int i = 0; i < updateValues.size(); i++) {
					RDBMSUpdateValue updValObj = updateValues.get(i);
					FieldMetadata field = updValObj.getFieldMetadata();
					Object tableFieldValue = updValObj.getFieldValue();

					setPreparedStatementValue(ps, i, field, tableFieldValue, params, false);
				}

				// The WHERE clause parameters follow the SET clause parameters.
				setPreparedStatementWhereClauseValues(ps, entityMetadata.getFieldMetaData(), criteria,
						updateValues.size(), params, context);

				logSqlStatement(updSql, params);

				ps.executeUpdate();

				// The count of rows the driver reports as changed by this update.
				updateCount = ps.getUpdateCount();
			} finally {
				cleanup(ps, null);
				ConnectionManager.closeConnection(con);
			}
		}

		return updateCount;
	}

	// /////////////////////////////////// Auxiliaries

	private static List<Pattern[]> getCatalogSchemaMatchPatterns(Connection con) throws SQLException {
		// Asks a freshly detected dialect, not the one cached in the session, and compiles its
		// names on every call. A null list means nothing is ignored.
		List<String[]> names = getDialect(con).getIgnoredCatalogsAndSchemas();
		if (names == null) {
			return null;
		}
		List<Pattern[]> patterns = new ArrayList<Pattern[]>(names.size());
		for (int i = 0; i < names.size(); i++) {
			String[] n = names.get(i);
			Pattern[] p = new Pattern[n.length];
			for (int j = 0; j < n.length; j++) {
				// A null name stays a null pattern, which catalogSchemaComboIsIgnored treats as
				// matching anything.
				if (n[j] != null) {
					p[j] = Pattern.compile(n[j]);
				}
			}
			patterns.add(p);
		}
		return patterns;
	}

	// /////////////////////////////////// Grab accessories from context

	private static Connection getConnection(Context context) throws DataAdapterException, SQLException {
		// The proxy is used only when a connection is stored and the flag is TRUE. Outside a
		// transaction, each call opens a new connection that the caller must release.
		Connection con = (Connection) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_CONNECTION);
		if (con != null && context.getSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST) == Boolean.TRUE) {
			return transactionConnection(con, context);
		}
		Object jndiAddr = context.get(RDBMSConstants.CONTEXT_JNDI_ADDRESS);
		// A JNDI address, taken via toString, takes precedence over the ConnectionManager.
		return jndiAddr != null ? dbConnectWithJNDI(context, jndiAddr.toString()) : ConnectionManager.getConnection(context);
	}

	/**
	 * The session's transaction connection as the operations see it: they close the connection
	 * they are given, and inside the transaction that close is ignored, so the connection stays
	 * open until commit, rollback or disconnect closes it.
	 */
	private static Connection transactionConnection(Connection con, Context context) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					// The flag is read when close is called, not when the proxy is made, so after
					// commit or rollback clears it a close through the same proxy reaches the real
					// connection.
					if ("close".equals(method.getName()) && context.getSessionToken(RDBMSConstants.SESSION_TOKEN_IN_MST) == Boolean.TRUE) {
						return null;
					}
					try {
						return method.invoke(con, args);
					} catch (InvocationTargetException e) {
						// Unwrapping makes the caller see the driver's own SQLException rather
						// than the reflection wrapper.
						throw e.getCause();
					}
				});
	}

	protected static DataBaseDialect getDialect(Context context, boolean exception)
			throws DataAdapterException, SQLException {
		// The dialect is detected once per session and read from the session afterwards.
		DataBaseDialect dialect = (DataBaseDialect) context.getSessionToken(RDBMSConstants.SESSION_TOKEN_DIALECT);

		if (dialect == null) {
			Connection con = getConnection(context);

			try {
				// Inside a transaction the connection is the proxy, so the close after detection
				// leaves the transaction's connection open.
				dialect = getDialect(con);
			} finally {
				ConnectionManager.closeConnection(con);
			}
			// A null result is not cached, so the next call tries detection again.
			if (dialect != null) {
				context.putSessionToken(RDBMSConstants.SESSION_TOKEN_DIALECT, dialect);
			}
		}

		if ((dialect == null) && exception) {
			throw new DataAdapterException("Unable to instantiate the database dialect from the context");
		}

		return dialect;
	}

	public static DataBaseDialect getDialect(Connection con) throws SQLException {
		// Detects from the connection's metadata on every call, with no caching.
		return DataBaseFactory.getDatabaseDialect(con.getMetaData());
	}

	protected static boolean getFullTreeViewFlag(Context context) {
		Object fullTreeView = context.get(RDBMSConstants.CONTEXT_FULL_TREE_VIEW);

		if (fullTreeView == null) {
			return false;
		}

		if (fullTreeView instanceof Boolean) {
			return ((Boolean) fullTreeView).booleanValue();
		}

		// Strings are parsed with Boolean.valueOf, so only "true", in any case, counts as true;
		// any other value is false.
		return Boolean.valueOf(fullTreeView.toString()).booleanValue();
	}

	protected static ServiceOutput invokeService(
	        ServiceMetadata servMetaData, ServiceData payload, Context context)
	        throws DataAdapterException, SQLException {
		Connection con = null;

		try {
			con = getConnection(context);
			DataBaseDialect databaseDialect = getDialect(context, true);
			LOGGER.debug("Preparing to invokeService");
			ServiceOutput highLevelDataSet = null;
			// Functions and stored procedures go to separate dialect calls. Any other metadata
			// type fails after the connection is opened, and the finally block still releases it.
			if (servMetaData instanceof RDBMSFunctionMetadata) {
				highLevelDataSet = databaseDialect.invokeFunction(con, servMetaData, payload, context);
			} else if (servMetaData instanceof RDBMSStoredProcMetaData) {
				highLevelDataSet = databaseDialect.invokeStoredProc(con, servMetaData, payload, context);
			} else {
				throw new DataAdapterException("MetaData is neither an instanceof "
								+ "RDBMSFunctionMetadata nor RDBMSStoredProcMetaData");
			}

			return highLevelDataSet;

		} finally {

			ConnectionManager.closeConnection(con);
		}
	}

	/**
	 * Works like dbSelectservices but builds annotated service metadata, always sorts the result
	 * by name, and closes the connection it was given.
	 */
	protected void dbSelectServices(Connection con, Context context, Criteria criteria, List serviceList,
			String groupPattern, boolean isSchemaBased) throws SQLException, DataAdapterException {

		String filteredArtifacts = null;
		if (criteria !=null) {
			filteredArtifacts = criteria.getFilterValueByKey(RDBMSConstants.FILTERED_ARTIFACTS);
		}

		if (filteredArtifacts != null && !RDBMSConstants.FILTERED_ARTIFACTS_STORED_PROC_ONLY.equals(filteredArtifacts) && !RDBMSConstants.FILTERED_ARTIFACTS_FUNCTIONS_ONLY.equals(filteredArtifacts)){
			LOGGER.debug("filter is neither storproc nor function");
			return;
		}

		try {
			DatabaseMetaData dbmd = con.getMetaData();
			String catalogPattern = null;
			String schemaPattern = null;

			if (criteria != null) {
				String catalogFilter = criteria.getFilterValueByKey(RDBMSConstants.CATALOG_FILTER);
				String schemaFilter = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);
				// Outside the full tree view, the group is split into schema and catalog patterns
				// according to isSchemaBased.
				if (getFullTreeViewFlag(context)) {
					catalogPattern = catalogFilter;
					schemaPattern = schemaFilter;
				} else {

					schemaPattern = RDBMSUtilities.getSchema(groupPattern, isSchemaBased);
					catalogPattern = RDBMSUtilities.getCatalogue(groupPattern, isSchemaBased);
				}
			} else {
				schemaPattern = RDBMSUtilities.getSchema(groupPattern, isSchemaBased);
				catalogPattern = RDBMSUtilities.getCatalogue(groupPattern, isSchemaBased);
			}

			String storeProcPattern = null;
			if (criteria != null) {
				storeProcPattern = criteria.getFilterValueByKey(RDBMSConstants.STORED_PROC_FILTER);
				// A non-blank schema filter again has the last word on the schema pattern.
				if( StringUtils.isNotBlank(criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER)) ){
					schemaPattern = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);
				}
			}
			LOGGER.debug("Fetching list of services for filters {}\t {} \t {}", catalogPattern, schemaPattern,
					storeProcPattern);

			List<AbstractServiceMetadata> procList = new ArrayList<AbstractServiceMetadata>();

			// Uses a dialect detected from this connection rather than the session's cached one.
			DataBaseDialect dialect = getDialect(con);

			if (RDBMSConstants.FILTERED_ARTIFACTS_STORED_PROC_ONLY.equals (filteredArtifacts)) {
				procList = populateAnnotatedStoredProcMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);
			}else if (RDBMSConstants.FILTERED_ARTIFACTS_FUNCTIONS_ONLY.equals (filteredArtifacts)) {
				procList = populateAnnotatedFunctionMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);
			} else if (filteredArtifacts == null) {
				procList = populateAnnotatedStoredProcMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);
				procList = populateAnnotatedFunctionMetadataList(dbmd, catalogPattern, schemaPattern, storeProcPattern,
						procList, dialect);
			}

			if (procList.size() > 0) {
				Collections.sort(procList, getAnnotatedMetadataNameComparator());
			}
			serviceList.addAll(procList);
		} finally {
			ConnectionManager.closeConnection(con);
		}
	}

	private  List<AbstractServiceMetadata> populateAnnotatedStoredProcMetadataList(DatabaseMetaData dbmd ,
			String catalogPattern, String schemaPattern, String storeProcPattern,
			List<AbstractServiceMetadata> procList, DataBaseDialect dialect) throws SQLException {

		ResultSet rs = null;
		try {
			// Procedures come from the standard JDBC getProcedures call; the true flag marks them
			// as procedures for the tweaker.
			rs = dbmd.getProcedures(catalogPattern, schemaPattern, storeProcPattern);
			procList = populateAnnotatedServiceMetaDataList(true, rs, procList, dialect);
			return procList;
		} finally {
			cleanup(null, rs);

		}

	}

	private  List<AbstractServiceMetadata> populateAnnotatedFunctionMetadataList(DatabaseMetaData dbmd ,
			String catalogPattern, String schemaPattern, String storeProcPattern,
			List<AbstractServiceMetadata> procList, DataBaseDialect dialect) throws SQLException {

		ResultSet rs = null;
		try {
			// Functions come through the dialect's own query; the false flag marks them as
			// functions for the tweaker.
			rs = dialect.getFunctionsResultSet(dbmd, catalogPattern, schemaPattern, storeProcPattern);

			procList = populateAnnotatedServiceMetaDataList(false, rs, procList, dialect);

			return procList;
		} finally {
			cleanup(null, rs);
		}
	}


	private  List<AbstractServiceMetadata> populateAnnotatedServiceMetaDataList(boolean isStoredProcOnly , ResultSet rs,
			List<AbstractServiceMetadata> procList, DataBaseDialect dialect) throws SQLException{
			// The tweaker adds the annotated entries to procList and returns the list.
			return dialect.getMetaDataTweaker().getAnnotatedServiceMetaDataList(procList ,rs , isStoredProcOnly );
	}


	private static String getCatalog(Criteria criteria, String catalog) {
		// Only a blank value is replaced. For example, catalog "" with schema filter "HR" becomes
		// "HR", while catalog "X" stays "X".
		if (StringUtils.isBlank(catalog) && StringUtils.isNotBlank(criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER))) {
			catalog = criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER);
		}
		return catalog;
	}

	private static String getStoredProcName(Criteria criteria, String storeProcName) {
		// A blank procedure name is replaced by a non-blank stored procedure filter; otherwise the
		// name stays as passed.
		if (StringUtils.isBlank(storeProcName)
				&& StringUtils.isNotBlank(criteria.getFilterValueByKey(RDBMSConstants.STORED_PROC_FILTER))) {
			storeProcName = criteria.getFilterValueByKey(RDBMSConstants.STORED_PROC_FILTER);
		}
		return storeProcName;
	}

	private static void populateMetadata(Context context, ServiceMetadata serviceMeta, String catalog, String schema,
			String storeProcName) throws DataAdapterException, SQLException {
		// The dialect is fetched before the connection, so a missing dialect fails before a
		// connection is opened here.
		DataBaseDialect dialect = getDialect(context, true);
		Connection con = getConnection(context);
		try {
			// The tweaker fills the passed service metadata in place; nothing is returned.
			if(serviceMeta instanceof RDBMSFunctionMetadata ){
				dialect.getMetaDataTweaker().populateFunctionMetaData(catalog,
						schema, storeProcName, con, context, serviceMeta);
			}else if( serviceMeta instanceof RDBMSStoredProcMetaData ){
				dialect.getMetaDataTweaker().populateStoredProcedureMetaData(catalog,
						schema, storeProcName, con, context, serviceMeta);
			} else {
				throw new DataAdapterException("MetaData is neither an instanceof "
						+ "RDBMSFunctionMetadata nor RDBMSStoredProcMetaData");
			}
		} finally {
			ConnectionManager.closeConnection(con);
		}

	}


}
