/*
 * Serves table metadata from a size-bounded Guava LoadingCache keyed by "schema.table" names. A
 * lookup that misses runs the loader, which splits the name into a fresh AnnotatedTable and has
 * the metadata explorer fill it through the connection manager. The filled table is stored and
 * returned to later callers asking for the same name. The size limit is read once, in the
 * constructor, from the advanced settings JSON, so changing it needs a new manager.
 */
package com.wellato.rdbms.connection;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.metadata.AnnotatedMetadataExplorer;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.util.RDBMSConstants;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * This class is responsible for allocating a cache inside memory and managing its contents.
 * The cache is built using Guava library.
 * The size of the cache is configurable using advanced connection properties
 *
 */
public class MetadataCacheManager {

    private final LoadingCache<String, Object> cache;
    private final AnnotatedJDBCConnectionManager connectionManager;
    private final AnnotatedMetadataExplorer metadataExplorer;
    private static final int DEFAULT_CACHE_SIZE = 50;

    public MetadataCacheManager(final AnnotatedJDBCConnectionManager connectionManager,
            final AnnotatedMetadataExplorer annotatedMetadataExplorer) {

        this.connectionManager = connectionManager;
        this.metadataExplorer = annotatedMetadataExplorer;

        final JSONObject advConnProps = connectionManager.getAdvancedSettingsAsJsonObject();
        // A configured size replaces the default of 50, and getInt fails on a value that is not a
        // number. With Guava, maximumSize(0) evicts each entry right after it loads.
        final int cacheSize = advConnProps.has(RDBMSConstants.METADATA_CACHE_SIZE_KEY) ? advConnProps.getInt(RDBMSConstants.METADATA_CACHE_SIZE_KEY) : DEFAULT_CACHE_SIZE;
        this.cache = getCache(cacheSize);
    }

    public AnnotatedTable getTableMetadata(final String qualifiedName) throws DataAdapterException {
        try {
            // The cast matches what the loader stores, which is whatever fetchMetadataFromDatabase
            // returns (here an AnnotatedTable). Checked exceptions thrown while loading arrive
            // wrapped in ExecutionException.
            return (AnnotatedTable) cache.get(qualifiedName);
        } catch (ExecutionException e) {
            throw new DataAdapterException("Unable to retrive table metadata from cache", e);
        }
    }

    private LoadingCache<String, Object> getCache(final int cacheSize) {
        return CacheBuilder.newBuilder().maximumSize(cacheSize).build(new CacheLoader<String, Object>() {

            @Override
            public Object load(final String qualifiedName) throws Exception {
                return fetchMetadataFromDatabase(qualifiedName);
            }

        });
    }

    protected Object fetchMetadataFromDatabase(final String qualifiedName) throws DataAdapterException {
        final AnnotatedTable newTable = prepareTableInstance(qualifiedName);
        this.metadataExplorer.fetchDetails(connectionManager, newTable);
        return newTable;
    }

    private AnnotatedTable prepareTableInstance(final String qualifiedName) {
        // Splits on a literal dot, so "sales.orders" gives schema "sales" and table "orders". A
        // name without a dot throws ArrayIndexOutOfBoundsException, and parts past the second are
        // ignored.
        final String[] tokens = qualifiedName.split("\\.");
        final String schemaName = tokens[0];
        final String tableName = tokens[1];

        final AnnotatedTable tableMetadata = new AnnotatedTable();

        tableMetadata.setSchemaName(schemaName);
        tableMetadata.setTableName(tableName);

        return tableMetadata;
    }
}
