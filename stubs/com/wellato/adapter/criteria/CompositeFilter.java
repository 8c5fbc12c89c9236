// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

/** Sub-filters joined by AND or OR. */
public class CompositeFilter implements IFilter {
    public enum OPERATOR { AND, OR }

    private final OPERATOR operator;
    private final IFilter[] filters;

    public CompositeFilter(OPERATOR operator, IFilter[] filters) {
        this.operator = operator;
        this.filters = filters;
    }

    public OPERATOR getOperator() { return operator; }
    public IFilter[] getFilters() { return filters; }
}