// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.Metadata;

/** Turns explored metadata into the JSON that the host stores, and back. */
public interface MetadataFormatter {
    Metadata fromJSON(String json) throws DataAdapterException;
    String toJSON(Metadata metadata) throws DataAdapterException;
    String toJSON(Metadata metadata, int depth, boolean isRuntimeInfoOnly) throws DataAdapterException;
}