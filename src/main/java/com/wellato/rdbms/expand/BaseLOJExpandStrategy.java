package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.database.AbstractDataBaseDialect;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.QueryFieldMapContext;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Builds one flat query over the root and every selected child, left outer joins pulling the
 * children onto each root row.
 */
public class BaseLOJExpandStrategy<T extends AbstractDataBaseDialect> extends ExpandStrategy<T> {

	BaseLOJExpandStrategy(T dialect) {
		super(dialect);
	}

	@Override
	public void fillQuery(StringBuilder queryBuffer, HierarchicalODataContainer selection,
			Context ctx) throws DataAdapterException {
		// The column list goes first, then the from clause with the root table alias, then the
		// joins.
		fillSelectedColumnsRecursively(selection, queryBuffer);
		queryBuffer.append(' ').append("from").append(' ')
				.append(getDialect().getSqlTableSignifierWithAlias(selection.getAliasBean()))
				.append(' ');
		fillLOJClauses(queryBuffer, selection);
	}

	protected void fillLOJClauses(StringBuilder queryBuffer, HierarchicalODataContainer selection) {
		queryBuffer.append(getDialect().getEntireLOJClause(selection));
	}

	protected void fillSelectedColumnsRecursively(
			HierarchicalODataContainer selection, StringBuilder queryBuffer) {
		final String selClmns = getSelectedFieldsPartOfQueryFor(selection);
		queryBuffer.append(selClmns);
		
		// A child with no selected columns is skipped so no stray comma is emitted, but its own
		// children are skipped with it.
		for (HierarchicalODataContainer cildOData : selection.getAllSelectedChildren().values()) {
			if (CollectionUtils.isNotEmpty(cildOData.getSelectedColumnMeta())) {
				queryBuffer.append(", ");
				fillSelectedColumnsRecursively(cildOData, queryBuffer);
			}
		}
	}

	protected String getSelectedFieldsPartOfQueryFor(HierarchicalODataContainer selection) {
		final List<ColumnMetadata> selectFieldsMetadata = selection.getSelectedColumnMeta();
		final String tableAliasName = selection.getAliasBean().getEntityAliasName();
		final QueryFieldMapContext aliasBean = selection.getAliasBean();
		return new AnnotatedRDBMSEngine().getFieldListFromMetadata(selectFieldsMetadata, tableAliasName, getDialect(),
				aliasBean);
	}

	@Override
	public ResultSetProcess getProcess() {
		return new HierarchicalLOJResultSetProcess();
	}
}
