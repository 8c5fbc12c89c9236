/*
 * Describes a link between two table metadata objects, the current entity and a related child
 * entity, joined by a list of related field pairs. Name, display name and description are all read
 * from the current entity, so the object holds no text of its own. Relation type is the only field
 * that can change after construction.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;

import java.util.List;

import org.json.JSONObject;

public class RDBMSRelationshipMetadata implements RelationshipMetadata {

    private final RDBMSTableMetadata        currEntity;
    private final RDBMSTableMetadata        childEntity;
    private       RelationType              relationType;
    private final List<RelatedFieldMetadata> relatedFieldMetadata;
    /**
     * Boxed Boolean, so it is null when the four-argument constructor is used.
     */
    private final Boolean                   isMandatoryWithThisEntity;

    public RDBMSRelationshipMetadata(RDBMSTableMetadata currEntity, RDBMSTableMetadata childEntity,
        List<RelatedFieldMetadata> relatedFieldMeta, RelationType relationType) {

        // Passes null for the mandatory flag, so isMandatory returns null rather than false for
        // relationships built this way.
        this(currEntity, childEntity, relatedFieldMeta, relationType, null);
    }

    public RDBMSRelationshipMetadata(RDBMSTableMetadata currEntity, RDBMSTableMetadata childEntity,
        List<RelatedFieldMetadata> relatedFieldMeta, RelationType relationType, Boolean isMandatory) {

        this.currEntity = currEntity;
        this.childEntity = childEntity;
        relatedFieldMetadata = relatedFieldMeta;
        this.relationType = relationType;
        isMandatoryWithThisEntity = isMandatory;
    }

    public String getName() {
        // Two relationships from the same table therefore report the same name.
        return currEntity.getName();
    }
    
    public String getDisplayName() {
        return currEntity.getDisplayName();
    }
    
    @Override
    public EntityMetadata getCurrentEntityMetaData() {
        return currEntity;
    }

    @Override
    public EntityMetadata getRelatedEntityMetaData() {
        return childEntity;
    }

    /**
     * Fixed at false whatever the relation type or entities.
     */
    public boolean isCascadeDelete() {
        return false;
    }

    public String getDescription() {
        return currEntity.getName();
    }

    public Boolean isMandatory() {
        return isMandatoryWithThisEntity;
    }

    @Override
    public List<RelatedFieldMetadata> getRelatedFieldMetadata() {
        return relatedFieldMetadata;
    }

    @Override
    public RelationType getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationType relationType) {
        this.relationType = relationType;
    }

    public JSONObject test() {
        return null;
    }

}
