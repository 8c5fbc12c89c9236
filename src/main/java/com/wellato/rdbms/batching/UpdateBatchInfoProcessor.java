/*
 * Decides, after a batch download, whether another batch remains, and writes the answer into the
 * request context's BufferBatchContext. As the last processor built by BatchUtil.initiateBatching,
 * it has no successor, so its processNext call does nothing.
 */
package com.wellato.rdbms.batching;

import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateBatchInfoProcessor implements BatchProcessingChain {

	private static final Logger LOGGER = LogManager.getLogger(UpdateBatchInfoProcessor.class);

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

		LOGGER.debug("Updating batch info.");
		
		BufferBatchContext batchContext = (BufferBatchContext) batchinfo.getContext().getBatchContext();
		// More data is assumed when the list has reached the buffer size and the batch's highest
		// timestamp differs from the upper bound. For example, batch size 100, 100 entities,
		// highest T5 and upper T9 give the pointer "T5---T9". prepareBatchInfo later splits that
		// pointer into lower T5 and upper T9.
		if(batchinfo.getEntityList().getEntities().size() >= batchinfo.getBatchSize() 
		        && !batchinfo.getBatchHighestTS().equals(batchinfo.getUpperBoundTS())) {
			batchContext.setMoreBufferAvailable(true);
			batchinfo.updateNextBatchID();
			LOGGER.debug("Next batch pointer is:"
					+ batchinfo.getContext().getBatchContext().getBatchPointer());
		} else {
			batchContext.setMoreBufferAvailable(false);
			// An empty pointer marks the end, and prepareBatchInfo then yields no bounds.
			batchContext.setBatchPointer("");
			LOGGER.debug("All batches downloaded successfully");
		}

		BatchUtil.processNext(this.nextProcessorInChain, connectionInfo, batchinfo, dataAdapterEventNotifier);
	}
}
