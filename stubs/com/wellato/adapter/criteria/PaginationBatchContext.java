// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

/** $top (page size) and $skip (the batch pointer). */
public class PaginationBatchContext extends BatchContext {

    public PaginationBatchContext(long pageSize, String skip) {
        setBatchSize(pageSize);
        setBatchPointer(skip);
    }

    public long getPageSize() { return getBatchSize(); }
    public void setPageSize(long pageSize) { setBatchSize(pageSize); }

    /** The $skip as a number: 0 when absent, -1 when it is no number. */
    public long getBatchPointerLong() {
        String pointer = getBatchPointer();
        if (pointer == null || pointer.trim().isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(pointer.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}