// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.criteria;

import java.util.ArrayList;
import java.util.List;

/** A node of the $expand tree: its data is a navigation (table) name. */
public class TreeNode<T> {
    private final T data;
    private final List<TreeNode<T>> children = new ArrayList<>();

    public TreeNode(T data) {
        this.data = data;
    }

    public T getData() { return data; }
    public List<TreeNode<T>> getChildren() { return children; }

    public TreeNode<T> addChild(T childData) {
        TreeNode<T> child = new TreeNode<>(childData);
        children.add(child);
        return child;
    }

    @Override
    public String toString() { return String.valueOf(data); }
}