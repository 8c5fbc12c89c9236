package com.wellato.rdbms.connection;

import com.wellato.adapter.exception.DataAdapterException;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface RDBMSConnectionPool {

    /**
     * This method will return the JDBC connection object from the underlying connection pooling framework.
     * The connection returned from this method should be closed by the caller manually after work is done
     *
     * @return The object of type java.sql.Connection.
     * @throws DataAdapterException If any error occurs.
     * @see Connection
     */
    public Connection getConnection() throws DataAdapterException;

    /**
     * Borrows one connection, checks it with a 30-second timeout and always closes it again, so a
     * check never holds on to a pooled connection.
     */
    public default boolean validate() throws DataAdapterException {
        final Logger logger = LogManager.getLogger(RDBMSConnectionPool.class);
        boolean connected = false;
        final Connection connection = getConnection();
        try {
            final int timeoutInSecs = 30;
            connected = connection.isValid(timeoutInSecs);
        } catch (Exception e) {
            // Failures during the check are logged and reported as false rather than thrown. A
            // failure to get the connection at all is still thrown.
            logger.error(e);
        } finally {
            ConnectionManager.closeConnection(connection);
        }
        return connected;
    }

    public void destroy()throws DataAdapterException;


}
