package com.obsator.table.cache;

import com.obsator.tree.TreeTableRow;
import com.obsator.treetable.db.AbstractDatabaseTreeTableModel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.tree.TreeNode;

/**
 * A TreeTableCache of the values of data rows, each an Object array. A
 * missing row is loaded with a block of the siblings after it.
 */
public class DefaultTreeTableCache implements TreeTableCache {

	protected AbstractDatabaseTreeTableModel model;

	// the rows loaded at once
	protected int blockSize = 100;

	// row node to value; nodes dropped from the tree drop out
	protected Map values = new WeakHashMap();

	public DefaultTreeTableCache(AbstractDatabaseTreeTableModel model) {
		this.model = model;
	}

	public void setCacheTreeTableModel(AbstractDatabaseTreeTableModel model) {
		this.model = model;
	}

	public Object get(Object row) {
		if (!values.containsKey(row)) {
			TreeNode parent = ((TreeTableRow) row).getParent();
			int from = ((TreeTableRow) row).getModelIndex();
			List list = fetch(parent, from,
					Math.min(from + blockSize, parent.getChildCount()));
			for (int i = 0; i < list.size(); i++) {
				values.put(parent.getChildAt(from + i), list.get(i));
			}
		}
		return values.get(row);
	}

	/**
	 * @return the values of the children of parent from fromRow up to toRow
	 */
	protected List fetch(Object parent, int fromRow, int toRow) {
		return model.fetchChildren(parent, fromRow, toRow);
	}
}
