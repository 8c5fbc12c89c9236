// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.runtime;

import com.wellato.adapter.service.constants.CollectionType;

/** One row of a result set. */
public class ServiceOutputObject extends ServiceOutput {

    public ServiceOutputObject() {
        super(null);
    }

    @Override public CollectionType getType() { return CollectionType.RECORD; }
}