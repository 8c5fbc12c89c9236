// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria.filter;

/** An OData function on a column in $filter, such as startswith(Name,'Jo') or tolower(Name). */
public class FilterOperation {
    public enum FilterOperatorType { STARTSWITH, ENDSWITH, SUBSTRINGOF, TOUPPER, TOLOWER }

    private final FilterOperatorType filterOperatorType;
    private final String filterKey;
    private final String filterValue;

    public FilterOperation(FilterOperatorType filterOperatorType, String filterKey, String filterValue) {
        this.filterOperatorType = filterOperatorType;
        this.filterKey = filterKey;
        this.filterValue = filterValue;
    }

    public FilterOperatorType getFilterOperatorType() { return filterOperatorType; }
    public String getFilterKey() { return filterKey; }
    public String getFilterValue() { return filterValue; }
}