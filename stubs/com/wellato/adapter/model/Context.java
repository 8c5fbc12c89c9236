// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.model;

import java.util.HashMap;
import java.util.Map;

import com.wellato.adapter.criteria.BatchContext;

/** A request's or a session's context: attributes, session tokens and the batch context. */
public class Context implements Cloneable {
    private HashMap<String, Object> attributes = new HashMap<>();
    private HashMap<String, Object> sessionTokens = new HashMap<>();
    private BatchContext batchContext;

    public Object get(String key) { return attributes.get(key); }
    public void put(String key, Object value) { attributes.put(key, value); }
    public Map<String, Object> getAttributes() { return attributes; }

    public Object getSessionToken(String key) { return sessionTokens.get(key); }
    public void putSessionToken(String key, Object value) { sessionTokens.put(key, value); }
    public void removeSessionToken(String key) { sessionTokens.remove(key); }

    public BatchContext getBatchContext() { return batchContext; }
    public void setBatchContext(BatchContext batchContext) { this.batchContext = batchContext; }

    /** A copy whose maps and batch context are its own. */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        Context copy = (Context) super.clone();
        copy.attributes = (HashMap<String, Object>) attributes.clone();
        copy.sessionTokens = (HashMap<String, Object>) sessionTokens.clone();
        copy.batchContext = batchContext == null ? null : batchContext.clone();
        return copy;
    }
}