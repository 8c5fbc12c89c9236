// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.service.meta;

import com.wellato.adapter.metadata.model.Metadata;

/** A callable service (procedure, function, operation) with its input and output parameters. */
public interface ServiceMetadata extends Metadata {
    ServiceInputMetadata getInputParamMetadata();
    ServiceOutputMetadata getOutputParamMetadata();
}