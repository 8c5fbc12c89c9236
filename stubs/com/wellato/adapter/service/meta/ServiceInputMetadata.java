// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.meta;

import java.util.List;

import com.wellato.adapter.service.constants.CollectionType;

public interface ServiceInputMetadata extends GenericMetadata {
    List<ServiceParamMetadata> getParamMetadataList();
    void addParamMetadata(ServiceParamMetadata paramMetadata);
    ServiceHeadersMetadata getServiceInputHeaders();
    boolean isPassThrough();
    CollectionType getType();
}