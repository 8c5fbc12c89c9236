// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

/** Buffer batching: the batch size is the buffer size; the host reads back whether more remains. */
public class BufferBatchContext extends BatchContext {
    private boolean moreBufferAvailable;

    public BufferBatchContext(long bufferSize, String batchPointer) {
        setBatchSize(bufferSize);
        setBatchPointer(batchPointer);
    }

    public long getBufferSize() { return getBatchSize(); }
    public boolean isMoreBufferAvailable() { return moreBufferAvailable; }
    public void setMoreBufferAvailable(boolean moreBufferAvailable) { this.moreBufferAvailable = moreBufferAvailable; }
}