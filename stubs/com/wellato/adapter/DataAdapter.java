// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.wellato.adapter.annotations.Adapter;
import com.wellato.adapter.async.AsyncWorker;
import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.BatchContext;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;
import com.wellato.adapter.model.Key;
import com.wellato.adapter.model.UserProfile;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;

/** The callback-style adapter contract: every call answers through its AsyncHandler. */
public interface DataAdapter {
    void initialize(ConnectionProperties properties, Context ctx, AsyncHandler<DataAdapter> handler) throws DataAdapterException;
    void destroy(Context ctx, AsyncHandler<DataAdapter> handler) throws DataAdapterException;
    void login(String username, String password, Context ctx, AsyncHandler<UserProfile> handler) throws DataAdapterException;
    void login(Map<String, Object> authParams, Context ctx, AsyncHandler<UserProfile> handler) throws DataAdapterException;
    void logout(Context ctx, AsyncHandler<DataAdapter> handler) throws DataAdapterException;
    void testConnection(AsyncHandler<DataAdapter> handler, Context ctx) throws DataAdapterException;
    void beginTransaction(Context ctx, AsyncHandler<DataAdapter> handler) throws DataAdapterException;
    void commitTransaction(Context ctx, AsyncHandler<DataAdapter> handler) throws DataAdapterException;
    void rollbackTransaction(Context ctx, AsyncHandler<DataAdapter> handler) throws DataAdapterException;
    Entity createEntity(EntityMetadata metadata);
    void create(Entity entity, Context ctx, AsyncHandler<Entity> handler) throws DataAdapterException;
    void read(EntityMetadata metadata, Key key, Context ctx, AsyncHandler<Entity> handler) throws DataAdapterException;
    void read(EntityMetadata metadata, Criteria criteria, Context ctx, AsyncHandler<EntityList> handler) throws DataAdapterException;
    void update(Entity entity, Context ctx, AsyncHandler<Entity> handler) throws DataAdapterException;
    void partialUpdate(Entity entity, Context ctx, AsyncHandler<Entity> handler) throws DataAdapterException;
    void delete(EntityMetadata metadata, Key key, Context ctx, AsyncHandler<Entity> handler) throws DataAdapterException;
    void bulkCreate(EntityList list, Context ctx, AsyncHandler<EntityList> handler) throws DataAdapterException;
    void bulkUpdate(EntityList list, Context ctx, AsyncHandler<EntityList> handler) throws DataAdapterException;
    void bulkDelete(EntityList list, Context ctx, AsyncHandler<EntityList> handler) throws DataAdapterException;
    void getServerCurrentTime(AsyncHandler<Date> handler, Context ctx) throws DataAdapterException;
    void invokeService(ServiceMetadata metadata, ServiceInput payload, Context ctx, Criteria criteria, AsyncHandler<ServiceOutput> handler);
    AsyncWorker getAsyncWorker();
    MetadataExplorer getMetaDataExplorer() throws DataAdapterException;
    BinaryAdapter getBinaryAdapter() throws DataAdapterException;
    Map<AdapterPropertyType, Object> getAdapterProperties() throws DataAdapterException;
    Set<Adapter.CriteriaParamType> getSupportedCriteriaParams();
    BatchContext.BATCHTYPE getPreferredBatchingType();
}