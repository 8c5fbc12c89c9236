/*
 * Tests the classic adapter's session on each test database. It checks that login, logout and
 * destroy release the server connections they opened, that a wrong password fails, that work
 * between begin and rollback or commit is handled as one unit, and that connections can come from
 * a JNDI data source. Counts are taken on separate JDBC connections from db.open, so they see only
 * what the server has committed. NamingService is made the JNDI initial context factory through a
 * system property only while the JNDI test runs, and finds its database through a static field set
 * just before.
 */
package com.wellato.rdbms.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.model.Entity;
import com.wellato.rdbms.Await;
import com.wellato.rdbms.TestDatabases;

/** The classic adapter's session: connect, log in and out, transactions, and a JNDI data source. */
class ClassicSessionTest {

    /** Open server connections of the test user, as the server counts them. */
    private static int serverConnections(TestDatabases db) throws Exception {
        // Each server reports its sessions in its own catalog; both queries keep only the test
        // user's sessions.
        String sql = db == TestDatabases.MARIADB
                ? "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'rdbms_test'"
                : "SELECT COUNT(*) FROM pg_stat_activity WHERE usename = 'rdbms_test'";
        try (Connection connection = db.open(); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            rs.next();
            // One is subtracted for the connection this count runs on; both readings in a test
            // subtract it, so the before/after comparison does not depend on it.
            return rs.getInt(1) - 1;
        }
    }

    /**
     * The table name is spliced into the SQL as given. Because the count runs on its own
     * connection, rows the adapter has not yet committed are not counted.
     */
    private static int count(TestDatabases db, String table) throws Exception {
        try (Connection connection = db.open();
                ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void connectLoginLogoutAndDestroyLeaveNoConnectionOpen(TestDatabases db) throws Exception {
        // The baseline is taken before the adapter connects, so connections left by other tests do
        // not affect the comparison.
        int before = serverConnections(db);
        RDBMSDataAdapter adapter = new RDBMSDataAdapter();
        Context context = db.login(adapter);
        Await.call(h -> adapter.testConnection(h, context));
        // The credentials are copied into a HashMap, so the adapter receives a mutable map rather
        // than the immutable Map.of result.
        Map<String, Object> auth = new HashMap<>(Map.of("user", TestDatabases.USER, "password", TestDatabases.PASSWORD));
        Await.call(h -> adapter.login(auth, context, h));
        Await.call(h -> adapter.logout(context, h));
        Await.call(h -> adapter.destroy(context, h));
        // If any step had left a connection open, the count would be higher than the baseline.
        assertEquals(before, serverConnections(db));

        RDBMSDataAdapter wrong = new RDBMSDataAdapter();
        // This adapter is initialized with the same properties but never logged in; the wrong
        // password must make login fail with DataAdapterException.
        Context wrongContext = Await.context(h -> wrong.initialize(db.properties(), null, h));
        assertThrows(DataAdapterException.class, () -> Await.call(h -> wrong.login(TestDatabases.USER, "nope", wrongContext, h)));
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void operationsBetweenBeginAndCommitOrRollbackAreOneTransaction(TestDatabases db) throws Exception {
        db.exec("-DROP TABLE cs_note", "CREATE TABLE cs_note (id INT PRIMARY KEY, text VARCHAR(20))");
        RDBMSDataAdapter adapter = new RDBMSDataAdapter();
        Context context = db.login(adapter);
        EntityMetadata table = (EntityMetadata) db.described(adapter, context, "cs_note");

        Await.call(h -> adapter.beginTransaction(context, h));
        for (int id = 1; id <= 2; id++) {
            Entity entity = adapter.createEntity(table);
            entity.setFieldValue("id", id);
            entity.setFieldValue("text", "n" + id);
            Await.call(h -> adapter.create(entity, context, h));
        }
        // Both inserts are still uncommitted, so the separate connection counts 0 rows.
        assertEquals(0, count(db, "cs_note"));
        Await.call(h -> adapter.rollbackTransaction(context, h));
        // The rollback discards both inserts, so the table is still empty.
        assertEquals(0, count(db, "cs_note"));

        Await.call(h -> adapter.beginTransaction(context, h));
        Entity entity = adapter.createEntity(table);
        entity.setFieldValue("id", 3);
        Await.call(h -> adapter.create(entity, context, h));
        Await.call(h -> adapter.commitTransaction(context, h));
        // Only id 3 was written; text is left unset.
        assertEquals(1, count(db, "cs_note"));
        Await.call(h -> adapter.destroy(context, h));
    }

    /** The application server's naming service as a test plays it: one data source bound at java:comp/env/jdbc/test. */
    public static class NamingService implements InitialContextFactory {
        /**
         * JNDI creates the factory itself from its class name, which is why the class is public
         * with a no-argument constructor; the test therefore passes in the database through this
         * static field rather than a constructor.
         */
        static TestDatabases database;

        @Override
        public javax.naming.Context getInitialContext(Hashtable<?, ?> environment) {
            // The data source supports only getConnection; any other method throws
            // UnsupportedOperationException.
            DataSource dataSource = (DataSource) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {DataSource.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("getConnection")) {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        // The no-argument form opens through the database helper, while the
                        // user/password form connects to the database URL with the given
                        // credentials.
                        return args == null ? database.open() : DriverManager.getConnection(database.url,
                                (String) args[0], (String) args[1]);
                    });
            // The naming context resolves only the one name; every other call, including a lookup
            // of any other name, throws NameNotFoundException, whose message is the first argument
            // or "null".
            return (javax.naming.Context) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {javax.naming.Context.class}, (proxy, method, args) -> {
                        if (method.getName().equals("lookup") && "java:comp/env/jdbc/test".equals(args[0])) {
                            return dataSource;
                        }
                        throw new javax.naming.NameNotFoundException(String.valueOf(args == null ? null : args[0]));
                    });
        }
    }

    @ParameterizedTest
    @EnumSource(TestDatabases.class)
    void aJndiDataSourceServesEveryOperation(TestDatabases db) throws Exception {
        db.exec("-DROP TABLE cs_note", "CREATE TABLE cs_note (id INT PRIMARY KEY, text VARCHAR(20))");
        // This must be set before the adapter's lookup, because the factory reads it when it
        // creates the context.
        NamingService.database = db;
        // New InitialContext instances now use NamingService; the finally block removes the
        // setting so later tests use the default naming setup.
        System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, NamingService.class.getName());
        try {
            ConnectionProperties properties = new ConnectionProperties();
            // Only the JNDI address is given, with no URL, so every connection the adapter makes
            // must come from the lookup.
            properties.setProperty("jndi_address", "java:comp/env/jdbc/test");
            RDBMSDataAdapter adapter = new RDBMSDataAdapter();
            Context context = Await.context(h -> adapter.initialize(properties, null, h));
            Await.call(h -> adapter.login(TestDatabases.USER, TestDatabases.PASSWORD, context, h));
            EntityMetadata table = (EntityMetadata) db.described(adapter, context, "cs_note");
            Entity entity = adapter.createEntity(table);
            entity.setFieldValue("id", 1);
            Await.call(h -> adapter.create(entity, context, h));
            assertEquals(1, count(db, "cs_note"));
            // Reading the server time also goes through the looked-up data source, because no
            // other connection source is configured.
            assertTrue(Await.call(h -> adapter.getServerCurrentTime(h, context)) != null);
            Await.call(h -> adapter.destroy(context, h));
        } finally {
            System.clearProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
        }
    }
}
