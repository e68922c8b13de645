package com.obsator.treetable;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeModel;

/**
 * Enumerates the nodes of a tree model that lie at one depth below a node, in tree order.
 */
public class LevelNodeEnumeration implements Enumeration {

	private Enumeration nodes;

	/**
	 * @param level 0 for the children of <code>root</code>, 1 for their children and so on
	 */
	public LevelNodeEnumeration(TreeModel model, Object root, int level) {
		Vector current = new Vector();
		current.add(root);
		for (int depth = 0; depth <= level; depth++) {
			Vector next = new Vector();
			for (int i = 0; i < current.size(); i++) {
				Object node = current.get(i);
				for (int j = 0; j < model.getChildCount(node); j++) {
					next.add(model.getChild(node, j));
				}
			}
			current = next;
		}
		nodes = current.elements();
	}

	public boolean hasMoreElements() {
		return nodes.hasMoreElements();
	}

	public Object nextElement() {
		return nodes.nextElement();
	}
}
