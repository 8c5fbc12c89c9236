// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.commons.utils.events;

import java.sql.Connection;
import java.util.Map;

import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.exception.DataAdapterException;

/** Base of an annotated connection manager; the host injects the event notifier. */
public abstract class AbstractConnectionManager {
    private DataAdapterEventNotifier dataAdapterEventNotifier;

    public abstract Map<String, Object> getContext();

    public abstract Connection getConnection() throws DataAdapterException;

    public DataAdapterEventNotifier getDataAdapterEventNotifier() { return dataAdapterEventNotifier; }

    public void setDataAdapterEventNotifier(DataAdapterEventNotifier notifier) { this.dataAdapterEventNotifier = notifier; }
}