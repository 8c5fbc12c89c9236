// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.metadata.model;

/** A key pair of a relationship: the parent's key field and the child's referencing field. */
public class RelatedFieldMetadata {
    private final FieldMetadata currentFieldMetadata;
    private final FieldMetadata relatedFieldMetadata;

    public RelatedFieldMetadata(FieldMetadata currentFieldMetadata, FieldMetadata relatedFieldMetadata) {
        this.currentFieldMetadata = currentFieldMetadata;
        this.relatedFieldMetadata = relatedFieldMetadata;
    }

    public FieldMetadata getCurrentFieldMetadata() { return currentFieldMetadata; }
    public FieldMetadata getRelatedFieldMetadata() { return relatedFieldMetadata; }
}