/*
 * Turns a JSON array of nested rows into an EntityList holding one RDBMSEntity per JSON object.
 * Each object's fields are found under the column aliases held in the QueryFieldMapContext and
 * converted to Java values by the column's JDBC type. Each related table is found as a nested
 * array under the child's entity alias and converted by recursing into
 * convertJsonArrayToEntityList with the child context, so any depth of nesting is handled.
 */
package com.wellato.rdbms.mysql.expand;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSEntity;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.commons.collections.CollectionUtils;

public final class MySQLExpandUtil {
    
    private MySQLExpandUtil() {
        super();
    }
    /**
     * Every element must be a JSON object, since getAsJsonObject throws on anything else; entities
     * are added in array order.
     */
    public static EntityList convertJsonArrayToEntityList(JsonArray data, QueryFieldMapContext aliasBean) throws DataAdapterException {
        EntityList entityList = new EntityList();
        AnnotatedTable tableMeta = aliasBean.getEntityMetadata();
        for (JsonElement je : data) {
            JsonObject entityAsJsonObject = je.getAsJsonObject();
            RDBMSEntity entity = convertJsonObjectToEntity(aliasBean, tableMeta, entityAsJsonObject);
            entityList.addEntity(entity);
        }
        return entityList;
    }
    
    private static RDBMSEntity convertJsonObjectToEntity(QueryFieldMapContext aliasBean,
            AnnotatedTable tableMeta, JsonObject entityAsJsonObject) throws DataAdapterException {
        RDBMSEntity entity = new RDBMSEntity(tableMeta.getName());
        if (CollectionUtils.isNotEmpty(tableMeta.getColumnMetadata())) {
            for (ColumnMetadata colMeta : tableMeta.getColumnMetadata()) {
                addFieldToEntity(aliasBean, entityAsJsonObject, entity, colMeta);
            }
        }
        if (CollectionUtils.isNotEmpty(tableMeta.getRelatedTableList())) {

            for (TableRelationships relation : tableMeta.getRelatedTableList()) {
                addRelatedEntitiesToEntity(aliasBean, entityAsJsonObject, entity, relation);
            }
        }
        return entity;
    }

    private static void addRelatedEntitiesToEntity(QueryFieldMapContext aliasBean, JsonObject entityAsJsonObject, RDBMSEntity entity,
            TableRelationships relation) throws DataAdapterException {
        AnnotatedTable childTableMeta = relation.getTargetTable();
        // The table name is both the key used to find the child context and the name under which
        // the related list is stored on the parent.
        String childName = childTableMeta.getTableName();
        QueryFieldMapContext childAliasBean = aliasBean.getChildQueryFieldMapContext(childName);
        String childAliasName = childAliasBean.getEntityAliasName();
        JsonArray relatedTableData = entityAsJsonObject.getAsJsonArray(childAliasName);
        // An empty nested array leaves the relation unset instead of storing an empty list.
        if (relatedTableData.size() != 0) {
            entity.setRelatedEntities(childName, convertJsonArrayToEntityList(relatedTableData, childAliasBean));
        }
    }

    private static void addFieldToEntity(QueryFieldMapContext aliasBean, JsonObject entityAsJsonObject, RDBMSEntity entity,
            ColumnMetadata colMeta) throws DataAdapterException {
        String colName = colMeta.getName();
        // The value is looked up by the alias but stored under the plain column name, so callers
        // see column names only.
        String colAliasName = aliasBean.getAliasForColumn(colName);
        JsonElement colData = entityAsJsonObject.get(colAliasName);
        // Unlike the result set path in DBDialectHelper, a null value is still passed to
        // setFieldValue here.
        entity.setFieldValue(colName, convertJsonPrimitiveToJavaType(colData, colMeta.getJdbcType()));
    }
    
    private static Object convertJsonPrimitiveToJavaType(JsonElement colData, int columnType) throws DataAdapterException {
        Object fieldValue = null;
        if (colData.isJsonNull()) {
            fieldValue = null;
        } else {
            switch (columnType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                fieldValue = colData.getAsString();
                break;
            case Types.BIT:
                // Any nonzero number counts as true, e.g. 1 gives true and 0 gives false.
                int value = colData.getAsInt();
                fieldValue = value != 0;
                break;
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                fieldValue = colData.getAsInt();
                break;
            case Types.BIGINT:
                fieldValue = colData.getAsLong();
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                fieldValue = colData.getAsDouble();
                break;
            case Types.DATE:
                String date = colData.getAsString();
                // Only text made of three digit groups joined by two hyphens reaches Date.valueOf;
                // any other text, such as one with a time part, leaves the field null.
                if (date.matches("\\d+-\\d+-\\d+")) {
                    fieldValue = Date.valueOf(date);
                }
                break;
            case Types.TIME:
                String time = colData.getAsString();
                // Time.valueOf accepts only the hh:mm:ss form, and Timestamp.valueOf only a date
                // with a time, so other text throws IllegalArgumentException out of the
                // conversion.
                fieldValue = Time.valueOf(time);
                break;
            case Types.TIMESTAMP:
                String timeStamp = colData.getAsString();
                fieldValue = Timestamp.valueOf(timeStamp);
                break;
            // Types not listed above, such as DECIMAL or NUMERIC, give null.
            default:
                break;
            }
        }
        return fieldValue;
    }

}
