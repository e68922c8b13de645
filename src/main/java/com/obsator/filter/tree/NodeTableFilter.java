package com.obsator.filter.tree;

import com.obsator.filter.TableFilter;
import com.obsator.table.ListTableModel;

import java.util.Arrays;

/**
 * The NodeTableFilter accepts the rows of a tree table whose node is one of
 * its nodes.
 */
public class NodeTableFilter
	extends TableFilter {

	/**
	 * The accepted nodes
	 */
	protected Object[] nodes;

	public NodeTableFilter(Object[] nodes) {
		super(null) ;
		this.nodes = nodes ;
	}
	/**
	 * Accept the row if its node is one of the nodes.
	 * @param tableModel The model of the tree table.
	 * @param node The node of the row.
	 * @return True if the node is one of the nodes
	 */
	public boolean filter(ListTableModel tableModel, Object node) {
		return Arrays.asList(nodes).contains(node) ;
	}
	public Object[] getNodes() {
		return nodes ;
	}
}
