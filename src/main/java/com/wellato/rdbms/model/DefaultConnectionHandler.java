/*
 * Keeps the most recent connection taken from the manager, and runs commit, rollback and close
 * against that stored connection. getConnection(manager) must be called first, because the other
 * operations use the field it sets. Any SQLException from commit or rollback is rethrown as a
 * DataAdapterException.
 */
package com.wellato.rdbms.model;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.connection.ConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;

public class DefaultConnectionHandler implements ConnectionHandler {
    private Connection connection;

    @Override
    public Connection getConnection(AnnotatedJDBCConnectionManager connectionManager) throws DataAdapterException {
        // Each call replaces the stored connection, so an earlier connection is no longer tracked
        // or closed by this handler.
        this.connection = connectionManager.getConnection();
        return this.connection;
    }

    @Override
    public void closeConnection() throws DataAdapterException {
        ConnectionManager.closeConnection(this.connection);
    }

    @Override
    public void commit() throws DataAdapterException {
        try {
            this.connection.commit();
        } catch (SQLException e) {
            // The SQLException is kept as the cause so the driver's error details are not lost.
            throw new DataAdapterException("Connection commit failed.", e);
        }
    }

    @Override
    public void rollbackConnection() throws DataAdapterException {
        try {
            this.connection.rollback();
        } catch (SQLException e) {
            throw new DataAdapterException("Connection rollback failed.", e);
        }
    }

    /**
     * Lets subclasses reach the stored connection without asking the manager for a new one.
     */
    protected Connection getConnection() {
        return connection;
    }
}
