/*
 * Downloads one batch of records whose change-tracking value lies after BatchInfo's lower bound
 * and up to its upper bound. It clones the backup criteria, adds range filters and an ordering led
 * by the change-tracking column, and has AnnotatedRDBMSEngine fill the shared EntityList. It then
 * passes control down the chain to DownloadBatchBoundaryRecordsProcessor, which relies on that
 * ordering to find the batch's highest value in the last entity.
 */
package com.wellato.rdbms.batching;

import com.wellato.adapter.criteria.ColumnOrder;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.Filter;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.model.AnnotatedTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadBatchProcessor implements BatchProcessingChain {

	private static final Logger LOGGER = LogManager.getLogger(DownloadBatchProcessor.class);

	private final AnnotatedRDBMSEngine engine = new AnnotatedRDBMSEngine();

	private BatchProcessingChain nextProcessorInChain;

	/**
	 * sets next processor in the chain
	 * 
	 * @param nextInChain
	 */
	@Override
	public void setNext(BatchProcessingChain nextInChain) {

		this.nextProcessorInChain = nextInChain;
	}

	@Override
	public void process(AnnotatedJDBCConnectionManager connectionInfo, BatchInfo batchinfo,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException {

		LOGGER.debug("Downloading batch records.");

		AnnotatedTable table = batchinfo.getTableMeta();

		try {
			Criteria newCriteria = (Criteria) batchinfo.getBackupCriteria().clone();

			updateCriteriaWithBatchBoundariesAndOrderBy(newCriteria, batchinfo);
			
			Context newContext = (Context) batchinfo.getContext().clone();
			// The clone gets a null batch pointer, because the range for this query is expressed
			// by the filters built from BatchInfo's bounds.
			newContext.getBatchContext().setBatchPointer(null);

			engine.downloadRecords(connectionInfo, table, batchinfo.getEntityList(),
					newCriteria, newContext, dataAdapterEventNotifier);

			BatchUtil.processNext(this.nextProcessorInChain, connectionInfo, batchinfo, dataAdapterEventNotifier);
		} catch (CloneNotSupportedException e) {
			throw new DataAdapterException("Clone of criteria object failed.  " + table.getName(), e);
		}
	}

	/**
	 * Function to update criteria with batch boundaries
	 *
	 * @param newCriteria
	 * @param batchinfo
	 */
	private void updateCriteriaWithBatchBoundariesAndOrderBy(Criteria newCriteria, BatchInfo batchinfo) {

		String changeTrackingColumnName = batchinfo.getChangeTrackingColumnMeta().getName();

		// The lower bound is exclusive (GT) and the upper bound is inclusive (LE). For example,
		// bounds T1 and T5 select rows with T1 < value <= T5. A null or empty bound adds no filter
		// on that side, which is what happens when prepareBatchInfo found no batch pointer.
		if (!StringUtils.isEmpty(batchinfo.getLowerBoundTS())) {
			Filter filter = new Filter(changeTrackingColumnName, batchinfo.getLowerBoundTS(), Filter.FilterType.GT);

			newCriteria.addFilter(filter);
		}

		if (!StringUtils.isEmpty(batchinfo.getUpperBoundTS())) {
			Filter filter = new Filter(changeTrackingColumnName, batchinfo.getUpperBoundTS(),
					Filter.FilterType.LE);

			newCriteria.addFilter(filter);
		}

		// The resulting order is change-tracking column, then primary keys, then the criteria's
		// own order fields. This places the highest change-tracking value in the last downloaded
		// entity and keeps rows with equal values in a fixed order.
		List<ColumnOrder> newOrderByList = new ArrayList<>();

		ColumnOrder changeTrackingColumnOrder = new ColumnOrder(changeTrackingColumnName);

		newOrderByList.add(changeTrackingColumnOrder);

		BatchUtil.updateCriteriaWithOrderByFields(newCriteria, batchinfo, newOrderByList);
	}

}
