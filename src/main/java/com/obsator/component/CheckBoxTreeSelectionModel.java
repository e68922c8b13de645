package com.obsator.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Holds the checked paths of a {@link CheckBoxTree}. Without partial selection every path is
 * checked on its own. With partial selection a checked path stands for its whole subtree: checking
 * it drops the checks below it, a parent whose children are all checked is checked instead of
 * them, and unchecking a path below a checked one checks that one's other children instead.
 */
public class CheckBoxTreeSelectionModel extends DefaultTreeSelectionModel {
    private TreeModel model;
    private boolean partialSelection;

    public CheckBoxTreeSelectionModel(TreeModel model) {
        this.model = model;
        setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
    }

    public TreeModel getModel() {
        return model;
    }

    /**
     * The checks belong to the nodes of the old model, so they are cleared.
     */
    public void setModel(TreeModel model) {
        this.model = model;
        clearSelection();
    }

    public void setPartialSelection(boolean partialSelection) {
        this.partialSelection = partialSelection;
    }

    /**
     * @return 0 when the path is checked (with partial selection, also through a checked
     *         ancestor), 2 when only some paths below it are checked (partial selection only), 1
     *         otherwise
     */
    public int getPathSelectionState(TreePath path) {
        if (isPathSelected(path)) {
            return 0;
        }
        if (partialSelection) {
            for (TreePath p = path.getParentPath(); p != null; p = p.getParentPath()) {
                if (isPathSelected(p)) {
                    return 0;
                }
            }
            TreePath[] paths = getSelectionPaths();
            for (int i = 0; paths != null && i < paths.length; i++) {
                if (path.isDescendant(paths[i])) {
                    return 2;
                }
            }
        }
        return 1;
    }

    public void addSelectionPaths(TreePath[] paths) {
        if (!partialSelection || paths == null) {
            super.addSelectionPaths(paths);
            return;
        }
        for (int i = 0; i < paths.length; i++) {
            TreePath path = paths[i];
            if (getPathSelectionState(path) == 0) {
                continue;
            }
            removeDescendants(path);
            // climb while the path's siblings are all checked
            for (TreePath parent = path.getParentPath(); parent != null; parent = parent.getParentPath()) {
                TreePath[] others = getOtherChildren(parent, path);
                int j = 0;
                while (j < others.length && isPathSelected(others[j])) {
                    j++;
                }
                if (j < others.length) {
                    break;
                }
                super.removeSelectionPaths(others);
                path = parent;
            }
            super.addSelectionPaths(new TreePath[] {path});
        }
    }

    public void removeSelectionPaths(TreePath[] paths) {
        if (!partialSelection || paths == null) {
            super.removeSelectionPaths(paths);
            return;
        }
        for (int i = 0; i < paths.length; i++) {
            uncheck(paths[i]);
        }
    }

    private void uncheck(TreePath path) {
        TreePath parent = path.getParentPath();
        if (parent != null && getPathSelectionState(parent) == 0) {
            uncheck(parent);
            super.addSelectionPaths(getOtherChildren(parent, path));
        } else {
            removeDescendants(path);
        }
    }

    /**
     * Unchecks the path and every checked path below it.
     */
    private void removeDescendants(TreePath path) {
        TreePath[] paths = getSelectionPaths();
        List below = new ArrayList();
        for (int i = 0; paths != null && i < paths.length; i++) {
            if (path.isDescendant(paths[i])) {
                below.add(paths[i]);
            }
        }
        super.removeSelectionPaths((TreePath[]) below.toArray(new TreePath[below.size()]));
    }

    /**
     * The paths of the parent's children other than child.
     */
    private TreePath[] getOtherChildren(TreePath parent, TreePath child) {
        Object node = parent.getLastPathComponent();
        List others = new ArrayList();
        for (int i = 0; i < model.getChildCount(node); i++) {
            TreePath path = parent.pathByAddingChild(model.getChild(node, i));
            if (!path.equals(child)) {
                others.add(path);
            }
        }
        return (TreePath[]) others.toArray(new TreePath[others.size()]);
    }
}
