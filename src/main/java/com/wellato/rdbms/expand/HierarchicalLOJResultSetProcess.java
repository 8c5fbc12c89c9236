/*
 * Rebuilds nested entities from the flat rows of a join query, where a parent's data repeats on
 * every row that carries one of its children. build creates a tree of processes that mirrors the
 * selection, with each node's resolvers split into primary-key and other columns and all indexed
 * from one alias-to-index map. For every row, each level makes a key from its primary-key values.
 * The first time a key is seen, the entity is stored with its other columns; later sightings only
 * descend into the children, so repeated rows collapse into one entity. Top-level entities keep
 * first-seen order and are added to the list after all rows are read.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.EntityList;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.model.RDBMSEntity;
import com.wellato.rdbms.util.EntityUniqueMap;
import com.wellato.rdbms.util.ExpandUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HierarchicalLOJResultSetProcess implements ResultSetProcess {
	private final List<ResultSetProcessingStrategy> pkResolvers;
	private final List<ResultSetProcessingStrategy> nonPkResolvers;
	private final Map<String, HierarchicalLOJResultSetProcess> childProcesses;
	/**
	 * Set during build; each entity this level creates is named with it.
	 */
	private String entityName;

	public HierarchicalLOJResultSetProcess() {
		pkResolvers = new ArrayList<>();
		nonPkResolvers = new ArrayList<>();
		childProcesses = new HashMap<>();
	}

	@Override
	public void build(ResultSetMetaData rsMeta, HierarchicalODataContainer odataContainer) throws SQLException {
		final Map<String, Integer> aliasClmnIndx = ExpandUtil.getAliasClmnIndexMap(rsMeta);
		buildHierarchically(rsMeta, odataContainer, aliasClmnIndx);
	}

	public void buildHierarchically(ResultSetMetaData rsMeta, HierarchicalODataContainer odataContainer,
			Map<String, Integer> aliasClmnIndx) throws SQLException {
		final QueryFieldMapContext aliasBean = odataContainer.getAliasBean();
		entityName = aliasBean.getEntityName();
		for (ColumnMetadata selectClmn : odataContainer.getSelectedColumnMeta()) {
			final String columnName = selectClmn.getName();
			final String aliasName = aliasBean.getAliasForColumn(columnName);
			// All levels look up indexes in the one map built from the result-set metadata, so
			// every alias is resolved against the same joined row.
			final int colIndex = aliasClmnIndx.get(aliasName);

			final FieldProcessingStrategy resolver = FieldProcessingStrategy.of(rsMeta, columnName, colIndex,
					aliasName);
			if (selectClmn.isPrimary()) {
				pkResolvers.add(resolver);
			} else {
				nonPkResolvers.add(resolver);
			}
		}
		for (Map.Entry<String, HierarchicalODataContainer> childEntry : odataContainer.getAllSelectedChildren()
				.entrySet()) {
			final String childEntityName = childEntry.getKey();
			final HierarchicalODataContainer childOdataContainer = childEntry.getValue();

			final HierarchicalLOJResultSetProcess newChildProcess = new HierarchicalLOJResultSetProcess();
			newChildProcess.buildHierarchically(rsMeta, childOdataContainer, aliasClmnIndx);
			childProcesses.put(childEntityName, newChildProcess);
		}
	}

	@Override
	public void processAndFill(ResultSet rs, EntityList entityList) throws SQLException, DataAdapterException {
		final Map<String, EntityUniqueMap> buffer = new LinkedHashMap<>();
		while (rs.next()) {
			processHierarchicallyAndFill(buffer, rs);
		}
		for (Map.Entry<String, EntityUniqueMap> entry : buffer.entrySet()) {
			entityList.addEntity(entry.getValue().getEntity());
		}
	}

	private void processHierarchicallyAndFill(Map<String, EntityUniqueMap> buffer, ResultSet rs)
			throws SQLException, DataAdapterException {
		final RDBMSEntity entity = new RDBMSEntity(entityName);
		// Two key columns with aliases A and B and values 7 and "x" give the key "A7Bx"; a null
		// key value gives null instead.
		final String pkHash = fillEntityWithPkValues(entity, rs);
		// Returning here also skips this entity's children for the row, so nothing is read below a
		// missing joined row.
		if (pkHash == null) {
			return; // to handle outerjoins where records can be null
		}
		// Non-key columns are read only the first time a key is seen; later rows with the same key
		// differ only in the children they carry.
		if (!buffer.containsKey(pkHash)) {
			fillEntityWithNonPkValues(entity, rs);
			buffer.put(pkHash, new EntityUniqueMap(entity));
		}
		final EntityUniqueMap hierarchicalEntity = buffer.get(pkHash);
		for (Map.Entry<String, HierarchicalLOJResultSetProcess> entry : childProcesses.entrySet()) {
			final String childEntityName = entry.getKey();
			final HierarchicalLOJResultSetProcess childProcess = entry.getValue();

			// Each parent holds its own child map, so the same child key under two parents gives
			// two separate child entities.
			final Map<String, EntityUniqueMap> childBuffer = hierarchicalEntity.getChildMap(childEntityName);
			childProcess.processHierarchicallyAndFill(childBuffer, rs);
		}

	}

	private void fillEntityWithNonPkValues(RDBMSEntity entity, ResultSet rs)
			throws SQLException, DataAdapterException {
		for (ResultSetProcessingStrategy resolver : nonPkResolvers) {
			resolver.processAndFill(rs, entity);
		}
	}

	private String fillEntityWithPkValues(RDBMSEntity entity, ResultSet rs)
			throws SQLException, DataAdapterException {
		final StringBuilder sb = new StringBuilder();
		for (ResultSetProcessingStrategy resolver : pkResolvers) {
			// Each resolver also stores its key value on the entity as it reads it.
			final Object pkValue = resolver.processAndFill(rs, entity);
			if (pkValue == null) {
				entity.clear(); // PK value null for entity, no need to maintain the populated properties
				return null;
			}
			// The alias prefix keeps the parts of a composite key apart, so two key columns can't
			// run together into the same string.
			sb.append(resolver.getAliasName()).append(pkValue);
		}
		return sb.toString();
	}
}
