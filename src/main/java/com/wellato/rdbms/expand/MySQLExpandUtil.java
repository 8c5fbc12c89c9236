/*
 * Turns a JSON array of row objects into an EntityList of RDBMSEntity, steered by a
 * HierarchicalODataContainer tree. For each object, every selected column is read under its alias
 * key and converted by its JDBC type. Then each selected child container looks up its own alias
 * key and, if that holds a non-empty array, is converted recursively into related entities. The
 * JSON nesting therefore has to use the same alias names the containers report. All methods are
 * static and keep no state.
 */
package com.wellato.rdbms.expand;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSEntity;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class MySQLExpandUtil {

    private MySQLExpandUtil(){

    }

    /**
     * Each element must be a JSON object, since getAsJsonObject throws IllegalStateException
     * otherwise; entities keep the array's order, and an empty array yields an empty list.
     */
    public static EntityList convertJsonArrayToEntityList(JsonArray data, HierarchicalODataContainer odataContainer)
            throws DataAdapterException {
        EntityList entityList = new EntityList();
        for (JsonElement je : data) {
            JsonObject entityAsJsonObject = je.getAsJsonObject();
            RDBMSEntity entity = convertJsonObjectToEntity(odataContainer, entityAsJsonObject);

            entityList.addEntity(entity);
        }

        return entityList;
    }

    private static RDBMSEntity convertJsonObjectToEntity(HierarchicalODataContainer odataContainer,
            JsonObject entityAsJsonObject) throws DataAdapterException {
        QueryFieldMapContext aliasBean = odataContainer.getAliasBean();
        RDBMSEntity entity = new RDBMSEntity(aliasBean.getEntityName());

        List<ColumnMetadata> selectedColumnMeta = odataContainer.getSelectedColumnMeta();

        // A null or empty column list leaves the entity with no field values, though its children
        // are still processed.
        if (CollectionUtils.isNotEmpty(selectedColumnMeta)) {
            for (ColumnMetadata colMeta : selectedColumnMeta) {
                addFieldToEntity(aliasBean, entityAsJsonObject, entity, colMeta);
            }
        }

        if (CollectionUtils.isNotEmpty(odataContainer.getAllSelectedChildren().values())) {
            for (HierarchicalODataContainer childOData : odataContainer.getAllSelectedChildren().values()) {
                addRelatedEntitiesToEntity(childOData, entityAsJsonObject, entity);
            }
        }

        return entity;
    }

    /**
     * The JSON is searched by the child's alias name, but the resulting list is stored under the
     * child's entity name; a missing, null, non-array or empty value leaves no related entry at
     * all.
     */
    private static void addRelatedEntitiesToEntity(HierarchicalODataContainer odataContainer,
            JsonObject entityAsJsonObject, RDBMSEntity entity) throws DataAdapterException {

        QueryFieldMapContext aliasBean = odataContainer.getAliasBean();

        String childName = aliasBean.getEntityName();
        String childAliasName = aliasBean.getEntityAliasName();

        if (hasChildEntity(entityAsJsonObject, childAliasName)) {
            JsonArray relatedTableData = entityAsJsonObject.getAsJsonArray(childAliasName);

            if (relatedTableData.size() != 0) {
                // Recursion passes the child container, so this child's own children are resolved
                // the same way one level down.
                entity.setRelatedEntities(childName, convertJsonArrayToEntityList(relatedTableData, odataContainer));
            }
        }
    }

    /**
     * Checking isJsonArray first keeps getAsJsonArray, which casts, from failing on an object or
     * primitive stored under the alias.
     */
    private static boolean hasChildEntity(JsonObject entityAsJsonObject, String childAliasName) {
        return entityAsJsonObject.has(childAliasName) && !entityAsJsonObject.get(childAliasName).isJsonNull()
                && entityAsJsonObject.get(childAliasName).isJsonArray();
    }

    private static void addFieldToEntity(QueryFieldMapContext aliasBean, JsonObject entityAsJsonObject,
            RDBMSEntity entity, ColumnMetadata colMeta) throws DataAdapterException {
        String colName = colMeta.getName();
        // Values are fetched by column alias but stored by column name, so the alias bean's
        // mapping must match the keys the JSON carries.
        String colAliasName = aliasBean.getAliasForColumn(colName);
        JsonElement colData = entityAsJsonObject.get(colAliasName);
        entity.setFieldValue(colName, convertJsonPrimitiveToJavaType(colData, colMeta.getJdbcType()));
    }

    /**
     * JSON null gives null; JDBC types not listed below fall to default and also give null.
     */
    private static Object convertJsonPrimitiveToJavaType(JsonElement colData, int columnType)
            throws DataAdapterException {
        Object fieldValue = null;

        if (!colData.isJsonNull()) {
            switch (columnType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                    fieldValue = colData.getAsString();
                    break;
                // Exact numeric types such as DECIMAL become Double here, not BigDecimal.
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    fieldValue = colData.getAsDouble();
                    break;
                case Types.BIT:
                    // Any non-zero number counts as true: 0 gives false, while 1 or 5 gives true.
                    int value = colData.getAsInt();

                    if (value == 0) {
                        fieldValue = false;
                    } else {
                        fieldValue = true;
                    }
                    break;
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    fieldValue = colData.getAsInt();
                    break;
                case Types.BIGINT:
                    fieldValue = colData.getAsLong();
                    break;
                case Types.DATE:
                    String date = colData.getAsString();
                    // String.matches needs the whole text to be digits-dash-digits-dash-digits, so
                    // a value with a time part leaves the field null rather than failing; a match
                    // that Date.valueOf rejects, such as a year not four digits long, still throws
                    // IllegalArgumentException.
                    if (date.matches("\\d+-\\d+-\\d+")) { //$NON-NLS-1$
                        fieldValue = Date.valueOf(date);
                    }
                    break;
                case Types.TIME:
                    String time = colData.getAsString();
                    // Time.valueOf and Timestamp.valueOf need the hh:mm:ss and yyyy-[m]m-[d]d
                    // hh:mm:ss[.f] forms and throw an unchecked IllegalArgumentException
                    // otherwise, which is not wrapped.
                    fieldValue = Time.valueOf(time);
                    break;
                case Types.TIMESTAMP:
                    String timeStamp = colData.getAsString();
                    fieldValue = Timestamp.valueOf(timeStamp);
                    break;
                default:
                    break;

            }
        }

        return fieldValue;
    }

}
