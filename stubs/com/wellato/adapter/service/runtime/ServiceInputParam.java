// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.runtime;

import com.wellato.adapter.service.constants.CollectionType;

public class ServiceInputParam implements ServiceInput {
    private final String name;
    private final Object value;

    public ServiceInputParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override public String getName() { return name; }
    public Object getValue() { return value; }
    @Override public CollectionType getType() { return CollectionType.PARAM; }
}