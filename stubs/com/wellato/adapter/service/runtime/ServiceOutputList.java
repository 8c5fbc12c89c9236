// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.runtime;

import com.wellato.adapter.service.constants.CollectionType;

/** A dataset: the whole output, or the rows of one result set. */
public class ServiceOutputList extends ServiceOutput {

    public ServiceOutputList() {
        super(null);
    }

    public ServiceOutputList(String datasetId) {
        super(datasetId);
    }

    @Override public CollectionType getType() { return CollectionType.DATASET; }
}