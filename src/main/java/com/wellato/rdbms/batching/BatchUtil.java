package com.wellato.rdbms.batching;

import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.database.DataBaseDialect;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class BatchUtil {
    
    /**
     * Joins lower and upper bounds in the batch pointer; neither bound may contain this text or
     * splitting yields the wrong parts.
     */
    public static final String ID_SEQUENCE_DELIMITER = "---";
	
	private BatchUtil() {
	    
	}

    /**
	 * Creates batch information model
     * @param context
     * @param tableMeta
     * @param criteria
     * @param connectionInfo
     * @param entityList
     * @return BatchInfo, or null if the download is not in batch mode
     * @throws DataAdapterException 
     */
    public static BatchInfo prepareBatchInfo(Context context, AnnotatedTable tableMeta, Criteria criteria,
            AnnotatedJDBCConnectionManager connectionInfo, EntityList entityList) throws DataAdapterException {
        // The connection is opened only to find the dialect and is closed before returning; the
        // BatchInfo keeps the manager, not this connection.
        try (Connection connection = connectionInfo.getConnection()) {
            ColumnMetadata changeTrackingColumnMeta = tableMeta.getLastModifiedColumn();
            BatchContext batchContext = context.getBatchContext();
            DataBaseDialect dialect = AnnotatedRDBMSEngine.getDialect(connection);

            // Batching needs a BufferBatchContext, a last-modified column and dialect support;
            // otherwise null tells the caller to download without batching.
            if (isBatchMode(changeTrackingColumnMeta, batchContext, dialect.isBatchingSupported())) {
                // An empty pointer means the first batch. "a---b" gives lower a and upper b. A
                // pointer with one part gives only a lower bound, and three or more parts keep
                // only the first as lower.
                String[] boundaries = StringUtils.isNotEmpty(batchContext.getBatchPointer()) ? batchContext
                        .getBatchPointer().split(ID_SEQUENCE_DELIMITER) : new String[0];

                return new BatchInfo(
                    boundaries.length > 0 ? boundaries[0] : null,
                    boundaries.length == 2 ? boundaries[1] : null,
                    criteria, 
                    changeTrackingColumnMeta,
                    context,
                    connectionInfo, 
                    dialect,
                    tableMeta,
                    entityList);
            }
            return null;
        } catch (SQLException e) {
            // The SQLException is not chained, so its detail is lost from this exception.
            throw new DataAdapterException("Failed to obtain dialect instance of current DB");
        }
    }

    /**
     * Checks if the current download operation involves batching
     *
     * @param changeTrackingColumnMeta
     * @param batchContext
     * @param isBatchingSupportedForDB
     * @return true/false
     */
    public static boolean isBatchMode(ColumnMetadata changeTrackingColumnMeta, BatchContext batchContext,
            boolean isBatchingSupportedForDB) {
        // All three conditions must hold; the instanceof check also guards the casts to
        // BufferBatchContext made later.
        return batchContext instanceof BufferBatchContext && changeTrackingColumnMeta != null && isBatchingSupportedForDB;
    }

    /**
     * Invokes process method of next processor in the chain if not null
     *
     * @param nextInChain
     * @param connectionInfo
     * @param batchinfo
     * @param dataAdapterEventNotifier
     * @throws DataAdapterException
     */
    public static void processNext(BatchProcessingChain nextInChain, AnnotatedJDBCConnectionManager connectionInfo,
            BatchInfo batchinfo, DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {
        // A null next step ends the chain quietly.
        if (nextInChain != null) {
            nextInChain.process(connectionInfo, batchinfo, dataAdapterEventNotifier);
        }
    }

    /**
     * Prepares and returns the first processor in the processingChain
     *
     * @return the first processor in the chain
     */
    public static BatchProcessingChain initiateBatching() {

        // Order matters: the upper bound must be fixed before the download, the boundary records
        // need the downloaded list, and the batch info update needs the highest timestamp.
        UpperBoundProcessor upperBoundProcessor = new UpperBoundProcessor();
        DownloadBatchProcessor downloadBatchProcessor = new DownloadBatchProcessor();
        DownloadBatchBoundaryRecordsProcessor downloadBatchBoundaryRecordsProcessor = new DownloadBatchBoundaryRecordsProcessor();
        UpdateBatchInfoProcessor updateBatchInfoProcessor = new UpdateBatchInfoProcessor();
        upperBoundProcessor.setNext(downloadBatchProcessor);
        downloadBatchProcessor.setNext(downloadBatchBoundaryRecordsProcessor);
        downloadBatchBoundaryRecordsProcessor.setNext(updateBatchInfoProcessor);
        
        return upperBoundProcessor;
    }
    
    /**
     * Generates a new OrderBy field list from primary keys
     * followed by the original list and populates the criteria object with it.
     *
     * @param newCriteria
     * @param batchinfo
     * @param newOrderByList
     */
    public static void updateCriteriaWithOrderByFields(Criteria newCriteria, BatchInfo batchinfo,
            List<ColumnOrder> newOrderByList) {

        // Primary keys are appended after whatever the list already holds, e.g. the change
        // tracking column, giving a deterministic total order across batches.
        batchinfo
                .getTableMeta()
                .getPrimaryKeyColumnMetadata()
                .forEach((columnMeta) -> {
                    newOrderByList.add(new ColumnOrder(columnMeta.getName()));
                });
        // The caller's original ordering comes last, so it only breaks ties among rows with equal
        // keys.
        newOrderByList.addAll(newCriteria.getOrderByFields());

        newCriteria.setOrderByFields(newOrderByList);
    }
}
