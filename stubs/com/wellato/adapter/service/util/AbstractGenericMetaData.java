// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.util;

import java.util.ArrayList;
import java.util.List;

import com.wellato.adapter.service.meta.ServiceParamMetadata;

/** An ordered list of a service's parameter metadata. */
public abstract class AbstractGenericMetaData {
    private final List<ServiceParamMetadata> paramMetadataList = new ArrayList<>();

    public void addParamMetadata(ServiceParamMetadata paramMetadata) { paramMetadataList.add(paramMetadata); }
    public List<ServiceParamMetadata> getParamMetadataList() { return paramMetadataList; }
}