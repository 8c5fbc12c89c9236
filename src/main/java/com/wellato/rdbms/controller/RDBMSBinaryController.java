/*
 * Handles reads, writes and deletes of binary columns in tables, with operation annotations
 * marking which handler serves read, create or update, and delete requests. Every handler first
 * passes the table metadata and request context to the Reconfigurer, then calls the shared
 * AnnotatedRDBMSEngine. Reads hand the connection manager to the engine along with the start and
 * end positions. Uploads and deletes open a connection here, pass it together with the manager's
 * event notifier, and close it in a finally block.
 */
package com.wellato.rdbms.controller;

import com.wellato.adapter.annotations.binary.BinaryController;
import com.wellato.adapter.annotations.binary.BinaryData;
import com.wellato.adapter.annotations.binary.EndPosition;
import com.wellato.adapter.annotations.binary.StartPosition;
import com.wellato.adapter.annotations.entity.operations.Create;
import com.wellato.adapter.annotations.entity.operations.Delete;
import com.wellato.adapter.annotations.entity.operations.Read;
import com.wellato.adapter.annotations.entity.operations.Update;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.connection.ConnectionManager;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.reconfig.Reconfigurer;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

@BinaryController(forEntityorEntityType = AnnotatedTable.class)
public class RDBMSBinaryController {

    /**
     * One engine per controller instance, reused by every handler call on that instance.
     */
    private final AnnotatedRDBMSEngine engine = new AnnotatedRDBMSEngine();

    @Read
    public BinaryData downloadBinary(final Map<String, Object> inputParams,
            final AnnotatedTable tableMetadata,
            final ColumnMetadata binaryColumnMeta,
            @StartPosition final BigInteger startPosition,
            @EndPosition final BigInteger endPosition,
            final AnnotatedJDBCConnectionManager connectionInfo,
            final Context context,
            final Criteria criteria ) throws DataAdapterException, SQLException {

        // Runs before the engine call on the same tableMetadata object, so any schema change it
        // makes is what the engine receives.
        Reconfigurer.alterTableOrViewsSchemaIfReconfigured(tableMetadata, context);
        return this.engine.fetchBinary(connectionInfo, tableMetadata, inputParams,
                criteria, context, startPosition, endPosition, binaryColumnMeta);
    }

    /**
     * Create and Update share this handler, and the uploaded bytes are read from binaryData's
     * input stream.
     */
    @Create
    @Update
    public void uploadBinary(final Map<String, Object> inputParams,
            final AnnotatedTable tableMetadata, final BinaryData binaryData,
            final ColumnMetadata binaryColumnMeta,
            final AnnotatedJDBCConnectionManager connectionInfo,
            final Context context,
            final Criteria criteria) throws DataAdapterException, SQLException {

        Reconfigurer.alterTableOrViewsSchemaIfReconfigured(tableMetadata, context);

        // The connection is taken outside the try, so a failed getConnection leaves nothing to
        // close. The finally closes it whether or not the engine throws.
        final Connection connection = connectionInfo.getConnection();
        try {
            this.engine.uploadBinary(connection, tableMetadata, inputParams,
                    binaryData.getInputStream(), binaryColumnMeta, context, connectionInfo.getDataAdapterEventNotifier());
        } finally {
            ConnectionManager.closeConnection(connection);
        }
    }

    @Delete
    public void deleteBinary(final Map<String, Object> inputParams,
            final AnnotatedTable tableMetadata,
            final AnnotatedJDBCConnectionManager connectionInfo,
            final Context context,
            final Criteria criteria,
            final ColumnMetadata binaryColumnMeta) throws DataAdapterException, SQLException {

        Reconfigurer.alterTableOrViewsSchemaIfReconfigured(tableMetadata, context);

        // Same connection handling as the upload: one connection per call, released in finally.
        final Connection connection = connectionInfo.getConnection();
        try {
            this.engine.deleteBinary(connection, tableMetadata, inputParams, binaryColumnMeta, context, connectionInfo.getDataAdapterEventNotifier());
        } finally {
            ConnectionManager.closeConnection(connection);
        }
    }
}
