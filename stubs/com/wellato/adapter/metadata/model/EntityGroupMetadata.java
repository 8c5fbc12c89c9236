// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

import java.util.Set;

/** A catalog or schema node of the metadata tree. */
public interface EntityGroupMetadata extends Metadata {
    String getGroupType();
    Set<DescendantType> getDescendantTypes();
}