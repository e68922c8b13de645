package com.obsator.filter.tree;

import com.obsator.common.gui.TableResourceManager;
import com.obsator.treetable.LevelNodeEnumeration;
import com.obsator.treetable.TreeTableModelMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base of the mappers that filter the nodes of a tree level by level:
 * {@link #columnFilterTreeTableModel} shows a model's nodes by level.
 */
public abstract class AbstractColumnFilterMapper implements ColumnFilterMapper {

	/** The text of the entry that checks all values */
	protected static final String ALL_STRING = TableResourceManager.getString("POPUP_FILTER_ALL");

	/** The nodes of a model by level, with their values in one column */
	protected ColumnFilterTreeTableModel columnFilterTreeTableModel = new ColumnFilterTreeTableModel();

	/**
	 * Shows the nodes of a model by level: under the root a node for each
	 * level, whose value is the Integer level; under it, as leaves, the
	 * model's nodes at that level (level 0 holds the root's children), whose
	 * value is their value in the column set. The other calls go to the model.
	 */
	protected static class ColumnFilterTreeTableModel extends TreeTableModelMap {

		private Object root = new Object();

		private int column;

		/** The nodes of each level, one List per level */
		private List levels;

		public ColumnFilterTreeTableModel() {
			super(null);
		}

		public void setColumn(int column) {
			this.column = column;
			fireTreeStructureChanged();
		}

		protected void fireTreeStructureChanged() {
			levels = null;
			super.fireTreeStructureChanged();
		}

		private List getNodes(Object node) {
			if (levels == null) {
				levels = new ArrayList();
				for (int level = 0; treeTableModel != null; level++) {
					List nodes = Collections.list(new LevelNodeEnumeration(treeTableModel, treeTableModel.getRoot(), level));
					if (nodes.isEmpty()) {
						break;
					}
					levels.add(nodes);
				}
			}
			return node == root ? levels : node instanceof Level ? ((Level) node).nodes : Collections.EMPTY_LIST;
		}

		public Object getRoot() {
			return root;
		}

		public Object getChild(Object parent, int index) {
			return parent == root ? new Level(index, (List) getNodes(root).get(index)) : getNodes(parent).get(index);
		}

		public int getChildCount(Object parent) {
			return getNodes(parent).size();
		}

		public int getIndexOfChild(Object parent, Object child) {
			return child instanceof Level ? ((Level) child).level : getNodes(parent).indexOf(child);
		}

		public boolean isLeaf(Object node) {
			return node != root && !(node instanceof Level);
		}

		public Object getValueAt(Object node, int column) {
			return node instanceof Level ? new Integer(((Level) node).level) : treeTableModel.getValueAt(node, this.column);
		}

		private static class Level {

			int level;

			List nodes;

			Level(int level, List nodes) {
				this.level = level;
				this.nodes = nodes;
			}

			public boolean equals(Object obj) {
				return obj instanceof Level && ((Level) obj).level == level && ((Level) obj).nodes.equals(nodes);
			}

			public int hashCode() {
				return level;
			}
		}
	}
}
