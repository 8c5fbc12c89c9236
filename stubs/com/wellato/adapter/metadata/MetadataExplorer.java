// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata;

import java.util.List;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;

public interface MetadataExplorer {
    void explore(Context ctx, Criteria criteria, AsyncHandler<List<Metadata>> handler) throws DataAdapterException;
    void explore(Context ctx, Criteria criteria, Metadata node, AsyncHandler<List<Metadata>> handler) throws DataAdapterException;
    void exploreEntities(Context ctx, Criteria criteria, AsyncHandler<List<EntityMetadata>> handler) throws DataAdapterException;
    void fetchDetails(Context ctx, Metadata node, AsyncHandler<Metadata> handler) throws DataAdapterException;
    ConnectionInputMetadata getConnectionInputMetadata();
    ConnectionInputMetadata getLoginInputMetadata();
    MetadataFormatter getMetadataFormatter();
}