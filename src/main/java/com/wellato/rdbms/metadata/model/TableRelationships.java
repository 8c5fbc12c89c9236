/*
 * Annotated bean for one relationship from a table to a target table. It holds the target, the key
 * pairs, a cascade-delete flag, the relationship type and a name. The annotations mark the target,
 * key list, cascade flag and type for the framework's relationship metadata. clone gives the copy
 * its own target table but shares the key list.
 */
package com.wellato.rdbms.metadata.model;

import com.wellato.adapter.annotations.entity.relation.CascadeDelete;
import com.wellato.adapter.annotations.entity.relation.RelationshipAttributeTypeList;
import com.wellato.adapter.annotations.entity.relation.RelationshipType;
import com.wellato.adapter.annotations.entity.relation.TargetEntityType;
import com.wellato.adapter.annotations.meta.RuntimeInfo;
import com.wellato.adapter.annotations.param.Type;
import com.wellato.adapter.metadata.model.RelationType;

import java.util.List;

@RelationshipType
public class TableRelationships implements Cloneable {
	
	@TargetEntityType
	@RuntimeInfo
	private AnnotatedTable targetTable;
    @RuntimeInfo
	private List<RelationshipKeys> relationshipKeys;
    
    @CascadeDelete
    @RuntimeInfo
    private boolean cascadeDelete;
    
    @RuntimeInfo
    @Type
    private RelationType relationshipType;
    
    private String relationshipName;

	public TableRelationships() {
	}

	/**
	 * Sets only the target and the keys; cascadeDelete stays false, and the type and name stay
	 * null.
	 */
	public TableRelationships(AnnotatedTable targetTable,
			List<RelationshipKeys> relationshipKeys) {
		super();
		this.targetTable = targetTable;
		this.relationshipKeys = relationshipKeys;
	}

	public AnnotatedTable getTargetTable() {
		return targetTable;
	}

	public void setTargetTable(AnnotatedTable targetTable) {
		this.targetTable = targetTable;
	}

	@RelationshipAttributeTypeList
	public List<RelationshipKeys> getRelationshipKeys() {
		return relationshipKeys;
	}

	public void setRelationshipKeys(List<RelationshipKeys> relationshipKeys) {
		this.relationshipKeys = relationshipKeys;
	}

	public boolean isCascadeDelete() {
		return cascadeDelete;
	}

	public void setCascadeDelete(boolean cascadeDelete) {
		this.cascadeDelete = cascadeDelete;
	}

	public RelationType getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(RelationType relationshipType) {
		this.relationshipType = relationshipType;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}
	
	/**
	 * Only targetTable is deep-copied, through its own clone. The relationshipKeys list is shared
	 * by reference, so a change to that list shows in both copies. targetTable must be non-null
	 * here, or this throws a NullPointerException.
	 */
	@Override
	public TableRelationships clone() {
		TableRelationships newBean = new TableRelationships();
		newBean.cascadeDelete = this.cascadeDelete;
		newBean.relationshipKeys = this.relationshipKeys;
		newBean.relationshipName = this.relationshipName;
		newBean.relationshipType = this.relationshipType;
		newBean.targetTable = this.targetTable.clone();
		return newBean;
	}

}
