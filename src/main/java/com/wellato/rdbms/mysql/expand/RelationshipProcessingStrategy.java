/*
 * Fills the related list for one child table from a result set column that holds a JSON array. The
 * column is streamed through Gson, converted by MySQLExpandUtil with the child's
 * QueryFieldMapContext, and stored under the child table name only when at least one entity
 * results.
 */
package com.wellato.rdbms.mysql.expand;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSEntity;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class RelationshipProcessingStrategy implements ResultSetProcessingStrategy {
    
    private static final Logger LOGGER = Logger.getLogger(RelationshipProcessingStrategy.class);
    private final AnnotatedTable childTable;
    private final QueryFieldMapContext aliasBean;
    
    
    public RelationshipProcessingStrategy(QueryFieldMapContext aliasBean) {
        this.childTable = aliasBean.getEntityMetadata();
        this.aliasBean = aliasBean;
    }

    @Override
    public void processResultSet(int columnNumber, ResultSet rs, RDBMSEntity currentEntity) throws SQLException, DataAdapterException {
        
        JsonArray relEntJson = new JsonArray();
        
        // Reading the column as a character stream lets Gson parse it without first copying it
        // into a String; try-with-resources closes the reader along with the stream.
        try (JsonReader jsonReader = new JsonReader(rs.getCharacterStream(columnNumber));){
            
            // getAsJsonArray throws if the column holds anything other than a JSON array.
            relEntJson.addAll(new JsonParser().parse(jsonReader).getAsJsonArray());
        } catch (IOException e) {
            LOGGER.error("Error while reading Related Entities json from resultset " + e.getMessage(),e);
            throw new DataAdapterException("Error while reading Related Entities json from resultset "+ e.getMessage(), e);
        }
              
        EntityList relatedEntityList = MySQLExpandUtil.convertJsonArrayToEntityList(relEntJson, aliasBean);
        // An empty array leaves the entity without an entry for this child.
        if (CollectionUtils.isNotEmpty(relatedEntityList.getEntities())) {
        currentEntity.setRelatedEntities(childTable.getName(), relatedEntityList);
        }
        
    }

}
