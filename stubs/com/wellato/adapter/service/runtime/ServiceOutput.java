// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.runtime;

import java.util.ArrayList;
import java.util.List;

/** A node of a service's output, holding its children in order. */
public abstract class ServiceOutput implements ServiceData {
    private final String name;
    private final List<ServiceData> paramRecordDataset = new ArrayList<>();

    protected ServiceOutput(String name) {
        this.name = name;
    }

    @Override public String getName() { return name; }
    public void addParamRecordDataset(ServiceData data) { paramRecordDataset.add(data); }
    public List<ServiceData> getParamRecordDataset() { return paramRecordDataset; }
}