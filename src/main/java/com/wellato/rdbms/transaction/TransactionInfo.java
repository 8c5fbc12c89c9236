/*
 * Holds one transaction's state: a mode flag, an id and the JDBC connection it runs on. Commit and
 * rollback both go through actOnConnection, which acts only on a connection that is still open and
 * then closes it. Either call therefore ends the connection's use, and clear() resets every field
 * afterwards. A failure in isClosed surfaces as DataAdapterException. A failed commit or rollback
 * escapes as MobileFabricRuntimeException thrown from the lambda, unless closing the connection
 * afterwards also fails.
 */
package com.wellato.rdbms.transaction;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Consumer;

public class TransactionInfo {

    private boolean isTransactionMode;
    private String transactionId;
    private Connection connection;

    public boolean isTransactionMode() {
        return isTransactionMode;
    }

    public void setTransactionMode(boolean transactionMode) {
        isTransactionMode = transactionMode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void commitTransaction() throws DataAdapterException {
        // Consumer cannot throw checked exceptions, so the SQLException is wrapped in an unchecked
        // exception that passes through actOnConnection unchanged.
        Consumer<Connection> connectionConsumer = (localConnection) -> {
            try {
                localConnection.commit();
            } catch (SQLException e) {
                throw new MobileFabricRuntimeException("Connection commit failed.", e);
            }
        };

        this.actOnConnection(connectionConsumer);
    }

    public void rollbackTransaction() throws DataAdapterException {
        Consumer<Connection> connectionConsumer = (localConnection) -> {
            try {
                localConnection.rollback();
            } catch (SQLException e) {
                throw new MobileFabricRuntimeException("Connection rollback failed.", e);
            }
        };

        this.actOnConnection(connectionConsumer);
    }

    public void closeConnection() throws DataAdapterException {
        try {
            // Requires a connection to be set; with none, this throws NullPointerException.
            this.connection.close();
        } catch (SQLException e) {
            throw new DataAdapterException("Failed to close conenction.", e);
        }
    }

    /**
     * Only drops the references and does not close the connection, so an open connection must be
     * closed before this is called.
     */
    public void clear() {
        this.setTransactionMode(false);
        this.setTransactionId(null);
        this.setConnection(null);
    }

    private void actOnConnection(Consumer<Connection> consumeConnection) throws DataAdapterException {
        try {
            // An already closed connection is skipped silently: no commit or rollback runs and no
            // exception is raised.
            if (!this.connection.isClosed()) {
                // The connection is closed after the action, whether commit or rollback succeeds
                // or throws.
                try {
                    consumeConnection.accept(this.connection);
                } finally {
                    this.closeConnection();
                }
            }
        } catch (SQLException e) {
            throw new DataAdapterException("Action on connection failed.", e);
        }
    }

}
