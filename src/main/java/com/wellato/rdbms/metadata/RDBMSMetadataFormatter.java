/*
 * Converts relational database metadata between its object model and a JSON form, in both
 * directions. Each object is written as a one-key wrapper, such as {"tablemetadata": {...}}, whose
 * key names the kind. The reader picks its branch by which wrapper key is present and recurses
 * through nested lists, so catalogs hold schemas, schemas hold tables and tables hold fields. The
 * writer takes a depth that limits how far child lists are filled, and a flag that keeps only the
 * keys needed at run time. Relationships between tables travel as a separate list of key pairs.
 */
package com.wellato.rdbms.metadata;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.metadata.MetadataFormatter;
import com.wellato.adapter.metadata.model.EntityMetadata;
import com.wellato.adapter.metadata.model.FieldMetadata;
import com.wellato.adapter.metadata.model.Metadata;
import com.wellato.adapter.metadata.model.RelatedFieldMetadata;
import com.wellato.adapter.metadata.model.RelationType;
import com.wellato.adapter.metadata.model.RelationshipMetadata;
import com.wellato.adapter.service.meta.ServiceInputMetadata;
import com.wellato.adapter.service.meta.ServiceOutputMetadata;
import com.wellato.adapter.service.meta.ServiceParamMetadata;
import com.wellato.adapter.util.ObjectMapperUtil;
import com.wellato.rdbms.metadata.model.RDBMSCatalogMetadata;
import com.wellato.rdbms.metadata.model.RDBMSFieldMetadata;
import com.wellato.rdbms.metadata.model.RDBMSFunctionMetadata;
import com.wellato.rdbms.metadata.model.RDBMSRelationshipMetadata;
import com.wellato.rdbms.metadata.model.RDBMSSchemaMetadata;
import com.wellato.rdbms.metadata.model.RDBMSServiceMetadata;
import com.wellato.rdbms.metadata.model.RDBMSStoredProcMetaData;
import com.wellato.rdbms.metadata.model.RDBMSTableMetadata;
import com.wellato.rdbms.metadata.model.StoreProcInputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcOutputParamMetada;
import com.wellato.rdbms.metadata.model.StoreProcServiceInputMetadata;
import com.wellato.rdbms.metadata.model.StoreProcServiceOutputMetadata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It holds no fields, so all state lives in the arguments and the returned objects.
 */
public class RDBMSMetadataFormatter implements MetadataFormatter {
	@Override
	public Metadata fromJSON(String metadataJson) throws DataAdapterException {
		// The whole text is parsed first, so malformed JSON fails before any metadata object is
		// built. The result is null when the top level has none of the known wrapper keys.
		return fromJSONObject(new JSONObject(metadataJson));
	}

	/**
	 * Recursive reader: each branch unwraps one kind and calls itself for each entry of the nested
	 * list, so a catalog, schema, table and field document is rebuilt in one call. Branches are
	 * tested in order, so an object with several wrapper keys is read only by the first match:
	 * catalog, then schema, then table.
	 */
	private Metadata fromJSONObject(JSONObject metadataObject) throws DataAdapterException {
		Metadata result = null;
		// "name" and "schemametadatalist" are required, since getString and getJSONArray throw
		// JSONException when they are missing, while "explored" is optional. The writer always
		// emits the list, empty when depth was 0, so a shallow document rebuilds a catalog with no
		// schemas.
		if (metadataObject.has("catalogmetadata")) {
			JSONObject jsonObject = metadataObject.getJSONObject("catalogmetadata");
			RDBMSCatalogMetadata catalogMetadata = new RDBMSCatalogMetadata(jsonObject.getString("name"));
			if (jsonObject.has("explored")) {
				catalogMetadata.setExplored(jsonObject.getBoolean("explored"));
			}
			JSONArray schemaArray = jsonObject.getJSONArray("schemametadatalist");
			for (int i = 0; i < schemaArray.length(); i++) {
				// Each entry must itself be a wrapped object, normally {"schemametadata": ...}.
				// The result is added as it comes back, null included.
				catalogMetadata.getChildObjects().add(fromJSONObject(schemaArray.getJSONObject(i)));
			}
			result = catalogMetadata;
		} else if (metadataObject.has("schemametadata")) {
			JSONObject jsonObject = metadataObject.getJSONObject("schemametadata");
			// optString with a null default lets the catalog be absent. The writer leaves it out
			// when it is null, because put with a null value removes the key.
			RDBMSSchemaMetadata schemaMetadata = new RDBMSSchemaMetadata(jsonObject.optString("catalog", null),
					jsonObject.getString("name"));
			if (jsonObject.has("explored")) {
				schemaMetadata.setExplored(jsonObject.getBoolean("explored"));
			}
			// The writer emits "isSchemaBased" in both modes, so it is normally present. When it
			// is absent the setter is not called.
			if (jsonObject.has("isSchemaBased")) {
				schemaMetadata.setSchemabased(jsonObject.getBoolean("isSchemaBased"));
			}
			JSONArray tableArray = jsonObject.getJSONArray("tablemetadatalist");
			for (int i = 0; i < tableArray.length(); i++) {
				schemaMetadata.getChildObjects().add(fromJSONObject(tableArray.getJSONObject(i)));
			}
			result = schemaMetadata;
		} else if (metadataObject.has("tablemetadata")) {
			JSONObject jsonObject = metadataObject.getJSONObject("tablemetadata");
			// isView defaults to false when missing, and catalog and schema default to null. Only
			// "name" is required here.
			RDBMSTableMetadata tableMetadata = new RDBMSTableMetadata(jsonObject.optString("catalog", null),
					jsonObject.optString("schema", null), jsonObject.getString("name"),
					jsonObject.optBoolean("isView", false));
			// Both has and isNull are checked, so a missing key and an explicit JSON null are
			// treated alike and leave the setter uncalled.
			if (jsonObject.has("originalSchema") && !jsonObject.isNull("originalSchema")) {
				tableMetadata.setOriginalSchema(jsonObject.getString("originalSchema"));
			}
			if (jsonObject.has("description") && !jsonObject.isNull("description")) {
				tableMetadata.setDescription(jsonObject.getString("description"));
			}
			if (jsonObject.has("explored") && !jsonObject.isNull("explored")) {
				tableMetadata.setExplored(jsonObject.getBoolean("explored"));
			}
			// Both field lists are required. Each entry is expected to be a {"fieldmetadata": ...}
			// wrapper, and the cast also lets through the null returned for anything else.
			JSONArray fieldArray = jsonObject.getJSONArray("fieldmetadatalist");
			for (int i = 0; i < fieldArray.length(); i++) {
				tableMetadata.getFieldMetaData().add((FieldMetadata) fromJSONObject(fieldArray.getJSONObject(i)));
			}
			// Primary key entries are parsed separately from the field list, so they become
			// distinct objects from the matching field entries even when their content is the
			// same.
			fieldArray = jsonObject.getJSONArray("primaryKeyMetaData");
			for (int i = 0; i < fieldArray.length(); i++) {
				tableMetadata.getPrimaryKeyMetaData().add((FieldMetadata) fromJSONObject(fieldArray.getJSONObject(i)));
			}

			// Relationships are present only when the writer ran with depth above 0 and the table
			// had a non-null relationship list. Otherwise the table keeps its default
			// relationships.
			if (jsonObject.has("relatedEntities")) {
				JSONArray relationsArray = jsonObject.getJSONArray("relatedEntities");
				List<RelationshipMetadata> relationshipMeta = getRelationshipList(tableMetadata, relationsArray);
				tableMetadata.setRelationships(relationshipMeta);
			}
			result = tableMetadata;
		} else if (metadataObject.has("fieldmetadata")) {
			JSONObject jsonObject = metadataObject.getJSONObject("fieldmetadata");
			if (jsonObject != null) {
				// The whole field object is handed to ObjectMapperUtil, so the RDBMSFieldMetadata
				// mapping decides which keys are recognised, not this method.
				result = ObjectMapperUtil.readValue(jsonObject.toString(), RDBMSFieldMetadata.class);
			}
		} else if (metadataObject.has("storedProcMetadata") || metadataObject.has("functionMetadata")) {
			JSONObject jsonObject;
			RDBMSServiceMetadata serviceMeta;
			if (metadataObject.has("storedProcMetadata")) {
				serviceMeta = new RDBMSStoredProcMetaData();
				jsonObject = metadataObject.getJSONObject("storedProcMetadata");
			} else {
				serviceMeta = new RDBMSFunctionMetadata();
				jsonObject = metadataObject.getJSONObject("functionMetadata");
			}

			// Every descriptive key is optional and skipped when missing or null. This lets the
			// same code read the runtime-only form, which carries only catalog, schema, name,
			// uniqueName and the parameter lists.
			if (jsonObject.has("name") && !jsonObject.isNull("name")) {
				serviceMeta.setName(jsonObject.getString("name"));
			}
			if (jsonObject.has("uniqueName") && !jsonObject.isNull("uniqueName")) {
				serviceMeta.setUniqueName(jsonObject.getString("uniqueName"));
			}
			if (jsonObject.has("description") && !jsonObject.isNull("description")) {
				serviceMeta.setDescription(jsonObject.getString("description"));
			}
			if (jsonObject.has("displayName") && !jsonObject.isNull("displayName")) {
				serviceMeta.setDisplayName(jsonObject.getString("displayName"));
			}
			if (jsonObject.has("catalog") && !jsonObject.isNull("catalog")) {
				serviceMeta.setCatalog(jsonObject.getString("catalog"));
			}
			if (jsonObject.has("schema") && !jsonObject.isNull("schema")) {
				serviceMeta.setSchema(jsonObject.getString("schema"));
			}

			// Comparing with JSONObject.NULL treats an explicit null block like a missing one. A
			// present block must contain "paramMetadataList", or getJSONArray throws.
			if (jsonObject.has("inputParamMetadata") && !jsonObject.get("inputParamMetadata").equals(JSONObject.NULL)) {
				JSONArray inputParamMetadataArray = jsonObject.getJSONObject("inputParamMetadata")
						.getJSONArray("paramMetadataList");
				StoreProcServiceInputMetadata inputMeta = new StoreProcServiceInputMetadata();
				for (int i = 0; i < inputParamMetadataArray.length(); i++) {
					// Each parameter is rebuilt through ObjectMapperUtil from its own JSON text,
					// in list order, so addParamMetadata is called in document order.
					StoreProcInputParamMetada inParamMeta = ObjectMapperUtil.readValue(
							inputParamMetadataArray.getJSONObject(i).toString(),
							StoreProcInputParamMetada.class);
					inputMeta.addParamMetadata(inParamMeta);
				}
				serviceMeta.setInputParamMetadata(inputMeta);
			}

			// Same pattern as the input block, mapped to the output parameter classes.
			if (jsonObject.has("outputParamMetadata") && !jsonObject.get("outputParamMetadata").equals(JSONObject.NULL)) {
				JSONArray outputParamMetadataArray = jsonObject.getJSONObject("outputParamMetadata")
						.getJSONArray("paramMetadataList");
				StoreProcServiceOutputMetadata outputMeta = new StoreProcServiceOutputMetadata();
				for (int i = 0; i < outputParamMetadataArray.length(); i++) {
					StoreProcOutputParamMetada outParamMeta = ObjectMapperUtil.readValue(
							outputParamMetadataArray.getJSONObject(i).toString(),
							StoreProcOutputParamMetada.class);
					outputMeta.addParamMetadata(outParamMeta);
				}
				serviceMeta.setOutputParamMetadata(outputMeta);
			}
			result = serviceMeta;
		}
		return result;
	}

	@Override
	public String toJSON(Metadata metadata) throws DataAdapterException {
		// Shortest form: depth 0 with runtime-only keys, so a catalog or schema comes out with an
		// empty child list and a table comes out without its relationships.
		return toJSONObject(metadata, 0, true).toString();
	}

	@Override
	public String toJSON(Metadata metadata, int depth, boolean isRuntimeInfoOnly) throws DataAdapterException {
		return toJSONObject(metadata, depth, isRuntimeInfoOnly).toString();
	}
	
	/**
	 * Builds the "relatedEntities" array that getRelationshipList reads back. Each related entity
	 * is cast to RDBMSTableMetadata, so only table relationships can be written. A null or empty
	 * relationship list gives an empty array.
	 */
	private JSONArray relationShipJSONObject(EntityMetadata entityMetadata) {
		List<RelationshipMetadata> relatedEntityMeta =  entityMetadata.getRelationships();
		JSONArray relatedEntitiesArray = new JSONArray();
		if (relatedEntityMeta != null && relatedEntityMeta.size()>0) {
			for (RelationshipMetadata relatedMeta : relatedEntityMeta) {
				JSONObject childJson = new JSONObject();  
				RDBMSTableMetadata childTable = (RDBMSTableMetadata)relatedMeta.getRelatedEntityMetaData();
				JSONObject childEntityJson = new JSONObject();
				// Only the child's identifying keys are written, not its fields. Null values
				// vanish because put with null removes the key, which is why the reader checks
				// has() for catalog, schema and originalSchema.
				childEntityJson.put("name", childTable.getName());
				childEntityJson.put("catalog", childTable.getCatalog());
				childEntityJson.put("schema", childTable.getSchema());
				childEntityJson.put("originalSchema",  childTable.getOriginalSchema());
				childEntityJson.put("isView", childTable.isView());
				
				List<RelatedFieldMetadata> relationshipMetaList = relatedMeta.getRelatedFieldMetadata();
				if (relationshipMetaList != null) {
					JSONArray keyRelationsArray = new JSONArray();
					for (int i = 0; i < relationshipMetaList.size(); i++) {
						JSONObject keyJson = new JSONObject();
						// childKey comes from the related field and parentKey from the current
						// field. The reader turns each pair back into two field objects that carry
						// only these names.
						keyJson.put("childKey",relationshipMetaList.get(i).getRelatedFieldMetadata().getName());
						keyJson.put("parentKey",relationshipMetaList.get(i).getCurrentFieldMetadata().getName());
						keyRelationsArray.put(keyJson);
					}
					childJson.put("relationshipKeys", keyRelationsArray);
				}
				childJson.put("childEntity", childEntityJson);
				EntityMetadata parentEntityMeta = relatedMeta.getCurrentEntityMetaData();
				// Only the parent's name is written. The reader does not read it and instead links
				// every relationship to the table it is building.
				childJson.put("parentEntity", parentEntityMeta.getName());
				if (relatedMeta.getRelationType() != null) {
					// The relation type is put as it is, and the reader reads it back with
					// getString and RelationType.getByType.
					childJson.put("relationshipType", relatedMeta.getRelationType());
				}
				relatedEntitiesArray.put(childJson);
			}
		}
		return relatedEntitiesArray;
	}

	/**
	 * Recursive writer mirroring fromJSONObject: it picks the branch by runtime class and wraps
	 * the result under the matching key, and an unrecognised type yields an empty object. Depth
	 * limits only catalog, schema and relationship output. A table's fields are always written.
	 */
	private JSONObject toJSONObject(Metadata metadata, int depth, boolean isRuntimeInfoOnly)
			throws DataAdapterException {
		JSONObject resultObject = new JSONObject();
		if (metadata instanceof RDBMSCatalogMetadata) {
			RDBMSCatalogMetadata catalogMetadata = (RDBMSCatalogMetadata) metadata;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", catalogMetadata.getName());
			// Display name, description and the explored flag are left out in runtime-only mode.
			// The name is written in both modes, as the reader requires it.
			if (!isRuntimeInfoOnly) {
				jsonObject.put("displayName", catalogMetadata.getDisplayName());
				jsonObject.put("description", catalogMetadata.getDescription());
				jsonObject.put("explored", catalogMetadata.isExplored());
			}
			JSONArray schemaArray = new JSONArray();
			if (depth > 0 && catalogMetadata.getChildObjects() != null) {
				for (Metadata schemaMetadata : catalogMetadata.getChildObjects()) {
					// Each child is written one level less deep than this catalog.
					schemaArray.put(toJSONObject(schemaMetadata, depth - 1, isRuntimeInfoOnly));
				}
			}
			jsonObject.put("schemametadatalist", schemaArray);
			resultObject.put("catalogmetadata", jsonObject);
		} else if (metadata instanceof RDBMSSchemaMetadata) {
			RDBMSSchemaMetadata schemaMetadata = (RDBMSSchemaMetadata) metadata;
			JSONObject jsonObject = new JSONObject();
			// Writing the catalog only when it is non-null matches the reader's optString default.
			if (schemaMetadata.getCatalog() != null) {
				jsonObject.put("catalog", schemaMetadata.getCatalog());
			}
			jsonObject.put("name", schemaMetadata.getName());
			if (!isRuntimeInfoOnly) {
				jsonObject.put("displayName", schemaMetadata.getDisplayName());
				jsonObject.put("description", schemaMetadata.getDescription());
				jsonObject.put("explored", schemaMetadata.isExplored());
			}
			// Written in both modes, unlike explored, which the reader also treats as optional.
			jsonObject.put("isSchemaBased", schemaMetadata.isSchemabased());
			JSONArray tableArray = new JSONArray();
			if (depth > 0 && schemaMetadata.getChildObjects() != null) {
				for (Metadata tableMetadata : schemaMetadata.getChildObjects()) {
					tableArray.put(toJSONObject(tableMetadata, depth - 1, isRuntimeInfoOnly));
				}
			}
			jsonObject.put("tablemetadatalist", tableArray);
			resultObject.put("schemametadata", jsonObject);
		} else if (metadata instanceof RDBMSTableMetadata) {
			RDBMSTableMetadata tableMetadata = (RDBMSTableMetadata) metadata;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("catalog", tableMetadata.getCatalog());
			jsonObject.put("schema", tableMetadata.getSchema());
			jsonObject.put("originalSchema", tableMetadata.getOriginalSchema());
			jsonObject.put("name", tableMetadata.getName());
			jsonObject.put("isView", tableMetadata.isView());

			JSONArray fieldArray = new JSONArray();
			// Fields and primary keys are passed depth 0, which the field branch ignores anyway.
			// The two lists are written independently, so a key column appears in both.
			for (FieldMetadata fieldMetadata : tableMetadata.getFieldMetaData()) {
				fieldArray.put(toJSONObject(fieldMetadata, 0, isRuntimeInfoOnly));
			}
			jsonObject.put("fieldmetadatalist", fieldArray);
			fieldArray = new JSONArray();
			for (FieldMetadata fieldMetadata : tableMetadata.getPrimaryKeyMetaData()) {
				fieldArray.put(toJSONObject(fieldMetadata, 0, isRuntimeInfoOnly));
			}
			jsonObject.put("primaryKeyMetaData", fieldArray);
			if (!isRuntimeInfoOnly) {
				jsonObject.put("displayName", tableMetadata.getDisplayName());
				jsonObject.put("description", tableMetadata.getDescription());
				jsonObject.put("explored", tableMetadata.isExplored());
			}
			JSONArray relatedArray = new JSONArray();
			// Relationships need depth above 0, so a table written at depth 0 loses them even
			// though its fields are kept.
			if (depth > 0 && tableMetadata.getRelationships() != null) {
				relatedArray = relationShipJSONObject(tableMetadata);
				jsonObject.put("relatedEntities", relatedArray);
			}
			resultObject.put("tablemetadata", jsonObject);
		} else if (metadata instanceof RDBMSFieldMetadata) {
			RDBMSFieldMetadata fieldMetadata = (RDBMSFieldMetadata) metadata;
			JSONObject jsonObject = new JSONObject();
			// Runtime-only mode writes a fixed set of keys by hand. Full mode serializes the whole
			// object through ObjectMapperUtil, and the reader maps both forms through the same
			// class.
			if (isRuntimeInfoOnly) {
				jsonObject.put("name", fieldMetadata.getName());
				jsonObject.put("type", fieldMetadata.getType());
				jsonObject.put("jdbcType", fieldMetadata.getJdbcType());
				jsonObject.put("jdbcTypeName", fieldMetadata.getJdbcTypeName());
				jsonObject.put("isCreatable", fieldMetadata.isCreatable());
				jsonObject.put("isUpdatable", fieldMetadata.isUpdatable());
				jsonObject.put("isAutoGenerated", fieldMetadata.isAutoGenerated());
				jsonObject.put("isNullable", fieldMetadata.isNullable());
				jsonObject.put("isPrimaryKey", fieldMetadata.isPrimaryKey());
				jsonObject.put("precision", fieldMetadata.getPrecision());
			} else {
				jsonObject = new JSONObject(ObjectMapperUtil.writeValueAsString(fieldMetadata));
			}
			resultObject.put("fieldmetadata", jsonObject);
		} else if (metadata instanceof RDBMSServiceMetadata) {
			RDBMSServiceMetadata storeProcMeta = (RDBMSServiceMetadata) metadata;
			JSONObject jsonObject = new JSONObject();
			// Runtime-only mode writes catalog, schema, names and parameters, but not description
			// or displayName. Full mode serializes the whole object instead.
			if (isRuntimeInfoOnly) {
				jsonObject.put("catalog", storeProcMeta.getCatalog());
				jsonObject.put("schema", storeProcMeta.getSchema());
				jsonObject.put("name", storeProcMeta.getName());
				jsonObject.put("uniqueName", storeProcMeta.getUniqueName());
				ServiceInputMetadata inputMeta = storeProcMeta.getInputParamMetadata();
				ServiceOutputMetadata outputMeta = storeProcMeta.getOutputParamMetadata();

				// An absent input block is left out, and the reader then sets no input metadata. A
				// present but empty block writes an empty "paramMetadataList".
				if (inputMeta != null) {
					JSONObject inputJsonObj = new JSONObject();
					jsonObject.put("inputParamMetadata", inputJsonObj);
					JSONArray inputParamArray = new JSONArray();
					inputJsonObj.put("paramMetadataList", inputParamArray);

					for (ServiceParamMetadata inputParam : inputMeta.getParamMetadataList()) {
						JSONObject inputParamMeta = new JSONObject();
						// Every input parameter must be a StoreProcInputParamMetada, as these
						// casts require. Each one writes the same five keys.
						inputParamMeta.put("typeName", ((StoreProcInputParamMetada)inputParam).getTypeName());
						inputParamMeta.put("ordinalPosition", ((StoreProcInputParamMetada)inputParam).getOrdinalPosition());
						inputParamMeta.put("name", inputParam.getName());
						inputParamMeta.put("sqlDataType", ((StoreProcInputParamMetada)inputParam).getSqlDataType());
						inputParamMeta.put("inoutType", ((StoreProcInputParamMetada)inputParam).getInoutType());
						inputParamArray.put(inputParamMeta);
					}
				}

				if (outputMeta != null) {
					JSONObject outputJsonObj = new JSONObject();
					jsonObject.put("outputParamMetadata", outputJsonObj);
					JSONArray outputParamArray = new JSONArray();
					outputJsonObj.put("paramMetadataList", outputParamArray);

					for (ServiceParamMetadata outputParam : outputMeta.getParamMetadataList()) {
						JSONObject outputParamMeta = new JSONObject();
						// Output parameters follow the same rule with StoreProcOutputParamMetada.
						outputParamMeta.put("typeName", ((StoreProcOutputParamMetada)outputParam).getTypeName());
						outputParamMeta.put("ordinalPosition", ((StoreProcOutputParamMetada)outputParam).getOrdinalPosition());
						outputParamMeta.put("name", outputParam.getName());
						outputParamMeta.put("sqlDataType", ((StoreProcOutputParamMetada)outputParam).getSqlDataType());
						outputParamMeta.put("inoutType", ((StoreProcOutputParamMetada)outputParam).getInoutType());
						outputParamArray.put(outputParamMeta);
					}
				}
			} else {
				jsonObject = new JSONObject(ObjectMapperUtil.writeValueAsString(storeProcMeta));
			}

			// A service object of neither subclass leaves the wrapper empty, and the reader
			// returns null for an empty wrapper.
			if (metadata instanceof RDBMSStoredProcMetaData) {
				resultObject.put("storedProcMetadata", jsonObject);
			} else if (metadata instanceof RDBMSFunctionMetadata) {
				resultObject.put("functionMetadata", jsonObject);
			}
		}
		return resultObject;
	}

	/**
	 * Rebuilds the relationship list for a table being read. Each child is a fresh
	 * RDBMSTableMetadata holding only name, catalog, schema and originalSchema, with no fields.
	 * Each relationship takes parentTable as its current entity.
	 */
	private List<RelationshipMetadata> getRelationshipList(RDBMSTableMetadata parentTable,
			JSONArray relationshipJsonArray) {
		RDBMSTableMetadata childEntityMeta;
		JSONObject relatedChild;
		List<RelationshipMetadata> relationshipMetaList = new ArrayList<>();
		for (int i = 0; i < relationshipJsonArray.length(); i++) {
			// Each entry must be a JSON object, or the cast throws ClassCastException.
			relatedChild = (JSONObject) relationshipJsonArray.get(i);
			childEntityMeta = new RDBMSTableMetadata();
			// "isView" is required here, since getBoolean throws when it is missing. The writer
			// always emits it.
			boolean isView = relatedChild.getJSONObject("childEntity").getBoolean("isView");
			if (isView) {
				// A view child is skipped; the other entries are still read.
				continue;
			}
			// getString throws when the key is missing or not a string and never returns null, so
			// "name" is required here. The writer leaves out a null "catalog", "schema" or
			// "originalSchema", so those are guarded by has().
			if (relatedChild.getJSONObject("childEntity").getString("name") != null) {
				childEntityMeta.setName(relatedChild.getJSONObject("childEntity").getString("name"));
			}
			if (relatedChild.getJSONObject("childEntity").has("catalog")
					&& relatedChild.getJSONObject("childEntity").getString("catalog") != null) {
				childEntityMeta.setCatalog(relatedChild.getJSONObject("childEntity").getString("catalog"));
			}
			if (relatedChild.getJSONObject("childEntity").has("schema")
					&& relatedChild.getJSONObject("childEntity").getString("schema") != null) {
				childEntityMeta.setSchema(relatedChild.getJSONObject("childEntity").getString("schema"));
			}
			if (relatedChild.getJSONObject("childEntity").has("originalSchema")
					&& relatedChild.getJSONObject("childEntity").getString("originalSchema") != null) {
				childEntityMeta
						.setOriginalSchema(relatedChild.getJSONObject("childEntity").getString("originalSchema"));
			}
			List<RelatedFieldMetadata> relatedFieldMetaList = new ArrayList<>();
			// Without "relationshipKeys", the relationship gets an empty key list rather than
			// null.
			if (relatedChild.has("relationshipKeys")) {
				JSONArray relatedKeysArray = (JSONArray) relatedChild.get("relationshipKeys");
				for (int x = 0; x < relatedKeysArray.length(); x++) {
					JSONObject keysObj = (JSONObject) relatedKeysArray.get(x);
					// Both keys are required. For example,
					// {"parentKey":"ID","childKey":"ORDER_ID"} yields a pair whose first field is
					// named ID and whose second is named ORDER_ID.
					String parentKey = keysObj.getString("parentKey");
					String childKey = keysObj.getString("childKey");
					RDBMSFieldMetadata parField = new RDBMSFieldMetadata(parentKey);
					RDBMSFieldMetadata childField = new RDBMSFieldMetadata(childKey);
					relatedFieldMetaList.add(new RelatedFieldMetadata(parField, childField));
				}
			}
			// A missing type passes null to RelationType.getByType.
			String relationType = null;
			if (relatedChild.has("relationshipType")) {
				relationType = relatedChild.getString("relationshipType");
			}
			relationshipMetaList.add(new RDBMSRelationshipMetadata(parentTable, childEntityMeta, relatedFieldMetaList,
					RelationType.getByType(relationType)));
		}
		return relationshipMetaList;
	}

}
