/*
 * Holds two health-check settings as mutable String properties with defaults of "1000" and "100";
 * callers must parse them into numbers, and the setters store any string, null included, without
 * checking.
 */
package com.wellato.rdbms.instrumentation.connection;

public class  HealthCheckConfig{

    private String connectivityCheckTimeoutMs = "1000";
    private String expected99thPercentileMs = "100";

    public String getConnectivityCheckTimeoutMs() {
        return connectivityCheckTimeoutMs;
    }

    public void setConnectivityCheckTimeoutMs(String connectivityCheckTimeoutMs) {
        this.connectivityCheckTimeoutMs = connectivityCheckTimeoutMs;
    }

    public String getExpected99thPercentileMs() {
        return expected99thPercentileMs;
    }

    public void setExpected99thPercentileMs(String expected99thPercentileMs) {
        this.expected99thPercentileMs = expected99thPercentileMs;
    }
}
