// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.util;

import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;

public final class ServiceMetadataUtil {
    private ServiceMetadataUtil() {
    }

    /** The service's input parameter of that name, or null. */
    public static ServiceParamMetadata getServiceInputParamByName(String name, ServiceMetadata metadata) {
        if (metadata.getInputParamMetadata() == null) {
            return null;
        }
        for (ServiceParamMetadata param : metadata.getInputParamMetadata().getParamMetadataList()) {
            if (param.getName() != null && param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }
}