// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

public interface EntityPermissions {
    boolean isCreatable();
    boolean isReadable();
    boolean isUpdatable();
    boolean isDeletable();
    boolean isPartialUpdatable();
}