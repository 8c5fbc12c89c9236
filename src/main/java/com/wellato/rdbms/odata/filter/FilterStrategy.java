/*
 * Base strategy for OData filter functions: by default it passes the filter value through as the
 * statement parameter and leaves the column name alone. It asks RDBMSUtilities for the SQL
 * operator, flagging a value of "null" in any letter case. Subclasses override these hooks to add
 * LIKE wildcards or a case function.
 */
package com.wellato.rdbms.odata.filter;

import com.wellato.adapter.criteria.Filter;
import com.wellato.rdbms.util.RDBMSUtilities;

public abstract class FilterStrategy {
    public String getPreparedStatementValue(Filter filter) {
        return filter.getFilterValue();
    }

    public String getWhereClauseOperator(Filter filter) {
        boolean isNullValue = "null".equalsIgnoreCase(filter.getFilterValue());
        return RDBMSUtilities.getTopLevelSqlOperator(filter, isNullValue);
    }

    Boolean getBooleanForEqOrNe(Filter.FilterType filterType) {
        switch (filterType) {
            case EQ:
                return true;
            case NE:
                return false;
            default:
                return false;
        }
    }

    Boolean getBooleanWhereClauseOperator(Filter filter) {
        boolean expressionValue = Boolean.valueOf(filter.getFilterValue());
        boolean expressionAsBoolean = getBooleanForEqOrNe(filter.getFilterType());

        // True for eq with a value reading "true" in any case, or for ne with any other value. For
        // example, ne false gives !(false ^ false), which is true, so like.
        return !(expressionAsBoolean ^ expressionValue);
    }

    String getFilterValue(Filter filter) {
        return filter.getFilterValue();
    }

    public String prepareColumnName(String columnName) {
        return columnName;
    }

}
