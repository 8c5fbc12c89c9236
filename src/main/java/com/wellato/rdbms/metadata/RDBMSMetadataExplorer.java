/*
 * Asynchronous metadata browsing for a relational adapter: each public operation logs entry,
 * submits a Callable to the adapter's async worker, logs exit, and leaves the results to arrive
 * through the AsyncHandler. Inside the Callables, the catalog, schema, table, column and service
 * lookups inherited from RDBMSDataAdapterEngine do the work. explore walks the tree one level per
 * call, starting from catalogs or schemas depending on the context's full-tree-view flag, and
 * attaches children to catalog and schema nodes. exploreEntities gathers tables with their
 * columns, and fetchDetails fills columns or service parameters for one node. Exceptions caught
 * inside the Callables reach onError, non-adapter ones converted first.
 */
package com.wellato.rdbms.metadata;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.handler.AsyncHandler;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.ConnectionInputMetadata;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.rdbms.adapter.RDBMSDataAdapterEngine;
import com.wellato.rdbms.metadata.model.RDBMSCatalogMetadata;
import com.wellato.rdbms.metadata.model.RDBMSConnectionInputMetadata;
import com.wellato.rdbms.metadata.model.RDBMSSchemaMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.rdbms.util.RDBMSConstants;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RDBMSMetadataExplorer extends RDBMSDataAdapterEngine
        implements MetadataExplorer{
    
    private static final Logger LOGGER = LogManager.getLogger(RDBMSMetadataExplorer.class);
    /**
     * Supplies the async worker for every operation; each call dereferences it, so it must be
     * non-null.
     */
    private final RDBMSDataAdapter dataAdapter;

    public RDBMSMetadataExplorer(RDBMSDataAdapter dataAdapter) {
        super();
        this.dataAdapter = dataAdapter;
    }

    @Override
    public void explore(final Context context, final Criteria criteria, final AsyncHandler<List<Metadata>> responseHandler) 
            throws DataAdapterException {
        // Exploring without a node is the root case of the four-argument form.
        explore(context, criteria, null, responseHandler);
    }

    @Override
    public void explore(final Context context, final Criteria criteria, final Metadata node, final AsyncHandler<List<Metadata>> responseHandler) 
            throws DataAdapterException {
        // executeCallable hands back no results here; the caller gets them only through
        // responseHandler.
        logAsyncEntry("explore");
        dataAdapter.getAsyncWorker().executeCallable(new Callable<List<Metadata>>() {
            @Override
            public List<Metadata> call() {
                // Stays null when node is non-null but none of the three handled types, and
                // onSuccess is then called with null.
                List<Metadata> returnValue = null;
                try {
                if (node == null) {
                    List<Metadata> metadataList = new ArrayList<Metadata>();
                    // root node
                    if (getFullTreeViewFlag(context)) {
                        // Full-tree view prefers catalogs, falls back to schemas, then to bare
                        // tables; for example, a database reporting neither catalogs nor schemas
                        // shows its tables at the root.
                        dbSelectCatalogs(context, criteria, metadataList);
                        if (metadataList.isEmpty()) {
                            dbSelectSchemas(context, criteria, metadataList, null);
                            if (metadataList.isEmpty()) {
                                dbSelectTables(context, criteria, metadataList, null);
                            }
                        }
                        returnValue = metadataList;
                    } else {
                        // Flat view tries schemas first.
                        dbSelectSchemas(context, criteria, metadataList, null);
                        if (metadataList.isEmpty()) {
                            // With no schemas, each catalog is wrapped as a schema node with a
                            // null first argument and the catalog's name, flagged not
                            // schema-based; catalogs "a" and "b" thus come back as two such schema
                            // nodes, giving callers one uniform level.
                            dbSelectCatalogs(context, criteria, metadataList);
                            List<Metadata> schemasList = new ArrayList<Metadata>();
                            for (Metadata m : metadataList) {
                                RDBMSSchemaMetadata sm = new RDBMSSchemaMetadata(null, m.getName());
                                sm.setSchemabased(false);
                                schemasList.add(sm);
                            }
                            returnValue = schemasList;
                        } else {
                            returnValue = metadataList;
                        }
                    }
                } else if (node instanceof RDBMSCatalogMetadata) {
                    RDBMSCatalogMetadata catalog = (RDBMSCatalogMetadata) node;
                    // catalog node
                    List<Metadata> metadataList = new ArrayList<Metadata>();
                    // A catalog that has schemas lists only those; otherwise its tables and then
                    // its services sit directly beneath it.
                    dbSelectSchemas(context, criteria, metadataList, node);
                    if (metadataList.isEmpty()) {
                        dbSelectTables(context, criteria, metadataList, node);
                        dbSelectservices(context, criteria, metadataList, node, true);
                    }
                    // Children are stored on the node and it is marked explored, so the same node
                    // object carries the loaded level afterwards.
                    catalog.setChildObjects(metadataList);
                    catalog.setExplored(true);
                    returnValue = metadataList;
                } else if (node instanceof RDBMSSchemaMetadata) {
                    RDBMSSchemaMetadata schema = (RDBMSSchemaMetadata) node;
                    // schema node
                    List<Metadata> metadataList = new ArrayList<Metadata>();
                    // Tables come before services in the returned list.
                    dbSelectTables(context, criteria, metadataList, node);
                    dbSelectservices(context, criteria, metadataList, node, true);
                    schema.setChildObjects(metadataList);
                    schema.setExplored(true);
                    returnValue = metadataList;
                }
                // onSuccess sits inside the try, so an exception thrown by the handler itself is
                // caught below and reported again through onError.
                responseHandler.onSuccess(returnValue, context);
                } catch (DataAdapterException e) {
                    responseHandler.onError(e, context);
                } catch (ThreadDeath td) {
                    // ThreadDeath is an Error, so it escapes call() without reaching the handler.
                    throw td;
                } catch (Exception t) {
                    // Any other exception is passed through RDBMSUtilities.convertException before
                    // reaching onError.
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                // Also returned to the worker; null if an exception struck before assignment.
                return returnValue;
            }
        });
        logAsyncExit();
    }


    @Override
    public void exploreEntities(final Context context, final Criteria criteria, final AsyncHandler<List<EntityMetadata>> responseHandler) 
            throws DataAdapterException {
        logAsyncEntry("exploreEntities");
        dataAdapter.getAsyncWorker().executeCallable(new Callable<List<EntityMetadata>>() {
            @Override
            public List<EntityMetadata> call() {
                List<EntityMetadata> entityMetadataList = new ArrayList<EntityMetadata>();
                List<Metadata> metadataList = new ArrayList<Metadata>();

                try {
                    // First looks for tables with no parent node.
                    dbSelectTables(context, criteria, metadataList, null);
                    // Falls back to a per-catalog search only when nothing was found, no schema
                    // filter is set, and either no catalog filter is set or the flat view is
                    // active; for example, full-tree view with a catalog filter and no direct
                    // tables yields an empty result.
                    if (metadataList.isEmpty() && criteria.getFilterValueByKey(RDBMSConstants.SCHEMA_FILTER)==null && (criteria.getFilterValueByKey(RDBMSConstants.CATALOG_FILTER)==null || (!getFullTreeViewFlag(context)))){
                        List<Metadata> catalogList = new ArrayList<Metadata>();
                        dbSelectCatalogs(context, criteria, catalogList);
                        for (Metadata catalog : catalogList) {
                            List<Metadata> tableList = new ArrayList<Metadata>();
                            // A SQLException for one catalog is logged and that catalog skipped,
                            // so the remaining catalogs are still searched.
                            try{
                                dbSelectTables(context, criteria, tableList, catalog);
                            } catch (SQLException sqlex){
                                LOGGER.error(sqlex, sqlex);
                            }
                            metadataList.addAll(tableList);
                        }
                    }
                    for (Metadata m : metadataList) {
                        // Only EntityMetadata results are kept; other metadata types found among
                        // the tables are dropped.
                        if (m instanceof EntityMetadata) {
                            try {
                            EntityMetadata em = (EntityMetadata) m;
                            // A table is added only after its columns load, so a column failure
                            // drops just that table while the loop continues.
                            dbSelectTableColumns(context, criteria, em);
                            entityMetadataList.add(em);
                            } catch (SQLException sqlex){
                                LOGGER.error(sqlex, sqlex);
                            }
                        }
                    }                    
                    responseHandler.onSuccess(entityMetadataList, context);
                } catch (DataAdapterException ex) {
                    responseHandler.onError(ex, context);
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Exception t) {
                    responseHandler.onError(RDBMSUtilities.convertException(t), context);
                }
                // Returned even after a failure, in which case the list may hold only the tables
                // processed before it.
                return entityMetadataList;
            }
        });
        logAsyncExit();
    }

    @Override
    public void fetchDetails(final Context context, final Metadata node, final AsyncHandler<Metadata> responseHandler) throws DataAdapterException {
        logAsyncEntry("fetchDetails");
        dataAdapter.getAsyncWorker().executeCallable(new Callable<Metadata>() {
            @Override
            public Metadata call() {

                if (node != null && node instanceof RDBMSTableMetadata) {
                    RDBMSTableMetadata entityMetadata = (RDBMSTableMetadata) node;
                    try {
                        // Criteria are null here; the columns are loaded into the table node
                        // itself, which is then reported and returned.
                        dbSelectTableColumns(context, null, entityMetadata);
                        responseHandler.onSuccess(entityMetadata, context);
                    } catch (DataAdapterException ex) {
                        responseHandler.onError(ex, context);
                    } catch (ThreadDeath td) {
                        throw td;
                    } catch (Exception t) {
                        responseHandler.onError(RDBMSUtilities.convertException(t), context);
                    }
                    return entityMetadata;
                } else if (node != null && node instanceof RDBMSServiceMetadata) {
                    RDBMSServiceMetadata serviceMetadata = (RDBMSServiceMetadata) node;
                    try {
                        // Service parameters are loaded into the node in place.
                        dbSelectServiceParams(context, serviceMetadata);
                        responseHandler.onSuccess(serviceMetadata, context);
                    } catch (DataAdapterException ex) {
                        responseHandler.onError(ex, context);
                    } catch (ThreadDeath td) {
                        throw td;
                    } catch (Exception t) {
                        responseHandler.onError(RDBMSUtilities.convertException(t), context);
                    }
                    return serviceMetadata;
                }
                // Null or any other node type is reported as an error through the handler rather
                // than thrown, and the node is returned unchanged.
                DataAdapterException ex = new DataAdapterException("Node is not of type RDBMSEntityMetaData");
                responseHandler.onError(ex, context);
                return node;
            }
        });
        logAsyncExit();
    }

    @Override
    public ConnectionInputMetadata getConnectionInputMetadata() {
        // A new input description is built on every call.
        return new RDBMSConnectionInputMetadata();
    }

    @Override
    public ConnectionInputMetadata getLoginInputMetadata() {
        // No login input description is offered; callers receive null.
        return null;
    }

    @Override
    public MetadataFormatter getMetadataFormatter() {
        // A new formatter is built on every call.
        return new RDBMSMetadataFormatter();
    }

}
