package com.wellato.rdbms.batching;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;

/**
 * One step of a chain of responsibility; each step does its work and then hands the same BatchInfo
 * to the next step.
 */
public interface BatchProcessingChain {

	/**
	 * Sets next processor in the chain
	 * @param nextInChain
	 */
	void setNext(BatchProcessingChain nextInChain);

	/**
	 * Processes the request
	 * @param connectionInfo
	 * @param batchinfo
	 * @param dataAdapterEventNotifier
	 * @throws DataAdapterException
	 */
	void process(AnnotatedJDBCConnectionManager connectionInfo, BatchInfo batchinfo,
			DataAdapterEventNotifier dataAdapterEventNotifier) throws DataAdapterException;
}
