/*
 * Wraps an AnnotatedTable with lookups computed once in the constructor: columns indexed by name,
 * column names split into primary and non-primary lists, and relationships grouped by target table
 * name. Later changes to the table's lists are not seen, since nothing is recomputed after wrap.
 */
package com.wellato.rdbms.expand;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public final class TableWrapper {
    private final AnnotatedTable core;
    private final Map<String, ColumnMetadata> fields = new HashMap<>();
    private final List<String> primaryKeys = new ArrayList<>();
    private final List<String> nonPrimaryKeys = new ArrayList<>();
    /**
     * Key is the target table's name; several relationships to the same target are all kept, in
     * their original order.
     */
    private final ListMultimap<String, TableRelationships> childNdRelations;

    private TableWrapper(final AnnotatedTable core) {
        this.core = core;
        fillPkAndNonPkListsAndFieldsMaps();
        this.childNdRelations = fillRelationMap();
    }

    public Map<String, ColumnMetadata> getAllColumnsAsMap() {
        // Read-only view backed by the live map, not a copy.
        return Collections.unmodifiableMap(fields);
    }

    public List<String> getAllPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * True when at least one relationship targets that table name.
     */
    public boolean isInRelationWith(final String relatedEntity) {
        return childNdRelations.containsKey(relatedEntity);
    }

    public boolean hasColumn(final String columnName) {
        return fields.containsKey(columnName);
    }

    /**
     * Gives null for a column the table lacks; hasColumn tells the cases apart.
     */
    public ColumnMetadata getColumnMetadata(final String columnName) {
        return fields.get(columnName);
    }

    public static TableWrapper wrap(final AnnotatedTable tableToWrap) {
        return new TableWrapper(tableToWrap);
    }

    public String getQualifiedName() {
        return core.getQualifiedName();
    }

    /**
     * ArrayListMultimap returns an empty list, never null, for an unknown name.
     */
    public List<TableRelationships> getChildRelations(final String forChild) {
        return childNdRelations.get(forChild);
    }
    

    private ListMultimap<String, TableRelationships> fillRelationMap() {
        ListMultimap<String, TableRelationships> multimap = ArrayListMultimap.create();
        // A null or empty relation list leaves the multimap empty.
        if (CollectionUtils.isNotEmpty(core.getRelatedTableList())) {
            for (final TableRelationships relationship : core.getRelatedTableList()) {
                multimap.put(relationship.getTargetTable().getName(), relationship);
            }
        }
        return multimap;
    }

    private void fillPkAndNonPkListsAndFieldsMaps() {
        if (CollectionUtils.isNotEmpty(core.getColumnMetadata())) {
            for (ColumnMetadata column : core.getColumnMetadata()) {
                if (column.isPrimary()) {
                    primaryKeys.add(column.getName());
                } else {
                    nonPrimaryKeys.add(column.getName());
                }
                // A duplicate column name keeps the later metadata in the map but appears twice in
                // the name lists.
                fields.put(column.getName(), column);
            }
        }
    }
}
