// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

import java.util.ArrayList;
import java.util.List;

/** $filter, $select, $orderby, group-by and $expand of a request. */
public class Criteria implements Cloneable {
    private List<IFilter> filters = new ArrayList<>();
    private List<String> selectFields = new ArrayList<>();
    private List<String> groupByFields = new ArrayList<>();
    private List<ColumnOrder> orderByFields = new ArrayList<>();
    private TreeNode<String> expandTree = new TreeNode<>(null);

    public void addFilter(IFilter filter) { filters.add(filter); }
    public List<IFilter> getFilters() { return filters; }

    public String getFilterValueByKey(String key) {
        for (IFilter filter : filters) {
            if (filter instanceof Filter && key.equals(((Filter) filter).getFilterKey())) {
                return ((Filter) filter).getFilterValue();
            }
        }
        return null;
    }

    public List<String> getSelectFields() { return selectFields; }
    public void setSelectFields(List<String> selectFields) { this.selectFields = new ArrayList<>(selectFields); }
    public List<String> getGroupByFields() { return groupByFields; }
    public void setGroupByFields(List<String> groupByFields) { this.groupByFields = new ArrayList<>(groupByFields); }
    public List<ColumnOrder> getOrderByFields() { return orderByFields; }
    public void setOrderByFields(List<ColumnOrder> orderByFields) { this.orderByFields = orderByFields; }
    public TreeNode<String> getExpandTree() { return expandTree; }
    public void setExpandTree(TreeNode<String> expandTree) { this.expandTree = expandTree; }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Criteria copy = (Criteria) super.clone();
        copy.filters = new ArrayList<>(filters);
        copy.selectFields = new ArrayList<>(selectFields);
        copy.groupByFields = new ArrayList<>(groupByFields);
        copy.orderByFields = new ArrayList<>(orderByFields);
        return copy;
    }
}