/*
 * Hands out one JDBC connection per transaction and keeps it in a shared TransactionInfo. The
 * first getConnection opens a connection from the connection manager and stamps a fresh random
 * transaction id, and later calls reuse that connection. Commit and close do nothing here, so the
 * connection stays open across statements. Only rollback ends it, after which the info is reset.
 */
package com.wellato.rdbms.transaction;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.model.ConnectionHandler;

import java.sql.Connection;
import java.util.UUID;

public class TransactionConnectionHandler implements ConnectionHandler {

    private final TransactionInfo transactionInfo;

    public TransactionConnectionHandler(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    @Override
    public Connection getConnection(AnnotatedJDBCConnectionManager connectionManager) throws DataAdapterException {
        Connection connection;
        // A null connection, whether at the start or after clear(), opens a new connection and
        // assigns a new id. So each rollback begins a separate transaction on the next call.
        if (this.transactionInfo.getConnection() == null) {
            connection = connectionManager.getConnection();
            this.transactionInfo.setConnection(connection);
            this.transactionInfo.setTransactionId(UUID.randomUUID().toString());
        } else {
            connection = this.transactionInfo.getConnection();
        }
        return connection;
    }

    @Override
    public void rollbackConnection() throws DataAdapterException {
        // Rollback also closes the connection, then clear() drops it, even when the rollback
        // fails, so the next getConnection opens a fresh one.
        try {
            this.transactionInfo.rollbackTransaction();
        } finally {
            this.transactionInfo.clear();
        }
    }

    @Override
    public void closeConnection() throws DataAdapterException {
        // noop
    }

    @Override
    public void commit() {
        //noop
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }
}
