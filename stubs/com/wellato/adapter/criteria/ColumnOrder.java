// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

/** One $orderby column, ascending unless told otherwise. */
public class ColumnOrder {
    private final String columnName;
    private final boolean ascending;

    public ColumnOrder(String columnName) {
        this(columnName, true);
    }

    public ColumnOrder(String columnName, boolean ascending) {
        this.columnName = columnName;
        this.ascending = ascending;
    }

    public String getColumnName() { return columnName; }
    public boolean isAscending() { return ascending; }
}