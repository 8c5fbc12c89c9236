// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.runtime;

import com.wellato.adapter.service.constants.CollectionType;

/** A named output value: an OUT parameter, a return value or a column of a row. */
public class ServiceOutputParam extends ServiceOutput {
    private final Object value;

    public ServiceOutputParam(String name, Object value) {
        super(name);
        this.value = value;
    }

    public Object getValue() { return value; }
    @Override public CollectionType getType() { return CollectionType.PARAM; }
}