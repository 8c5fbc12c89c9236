// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/** The connection settings that the host hands to DataAdapter.initialize. */
public class ConnectionProperties {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public ConnectionProperties() {
    }

    public ConnectionProperties(Map<String, Object> properties) {
        this.properties.putAll(properties);
    }

    public Object getProperty(String key) { return properties.get(key); }
    public void setProperty(String key, Object value) { properties.put(key, value); }
    public Map<String, Object> getAll() { return properties; }
}