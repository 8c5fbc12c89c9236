/*
 * In-memory row for the adapter. It holds field values by name, lists of related child entities by
 * name, optional entity metadata and an op code. The field map is always present. The
 * related-entity map is created on the first setRelatedEntities call and is read and written under
 * the entity's own lock.
 */
package com.wellato.rdbms.model;

import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.model.BinaryField;
import com.wellato.adapter.model.Entity;
import com.wellato.adapter.model.EntityList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RDBMSEntity implements Entity {

	private EntityMetadata entityMetadata;

	/**
	 * A HashMap, so null values are allowed and field order is unspecified.
	 */
	private Map<String, Object> fieldData = new HashMap<>();

	/**
	 * Stays null until the first setRelatedEntities call.
	 */
	private Map<String, EntityList> relatedEntities;

	private String entityName;

	private String opCode;

	@Override
	public String getOpCode() {
		return opCode;
	}

	@Override
	public void setOpCode(String opCode) {
		this.opCode = opCode;
	}

	public RDBMSEntity(String entityName) {
		this.entityName = entityName;
	}

	public RDBMSEntity() {
	}

	public RDBMSEntity(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
		entityName = entityMetadata.getName();
	}

	@Override
	public Object getFieldValue(String fieldName) {
		return fieldData.get(fieldName);
	}

	@Override
	public void setFieldValue(String fieldName, Object value) {
		fieldData.put(fieldName, value);
	}

	@Override
	public Set<String> getFieldNames() {
		// Returns the map's live key set, so later field changes show through it.
		return fieldData.keySet();
	}

	public EntityList getRelatedEntities(String entityNameInput) {
    	// Only related-entity access is synchronized; the field map is not guarded.
    	synchronized (this) {
    		if(this.relatedEntities ==null) return null;
    		return this.relatedEntities.get(entityNameInput);
    	}
    }
	
	 public void setRelatedEntities(String entityNameInput, EntityList relatedEntityList) {
	    	synchronized (this) {
		    	if(this.relatedEntities==null) this.relatedEntities = new HashMap<>();
		    	this.relatedEntities.put(entityNameInput, relatedEntityList);
	    	}
	    }
	@Override
	public EntityMetadata getEntityMetaData() {
		return this.entityMetadata;
	}

	@Override
	public Map<String, EntityList> getRelatedEntityMap() {
		// May return null when no related entities were ever set, and exposes the internal map
		// directly.
		return this.relatedEntities;
	}

	@Override
	public String getEntityName() {
		return this.entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public List<BinaryField> getBinaryEntities() {
		// Always returns null.
		return null;
	}

	@Override
	public String toString() {
		// Prints only the field values, not the related entities.
		return fieldData.toString();
	}
	
	public void clear() {
		this.fieldData.clear();
		// Empties both maps but keeps the name, metadata and op code.
		if(this.relatedEntities != null) this.relatedEntities.clear();
	}
	
	public int getFieldSize() {
		return this.fieldData.size();
	}
	
	public boolean isNotEmpty() {
		// Related entities count too, so an entity none of whose own columns were selected still
		// carries its children.
		return getFieldSize() != 0 || (this.relatedEntities != null && !this.relatedEntities.isEmpty());
	}

}
