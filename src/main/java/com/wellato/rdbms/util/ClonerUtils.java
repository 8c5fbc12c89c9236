/*
 * Copies table metadata into a new AnnotatedTable: its name, schema, column list and
 * relationships. The column list is a new list holding the same column objects, while each
 * relationship is copied through its own clone method.
 */
package com.wellato.rdbms.util;

import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.TableRelationships;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public final class ClonerUtils {

    private ClonerUtils() {
    }

    public static AnnotatedTable clone(AnnotatedTable actual) {
        AnnotatedTable newTable = new AnnotatedTable();

        newTable.setName(actual.getName());
        newTable.setSchemaName(actual.getSchemaName());

        cloneAndFill(actual, newTable);
        return newTable;
    }


    /**
     * CloneAndFill
     *
     * @param actual  - Actual table.
     * @param newTable - New table to be filled with actual table metadata.
     */
    public static void cloneAndFill(AnnotatedTable actual, AnnotatedTable newTable) {
        // An empty or null source list leaves the target's list as it was, so cloneAndFill never
        // clears existing metadata on a prefilled table.
        if (CollectionUtils.isNotEmpty(actual.getColumnMetadata())) {
            newTable.setColumnMetadata(new ArrayList<>(actual.getColumnMetadata()));
        }
        if (CollectionUtils.isNotEmpty(actual.getRelatedTableList())) {
            List<TableRelationships> listOfRelations = actual.getRelatedTableList()
                    .stream()
                    .map(TableRelationships::clone)
                    .collect(Collectors.toList());

            newTable.setRelatedTableList(listOfRelations);
        }
    }
}
