/*
 * Builds the tree of tables read by a query. Each node wraps one table, its alias context, the
 * columns chosen from it and one node per expanded child. create first builds the whole tree from
 * the expand tree, cut off at the configured depth, and then applies each select path; when there
 * are no select paths, every column of every node is chosen. Each child's table metadata is
 * completed through the connection manager before its node is built. A node that has any column or
 * child chosen by a path also has all its primary keys chosen, which lets the LOJ process tell its
 * rows apart.
 */
package com.wellato.rdbms.expand;

import com.wellato.adapter.criteria.Criteria;
import com.wellato.adapter.criteria.TreeNode;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.rdbms.adapter.exception.RDBMSException;
import com.wellato.rdbms.adapter.exception.RDBMSReadException;
import com.wellato.rdbms.connection.AnnotatedJDBCConnectionManager;
import com.wellato.rdbms.metadata.model.AnnotatedTable;
import com.wellato.rdbms.metadata.model.ColumnMetadata;
import com.wellato.rdbms.metadata.model.TableRelationships;
import com.wellato.rdbms.model.QueryFieldMapContext;
import com.wellato.rdbms.util.ClonerUtils;
import com.wellato.rdbms.util.SelectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HierarchicalODataContainer {
	private static final Logger LOGGER = LogManager.getLogger(HierarchicalODataContainer.class);
	/**
	 * Keyed by column name, so a column chosen twice is stored once.
	 */
	private final Map<String, ColumnMetadata> selectedFields;
	private final TableWrapper table;
	/**
	 * Keyed by child table name as it appears in the expand tree.
	 */
	private final Map<String, HierarchicalODataContainer> selectedChild;
	private final QueryFieldMapContext aliasBean;
	/**
	 * Becomes true once the primary keys are in selectedFields, either through selecting all
	 * columns or through selectAllPrimaryKeys, so they are added only once.
	 */
	private boolean pkSelected = false;

	private HierarchicalODataContainer(QueryFieldMapContext aliasBean, TreeNode<String> expandNode,
			AnnotatedJDBCConnectionManager connMngr, ExpandDepthLimiter depthLimiter) throws DataAdapterException {
		this.table = TableWrapper.wrap(aliasBean.getEntityMetadata());
		this.selectedFields = new HashMap<>();
		this.selectedChild = new HashMap<>();
		this.aliasBean = aliasBean;
		// With a limit of 1, the root builds its children with limit 0, and those children build
		// no grandchildren even if the expand tree names some.
		if (depthLimiter.canExpandFurther()) {
			fillSelectedChildMap(expandNode, connMngr, depthLimiter.reduceAndGet());
		}
	}

	private void fillSelectedChildMap(TreeNode<String> expandNode,
			AnnotatedJDBCConnectionManager connMngr, ExpandDepthLimiter childDepthLimiter) throws DataAdapterException {
		for (TreeNode<String> childNode : expandNode.getChildren()) {
			final String childTableName = childNode.getData();
			// Every expanded name must be a relation of this table, or the whole build fails.
			if (table.isInRelationWith(childTableName)) {
				// The child's metadata must be completed before the child node is built, because
				// its constructor wraps that metadata.
				fillChildContextIntoAliasBean(childTableName, connMngr);
				final QueryFieldMapContext childContext = aliasBean.getChildQueryFieldMapContext(childTableName);

				final HierarchicalODataContainer childODataContainer = HierarchicalODataContainer.create(childNode,
						childContext, connMngr, childDepthLimiter);
				selectedChild.put(childTableName, childODataContainer);
			} else {
				final String message = "Couldn't find property \'" + childTableName + "\' \' " + "on type \'"
						+ table.getQualifiedName() + "\'";
				LOGGER.error(message);
				throw new RDBMSException(message);
			}
		}
	}

	private AnnotatedTable fillChildContextIntoAliasBean(String childTableName,
			AnnotatedJDBCConnectionManager connMngr) throws DataAdapterException {
		final QueryFieldMapContext childAliasBean = aliasBean.getChildQueryFieldMapContext(childTableName);
		final AnnotatedTable partialTable = childAliasBean.getEntityMetadata();
		final AnnotatedTable completeTable = connMngr.getTableMetadata(partialTable.getQualifiedName());
		ClonerUtils.cloneAndFill(completeTable, partialTable);
		// The child's column alias maps are set only after its metadata has been completed.
		childAliasBean.setColumnAliasMap();
		childAliasBean.setChildColumnAliasMap();
		return partialTable;
	}

	private void selectColumn(ColumnMetadata column) {
		selectedFields.put(column.getName(), column);
		LOGGER.debug("Selecting {} field on {}", column.getName(), aliasBean.getEntityName());
	}

	private void selectAllColumns() {
		selectedFields.putAll(table.getAllColumnsAsMap());
		pkSelected = true;
		LOGGER.debug("Selecting all fields for {}", aliasBean.getEntityName());
	}

	private void selectAllColumnsRecursively() {
		selectAllColumns();
		selectedChild.values().forEach(HierarchicalODataContainer::selectAllColumnsRecursively);
	}

	private void selectAllPrimaryKeys() {
		if (!pkSelected) {
			pkSelected = true;
			table.getAllPrimaryKeys()
					.stream()
					.map(table::getColumnMetadata)
					.forEach(this::selectColumn);
		}
	}

	/**
	 * Consumes the path from its head. For example, [orders, amount] on a customer node selects
	 * amount and the keys on the orders child, then the customer's own keys. A path ending at a
	 * relation, such as [orders], selects every column of that child and of all its built
	 * descendants.
	 */
	private void select(Queue<String> navProp) throws RDBMSReadException {
		final String currProp = navProp.poll();
		if (StringUtils.equals(currProp, "*")) {
			selectAllColumns();
		} else if (table.hasColumn(currProp)) {
			selectAllPrimaryKeys();
			selectColumn(table.getColumnMetadata(currProp));
		} else if (table.isInRelationWith(currProp)) {
			final HierarchicalODataContainer child = getChildODataContainer(currProp);
			// A child that was not built, as when it was not expanded or the depth limit cut it,
			// can't be selected.
			if (child == null) {
				final String errorMsg = String.format("Could not select the property '%s' on Object '%s', as it is not expanded.",
						currProp, table.getQualifiedName());
				LOGGER.error(errorMsg);
				throw new RDBMSReadException(errorMsg);
			}
			if (navProp.isEmpty()) {
				child.selectAllColumnsRecursively();
			} else {
				child.select(navProp);
			}
			// The parent's keys are chosen too, so the parent can be told apart and its children
			// attached to it.
			selectAllPrimaryKeys();
		} else {
			final String errorMsg = String.format("Could not find a property named '%s' on Object '%s'.",
					currProp, table.getQualifiedName());
			LOGGER.error(errorMsg);
			throw new RDBMSReadException(errorMsg);
		}
	}

	public HierarchicalODataContainer getChildODataContainer(String childTableName) {
		return selectedChild.get(childTableName);
	}

	public List<ColumnMetadata> getSelectedColumnMeta() {
		// A new list on each call; its order follows the HashMap, not the order in which columns
		// were selected.
		return new ArrayList<>(selectedFields.values());
	}

	public QueryFieldMapContext getAliasBean() {
		return aliasBean;
	}

	public Map<String, HierarchicalODataContainer> getAllSelectedChildren() {
		return Collections.unmodifiableMap(selectedChild);
	}

	/**
	 * True when this table, or a table expanded below it, has a selected column.
	 */
	public boolean hasAnySelectedColumns() {
		return MapUtils.isNotEmpty(selectedFields)
				|| selectedChild.values().stream().anyMatch(HierarchicalODataContainer::hasAnySelectedColumns);
	}

	public List<TableRelationships> getRelationsForAChild(String childTableName) {
		return Collections.unmodifiableList(table.getChildRelations(childTableName));
	}

	public static HierarchicalODataContainer create(Criteria criteria, QueryFieldMapContext aliasBean, AnnotatedJDBCConnectionManager connMngr) throws DataAdapterException {
		// The depth limit is read first, because it bounds how far the tree is built.
		final ExpandDepthLimiter depthLimiter = ExpandDepthLimiter.extractFrom(connMngr.getAdvancedSettingsAsJsonObject());
		final HierarchicalODataContainer odataContainer = create(criteria.getExpandTree(), aliasBean, connMngr, depthLimiter);
		final List<Queue<String>> allSelections = SelectionUtil.getNavPropertiesAsQueue(criteria);
		// A null or empty selection list means every column of every built node is chosen.
		if (CollectionUtils.isNotEmpty(allSelections)) {
			for (Queue<String> navProp : allSelections) {
				odataContainer.select(navProp);
			}
		} else {
			odataContainer.selectAllColumnsRecursively();
		}
		return odataContainer;
	}

	private static HierarchicalODataContainer create(TreeNode<String> expand, QueryFieldMapContext aliasBean,
			AnnotatedJDBCConnectionManager connMngr, ExpandDepthLimiter depthLimiter) throws DataAdapterException {
		return new HierarchicalODataContainer(aliasBean, expand, connMngr, depthLimiter);
	}
}
