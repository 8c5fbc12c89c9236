/*
 * Builds one processing strategy per result set column, where slot i handles JDBC column i + 1, so
 * the choice of handling is made once per result set and not once per row. A column whose label
 * equals a child context's entity alias is read as nested JSON for that relation. Any other column
 * becomes a field strategy: its field name comes from the alias-to-column map, and its type is
 * adjusted by RDBMSUtilities from the column type and scale.
 */
package com.wellato.rdbms.mysql.expand;

import com.google.common.collect.BiMap;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.util.RDBMSUtilities;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ResultSetMetaProcessor {
    
    private static final Logger LOGGER = Logger.getLogger(ResultSetMetaProcessor.class);
    
    private ResultSetMetaProcessor() {
        super();
    }

    public static ResultSetProcessingStrategy[] processResultsetMeta(ResultSetMetaData rsMeta, AnnotatedTable table, QueryFieldMapContext aliasBean)
            throws DataAdapterException {
        try {
            int columnCount = rsMeta.getColumnCount();
            ResultSetProcessingStrategy[] strategies = new ResultSetProcessingStrategy[columnCount];
            BiMap aliasColumnMap = aliasBean.getAliasColumnMap();
            Map<String, String> aliasChildNameMap = getAliasChildNameMap(aliasBean);
            // The loop runs from the last column down to the first, e.g. 3 columns give i = 2, 1,
            // 0 and read labels 3, 2, 1. Each slot is written once, so the direction does not
            // change the result.
            for (int i = columnCount; i-- > 0;) {
                String aliasName = rsMeta.getColumnLabel(i + 1);
                ResultSetProcessingStrategy strategy;
                if (aliasChildNameMap.containsKey(aliasName)) {
                    strategy = new RelationshipProcessingStrategy(aliasBean.getChildQueryFieldMapContext(aliasChildNameMap.get(aliasName)));
                } else {
                    // A label missing from the alias map gives a null field name, which
                    // FieldProcessingStrategy treats as a column to skip.
                    String fieldName = (String) aliasColumnMap.get(aliasName);
                    int jdbcType = RDBMSUtilities.tweakJdbcColumnType(rsMeta.getColumnType(i + 1), rsMeta.getScale(i + 1));
                    strategy = new FieldProcessingStrategy(jdbcType, fieldName);
                }
                strategies[i] = strategy;
            }
            return strategies;
        } catch (SQLException e) {
            LOGGER.error("Error while determining processing stratergy for field",e);
            throw new DataAdapterException("Error while determining processing stratergy for field", e);
        }

    }

    /**
     * Inverts the related contexts into child alias to relation key; if two children share an
     * alias, the one put later in iteration order wins.
     */
    private static Map<String, String> getAliasChildNameMap(QueryFieldMapContext aliasBean) {
        Map<String, String> relationAliasMap = new HashMap<>();
        for (Map.Entry<String, QueryFieldMapContext> aliasPair : aliasBean.getRelatedEntitiesContext().entrySet()) {
            relationAliasMap.put(aliasPair.getValue().getEntityAliasName(), aliasPair.getKey());
        }
        return relationAliasMap;

    }

}
