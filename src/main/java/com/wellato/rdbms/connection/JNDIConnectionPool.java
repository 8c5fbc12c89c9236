package com.wellato.rdbms.connection;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.adapter.exception.RDBMSException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out connections from a container-managed DataSource found by JNDI name, so pooling and its
 * lifecycle belong to the container.
 */
public class JNDIConnectionPool implements RDBMSConnectionPool {

    private static final Logger LOGGER = LogManager.getLogger(JNDIConnectionPool.class);

    private final DataSource jndiDataSource;

    public JNDIConnectionPool(final String jndiResourceName) throws NamingException {
        final Context ctx = new InitialContext();
        try {
            jndiDataSource = (DataSource) ctx.lookup(jndiResourceName);
        } finally {
            // The naming context is only needed for the lookup, found or not; the DataSource it
            // returned stays usable after the context is closed.
            ctx.close();
        }
    }

    /**
     * This method will return the JDBC connection object from the underlying connection pooling framework.
     * The connection returned from this method should be closed by the caller manually after work is done.
     */
    @Override
    public Connection getConnection() throws DataAdapterException {
        try {
            return jndiDataSource.getConnection();
        } catch (SQLException e) {
            LOGGER.error("Could not get connection from pool", e);
            // The SQLException is logged and then wrapped so callers only deal with the adapter's
            // exception type.
            throw new RDBMSException("Could not get connection from pool:" + e.getMessage(), e);
        }
    }

    @Override
    public void destroy() throws DataAdapterException {
        // The lifecycle of this connection pool is not managed here,
        // so nothing needs to be done.
    }

}
