package com.wellato.rdbms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.wellato.adapter.connection.ConnectionProperties;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.metadata.MetadataExplorer;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.RDBMSDataAdapter;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.AnnotatedMetadataExplorer;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.util.RDBMSConstants;

/**
 * The two local test databases that .ci/databases starts. Settings come from the system
 * properties rdbms.mariadb.url, rdbms.postgres.url, rdbms.user and rdbms.password, with localhost
 * defaults.
 */
public enum TestDatabases {
    /**
     * The system properties are read once, when the enum initializes, so changing them later has
     * no effect. MariaDB is reached through the MySQL driver class.
     */
    MARIADB("com.mysql.jdbc.Driver",
            System.getProperty("rdbms.mariadb.url", "jdbc:mysql://127.0.0.1:3306/rdbms_test"), "rdbms_test"),
    POSTGRES("org.postgresql.Driver",
            System.getProperty("rdbms.postgres.url", "jdbc:postgresql://127.0.0.1:5432/rdbms_test?escapeSyntaxCallMode=callIfNoReturn"), "public");

    /**
     * Read once at class initialization and shared by both databases.
     */
    public static final String USER = System.getProperty("rdbms.user", "rdbms_test");
    public static final String PASSWORD = System.getProperty("rdbms.password", "rdbms_test");

    public final String driver;
    public final String url;
    /** The group the explorers list the test tables under: MariaDB's catalog, PostgreSQL's schema. */
    public final String group;

    TestDatabases(String driver, String url, String group) {
        this.driver = driver;
        this.url = url;
        this.group = group;
    }

    public Connection open() throws SQLException {
        return DriverManager.getConnection(url, USER, PASSWORD);
    }

    /** Runs each statement; a statement that starts with '-' may fail (drops of what isn't there). */
    public void exec(String... sqls) throws SQLException {
        // One connection and statement serve all statements, which run in the order given.
        try (Connection connection = open(); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                // The '-' is only a marker and is never sent: "-DROP TABLE cd_item" runs "DROP
                // TABLE cd_item" and ignores its failure.
                boolean mayFail = sql.startsWith("-");
                try {
                    statement.execute(mayFail ? sql.substring(1) : sql);
                } catch (SQLException e) {
                    if (!mayFail) {
                        // Any other failure stops the remaining statements.
                        throw e;
                    }
                }
            }
        }
    }

    /** The connection manager as the host sets it up: input properties injected, then @Initialize. */
    public AnnotatedJDBCConnectionManager connect(String advancedSettings) throws Exception {
        AnnotatedJDBCConnectionManager manager = new AnnotatedJDBCConnectionManager();
        manager.setJdbcClass(driver);
        manager.setJdbcUrl(url);
        manager.setUserId(USER);
        manager.setPassword(PASSWORD);
        manager.setMaxPoolSize(4);
        manager.setConnectionTimeout(10000);
        manager.setAdvancedSettings(advancedSettings);
        // Called last, so every input, advanced settings included, is set before @Initialize runs.
        manager.intialize();
        return manager;
    }

    /** The classic adapter's connection properties for this database. */
    public ConnectionProperties properties() {
        ConnectionProperties properties = new ConnectionProperties();
        properties.setProperty("jdbc_address", url);
        properties.setProperty("jdbc_driver", driver);
        // Connection properties hold strings, so the pool size is given as text.
        properties.setProperty("thread_pool_size", "2");
        return properties;
    }

    /** The classic adapter initialized and logged in as the host does it; the session's context. */
    public Context login(RDBMSDataAdapter adapter) throws Exception {
        // Initialize answers with the session context, which login and every later call must be
        // given; login's own result is not used.
        Context context = Await.context(h -> adapter.initialize(properties(), null, h));
        Await.call(h -> adapter.login(USER, PASSWORD, context, h));
        return context;
    }

    /** A node that the classic explorer lists under the parent (the root when null), by name. */
    public static Metadata explored(MetadataExplorer explorer, Context context, Metadata parent, String name)
            throws Exception {
        // The raw handler fits both explore overloads; a null parent lists the root, whose
        // children are the groups.
        java.util.List<Metadata> children = Await.call(h -> {
            if (parent == null) {
                explorer.explore(context, new Criteria(), h);
            } else {
                explorer.explore(context, new Criteria(), parent, h);
            }
        });
        // Exact, case-sensitive match; the failure message lists what was found.
        return children.stream().filter(m -> name.equals(m.getName())).findFirst()
                .orElseThrow(() -> new AssertionError(name + " not in " + children));
    }

    /** A table, procedure or function of this database's test group, explored and described by the classic explorer. */
    public Metadata described(RDBMSDataAdapter adapter, Context context, String name) throws Exception {
        MetadataExplorer explorer = adapter.getMetaDataExplorer();
        // Two levels: the group under the root, then the named node under that group.
        Metadata node = explored(explorer, context, explored(explorer, context, null, group), name);
        return Await.call(h -> explorer.fetchDetails(context, node, h));
    }

    /** A table of this database's test group, described by the annotated explorer as the host hands it over. */
    public AnnotatedTable described(AnnotatedJDBCConnectionManager manager, String name) throws Exception {
        // Only name and schema are set, as the host hands a table over; fetchDetails fills in the
        // rest on this object.
        AnnotatedTable table = new AnnotatedTable();
        table.setName(name);
        table.setSchemaName(group);
        new AnnotatedMetadataExplorer().fetchDetails(manager, table);
        return table;
    }

    /** The Context key that a main source file reads with context.get("...<ending>"). */
    public static String contextKeyReadBy(String sourceFile, String ending) throws Exception {
        // The path is relative to the working directory, so this works only when run from the
        // project root.
        String source = Files.readString(Path.of("src/main/java/com/wellato/rdbms", sourceFile));
        // The ending is quoted, so its regex characters match literally. The key is the whole
        // string literal, so context.get("a.b.limit") with ending "limit" gives "a.b.limit". The
        // first match in the file wins.
        Matcher matcher = Pattern.compile("context\\.get\\(\"([^\"]*" + Pattern.quote(ending) + ")\"\\)").matcher(source);
        if (!matcher.find()) {
            throw new IllegalStateException("no key ending in " + ending + " in " + sourceFile);
        }
        return matcher.group(1);
    }
}
