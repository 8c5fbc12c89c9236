/*
 * Helpers for query expansion. One checks whether the criteria ask for an expand with at least one
 * child. The other maps result set column labels to their JDBC column positions.
 */
package com.wellato.rdbms.util;

import com.wellato.adapter.criteria.Criteria;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public final class ExpandUtil {

    private ExpandUtil() {
    }

    public static boolean isExpandClauseExists(Criteria criteria) {
        return criteria != null && criteria.getExpandTree() != null &&
                CollectionUtils.isNotEmpty(criteria.getExpandTree().getChildren());
    }

    public static Map<String, Integer> getAliasClmnIndexMap(ResultSetMetaData rsMeta) throws SQLException {
        Map<String, Integer> aliasIndexMap = new HashMap<>(rsMeta.getColumnCount());
        for (int index = 1; index <= rsMeta.getColumnCount(); index++) {
            // JDBC indexes start at 1, and a repeated label keeps the last index. For example, two
            // columns labelled ID at positions 2 and 5 map to 5.
            aliasIndexMap.put(rsMeta.getColumnLabel(index), index);
        }
        return aliasIndexMap;
    }
}
