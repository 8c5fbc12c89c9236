/*
 * Re-downloads every record whose change-tracking value equals the highest value in the batch just
 * downloaded, so that rows sharing that boundary timestamp are fetched together. In the chain
 * built by BatchUtil.initiateBatching, it runs after DownloadBatchProcessor. That processor orders
 * by the change-tracking column first, so the last entity holds the highest value. It runs before
 * UpdateBatchInfoProcessor, which reads the batchHighestTS set here. The boundary query is built
 * from clones of the context and the backup criteria, and its results go into the same EntityList
 * the previous step filled.
 */
package com.wellato.rdbms.batching;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadBatchBoundaryRecordsProcessor implements BatchProcessingChain {

	private static final Logger LOGGER = LogManager.getLogger(DownloadBatchBoundaryRecordsProcessor.class);

	private final AnnotatedRDBMSEngine engine = new AnnotatedRDBMSEngine();

	private BatchProcessingChain nextProcessorInChain;

    @Override
	public void setNext(BatchProcessingChain nextInChain) {

		this.nextProcessorInChain = nextInChain;
	}

	@Override
	public void process(AnnotatedJDBCConnectionManager connectionInfo, BatchInfo batchinfo,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {

		LOGGER.debug("Download records with time equal to highest time of the curent batch.");

		AnnotatedTable table = batchinfo.getTableMeta();

		try {
			Context newContext = (Context) batchinfo.getContext().clone();
			// For this boundary query, the clone's batch context gets a batch size of 0. The
			// clone's batch pointer is then replaced by the boundary record count in
			// getBatchHighestTimestamp.
			newContext.getBatchContext().setBatchSize(0l);
			
			String batchHighestTS = getBatchHighestTimestamp(batchinfo.getEntityList(),
			        batchinfo.getChangeTrackingColumnMeta().getName(), newContext);
			LOGGER.debug("Current batch highest time is:" + batchHighestTS);
			
			// An empty entity list yields null, so no boundary query runs and batchHighestTS is
			// not set by this step.
			if (StringUtils.isNotBlank(batchHighestTS)) {
	            batchinfo.setBatchHighestTS(batchHighestTS);

	            Criteria newCriteria = (Criteria) batchinfo.getBackupCriteria().clone();
	            
	            updateCriteriaWithBatchBoundaries(newCriteria, batchinfo);

	            engine.downloadRecords(
	                connectionInfo, 
	                table, 
	                batchinfo.getEntityList(),
	                newCriteria, 
	                newContext, 
	                dataAdapterEventNotifier);
	        }
			
			BatchUtil.processNext(this.nextProcessorInChain, connectionInfo, batchinfo, dataAdapterEventNotifier);
		} catch (CloneNotSupportedException e) {
			// Either clone can fail, and processNext is inside the try, so a failure stops the
			// chain before UpdateBatchInfoProcessor runs.
			throw new DataAdapterException("Clone of criteria object failed.  " + table.getName(), e);
		}
	}

	/**
	 * Sets the batch pointer of newContext to the number of downloaded records sharing the last
	 * record's change tracking value.
	 *
	 * @param entityList
	 * @param columnName
	 * @param newContext
	 * @return Gives highest time from entityList
	 */
	private String getBatchHighestTimestamp(EntityList entityList, String columnName, Context newContext) {
		
		// The last entity holds the highest value because the previous step ordered by the
		// change-tracking column first.
		if(entityList.getEntities().size() > 0) {
			Entity lastEntity = entityList.getEntities().get(entityList.getEntities().size() - 1);
			// Values are compared by their string form. For example, values t1, t2, t2, t2 give
			// last value t2 and a count of 3, so the clone's pointer becomes "3".
			long countOfBoundaryRecordsToBeSkipped = entityList.getEntities().stream()
					.filter(entity -> lastEntity.getFieldValue(columnName).toString()
							.equals(entity.getFieldValue(columnName).toString()))
					.count();

			newContext.getBatchContext().setBatchPointer(Long.toString(countOfBoundaryRecordsToBeSkipped));

			// The change-tracking value must be a java.sql.Timestamp here, or the cast throws
			// ClassCastException.
			return RDBMSUtilities.getStringFromTimestamp((Timestamp) lastEntity.getFieldValue(columnName));
		}
		return null;
	}
	
	/**
	 * function to update criteria with batch boundaries
	 *
	 * @param newCriteria
	 * @param batchinfo
	 */
	private void updateCriteriaWithBatchBoundaries(Criteria newCriteria, BatchInfo batchinfo) {

		if (!StringUtils.isEmpty(batchinfo.getBatchHighestTS())) {
			// An EQ filter on the highest timestamp narrows the query to the boundary rows.
			// Ordering by primary keys, then by the original order fields, gives those rows a
			// fixed order.
			Filter filter = new Filter(batchinfo.getChangeTrackingColumnMeta().getName(),
					batchinfo.getBatchHighestTS(), Filter.FilterType.EQ);

			newCriteria.addFilter(filter);

			BatchUtil.updateCriteriaWithOrderByFields(newCriteria, batchinfo, new ArrayList<>());
		}
	}
}
