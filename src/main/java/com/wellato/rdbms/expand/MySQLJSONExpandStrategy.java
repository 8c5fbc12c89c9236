/*
 * Builds the MySQL select text for one container: its own columns from AnnotatedRDBMSEngine, then
 * whatever the dialect's Velocity template renders for related entities, then "from" and the
 * aliased table. Rows are read back by a fresh HierarchicalJSONResultSetProcess.
 */
package com.wellato.rdbms.expand;

import com.google.common.collect.ImmutableMap;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.database.MySQLDialect;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.QueryFieldMapContext;

import java.util.List;

public class MySQLJSONExpandStrategy extends ExpandStrategy<MySQLDialect> {

    /**
     * The template reads the container through this name, so the two must agree.
     */
    private static final String ODATA_CONTAINER_KEY_FOR_VELOCITY = "oDataContainer";

    public MySQLJSONExpandStrategy(MySQLDialect dialect){
        super(dialect);
    }

    @Override
    public void fillQuery(StringBuilder queryBuffer, HierarchicalODataContainer odataBean, Context cxt)
            throws DataAdapterException {
        List<ColumnMetadata> selectFieldsMetadata = odataBean.getSelectedColumnMeta();
        String tableAliasName = odataBean.getAliasBean().getEntityAliasName();
        final MySQLDialect dialect = getDialect();
        final QueryFieldMapContext aliasBean = odataBean.getAliasBean();

        final String selClmns = new AnnotatedRDBMSEngine().getFieldListFromMetadata(selectFieldsMetadata,
                tableAliasName, dialect, aliasBean);

        queryBuffer.append(selClmns);

        // The template for the dialect's class must already be loaded through
        // VelocityTemplateUtil.init; its output is appended straight after the column list with no
        // separator added here.
        final String velocityFilledQuery = VelocityTemplateUtil
                .getQueryForRelatedEntities(ImmutableMap.of(ODATA_CONTAINER_KEY_FOR_VELOCITY, odataBean), getDialect());

        queryBuffer.append(velocityFilledQuery);

        queryBuffer.append(' ').append("from").append(' ')
                .append(getDialect().getSqlTableSignifierWithAlias(odataBean.getAliasBean()));
    }


    @Override
    public ResultSetProcess getProcess() {
        return new HierarchicalJSONResultSetProcess();
    }

}
