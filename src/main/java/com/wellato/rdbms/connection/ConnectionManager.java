package com.wellato.rdbms.connection;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.util.RDBMSConstants;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * A helper class to manage connection procedures
 *
 */
public final class ConnectionManager {
    private ConnectionManager()
    {}

    /**
     * Obtain a JDBC Connection based on the current context. The Connection
     * manager will use the connection's 'jdbc_address' and (if supplied)
     * 'jdbc_driver' values to find the appropriate JDBC driver and connect
     * using that.
     * 
     * @param context
     *            current request context
     * @return a JDBC connection
     * @throws DataAdapterException
     *             if there is no address or no appropriate JDBC driver
     */
    public static Connection getConnection(Context context) throws DataAdapterException {
        // Requires a "jdbc_address" entry; its toString value is used, so the entry need not be a
        // String.
        Object jdbcAddressObj = context.get( RDBMSConstants.CONTEXT_JDBC_ADDRESS );
        if ( jdbcAddressObj == null ) {
            throw new DataAdapterException("Context contains no database address information");
        }
        String jdbcAddress = jdbcAddressObj.toString();
        // A "jdbc_driver" entry that is not a String fails the cast here, before any driver
        // lookup.
        Driver jdbcDriver = getJdbcDriver( jdbcAddress, (String)context.get( RDBMSConstants.CONTEXT_JDBC_DRIVER ) );
        return getConnection( jdbcAddress, jdbcDriver, context );
    }

    /**
     * Close a JDBC connection, wrapping any SQLException that occurs.
     * 
     * @param connection
     *            JDBC connection (may be null)
     * @throws DataAdapterException
     *             if closing the connection fails
     */
    public static void closeConnection(Connection connection) throws DataAdapterException {

        if ( connection != null ) {
            try {
                connection.close();
            }
            catch (SQLException e) {
                throw new DataAdapterException("Closing the connection encountered Execption", e);
            }
        }
    }

    /**
     * Find an appropriate JDBC driver, or cause an error if this is not
     * possible. If a driver class name is supplied, we create an instance of
     * that class, and check it's happy to support the given URL. Otherwise, we
     * ask DriverManager for a driver that has already been loaded.
     * 
     * @param jdbcAddress
     *            JDBC connection string
     * @param jdbcDriverClassName
     *            (optional) JDBC driver class name
     * @return Driver for this connection
     * @throws DataAdapterException
     *             if there is no suitable driver
     */
    private static Driver getJdbcDriver(String jdbcAddress, String jdbcDriverClassName) throws DataAdapterException {
        Driver jdbcDriver = null;
        try {
            // With no class name, only drivers already registered with DriverManager can be found.
            if ( jdbcDriverClassName == null ) {
                jdbcDriver = DriverManager.getDriver( jdbcAddress );
            }
            else {
                Class<?> jdbcDriverClass = Class.forName( jdbcDriverClassName );
                jdbcDriver = (Driver)jdbcDriverClass.newInstance();
                if ( !jdbcDriver.acceptsURL( jdbcAddress ) ) {
                    throw new DataAdapterException(
                            "JDBC driver class '" + jdbcDriverClassName + "' does not accept the address '"
                                    + jdbcAddress + "' - please check the address." );
                }
            }

            return jdbcDriver;
        }
        catch (DataAdapterException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new DataAdapterException(getErrorMessage( jdbcAddress, jdbcDriverClassName ),
                            ex);
        }
    }

    private static String getErrorMessage(String jdbcAddress, String jdbcDriverClassName) {
        return jdbcDriverClassName == null
                ? String.format( "No suitable JDBC driver class currently loaded for address '%s'",
                        jdbcAddress )
                : String.format( "JDBC driver class '%s' could not be loaded", jdbcDriverClassName );
    }

    private static Properties getConnectionProperties(Context context) {
        Properties props = new Properties();

        // Auth params go in first, so the "user" and password entries set below override matching
        // keys from them.
        Map<?,?> authParamsMap = (Map<?,?>)context.get( RDBMSConstants.CONTEXT_AUTH_PARAMS );
        if ( authParamsMap != null ) {
            props.putAll( authParamsMap );
        }
        
        /**
         * The user name from the context is passed to the driver as a connection property.
         */
        String user = (String)context.get( RDBMSConstants.CONTEXT_DB_USER );
        // Without a context user, auth params pass through unchanged, including any password they
        // carry.
        if ( user != null ) {
            props.put( RDBMSConstants.AUTH_USER, user );

            /**
             * There is no need to supply a password unless there is a user
             */
            String password = (String)context.get( RDBMSConstants.CONTEXT_DB_PASSWORD );
            if ( password != null ) {
                props.put( RDBMSConstants.AUTH_PASSWORD, password );
            }
            else {
                /**
                 * A password supplied through auth_params is dropped when the
                 * context has no password of its own.
                 */
                props.remove( RDBMSConstants.AUTH_PASSWORD );
            }
        }

        return props;
    }

    private static Connection getConnection(String jdbcAddress, Driver jdbcDriver, Context context) throws DataAdapterException {
        try {
            // connect may return null when the driver rejects the URL, and that null is returned
            // to the caller.
            return jdbcDriver.connect( jdbcAddress, getConnectionProperties( context ) );
        }
        catch (SQLException e) {
            throw new DataAdapterException("Failed to connect " + jdbcAddress, e);
        }
    }
}
