/*
 * Handles one result-set column that holds a JSON array of related rows: it parses the text,
 * converts it through MySQLExpandUtil with the child container, and attaches the entities to the
 * current row's entity. Each instance is fixed to one column index and one container through
 * create, and getAliasName reports the child alias.
 */
package com.wellato.rdbms.expand;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RelationshipProcessingStrategy implements ResultSetProcessingStrategy {

    private static final Logger LOGGER = LogManager.getLogger(RelationshipProcessingStrategy.class);

    private final AnnotatedTable childTable;
    private final QueryFieldMapContext aliasBean;
    private final HierarchicalODataContainer odataContainer;
    private final int colIndex;

    private RelationshipProcessingStrategy(final HierarchicalODataContainer odataContainer, final int colIndex) {
        this.odataContainer = odataContainer;
        this.aliasBean = odataContainer.getAliasBean();
        // Derived once from the container's alias bean; its name is the key related entities are
        // stored under.
        this.childTable = aliasBean.getEntityMetadata();
        this.colIndex = colIndex;
    }

    @Override
    public Object processAndFill(final ResultSet rs, final RDBMSEntity currentEntity) throws SQLException, DataAdapterException {
        JsonArray relEntJson = new JsonArray();
        // The column is read as a character stream and parsed without first building a String;
        // try-with-resources closes the reader.
        try (JsonReader jsonReader = new JsonReader(rs.getCharacterStream(colIndex))) {

            // The column must hold a JSON array; getAsJsonArray throws IllegalStateException
            // otherwise, which is not wrapped.
            relEntJson.addAll(new JsonParser().parse(jsonReader).getAsJsonArray());

        } catch (IOException e) {
            LOGGER.error("Error while reading Related Entities json from resultset", e);
            throw new DataAdapterException(
                    "Error while reading Related Entities json from resultset " + e.getMessage(), e);
        }

        final EntityList relatedEntityList = MySQLExpandUtil.convertJsonArrayToEntityList(relEntJson, odataContainer);

        // An empty list is still returned but not attached, so the entity gets no entry for that
        // child.
        if (CollectionUtils.isNotEmpty(relatedEntityList.getEntities())) {
            currentEntity.setRelatedEntities(childTable.getName(), relatedEntityList);
        }

        return relatedEntityList;
    }

    @Override
    public String getAliasName() {
        return aliasBean.getEntityAliasName();
    }

    /**
     * The parameter order is column index first, the reverse of the constructor.
     */
    public static RelationshipProcessingStrategy create(final int clmnIndex, HierarchicalODataContainer oDataBean) {
        return new RelationshipProcessingStrategy(oDataBean, clmnIndex);
    }

}
