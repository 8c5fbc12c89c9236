package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.database.OracleDialect;

import org.apache.commons.lang3.StringUtils;

public class OracleLOJExpandStrategy extends BaseLOJExpandStrategy<OracleDialect> {

    public OracleLOJExpandStrategy(final OracleDialect dialect) {
        super(dialect);
    }

    @Override
    public void fillQuery(final StringBuilder queryBuffer, final HierarchicalODataContainer selection,
                          final Context cxt) throws DataAdapterException {

        fillSelectedColumnsRecursively(selection, queryBuffer);

         /*
         * Oracle has "rownum" field every table so if the query does not start with Top/OffSet for paging
         * then we need to apply it.
         */
        if(StringUtils.isBlank(getDialect().getTopClause(cxt, getDialect().isBatchingSupported()))
                && StringUtils.isNotBlank(getDialect().getSkipClause(cxt, getDialect().isBatchingSupported()))) {
            queryBuffer.append(", ").append("rownum").append(' ')
                    .append("rnum");
        }
        queryBuffer.append(' ').append("from").append(' ')
                .append(getDialect().getSqlTableSignifierWithAlias(selection.getAliasBean())).append(' ');
        fillLOJClauses(queryBuffer,selection);

    }
}
