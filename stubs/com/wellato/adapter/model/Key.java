// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** A row's key: key field values by name. */
public class Key {
    private final Map<String, Object> keyFields = new LinkedHashMap<>();

    public Key addKeyField(String name, Object value) {
        keyFields.put(name, value);
        return this;
    }

    public Map<String, Object> getKeyFields() { return keyFields; }
}