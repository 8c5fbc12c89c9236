/*
 * Builds a LIKE pattern that matches column values containing the function's argument anywhere,
 * and picks like or not like from the comparison.
 */
package com.wellato.rdbms.odata.filter;

import com.wellato.adapter.criteria.Filter;

public class SubStringOfStrategy extends FilterStrategy {
    @Override
    public String getPreparedStatementValue(Filter filter) {
        return "%" + filter.getFilterOperator().getFilterValue() + "%";
    }

    @Override
    public String getWhereClauseOperator(Filter filter) {
        return getBooleanWhereClauseOperator(filter) ? "like" : "not like";
    }
}
