/*
 * Maps each row of a result set to one top-level entity, where each expanded child is read from a
 * single column found under the child's entity alias. build looks up column indexes by alias once,
 * records a resolver for every selected column, and then records one for each child that has
 * selected columns. processAndFill runs all resolvers in that order on every row. build must run
 * before processAndFill, and since the resolver list only grows, one instance serves one query.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.util.ExpandUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HierarchicalJSONResultSetProcess implements ResultSetProcess {
	private final List<ResultSetProcessingStrategy> resolvers;

	public HierarchicalJSONResultSetProcess() {
		resolvers = new ArrayList<>();
	}

	@Override
	public void build(ResultSetMetaData rsMeta, HierarchicalODataContainer odataContainer) throws SQLException {
		final Map<String, Integer> aliasIndexMap = ExpandUtil.getAliasClmnIndexMap(rsMeta);
		for (ColumnMetadata clmnMeta : odataContainer.getSelectedColumnMeta()) {
			final FieldProcessingStrategy fps = getStrategyForAGivenColumn(clmnMeta, odataContainer, rsMeta, aliasIndexMap);
			resolvers.add(fps);
		}
		for (HierarchicalODataContainer childOdata : odataContainer.getAllSelectedChildren().values()) {
			final QueryFieldMapContext childAliasBean = childOdata.getAliasBean();
			// A child with no selected column anywhere below it gets no resolver, so no column is
			// expected for it.
			if (childOdata.hasAnySelectedColumns()) {
				// The child's entity alias must appear as a column label in the result set.
				int clmnIndex = aliasIndexMap.get(childAliasBean.getEntityAliasName());
				resolvers.add(RelationshipProcessingStrategy.create(clmnIndex, childOdata));
			}
		}
	}

	@Override
	public void processAndFill(ResultSet rs, EntityList entityList) throws SQLException, DataAdapterException {
		while (rs.next()) {
			// One new entity per row; an empty result set leaves the list unchanged.
			final RDBMSEntity entity = new RDBMSEntity();
			for (ResultSetProcessingStrategy resolver : resolvers) {
				resolver.processAndFill(rs, entity);
			}
			entityList.addEntity(entity);
		}
	}

	private FieldProcessingStrategy getStrategyForAGivenColumn(ColumnMetadata clmnMeta,
				HierarchicalODataContainer odataContainer, ResultSetMetaData rsMeta, Map<String, Integer> aliasIndexMap)
			throws SQLException {
		final QueryFieldMapContext aliasBean = odataContainer.getAliasBean();
		final String clmnName = clmnMeta.getName();
		// The alias from the alias context must match a column label in the result set.
		final String aliasName = aliasBean.getAliasForColumn(clmnName);
		final int indexOfColumnInRs = aliasIndexMap.get(aliasName);
		return FieldProcessingStrategy.of(rsMeta, clmnName, indexOfColumnInRs, aliasName);
	}

}
