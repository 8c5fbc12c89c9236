/*
 * Chooses the connection pool for a connection. When the advanced settings name a JNDI resource,
 * the pool wraps the DataSource looked up under that name; otherwise a Hikari pool is built from
 * the connection manager itself. Failures from either constructor come back as RDBMSException, so
 * callers handle one exception type.
 */
package com.wellato.rdbms.connection;

import com.wellato.rdbms.adapter.exception.RDBMSException;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RDBMSConnectionPoolFactory {

    private static final Logger LOGGER = LogManager.getLogger(RDBMSConnectionPoolFactory.class);

    private RDBMSConnectionPoolFactory() {}

    public static RDBMSConnectionPool getRdbmsConnectionPool(
            final AnnotatedJDBCConnectionManager annotatedJDBCConnectionInfo) throws RDBMSException {
        RDBMSConnectionPool connectionPool = null;
        final String resourceName = RDBMSConnectionPropertyUtils
                .getAdvancedConnectionPropertiesAsObject(annotatedJDBCConnectionInfo.getAdvancedSettings())
                .getJndiResourceName();
        // isNotBlank treats a null, empty or whitespace-only resource name as absent, so such
        // settings fall through to the Hikari pool.
        if (StringUtils.isNotBlank(resourceName)) {
            connectionPool = getJNDIConnectionPool(resourceName);
        } else {
            connectionPool = getHikariConnectionPool(annotatedJDBCConnectionInfo);
        }

        return connectionPool;
    }

    private static RDBMSConnectionPool getJNDIConnectionPool(final String resName) throws RDBMSException {
        LOGGER.info("Creating Connection pool using JNDI DataSource");
        try {
            return new JNDIConnectionPool(resName);
        } catch (NamingException nex) {
            throw new RDBMSException("Failed to create connection pool: " + nex.getMessage(), nex);
        }
    }

    private static RDBMSConnectionPool getHikariConnectionPool(
            final AnnotatedJDBCConnectionManager annotatedJDBCConnectionInfo) throws RDBMSException {
        LOGGER.info("Creating Connection pool using Hikari DataSource");
        try {
            return new HikariCpConnectionPool(annotatedJDBCConnectionInfo);
        } catch (Exception ex) {
            throw new RDBMSException(ex.getMessage(), ex);
        }
    }

}
