/*
 * Fills in the upper bound of a batch's change tracking column when it is still blank, then passes
 * the batch to the next link in the chain. It runs a MAX query built by the database dialect on a
 * connection taken for the batch's context. The result is stored on the BatchInfo as a timestamp
 * string, so later links read it from there.
 */
package com.wellato.rdbms.batching;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.adapter.exception.RDBMSReadException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.database.DataBaseDialect;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.model.ConnectionHandler;
import com.wellato.rdbms.util.EventNotifyUtils;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>This class is a link of the batch processing chain.
 * It calculates the upper bound value of change tracking column using MAX db function.
 * <p>It calculates only when the upper bound has not been set yet.
 * 
 */
public class UpperBoundProcessor implements BatchProcessingChain {
	private static final Logger LOGGER = LogManager.getLogger(UpperBoundProcessor.class);
	
	/**
	 * Link that receives the batch after this one; it is set through setNext and handed to
	 * BatchUtil.processNext.
	 */
	private BatchProcessingChain nextInChain;

	@Override
	public void setNext(BatchProcessingChain batchProcessingChain) {
		nextInChain = batchProcessingChain;
	}

	@Override
	public void process(AnnotatedJDBCConnectionManager connectionManager, BatchInfo batchinfo, DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {
		LOGGER.debug("Calculating upper bound value of change tracking column.");
		PreparedStatement statement = null;
		ResultSet rs = null;
		// If an upper bound is already present, the query is skipped and the batch goes straight
		// to the next link; blank covers null, empty and whitespace-only values.
		if(StringUtils.isBlank(batchinfo.getUpperBoundTS())) {
			AnnotatedTable table = batchinfo.getTableMeta();
			Context context=batchinfo.getContext();
			ConnectionHandler connectionHandler=RDBMSUtilities.getConnectionHandler(context);
			Connection connection = RDBMSUtilities.getConnection(connectionHandler,connectionManager);

			try {
				// The dialect is detected from the live connection and stored on the batch before
				// the query is built, because both the MAX query text and the table's group name
				// come from it.
				DataBaseDialect dialect = AnnotatedRDBMSEngine.getDialect(connection);
				batchinfo.setDatabaseDialect(dialect);
				String maxQuery=batchinfo.getDatabaseDialect().buildMaxQuery(table.getName(), batchinfo.getChangeTrackingColumnMeta().getName(), dialect.getGroupName(table));
				LOGGER.debug("MAX query constructed is :"+maxQuery);
				statement = connection.prepareStatement(maxQuery);
				EventNotifyUtils.notifyRequest(dataAdapterEventNotifier,context, statement, maxQuery);
				rs=statement.executeQuery();			
				setMaxValue(rs,batchinfo);
				LOGGER.debug("MAX value obtained is :"+batchinfo.getUpperBoundTS());
				EventNotifyUtils.notifyResponse(dataAdapterEventNotifier, context, batchinfo.getUpperBoundTS());
				
				// On SQLException the handler rolls back instead of committing, and the error is
				// rethrown as RDBMSReadException, so the next link is not reached.
				connectionHandler.commit();
			} catch (SQLException e) {
				connectionHandler.rollbackConnection();
				throw new RDBMSReadException("Failed to execute batch. Failed to fetch max timestamp value on  "
								+ table.getName() + ":"+e.getMessage(), e);
			}finally {
				// The statement and result set are released and the connection is closed whether
				// the query succeeded or failed.
				RDBMSUtilities.cleanup(statement, rs);
				connectionHandler.closeConnection();
			}
		}	
		BatchUtil.processNext(nextInChain, connectionManager, batchinfo,dataAdapterEventNotifier);
		
	}
	
	/**
	 * Reads column 1 of the MAX result and maps its JDBC type through tweakJdbcColumnType using
	 * the column's scale. If several rows come back, the last one wins; with no rows the upper
	 * bound stays unchanged.
	 */
	private void setMaxValue(ResultSet rs,BatchInfo batchinfo) throws SQLException {
		ResultSetMetaData rsmd=rs.getMetaData();
		int fieldType = RDBMSUtilities.tweakJdbcColumnType(rsmd.getColumnType(1), rsmd.getScale(1));
		while (rs.next()) {
			Object upperBoundValue = RDBMSUtilities.getFieldValueFromResultSet(rs, 1, fieldType);
			batchinfo.setUpperBoundTS(RDBMSUtilities.getStringFromTimestamp((Timestamp)upperBoundValue));
		}
	}
}
