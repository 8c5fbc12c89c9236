// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

import java.util.List;

public interface RelationshipMetadata {
    EntityMetadata getCurrentEntityMetaData();
    EntityMetadata getRelatedEntityMetaData();
    List<RelatedFieldMetadata> getRelatedFieldMetadata();
    RelationType getRelationType();
}