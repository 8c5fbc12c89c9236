/*
 * Holds the defaults and keys that HikariCpConnectionPool uses when it builds its config. These
 * are a pool size of 10, a connection timeout of 30 seconds expressed as 30000 milliseconds and
 * zero minimum idle connections. They also include the driver's prepared statement cache keys, the
 * health check property names and the string flags compared against the advanced settings.
 */
package com.wellato.rdbms.connection;

import java.util.concurrent.TimeUnit;

public final class HikariCpConnectionPoolConstants {
    public static final int DEFAULT_MAX_CONNECTIONS = 10;
    public static final long DEFAULT_CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    public static final int DEFAULT_MIN_IDLE_CONNECTIONS = 0;
    public static final String CACHE_PREP_STATEMENTS_KEY = "cachePrepStmts";
    public static final String PREP_STATEMENTS_CACHE_KEY = "prepStmtCacheSize";
    public static final String PREP_STATEMENTS_CACHE_SQL_LIMIT_KEY = "prepStmtCacheSqlLimit";
    public static final String REGISTER_M_BEANS_KEY = "registerMbeans";
    public static final String CONNECTIVITY_CHECK_TIMEOUT_MS = "connectivityCheckTimeoutMs";
    public static final String EXPECTED_99_PERCENTILEMS = "expected99thPercentileMs";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    private HikariCpConnectionPoolConstants() {

    }
}
