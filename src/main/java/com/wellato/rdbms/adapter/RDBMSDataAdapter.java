/*
 * Runs every data, transaction and session operation of a relational database adapter on a worker
 * pool and reports each outcome through an AsyncHandler callback instead of a return value. Each
 * public operation logs entry, submits a Callable to asyncWorker and logs exit without waiting, so
 * the exit log only means the task was queued. Inside each task the db* methods of
 * RDBMSDataAdapterEngine do the database work, and the result or a converted exception goes to the
 * handler's onSuccess or onError. The Context passed in carries connection settings and
 * credentials between calls: initialize copies the connection properties into it and login adds
 * credentials before connecting. Every operation except destroy uses asyncWorker without a null
 * check, so initialize has to run first.
 */
package com.wellato.rdbms.adapter;

import com.wellato.adapter.AdapterPropertyType;
import com.wellato.adapter.BinaryAdapter;
import com.wellato.adapter.DataAdapter;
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
import com.wellato.adapter.service.runtime.ServiceData;
import com.wellato.adapter.service.runtime.ServiceInput;
import com.wellato.adapter.service.runtime.ServiceOutput;
import com.wellato.rdbms.metadata.RDBMSMetadataExplorer;
import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.util.RDBMSConstants;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds the asynchronous callback layer of the DataAdapter interface on top of the database work
 * inherited from RDBMSDataAdapterEngine, so that work runs on the worker pool rather than on the
 * caller's thread.
 */
public class RDBMSDataAdapter extends RDBMSDataAdapterEngine implements DataAdapter {

    private static final Logger LOGGER = LogManager.getLogger(RDBMSDataAdapter.class);
    /**
     * Null until the first initialize call creates it with the configured pool size. From then on
     * every operation submits its task here, and destroy shuts it down from inside its own last
     * task.
     */
    private AsyncWorker         asyncWorker;

    @Override
    public void beginTransaction(final Context context, final AsyncHandler<DataAdapter> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("beginTransaction");
        // The Callable is only queued here; beginTransaction returns before the transaction
        // starts, and the caller learns whether it started only through responseHandler.
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {
                    RDBMSDataAdapterEngine.dbBeginTransaction(context);
                    responseHandler.onSuccess(RDBMSDataAdapter.this, context);
                } catch (final DataAdapterException ex) {
                    // A DataAdapterException from the engine goes to the handler unchanged; only
                    // other exception types are converted below.
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    // Catching Exception does not cover Errors, so ThreadDeath and every other
                    // Error leave call() and reach the worker rather than the handler.
                    throw td;
                } catch (final Exception t) {
                    // convertException turns any other exception into the form onError accepts, so
                    // the handler gets a callback for every failure that is an Exception.
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                // The handler has already been notified, so this return value is separate from
                // what responseHandler received.
                return RDBMSDataAdapter.this;
            }
        });
        // Logged as soon as the task is queued, usually before the task itself has run.
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void bulkCreate(final EntityList entities, final Context context, final AsyncHandler<EntityList> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("bulkCreate");
        asyncWorker.executeCallable(new Callable<EntityList>() {

            @Override
            public EntityList call() {
                try {
                    // The handler gets the same list instance that was handed to dbBulkInsert, not
                    // a list newly read back from the database.
                    RDBMSDataAdapter.this.dbBulkInsert(entities, context);
                    responseHandler.onSuccess(entities, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return entities;
            }

        });
        RDBMSUtilities.logAsyncExit();

    }

    @Override
    public void bulkDelete(final EntityList entities, final Context context, final AsyncHandler<EntityList> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("bulkDelete");
        asyncWorker.executeCallable(new Callable<EntityList>() {

            @Override
            public EntityList call() {
                try {
                    // The entities are passed to dbBulkDelete as a whole, and the same list goes
                    // to onSuccess once that call returns without throwing.
                    RDBMSDataAdapter.this.dbBulkDelete(entities, context);
                    responseHandler.onSuccess(entities, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return entities;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void bulkUpdate(final EntityList entities, final Context context, final AsyncHandler<EntityList> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("bulkUpdate");
        asyncWorker.executeCallable(new Callable<EntityList>() {

            @Override
            public EntityList call() {
                try {
                    // As with bulkCreate, success reports the caller's own list back after
                    // dbBulkUpdate returns.
                    RDBMSDataAdapter.this.dbBulkUpdate(entities, context);
                    responseHandler.onSuccess(entities, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return entities;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void commitTransaction(final Context context, final AsyncHandler<DataAdapter> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("commitTransaction");
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {
                    // The transaction is ended through the Context alone, so the commit applies to
                    // whatever connection state that Context holds.
                    RDBMSDataAdapterEngine.dbCommitTransaction(context);
                    responseHandler.onSuccess(RDBMSDataAdapter.this, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void create(final Entity entity, final Context context, final AsyncHandler<Entity> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("create");
        asyncWorker.executeCallable(new Callable<Entity>() {

            @Override
            public Entity call() {
                try {
                    // On success the handler receives the entity object that was passed in, after
                    // dbInsert has run on it.
                    RDBMSDataAdapter.this.dbInsert(entity, context);
                    responseHandler.onSuccess(entity, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return entity;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public Entity createEntity(final EntityMetadata metadata) {
        // Wraps the metadata in a new RDBMSEntity without touching the database, so no worker task
        // or handler is involved.
        return new RDBMSEntity(metadata);
    }

    @Override
    public void delete(final EntityMetadata entityMetadata, final Key key, final Context context, final AsyncHandler<Entity> responseHandler)
            throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("delete");
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {

                    // The key is turned into a criteria that serves twice: first to read the row,
                    // so that a missing record becomes an error and the removed entity can be
                    // handed back, then to drive the delete itself.
                    Criteria criteria = RDBMSUtilities.makeKeyCriteria(key);
                    EntityList entityList = RDBMSDataAdapter.this.dbSelect(entityMetadata, criteria, context);
                    List<Entity> entities = entityList.getEntities();
                    // A null or empty result ends the task here with an error, and dbDelete is
                    // never called.
                    if (entities == null || entities.size() == 0) {
                        responseHandler.onError(new DataAdapterException("Record doesn't exist with the specified Key"), context);
                        return RDBMSDataAdapter.this;
                    }

                    // If the key matches several rows, only the first is reported to onSuccess,
                    // while dbDelete receives the full key criteria.
                    Entity entity = entities.get(0);

                    RDBMSDataAdapter.this.dbDelete(entityMetadata, criteria, context);
                    responseHandler.onSuccess(entity, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void destroy(final Context context, final AsyncHandler<DataAdapter> responseHandler) throws DataAdapterException {
        // When initialize never ran there is no worker, so destroy does nothing and the handler is
        // never called.
        if (this.asyncWorker != null) {
            RDBMSUtilities.logAsyncEntry("destroy");
            this.asyncWorker.executeCallable(new Callable<DataAdapter>() {

                @Override
                public DataAdapter call() {
                    try {
                        // The connection is closed before the worker is shut down, and both happen
                        // inside a task running on that same worker.
                        RDBMSDataAdapterEngine.dbDisconnect(context);
                        RDBMSDataAdapter.this.asyncWorker.shutdown();
                        // onSuccess receives null because destroy has no adapter or value to
                        // report.
                        responseHandler.onSuccess(null, context);
                    } catch (final DataAdapterException ex) {
                        responseHandler.onError(ex, context);
                    } catch (final ThreadDeath td) {
                        throw td;
                    } catch (final Exception t) {
                        responseHandler.onError(RDBMSUtilities.convertException(t), context);
                    }
                    return null;
                }
            });
            RDBMSUtilities.logAsyncExit();
        }
    }

    @Override
    public AsyncWorker getAsyncWorker() {
        // Returns null until initialize has run.
        return this.asyncWorker;
    }

    @Override
    public MetadataExplorer getMetaDataExplorer() throws DataAdapterException {
        // A new explorer is built on each call and given this adapter.
        return new RDBMSMetadataExplorer(this);
    }

    @Override
    public void getServerCurrentTime(final AsyncHandler<Date> responseHandler, final Context context) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("getServerCurrentTime");
        asyncWorker.executeCallable(new Callable<Date>() {

            @Override
            public Date call() {
                Date date = null;
                try {
                    // date stays null if the engine throws, so a failed task returns null to the
                    // worker while the handler receives the error.
                    date = RDBMSDataAdapterEngine.dbSelectServerCurrentTime(context);
                    responseHandler.onSuccess(date, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                return date;
            }
        });
        RDBMSUtilities.logAsyncExit();

    }

    @Override
    public void initialize(final ConnectionProperties properties, final Context ctx, final AsyncHandler<DataAdapter> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("initialize");

        // The pool size falls back to THREAD_POOL_SIZE_DEFAULT when the property is missing or
        // empty. A value that does not parse as an int, such as "ten", is logged and the default
        // is kept. A property that is not a String makes the cast throw ClassCastException in the
        // caller's thread before any task is queued.
        int threadPoolSize = RDBMSConstants.THREAD_POOL_SIZE_DEFAULT;
        String threadPoolSizeStr = (String) properties.getProperty(RDBMSConstants.THREAD_POOL_SIZE);
        if (threadPoolSizeStr != null && threadPoolSizeStr.length() > 0) {
            try {
                threadPoolSize = Integer.parseInt(threadPoolSizeStr);
            } catch (NumberFormatException nfe) {
                LOGGER.error(nfe, nfe);
            }
        }

        // Only the first initialize creates the worker, so later calls reuse the existing pool and
        // ignore any new pool size they carry.
        if (this.asyncWorker == null) {
            this.asyncWorker = new AsyncWorker(threadPoolSize);
        }

        // This task has no try/catch of its own and always ends by calling onSuccess with a null
        // adapter and the filled context.
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {

                // When ctx is null a fresh Context is made, and the copied properties then reach
                // the caller only through the context argument of onSuccess.
                Context context = (ctx == null) ? new Context() : ctx;
                Map<String, Object> propsMap = properties.getAll();

                // copy all connection properties into the context
                for (Object key : propsMap.keySet()) {
                    // Each property is stored in the context under its own key, which is how the
                    // later db* calls that receive this Context read the connection settings.
                    context.put((String) key, propsMap.get(key));
                }

                responseHandler.onSuccess(null, context);
                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();

    }

    @Override
    public void login(final Map<String, Object> authParamsMap, final Context context, final AsyncHandler<UserProfile> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("login");
        asyncWorker.executeCallable(new Callable<UserProfile>() {

            @Override
            public UserProfile call() {
                // merge credentialParams into context
                context.put(RDBMSConstants.CONTEXT_AUTH_PARAMS, authParamsMap);

                try {
                    // Any existing connection is dropped before dbConnect, so repeating login
                    // reconnects with the new auth params instead of keeping the old session.
                    // onSuccess receives null in place of a UserProfile.
                    RDBMSDataAdapterEngine.dbDisconnect(context);
                    RDBMSDataAdapterEngine.dbConnect(context);
                    responseHandler.onSuccess(null, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return null;
            }
        });
        RDBMSUtilities.logAsyncExit();

    }

    @Override
    public void login(final String username, final String password, final Context context, final AsyncHandler<UserProfile> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("login");
        asyncWorker.executeCallable(new Callable<UserProfile>() {

            @Override
            public UserProfile call() {
                // The username is always stored. The password is stored only when non-null, so
                // with a null password nothing is written under CONTEXT_DB_PASSWORD and whatever
                // that key already holds in the context stays there.
                context.put(RDBMSConstants.CONTEXT_DB_USER, username);
                if (password != null) {
                    context.put(RDBMSConstants.CONTEXT_DB_PASSWORD, password);
                }

                try {
                    // As in the map-based login, dbConnect follows a dbDisconnect, so the new
                    // credentials are used for a new connection.
                    RDBMSDataAdapterEngine.dbDisconnect(context);
                    RDBMSDataAdapterEngine.dbConnect(context);
                    responseHandler.onSuccess(null, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return null;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void logout(final Context context, final AsyncHandler<DataAdapter> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("logout");
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {
                    // The handler receives this adapter after dbDisconnect returns, and the
                    // context stays usable for a later login.
                    RDBMSDataAdapterEngine.dbDisconnect(context);
                    responseHandler.onSuccess(RDBMSDataAdapter.this, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void read(final EntityMetadata metadata, final Key key, final Context context, final AsyncHandler<Entity> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("read");
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {
                    // Builds the criteria from the key alone and reads through the same dbSelect
                    // path that the criteria-based read uses.
                    Criteria criteria = RDBMSUtilities.makeKeyCriteria(key);
                    EntityList entityList = RDBMSDataAdapter.this.dbSelect(metadata, criteria, context);
                    List<Entity> entities = entityList.getEntities();
                    // When no row matches, the result is success with a null entity, unlike delete
                    // and update, which report a missing record as an error. Rows after the first
                    // are ignored.
                    Entity entity = (entities != null && entities.size() > 0) ? entities.get(0) : null;
                    responseHandler.onSuccess(entity, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void read(final EntityMetadata metadata, final Criteria criteria, final Context context, final AsyncHandler<EntityList> responseHandler)
            throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("read");
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {
                    // Whatever dbSelect returns, including an empty list, goes to the handler as
                    // success; the criteria decides which rows and how many.
                    EntityList entityList = RDBMSDataAdapter.this.dbSelect(metadata, criteria, context);
                    responseHandler.onSuccess(entityList, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void rollbackTransaction(final Context context, final AsyncHandler<DataAdapter> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("rollbackTransaction");
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {
                    // Like commit, rollback works only through the state carried in the Context.
                    RDBMSDataAdapterEngine.dbRollbackTransaction(context);
                    responseHandler.onSuccess(RDBMSDataAdapter.this, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void testConnection(final AsyncHandler<DataAdapter> responseHandler, final Context context) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("testConnection");
        asyncWorker.executeCallable(new Callable<DataAdapter>() {

            @Override
            public DataAdapter call() {
                try {

                    // A failure of the first disconnect is only logged, so a test with no previous
                    // connection, or with one already closed, still goes on to connect.
                    try {
                        RDBMSDataAdapterEngine.dbDisconnect(context);
                    } catch (Exception ex) {
                        LOGGER.error(ex, ex);
                    }

                    // The outcome of this dbConnect alone decides whether the handler gets
                    // onSuccess or onError.
                    RDBMSDataAdapterEngine.dbConnect(context);

                    try {
                        // The second dbDisconnect closes the connection made for the test, and
                        // like the first its failure is only logged, so the test never fails
                        // because of it.
                        RDBMSDataAdapterEngine.dbDisconnect(context);
                    } catch (Exception ex) {
                        LOGGER.error(ex, ex);
                    }

                    responseHandler.onSuccess(RDBMSDataAdapter.this, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }

                return RDBMSDataAdapter.this;
            }
        });
        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public void update(final Entity entity, final Context context, final AsyncHandler<Entity> responseHandler) throws DataAdapterException {
        RDBMSUtilities.logAsyncEntry("update");
        asyncWorker.executeCallable(new Callable<Entity>() {

            @Override
            public Entity call() {
                try {

                    // The key criteria comes from the entity's own values and metadata. The record
                    // is read first, so a missing row is reported as an error and no update is
                    // issued.
                    Criteria criteria = RDBMSUtilities.makeKeyCriteria(entity);
                    EntityList entityList = RDBMSDataAdapter.this.dbSelect(entity.getEntityMetaData(), criteria, context);
                    List<Entity> entities = entityList.getEntities();
                    if (entities == null || entities.size() == 0) {
                        responseHandler.onError(new DataAdapterException("Record doesn't exist with the specified Key"), context);
                        // Returning null here only affects the Callable's result; the handler has
                        // already had onError.
                        return null;

                    }
                    // dbUpdate receives the entity itself rather than the criteria used for the
                    // check.
                    RDBMSDataAdapter.this.dbUpdate(entity, context);
                    responseHandler.onSuccess(entity, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return entity;
            }
        });
        RDBMSUtilities.logAsyncExit();

    }

    // partial update invokes the full db update
    @Override
    public void partialUpdate(final Entity entity, final Context context, final AsyncHandler<Entity> responseHandler) throws DataAdapterException {
        // partialUpdate runs the same existence check and the same dbUpdate as update, and reports
        // to the same handler.
        update(entity, context, responseHandler);
    }

    @Override
    public void invokeService(final ServiceMetadata metadata, final ServiceInput payload, final Context context, final Criteria criteria,
            final AsyncHandler<ServiceOutput> responseHandler) {
        RDBMSUtilities.logAsyncEntry("Invoke Service");

        asyncWorker.executeCallable(new Callable<ServiceData>() {

            @Override
            public ServiceData call() {
                ServiceOutput result = null;

                try {
                    // The engine is given the service metadata, payload and context, and its
                    // output goes to onSuccess unchanged, even if it is null.
                    result = RDBMSDataAdapterEngine.invokeService(metadata, payload, context);
                    responseHandler.onSuccess(result, context);
                } catch (final DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (final ThreadDeath td) {
                    throw td;
                } catch (final Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                return result;
            }
        });

        RDBMSUtilities.logAsyncExit();
    }

    @Override
    public BinaryAdapter getBinaryAdapter() throws DataAdapterException {
        // Returns null, so callers must expect this adapter to offer no BinaryAdapter.
        return null;
    }

    @Override
    public Map<AdapterPropertyType, Object> getAdapterProperties() throws DataAdapterException {
        // A new map is built on each call, so a caller that changes it has no effect on later
        // calls.
        Map<AdapterPropertyType, Object> adapterProperties = new HashMap<AdapterPropertyType, Object>();
        adapterProperties.put(AdapterPropertyType.name, "Database");
        adapterProperties.put(AdapterPropertyType.displayName, "Database");
        return adapterProperties;
    }

    @Override
    public Set<Adapter.CriteriaParamType> getSupportedCriteriaParams() {
        // Holds every CriteriaParamType constant, in declaration order because of the
        // LinkedHashSet, rather than a chosen subset.
        Set<Adapter.CriteriaParamType> allCriteriaParams = new LinkedHashSet<Adapter.CriteriaParamType>(Arrays.asList(Adapter.CriteriaParamType.values()));
        return allCriteriaParams;
    }

    @Override
    public BatchContext.BATCHTYPE getPreferredBatchingType() {
        return BatchContext.BATCHTYPE.PAGE_BASED;
    }

}
