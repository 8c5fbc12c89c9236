// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.runtime;

import java.util.ArrayList;
import java.util.List;

import com.wellato.adapter.service.constants.CollectionType;

/** One record of input parameters. */
public class ServiceInputObject implements ServiceInput {
    private final List<ServiceData> paramRecordDataset = new ArrayList<>();

    public void addParamRecordDataset(ServiceData data) { paramRecordDataset.add(data); }
    public List<ServiceData> getParamRecordDataset() { return paramRecordDataset; }
    @Override public String getName() { return null; }
    @Override public CollectionType getType() { return CollectionType.RECORD; }
}