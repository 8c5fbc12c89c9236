package com.wellato.rdbms.database;

import com.google.common.collect.BiMap;
import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.adapter.exception.RDBMSReadException;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.model.FieldsMapContext;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.util.EntityUniqueMap;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * <p> 
 * Helper class for {@link AbstractDataBaseDialect}. This will be used read entity datas from result set.  
 * </p>
 * @see AbstractDataBaseDialect
 */

public class DBDialectHelper {
    
    /**Current dialect instance*/
    private final AbstractDataBaseDialect dialect;

    /**
     * Construct dialect help instance in context of dialect passed as parameter 
     * @param dialect The database dialect in context of which the helper will be constructed.
     */
    public DBDialectHelper(AbstractDataBaseDialect dialect) {
        super();
        this.dialect = dialect;
    }
    
    /**
     * <p> 
     *  Reads one row from the result set and construct entity out of each observation. 
     *  </p>
     * @param rs Current read result set.
     * @param currentTableMetadata Metadata of the table for which we are constructing entity.
     * @param currentEntityList The entity list which will be populated. If this is hierarchical entity list passed here will have only main entity list.
     * @param map EntityUniqueMap instance for the current entity
     * @param criteria Criteria that this entity list should satisfy 
     * @param currentFieldMapContext : current table alias bean
     * @return The populated entity list, or null if the row yields no entity
     * @throws DataAdapterException DataAdapterException
     */
    EntityList fetchEntityData(ResultSet rs, AnnotatedTable currentTableMetadata, EntityList currentEntityList, Map<String, EntityUniqueMap> map, Criteria criteria,
            QueryFieldMapContext currentFieldMapContext) throws DataAdapterException {

        // Each direct child of the expand tree names a related table to load; a relation whose
        // target table is not listed here is skipped below.
        TreeNode<String> expandNode = criteria.getExpandTree();
        List<TreeNode<String>> expandTreeNode = expandNode.getChildren();
        List<String> expandList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(expandTreeNode)) {
            for (TreeNode<String> eachChild : expandTreeNode) {
                expandList.add(eachChild.toString());
            }
        }
        RDBMSEntity currentEntity = createEntity();

        // The returned key is built from the primary-key columns only, so rows that repeat the
        // same parent (one per joined child row) map to one entity.
        String keyHash = fetchEntityData(rs, currentTableMetadata, currentEntity, criteria, currentFieldMapContext);
        // An entity with no fields means either none of its columns were in the row or a primary
        // key was null, as happens for the child side of an outer join with no match.
        if (currentEntity.getFieldSize() == 0) {
            return null; // Hint that list need not be added
        }

        EntityUniqueMap currentEntityUniqueMap;

        // A repeated key reuses the entity built from an earlier row, so the fields just read are
        // dropped and only children from this row are merged in.
        if (map.containsKey(keyHash)) {
            currentEntityUniqueMap = map.get(keyHash);
            currentEntity = currentEntityUniqueMap.getEntity();
        } else {

            currentEntityUniqueMap = new EntityUniqueMap(currentEntity);
            map.put(keyHash, currentEntityUniqueMap);
            // Only the first occurrence of a key is added to the list, keeping each entity once in
            // the result.
            currentEntityList.addEntity(currentEntity);
           
        }

        // Recursively process for related entities
        List<TableRelationships> relatedTables = currentTableMetadata.getRelatedTableList();
        if (CollectionUtils.isNotEmpty(relatedTables)) {
            BiMap relatedEntitiesContext = currentFieldMapContext.getRelatedEntitiesContext();
            for (TableRelationships tableRel : relatedTables) {
                if(expandList.contains(tableRel.getTargetTable().getName())) {
                
	                // Each parent keeps its own child map, so child de-duplication is per parent:
	                // the same child key under two parents yields two entities.
	                Map<String, EntityUniqueMap> childMap = currentEntityUniqueMap.getChildMap(tableRel.getTargetTable().getName());
	                EntityList newTargetEntityList = new EntityList();
	                QueryFieldMapContext annotatedChildFieldContext = (QueryFieldMapContext) relatedEntitiesContext.get(tableRel.getTargetTable().getName());
	                // Recursion reads the child's columns from the same row through the child's
	                // alias context; the child map keeps repeated child rows from being added
	                // twice.
	                newTargetEntityList = fetchEntityData(rs, tableRel.getTargetTable(), newTargetEntityList, childMap, criteria, annotatedChildFieldContext);
	                // No child entity in this row
	                if (newTargetEntityList == null) {
	                    continue;
	                }
	                EntityList targetEntityList = currentEntity.getRelatedEntities(tableRel.getTargetTable().getName());
	
	
	                // The first child list is attached as is; later rows append their new children
	                // to the list already on the entity.
	                if (targetEntityList == null) {
	                    currentEntity.setRelatedEntities(tableRel.getTargetTable().getName(), newTargetEntityList);
	                } else {
	                    targetEntityList.getEntities().addAll(newTargetEntityList.getEntities());
	                }
                }	
            }
        }
        return currentEntityList;
    }

    /**
     * Fetch one row data from result set and constructs entity out of it.
     * @param rs  Current read result set.
     * @param currentTableMetadata Metadata of the table for which we are constructing entity.
     * @param currentEntity The entity  which will be populated. If this is hierarchical entity passed here will have only main entity list.
     * @param criteria Criteria that this entity  should satisfy 
     * @param fieldMapContext : current table alias bean
     * @return The primary key of the entity
     * @throws DataAdapterException
     */
    private String fetchEntityData(ResultSet rs, AnnotatedTable currentTableMetadata, RDBMSEntity currentEntity, Criteria criteria, FieldsMapContext fieldMapContext) throws DataAdapterException {
        List<String> selectFields = criteria.getSelectFields();
        List<ColumnMetadata> columnMetadataList = currentTableMetadata.getColumnMetadata();
        List<TableRelationships> relatedTables = currentTableMetadata.getRelatedTableList();
        StringBuilder keyString = new StringBuilder();

        for (ColumnMetadata eachField : columnMetadataList) {
            try {
                
                String columnAliasName = dialect.getColumnAlias(currentTableMetadata.getName(), eachField.getName(), fieldMapContext);

                // Columns whose alias is absent from the result set are skipped, so a partial
                // select still builds the entity from what is present.
                if (!hasColumn(rs, columnAliasName)) {
                    continue;
                } else if ((selectFields.size() == 0) || (CollectionUtils.isEmpty(relatedTables) || selectFields.contains(eachField.getName()))) {
                    // Values are read as strings whatever the column type.
                    Object fieldValue = rs.getString(columnAliasName);
                    if (fieldValue != null) {
                        currentEntity.setFieldValue(eachField.getName(), fieldValue);
                    }    
                    if (eachField.isPrimary()) {
                        if (fieldValue != null) {
                            // Key parts are field name, value length and value, concatenated in
                            // column order; e.g. id 7 and code A give "id1:7code1:A".
                            keyString.append(eachField.getName()).append(fieldValue.toString().length()).append(':').append(fieldValue);
                        } else {
                            // A null primary key empties the entity and stops reading, which the
                            // caller takes as "no entity in this row".
                            currentEntity.clear();
                            break;
                        }
                    }
                    
                    
                }
            } catch (SQLException e) {
                throw new RDBMSReadException("Error while reading the results:"+e.getMessage(), e);
            }
        }

        return keyString.toString();
    }
    
    /**
     * Utility method for checking whether a column is present or not.
     * @param rs Result set instance.
     * @param columnAlias Column alias of the column that needs to be checked 
     * @return true if resultset has the column else false.
     * @throws SQLException SQLException
     */
    public static boolean hasColumn(ResultSet rs, String columnAlias) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columns = rsmd.getColumnCount();
        // JDBC column indexes are 1-based. The match is on the label, so it compares against the
        // alias given in the query, case-sensitively.
        for (int clmIndex = 1; clmIndex <= columns; clmIndex++) {
            if (columnAlias.equals(rsmd.getColumnLabel(clmIndex))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extension point to the subclass to provide custom store facility. 
     * By default an {@link RDBMSEntity} will be constructed
     * @return {@link RDBMSEntity} instance.
     */
    public RDBMSEntity createEntity() {
        return new RDBMSEntity();
    }

}
