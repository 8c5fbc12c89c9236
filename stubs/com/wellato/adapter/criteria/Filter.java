// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

import com.wellato.adapter.criteria.filter.FilterOperation;

/** One comparison, "key op value"; with a FilterOperation the column comes from the operation. */
public class Filter implements IFilter {
    public enum FilterType { EQ, NE, GT, LT, GE, LE, LIKE }

    private final String filterKey;
    private final String filterValue;
    private final FilterType filterType;
    private FilterOperation filterOperator;

    public Filter(String filterKey, String filterValue, FilterType filterType) {
        this.filterKey = filterKey;
        this.filterValue = filterValue;
        this.filterType = filterType;
    }

    public Filter(FilterOperation filterOperator, String filterValue, FilterType filterType) {
        this(filterOperator.getFilterKey(), filterValue, filterType);
        this.filterOperator = filterOperator;
    }

    public String getFilterKey() { return filterKey; }
    public String getFilterValue() { return filterValue; }
    public FilterType getFilterType() { return filterType; }
    public FilterOperation getFilterOperator() { return filterOperator; }
}