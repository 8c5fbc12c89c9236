/*
 * Pairs a source-entity column with a target-entity column to express one key match in a
 * relationship, with annotations marking which side each column belongs to.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.entity.relation.RelationshipAttributeType;
import com.wellato.adapter.annotations.entity.relation.SourceEntityAttributeType;
import com.wellato.adapter.annotations.entity.relation.TargetEntityAttributeType;
import com.wellato.adapter.annotations.meta.RuntimeInfo;

@RelationshipAttributeType
public class RelationshipKeys {
	
	/**
	 * Annotated as the source-entity attribute and as runtime info, like targetKey below.
	 */
	@SourceEntityAttributeType
	@RuntimeInfo
	private ColumnMetadata sourceKey;

	@TargetEntityAttributeType
	@RuntimeInfo
	private ColumnMetadata targetKey;
	
	/**
	 * Leaves both keys null until the setters run.
	 */
	public RelationshipKeys() {
		super();
	}

	/**
	 * Stores both columns as given; neither is checked for null.
	 */
	public RelationshipKeys(ColumnMetadata sourceKey, ColumnMetadata targetKey) {
		super();
		this.sourceKey = sourceKey;
		this.targetKey = targetKey;
	}

	/**
	 * @return the sourceKey
	 */
	public ColumnMetadata getSourceKey() {
		return sourceKey;
	}

	/**
	 * @param sourceKey the sourceKey to set
	 */
	public void setSourceKey(ColumnMetadata sourceKey) {
		this.sourceKey = sourceKey;
	}

	/**
	 * @return the targetKey
	 */
	public ColumnMetadata getTargetKey() {
		return targetKey;
	}

	/**
	 * @param targetKey the targetKey to set
	 */
	public void setTargetKey(ColumnMetadata targetKey) {
		this.targetKey = targetKey;
	}
	
	

}
