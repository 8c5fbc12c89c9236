/*
 * Contract for taking one JDBC connection from a connection manager and then committing, rolling
 * back or closing that same connection.
 */
package com.wellato.rdbms.model;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;

import java.sql.Connection;

public interface ConnectionHandler {
    Connection getConnection(AnnotatedJDBCConnectionManager connectionManager) throws DataAdapterException;

    void closeConnection() throws DataAdapterException;

    void commit() throws DataAdapterException;

    void rollbackConnection() throws DataAdapterException;
}
