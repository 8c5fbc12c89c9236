package com.wellato.rdbms.batching;

import com.wellato.adapter.criteria.BufferBatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.database.DataBaseDialect;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;

/**
 * This class represents batch information 
 *
 */
public class BatchInfo {

	/**
	 * Exclusive lower bound of the change tracking column for this batch; null or empty means no
	 * lower filter.
	 */
	private String lowerBoundTS;

	/**
	 * Inclusive upper bound of the change tracking column; null or empty means no upper filter.
	 */
	private String upperBoundTS;
	

	/**
	 * Change tracking value of the last downloaded record, set only when the batch returned
	 * records.
	 */
	private String batchHighestTS;

	private long batchSize;

	/**
	 * The caller's criteria; processors clone it before adding filters so this copy stays
	 * unmodified.
	 */
	private Criteria backupCriteria;

	private ColumnMetadata changeTrackingColumnMeta;

	private Context context;
	
	private AnnotatedJDBCConnectionManager connectionInfo;

	private DataBaseDialect dialect;

	private AnnotatedTable tableMeta;
	
	private EntityList entityList;

	/**
	 * Constructor
	 * @param lowerbound
	 * @param upperbound
	 * @param criteria
	 * @param changeTrackingColumn
	 * @param context
	 * @param connectionInfo
	 * @param databaseDialect
	 * @param tableMeta
	 * @param entityList
	 */
	public BatchInfo(String lowerbound, String upperbound, Criteria criteria,
                     ColumnMetadata changeTrackingColumn, Context context, AnnotatedJDBCConnectionManager connectionInfo, 
                     DataBaseDialect databaseDialect, AnnotatedTable tableMeta, EntityList entityList) {
		
		this.lowerBoundTS = lowerbound;
		
		this.upperBoundTS = upperbound;
		
		this.backupCriteria = criteria;
		
		this.changeTrackingColumnMeta = changeTrackingColumn;
		
		this.context = context;
		
		// Throws ClassCastException unless the context's batch context is a BufferBatchContext,
		// which prepareBatchInfo checks first.
		this.batchSize = ((BufferBatchContext) this.context.getBatchContext()).getBufferSize();
		
		this.connectionInfo = connectionInfo;

		this.dialect = databaseDialect;
        
        this.tableMeta = tableMeta;
		
		this.setEntityList(entityList);
	}

	
	/**
	 * Leaves every field null and batchSize 0; callers must set the fields they read.
	 */
	public BatchInfo() {
	}

	/**
	 * @return the dialect
	 */
	public DataBaseDialect getDatabaseDialect() {
		return dialect;
	}

	/**
	 * @return the lowerBoundTS
	 */
	public String getLowerBoundTS() {
		return lowerBoundTS;
	}

	/**
	 * @param lowerBound the lowerBound to set
	 */
	public void setLowerBoundTS(String lowerBound) {
		this.lowerBoundTS = lowerBound;
	}

	/**
	 * @return the upperBoundTS
	 */
	public String getUpperBoundTS() {
		return upperBoundTS;
	}

	/**
	 * @param upperBound the upperBound to set
	 */
	public void setUpperBoundTS(String upperBound) {
		this.upperBoundTS = upperBound;
	}

	/**
	 * @return the batchSize
	 */
	public long getBatchSize() {
		return batchSize;
	}

	/**
	 * @param batchSize the batchSize to set
	 */
	public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;
	}

	/**
	 * @return the backupCriteria
	 */
	public Criteria getBackupCriteria() {
		return backupCriteria;
	}

	/**
	 * @param backupCriteria the backupCriteria to set
	 */
	public void setBackupCriteria(Criteria backupCriteria) {
		this.backupCriteria = backupCriteria;
	}

	/**
	 * @return the changeTrackingColumnMeta
	 */
	public ColumnMetadata getChangeTrackingColumnMeta() {
		return changeTrackingColumnMeta;
	}

	/**
	 * @return the batchHighestTS
	 */
	public String getBatchHighestTS() {
		return batchHighestTS;
	}

	/**
	 * Setter for batch highest Timestamp
	 * @param batchHighestTS the batchHighestTS to set
	 */
	public void setBatchHighestTS(String batchHighestTS) {
		this.batchHighestTS = batchHighestTS;
	}

	/**
	 * Getter for context
	 * @return context
	 */
	public Context getContext() {
		
		return context;
	}

	/**
	 * 
	 * @param context context received in request
	 */
	public void setContext(Context context) {

		this.context = context;
	}
	
	/**
	 * Getter for connection details
	 * @return Connection details
	 */
	public AnnotatedJDBCConnectionManager getConnectionInfo() {

		return this.connectionInfo;
	}
	
	/**
	 * Getter for table metadata
	 * @return Table metadata model
	 */
	public AnnotatedTable getTableMeta() {
            
            return tableMeta;
	}

	/**
	 * Setter for table metadata model
	 * @param tableMeta
	 */
	public void setTableMeta(AnnotatedTable tableMeta) {

		this.tableMeta = tableMeta;
	}

	/**
	 * Getter for Entity list
	 * @return Entity list model
	 */
	public EntityList getEntityList() {

		return entityList;
	}

	/**
	 * Setter for entity 
	 * @param entityList
	 */
	public void setEntityList(EntityList entityList) {

		this.entityList = entityList;
	}

	public void setDatabaseDialect(DataBaseDialect dbDialect) {
	    
	    this.dialect = dbDialect;
	    
	}
    
   /**
     * Updates ID for next batch.
     *
     */
    public void updateNextBatchID() {
        
        StringBuilder sb = new StringBuilder();
        // Pointer format is "highest---upper", e.g. "2020-01-02 10:00:00---2020-01-05 00:00:00";
        // prepareBatchInfo splits it back into lower and upper bounds. A null highest value is
        // written as the text "null".
        sb.append(this.getBatchHighestTS()).append(BatchUtil.ID_SEQUENCE_DELIMITER).append(this.getUpperBoundTS());
        
        ((BufferBatchContext)this.getContext().getBatchContext()).setBatchPointer(sb.toString());
    }
}
