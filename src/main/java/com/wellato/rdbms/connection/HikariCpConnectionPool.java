/*
 * Wraps a HikariCP data source built once from the connection manager's URL, driver class,
 * optional credentials and pool limits, with prepared statement caching switched on through data
 * source properties. Optional health check and MBean registration are read from the advanced
 * settings string and applied to the same config before the data source is created. Callers take
 * connections through getConnection and shut the pool down with destroy.
 */
package com.wellato.rdbms.connection;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.instrumentation.connection.HealthCheckConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HikariCpConnectionPool implements RDBMSConnectionPool {
	private static final Logger LOGGER = LogManager.getLogger(HikariCpConnectionPool.class);
	private final HikariDataSource ds;

	public HikariCpConnectionPool(AnnotatedJDBCConnectionManager annotatedJDBCConnectionInfo) {
		HikariConfig config = new HikariConfig();
		String jdbcUrl = annotatedJDBCConnectionInfo.getJdbcUrl();
		String jdbcClass = annotatedJDBCConnectionInfo.getJdbcClass();

		config.setDriverClassName(jdbcClass);
		config.setJdbcUrl(jdbcUrl);

		if (annotatedJDBCConnectionInfo.getUserId() != null)
			config.setUsername(annotatedJDBCConnectionInfo.getUserId());
		if (annotatedJDBCConnectionInfo.getPassword() != null)
			config.setPassword(annotatedJDBCConnectionInfo.getPassword());

		// A pool size below 1 falls back to the default of 10, so 0 or -3 become 10, while 4 stays
		// 4.
		int maxPoolSize = annotatedJDBCConnectionInfo.getMaxPoolSize() < 1 ? HikariCpConnectionPoolConstants.DEFAULT_MAX_CONNECTIONS
				: annotatedJDBCConnectionInfo.getMaxPoolSize();
		// Only a timeout of exactly 0 takes the default of 30000 ms; any other value, for example
		// 5000, is passed to Hikari as milliseconds.
		long connectionTimeout = annotatedJDBCConnectionInfo.getConnectionTimeout() == 0
				? HikariCpConnectionPoolConstants.DEFAULT_CONNECTION_TIMEOUT
				: annotatedJDBCConnectionInfo.getConnectionTimeout();

		config.setMaximumPoolSize(maxPoolSize);
		config.setMinimumIdle(HikariCpConnectionPoolConstants.DEFAULT_MIN_IDLE_CONNECTIONS);
		config.setConnectionTimeout(connectionTimeout);
		config.addDataSourceProperty(HikariCpConnectionPoolConstants.CACHE_PREP_STATEMENTS_KEY, HikariCpConnectionPoolConstants.TRUE);
		config.addDataSourceProperty(HikariCpConnectionPoolConstants.PREP_STATEMENTS_CACHE_KEY, "250");
		config.addDataSourceProperty(HikariCpConnectionPoolConstants.PREP_STATEMENTS_CACHE_SQL_LIMIT_KEY, "2048");
		// Instrumentation must be added before the data source is constructed, because the data
		// source takes its settings from this config when it is built.
		registerInstrumentation(config, annotatedJDBCConnectionInfo);

		ds = new HikariDataSource(config);
	}

	private void registerInstrumentation(HikariConfig config,
			AnnotatedJDBCConnectionManager annotatedJDBCConnectionInfo) {

		String advancedSettings = annotatedJDBCConnectionInfo.getAdvancedSettings();
		// With no advanced settings, neither health checks nor MBeans are registered.
		if (StringUtils.isBlank(advancedSettings))
			return;
		// Each feature below is enabled only when its string flag equals "true" ignoring case; a
		// null flag leaves it off because equalsIgnoreCase returns false for null.
		AdvancedJDBCConnectionProperties advancedJDBCConnectionProperties = RDBMSConnectionPropertyUtils
				.getAdvancedConnectionPropertiesAsObject(advancedSettings);
		
		//Enable Health Check
		if (HikariCpConnectionPoolConstants.TRUE
				.equalsIgnoreCase(advancedJDBCConnectionProperties.getRegisterHealthCheck())) {
			setHealthCheckToConfig(config, advancedJDBCConnectionProperties.getHealthCheckConfig());
		}
		
		//Enable Mbeans
		if (HikariCpConnectionPoolConstants.TRUE
				.equalsIgnoreCase(advancedJDBCConnectionProperties.getRegisterMBeans())) {
			setMbeansToConfig(config);
		}
	}

	private void setMbeansToConfig(HikariConfig config) {
		config.setRegisterMbeans(true);
	}

	/**
	 * Each call creates a fresh HealthCheckRegistry, and a missing HealthCheckConfig is replaced
	 * by a default-constructed one, so both health check properties are still set from its values.
	 */
	private void setHealthCheckToConfig(HikariConfig config, HealthCheckConfig healthCheckConfig) {
		HealthCheckRegistry healthRegistry = new HealthCheckRegistry();
		if (healthCheckConfig == null)
			healthCheckConfig = new HealthCheckConfig();
		config.setHealthCheckRegistry(healthRegistry);
		config.addHealthCheckProperty(HikariCpConnectionPoolConstants.CONNECTIVITY_CHECK_TIMEOUT_MS,
				healthCheckConfig.getConnectivityCheckTimeoutMs());
		config.addHealthCheckProperty(HikariCpConnectionPoolConstants.EXPECTED_99_PERCENTILEMS,
				healthCheckConfig.getExpected99thPercentileMs());
	}
	
	@Override
	public Connection getConnection() throws DataAdapterException {
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			LOGGER.error("Could not get connection from pool", e);
			// The SQLException is logged, then rethrown as RDBMSException with its message
			// appended and the original kept as the cause.
			throw new RDBMSException("Could not get connection from pool:" + e.getMessage(), e);
		}
	}

	@Override
	public void destroy() {
		// Checking isClosed first makes repeated destroy calls harmless.
		if (!ds.isClosed()) {
			ds.close();
		}
	}

}
