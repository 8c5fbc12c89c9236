/*
 * Builds one left-outer-join SQL query for an expanded selection and pairs it with the process
 * that reads its rows back. fillQuery writes the select list by walking the selection tree
 * depth-first, so each parent's columns come before its descendants'. It then writes "from" with
 * the root table and its alias, followed by the dialect's join text for the whole tree. getProcess
 * returns a HierarchicalLOJResultSetProcess, which folds the flat joined rows back into nested
 * entities.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.rdbms.adapter.AnnotatedRDBMSEngine;
import com.wellato.rdbms.database.AbstractDataBaseDialect;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.QueryFieldMapContext;

import java.util.List;

public class BaseLOJExpandStrategy<T extends AbstractDataBaseDialect> extends ExpandStrategy<T> {

	BaseLOJExpandStrategy(T dialect) {
		super(dialect);
	}

	@Override
	public void fillQuery(StringBuilder queryBuffer, HierarchicalODataContainer selection,
			Context ctx) throws DataAdapterException {
		fillSelectedColumnsRecursively(selection, queryBuffer);
		queryBuffer.append(' ').append("from").append(' ')
				.append(getDialect().getSqlTableSignifierWithAlias(selection.getAliasBean()))
				.append(' ');
		fillLOJClauses(queryBuffer, selection);
	}

	/**
	 * The dialect builds the complete join text from the selection tree; subclasses can override
	 * this to emit their own joins.
	 */
	protected void fillLOJClauses(StringBuilder queryBuffer, HierarchicalODataContainer selection) {
		queryBuffer.append(getDialect().getEntireLOJClause(selection));
	}

	protected void fillSelectedColumnsRecursively(
			HierarchicalODataContainer selection, StringBuilder queryBuffer) {
		final String selClmns = getSelectedFieldsPartOfQueryFor(selection);
		queryBuffer.append(selClmns);
		
		// A child's columns, with those of its own children, follow a comma only when there are
		// any, so a child with no selected columns adds no stray comma and its children still do.
		for (HierarchicalODataContainer childOData : selection.getAllSelectedChildren().values()) {
			final StringBuilder childClmns = new StringBuilder();
			fillSelectedColumnsRecursively(childOData, childClmns);
			if (childClmns.length() > 0) {
				queryBuffer.append(queryBuffer.length() > 0 ? ", " : "").append(childClmns);
			}
		}
	}

	/**
	 * Covers only this node's own selected columns, each qualified by the node's entity alias;
	 * children are handled by the caller's loop.
	 */
	protected String getSelectedFieldsPartOfQueryFor(HierarchicalODataContainer selection) {
		final List<ColumnMetadata> selectFieldsMetadata = selection.getSelectedColumnMeta();
		final String tableAliasName = selection.getAliasBean().getEntityAliasName();
		final QueryFieldMapContext aliasBean = selection.getAliasBean();
		return new AnnotatedRDBMSEngine().getFieldListFromMetadata(selectFieldsMetadata, tableAliasName, getDialect(),
				aliasBean);
	}

	@Override
	public ResultSetProcess getProcess() {
		// A new instance per call, since a process keeps the resolvers it builds for one query.
		return new HierarchicalLOJResultSetProcess();
	}
}
