// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.event;

/** The host's listener for back-end requests and responses. */
public interface DataAdapterEventNotifier {
    void notify(DataAdapterEvent event);
}