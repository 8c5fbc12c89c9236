/*
 * Maps an OData filter function to a new strategy that shapes its SQL column or value, covering
 * five functions. Any other operator type raises RDBMSException, and a null type fails in the
 * switch with NullPointerException.
 */
package com.wellato.rdbms.odata.filter;

import com.wellato.adapter.criteria.filter.FilterOperation;
import com.wellato.rdbms.adapter.exception.RDBMSException;

public class ODataFilterOperatorStrategyFactory {
    public FilterStrategy getStrategy(FilterOperation.FilterOperatorType filterOperation) throws RDBMSException {

        switch (filterOperation) {
            case STARTSWITH:
                return new StartsWithStrategy();
            case ENDSWITH:
                return new EndsWithStrategy();
            case TOUPPER:
                return new ToUpperStrategy();
            case TOLOWER:
                return new ToLowerStrategy();
            case SUBSTRINGOF:
                return new SubStringOfStrategy();
            default:
                throw new RDBMSException("Unsupported OData function in filter");
        }
    }
}
