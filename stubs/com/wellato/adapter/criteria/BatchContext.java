// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

/** Where a batched or paged read stands: a pointer and a size. */
public abstract class BatchContext implements Cloneable {
    public enum BATCHTYPE { PAGE_BASED, BUFFER_BASED }

    private String batchPointer;
    private long batchSize;

    public String getBatchPointer() { return batchPointer; }
    public void setBatchPointer(String batchPointer) { this.batchPointer = batchPointer; }
    public long getBatchSize() { return batchSize; }
    public void setBatchSize(long batchSize) { this.batchSize = batchSize; }

    @Override
    public BatchContext clone() throws CloneNotSupportedException {
        return (BatchContext) super.clone();
    }
}