/*
 * Oracle left-outer-join expansion that writes its own query order: selected columns of the
 * container hierarchy, then "from" with the aliased root table, then the join clauses from
 * fillLOJClauses.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.database.OracleDialect;

public class OracleLOJExpandStrategy extends BaseLOJExpandStrategy<OracleDialect> {

    public OracleLOJExpandStrategy(final OracleDialect dialect) {
        super(dialect);
    }

    @Override
    public void fillQuery(final StringBuilder queryBuffer, final HierarchicalODataContainer selection,
                          final Context cxt) throws DataAdapterException {

        fillSelectedColumnsRecursively(selection, queryBuffer);
        // The trailing space keeps the table alias apart from the first appended join clause.
        queryBuffer.append(' ').append("from").append(' ')
                .append(getDialect().getSqlTableSignifierWithAlias(selection.getAliasBean())).append(' ');
        fillLOJClauses(queryBuffer,selection);

    }
}
