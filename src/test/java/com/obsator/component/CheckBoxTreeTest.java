package com.obsator.component;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class CheckBoxTreeTest {
    /**
     * root: group (a, b), c. With partial selection a checked node stands for its subtree, and the
     * selection model's codes (0 checked, 1 unchecked) come out of the tree as the box's (1, 0).
     */
    @Test
    public void partialSelectionAndClicks() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode group = new DefaultMutableTreeNode("group");
        DefaultMutableTreeNode a = new DefaultMutableTreeNode("a");
        group.add(a);
        group.add(new DefaultMutableTreeNode("b"));
        DefaultMutableTreeNode c = new DefaultMutableTreeNode("c");
        root.add(group);
        root.add(c);
        CheckBoxTree tree = new CheckBoxTree();
        tree.setModel(new DefaultTreeModel(root));
        tree.setPartialSelection(true);
        CheckBoxTreeSelectionModel model = tree.getCheckBoxSelectionModel();
        TreePath rootPath = new TreePath(root);
        TreePath groupPath = rootPath.pathByAddingChild(group);
        TreePath aPath = groupPath.pathByAddingChild(a);
        TreePath cPath = rootPath.pathByAddingChild(c);

        model.addSelectionPath(rootPath);
        assertEquals(0, model.getPathSelectionState(aPath));
        assertEquals(1, tree.getCheckBoxState(aPath));

        model.removeSelectionPath(aPath);
        assertEquals(2, model.getPathSelectionState(rootPath));
        assertEquals(2, tree.getCheckBoxState(groupPath));
        assertEquals(0, tree.getCheckBoxState(aPath));
        assertEquals(0, model.getPathSelectionState(cPath));

        model.addSelectionPath(aPath);
        assertArrayEquals(new TreePath[] {rootPath}, model.getSelectionPaths());

        model.removeSelectionPath(rootPath);
        assertEquals(1, model.getPathSelectionState(cPath));
        assertEquals(1, model.getPathSelectionState(rootPath));

        tree.setSize(tree.getPreferredSize());
        Rectangle row = tree.getPathBounds(cPath);
        MouseEvent press = new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, row.x + 3, row.y + 3, 1, false, MouseEvent.BUTTON1);
        tree.dispatchEvent(press);
        assertEquals(1, tree.getCheckBoxState(cPath));
        assertEquals(2, tree.getCheckBoxState(rootPath));
        tree.dispatchEvent(press);
        assertEquals(0, tree.getCheckBoxState(cPath));
    }
}
