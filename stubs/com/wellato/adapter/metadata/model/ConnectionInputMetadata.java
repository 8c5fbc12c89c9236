// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

import java.util.ArrayList;
import java.util.List;

/** The inputs that the host asks of a user to connect, in order. */
public class ConnectionInputMetadata {
    private final List<ConnectionInputPropertyMetadata> connectionInputs = new ArrayList<>();

    public void addConnectionInput(ConnectionInputPropertyMetadata input) { connectionInputs.add(input); }
    public List<ConnectionInputPropertyMetadata> getConnectionInputs() { return connectionInputs; }
}