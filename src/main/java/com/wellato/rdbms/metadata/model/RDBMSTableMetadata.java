/*
 * Describes one table or view: its catalog, schema, name, columns and primary-key columns, an
 * explored flag and relationships, with Jackson mapping most fields. Besides plain accessors it
 * derives two things: permissions from the view flag, and a list of CRUD service descriptions
 * built from the columns. getServiceMetadataList walks every CRUD constant, wraps each column as a
 * parameter, and decides per operation which columns become inputs through isOperationAllowed,
 * which checks column flags and membership in the primary-key list. Timestamp, user, soft-delete
 * and unique-key lookups all return null here.
 */
package com.wellato.rdbms.metadata.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.EntityPermissions;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.FieldType;
import com.wellato.adapter.metadata.model.LastModifiedTimestampFieldMetadata;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.metadata.model.SoftDeleteMetadata;
import com.wellato.adapter.metadata.model.UniqueKeyMetaData;
import com.wellato.adapter.service.constants.CollectionType;
import com.wellato.adapter.service.constants.ParamPropertyType;
import com.wellato.adapter.service.meta.GenericMetadata;
import com.wellato.adapter.service.meta.ServiceHeadersMetadata;
import com.wellato.adapter.service.meta.ServiceInputMetadata;
import com.wellato.adapter.service.meta.ServiceMetadata;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.rdbms.model.CRUD;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent the meta data associated with a table in RDBMS database.
 * 
 */
public class RDBMSTableMetadata implements EntityMetadata {

    @JsonProperty("catalog")
    private String                         catalog;

    @JsonProperty("schema")
    private String                         schema;

    /**
     * Schema the table was read under; the four-argument constructor copies schema into it, while
     * the six-argument one takes it separately.
     */
    @JsonProperty("originalSchema")
    private String                         originalSchema;

    @JsonProperty("name")
    private String                         name;

    @JsonProperty(value = "description", required = false)
    private String                         description;

    @JsonProperty(value = "displayName", required = false)
    private String                         displayName;

    @JsonProperty(value = "isView", required = false)
    private boolean                        isView;

    @JsonProperty(value = "fieldMetadata", required = false)
    private List<FieldMetadata>            fieldMetadata;

    /**
     * Membership in this list is tested with contains, so the FieldMetadata objects' equals
     * decides whether a column counts as a key for UPDATE and DELETE.
     */
    @JsonProperty(value = "primaryKeyMetadata", required = false)
    private List<FieldMetadata>            primaryKeyMetadata;

    @JsonProperty(value = "explored", required = false)
    private boolean                        explored;

    /**
     * Not Jackson-annotated and never set by a constructor, so it stays null until
     * setRelationships.
     */
    private List<RelationshipMetadata>     relationships;

    /**
     * Leaves both column lists null; getServiceMetadataList iterates fieldMetadata, so it must be
     * set first.
     */
    public RDBMSTableMetadata() {
    }

    /**
     * Display name starts equal to the table name; both column lists start empty and the table
     * unexplored.
     */
    public RDBMSTableMetadata(String catalog, String schema, String originalSchema, String name, String description, boolean isView) {
        this.catalog = catalog;
        this.schema = schema;
        this.originalSchema = originalSchema;
        this.name = name;
        this.displayName = name;
        this.description = description;
        this.isView = isView;
        this.fieldMetadata = new ArrayList<>();
        this.primaryKeyMetadata = new ArrayList<>();
        this.explored = false;
    }

    /**
     * Same as the other constructor but with originalSchema equal to schema and no description;
     * explored keeps its default of false.
     */
    public RDBMSTableMetadata(String catalog, String schema, String name, boolean isView) {
        this.catalog = catalog;
        this.schema = schema;
        this.originalSchema = schema;
        this.name = name;
        this.displayName = name;
        this.isView = isView;
        this.fieldMetadata = new ArrayList<>();
        this.primaryKeyMetadata = new ArrayList<>();
    }

    public List<FieldMetadata> getFieldMetadata() {
        return fieldMetadata;
    }

    public void setFieldMetadata(List<FieldMetadata> fieldMetadata) {
        this.fieldMetadata = fieldMetadata;
    }

    public List<FieldMetadata> getPrimaryKeyMetadata() {
        return primaryKeyMetadata;
    }

    public void setPrimaryKeyMetadata(List<FieldMetadata> primaryKeyMetadata) {
        this.primaryKeyMetadata = primaryKeyMetadata;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setOriginalSchema(String originalSchema) {
        this.originalSchema = originalSchema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }


    @JsonIgnore
    public FieldMetadata getCreatedTimeStampField() {
        return null;
    }

    @JsonIgnore
    public FieldMetadata getCreatedUserField() {
        return null;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public List<FieldMetadata> getFieldMetaData() {
        return this.fieldMetadata;
    }

    public LastModifiedTimestampFieldMetadata getLastModifiedTimestampFieldMetadata() {
        return null;
    }

    public FieldMetadata getLastModifiedUserField() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOriginalSchema() {
        return originalSchema;
    }

    public EntityPermissions getPermission() {
        // For a table all four permission flags are true; for a view only the third stays true and
        // the others become false.
        return new RDBMSEntityPermissions(!isView, !isView, true, !isView);
    }

    @Override
    public List<FieldMetadata> getPrimaryKeyMetaData() {
        return this.primaryKeyMetadata;
    }

    public String getSchema() {
        return schema;
    }

    @Override
    public List<RelationshipMetadata> getRelationships() {
        return relationships;
    }

    public void setRelationships(List<RelationshipMetadata> relationships) {
        this.relationships = relationships;
    }

    public SoftDeleteMetadata getSoftDeleteFieldMetadata() {
        return null;
    }

    public boolean isExplored() {
        return this.explored;
    }

    public boolean isView() {
        return isView;
    }

    public void setExplored(boolean explored) {
        this.explored = explored;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<UniqueKeyMetaData> getUniqueKeyMetaData() {
        return null;
    }
    
    private boolean isUpdateOperationParam(FieldMetadata fieldMetadataUnit) {
        // Key columns count even when not updatable, so an UPDATE input includes every primary-key
        // column found in fieldMetadata alongside the updatable ones.
        return fieldMetadataUnit.isUpdatable() || primaryKeyMetadata.contains(fieldMetadataUnit);
    }

   
	/**
	 * Decides whether a column is an input for the given operation: CREATE uses the column's
	 * creatable flag, UPDATE its updatable flag or key membership, DELETE only key membership. Any
	 * other CRUD constant falls through the switch and leaves allowed false, so that operation
	 * gets an empty input list.
	 */
	private boolean isOperationAllowed(CRUD operationType, FieldMetadata fieldMetadataUnit) {
		boolean allowed = false;

		switch (operationType) {
		case CREATE:
			allowed = fieldMetadataUnit.isCreatable();
			break;
		case UPDATE:
			allowed = isUpdateOperationParam(fieldMetadataUnit);
			break;
		case DELETE:
			allowed = primaryKeyMetadata.contains(fieldMetadataUnit);
			break;
		}
		return allowed;
	}

	 /**
	  * Returns one ServiceMetadata per CRUD constant, in the enum's declaration order, and every
	  * call builds fresh objects. Example: columns id (key, not creatable, not updatable) and
	  * title (creatable, updatable) give CREATE input [title], UPDATE input [id, title], DELETE
	  * input [id], and every operation's output [id, title].
	  */
	 public List<ServiceMetadata> getServiceMetadataList()  {
	  List<ServiceMetadata> serviceMetadataList = new ArrayList<>();  
	  
	  for(CRUD operationType : CRUD.values()) {
	         
	   // Fresh input per operation; it reports the table name and the dataset collection type, and
	   // only stores parameters added to it.
	   ServiceInputMetadata serviceInputMetadata = new ServiceInputMetadata() {
	    private final List<ServiceParamMetadata> serviceParamMetadataList = new ArrayList<>();
	       
	    public String getName() {
	     return name;
	    }
	    
	    public String getDisplayName() {
	     return null;
	    }
	    
	    public String getDescription() {
	     return null;
	    }
	    
	    public CollectionType getType() {
	     return CollectionType.DATASET;
	    }
	    
	    @Override
	    public List<ServiceParamMetadata> getParamMetadataList() {
	     return this.serviceParamMetadataList;
	    }

	    public List<GenericMetadata> getGenericMetadata() {
	     return null;
	    }
	    
	    @Override
	    public void addParamMetadata(ServiceParamMetadata paramMeta) {
	     this.serviceParamMetadataList.add(paramMeta);
	    }
	    
	    public void addGenericMetadata(GenericMetadata paramMeta) {
	    }
	    
	    public ServiceHeadersMetadata getServiceInputHeaders() {
	     return null;
	    }
	    
	    public boolean isPassThrough() {
	     return false;
	    }
	    
	   };
	    
	   // Output built the same way, but it receives every column regardless of operation.
	   ServiceOutputMetadata serviceOutputMetadata = new ServiceOutputMetadata() {
	    private final List<ServiceParamMetadata> serviceParamMetadataList = new ArrayList<>();
	    
	    public String getName() {
	     return name;
	    }
	       
	    public String getDisplayName() {
	     return null;
	    }
	       
	    public String getDescription() {
	     return null;
	    }
	       
	    public CollectionType getType() {
	     return CollectionType.DATASET;
	    }
	       
	    @Override
	    public List<ServiceParamMetadata> getParamMetadataList() {
	     return this.serviceParamMetadataList;
	    }
	       
	    public List<GenericMetadata> getGenericMetadata() {
	     return null;
	    }
	       
	    @Override
	    public void addParamMetadata(ServiceParamMetadata paramMeta) {
	     this.serviceParamMetadataList.add(paramMeta);
	    }
	    
	    public void addGenericMetadata(GenericMetadata paramMeta) {
	    }
	    
	    public ServiceHeadersMetadata getServiceOutputHeaders() {
	     return null;
	    }
	    
	    public boolean isPassThrough() {
	     return false;
	    }
	   };
	    
	   // Iterates fieldMetadata in list order, so parameters appear in column order; an empty list
	   // gives empty inputs and outputs.
	   for(FieldMetadata fieldMetadataUnit : fieldMetadata) {
	    // Each parameter reads through to the column on every call rather than copying values, so
	    // later changes to the column show up; parameter properties are null.
	    ServiceParamMetadata serviceParamMetadata = new ServiceParamMetadata() {

	     @Override
	     public String getName() {
	      return fieldMetadataUnit.getName();
	     }

	     public String getDisplayName() {
	      return fieldMetadataUnit.getDisplayName();
	     }

	     public String getDescription() {
	      return fieldMetadataUnit.getDescription();
	     }

	     public boolean isNullable() {
	      return fieldMetadataUnit.isNullable();
	     }

	     public FieldType getType() {
	      return fieldMetadataUnit.getType();
	     }

	     public long getPrecision() {
	      return fieldMetadataUnit.getPrecision();
	     }

	     public long getLength() {
	      return fieldMetadataUnit.getLength();
	     }

	     public String getFormat() {
	      return fieldMetadataUnit.getFormat();
	     }
	     
	     public List<ParamPropertyType> getParameterProperties() {
	      return null;
	     }
	    };
	    
	    // Input gets only the columns the operation allows, while the output gets all of them; the
	    // same parameter object is shared by both lists.
	    if (isOperationAllowed(operationType, fieldMetadataUnit)) {
	     serviceInputMetadata.addParamMetadata(serviceParamMetadata);
	    }
	    serviceOutputMetadata.addParamMetadata(serviceParamMetadata);
	   }

	   // Name and qualified name are both the CRUD constant's name, such as CREATE.
	   ServiceMetadata serviceMetadata = new ServiceMetadata() {

	     @Override
	     public String getName() {
	      return operationType.name();
	     }
	     
	     public String getDisplayName() {
	      return null;
	     }
	     
	     public String getDescription() {
	      return null;
	     }
	     
	     @Override
	     public ServiceOutputMetadata getOutputParamMetadata() {
	      return serviceOutputMetadata;
	     }
	     
	     public ServiceInputMetadata getInputParamMetadata() {
	      return serviceInputMetadata;
	     }
	    
	     public String getQualifiedName() {
	      return operationType.name();
	     }
	    
	   };
	    
	   serviceMetadataList.add(serviceMetadata);  
	  }

	  return serviceMetadataList;
	 }
    
    public String getQualifiedName() {
        // Joins schema and name with no separator, so schema hr and table emp give hremp; a null
        // schema puts the text null in front.
        return this.schema+this.name;
    }
	


}
