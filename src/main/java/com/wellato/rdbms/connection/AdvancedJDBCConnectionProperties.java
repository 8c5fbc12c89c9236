/*
 * Holds the advanced connection settings, built from the advanced settings string by
 * RDBMSConnectionPropertyUtils and read by HikariCpConnectionPool when it configures the pool.
 */
package com.wellato.rdbms.connection;

import com.wellato.rdbms.instrumentation.connection.HealthCheckConfig;

/**
 * <P> Advanced connection properties, read from the advanced settings of the connection.
 */

public class AdvancedJDBCConnectionProperties {
	
	/**
	 * The register flags are kept as strings, and the pool enables MBeans and health checks only
	 * when the value equals "true" ignoring case, so null or any other text leaves them off.
	 */
	private String registerMBeans;
	private String registerOSLevelMetrics;
	private String registerHealthCheck;
	/**
	 * Thresholds for the health check; when null, the pool uses a default-constructed
	 * HealthCheckConfig.
	 */
	private HealthCheckConfig healthCheckConfig;
	private String jndiResourceName;
	
	public String getRegisterMBeans() {
		return registerMBeans;
	}
	public void setRegisterMBeans(String registerMBeans) {
		this.registerMBeans = registerMBeans;
	}
	public String getRegisterOSLevelMetrics() {
		return registerOSLevelMetrics;
	}
	public void setRegisterOSLevelMetrics(String registerOSLevelMetrics) {
		this.registerOSLevelMetrics = registerOSLevelMetrics;
	}
	public String getRegisterHealthCheck() {
		return registerHealthCheck;
	}
	public void setRegisterHealthCheck(String registerHealthCheck) {
		this.registerHealthCheck = registerHealthCheck;
	}
	public HealthCheckConfig getHealthCheckConfig() {
		return healthCheckConfig;
	}
	public void setHealthCheckConfig(HealthCheckConfig healthCheckConfig) {
		this.healthCheckConfig = healthCheckConfig;
	}
	
	public String getJndiResourceName() {
		return jndiResourceName;
	}
	public void setJndiResourceName(String jndiResourceName) {
		this.jndiResourceName = jndiResourceName;
	}
	
	
}
