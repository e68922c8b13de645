/*
 * Shows a tree whose rows each draw a tristate check box beside the usual label, with the checks
 * held in a CheckBoxTreeSelectionModel separate from the tree's row selection. A mouse listener
 * toggles a row's check when a press lands on its box, and the inner CheckBoxCellRenderer asks the
 * check model for each row's state while painting. The partial-selection flag is stored here so
 * that a check model installed later receives it too.
 */
package com.obsator.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.obsator.table.WrapperCellRendererPane;

/**
 * A JTree whose rows carry tristate check boxes. The checks are kept apart from the tree's own
 * selection, in a {@link CheckBoxTreeSelectionModel}; a click on a row's check box checks or
 * unchecks the row.
 */
public class CheckBoxTree extends JTree {
    private CheckBoxTreeSelectionModel checkBoxSelectionModel;
    /**
     * Kept so that a model given later through setCheckBoxSelectionModel gets the same setting.
     */
    private boolean partialSelection;
    private DefaultTreeCellRenderer realRenderer;
    private CheckBoxCellRenderer checkBoxRenderer;

    public CheckBoxTree() {
        super();
        // Built on the model that JTree's constructor installed; setModel keeps it in step after
        // that.
        checkBoxSelectionModel = new CheckBoxTreeSelectionModel(getModel());
        realRenderer = new DefaultTreeCellRenderer();
        checkBoxRenderer = new CheckBoxCellRenderer();
        setCellRenderer(checkBoxRenderer);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                Rectangle bounds = getPathBounds(path);
                // Only a press within the box's width from the row's left edge toggles: with the
                // row at x 40 and a 16-pixel box, x from 40 to 55 counts. A checked path (model
                // state 0) is unchecked, and an unchecked or partial one is checked.
                if (e.getX() < bounds.x + checkBoxRenderer.checkBox.getPreferredSize().width) {
                    if (checkBoxSelectionModel.getPathSelectionState(path) == 0) {
                        checkBoxSelectionModel.removeSelectionPath(path);
                    } else {
                        checkBoxSelectionModel.addSelectionPath(path);
                    }
                    // Nothing in the tree listens to the check model, so the rows are repainted
                    // here.
                    repaint();
                }
            }
        });
    }

    public CheckBoxTreeSelectionModel getCheckBoxSelectionModel() {
        return checkBoxSelectionModel;
    }

    /**
     * The model takes the tree's partial selection setting.
     */
    public void setCheckBoxSelectionModel(CheckBoxTreeSelectionModel checkBoxSelectionModel) {
        this.checkBoxSelectionModel = checkBoxSelectionModel;
        checkBoxSelectionModel.setPartialSelection(partialSelection);
        repaint();
    }

    public void setPartialSelection(boolean partialSelection) {
        this.partialSelection = partialSelection;
        checkBoxSelectionModel.setPartialSelection(partialSelection);
    }

    /**
     * @return the state of the path's check box, in TristateCheckBox's codes: 0 unchecked, 1
     *         checked, 2 partial
     */
    public int getCheckBoxState(TreePath path) {
        int state = checkBoxSelectionModel.getPathSelectionState(path);
        // The model uses 0 for checked and 1 for unchecked, the reverse of the check box, so those
        // two are swapped and 2 passes through unchanged.
        return state == 0 ? 1 : state == 1 ? 0 : state;
    }

    /**
     * The renderer that draws a row beside its check box.
     */
    public DefaultTreeCellRenderer getRealRenderer() {
        return realRenderer;
    }

    /**
     * The checks of the old model are cleared; JTree's constructor calls this before the check
     * model exists.
     */
    public void setModel(TreeModel model) {
        super.setModel(model);
        if (checkBoxSelectionModel != null) {
            checkBoxSelectionModel.setModel(model);
        }
    }

    private class CheckBoxCellRenderer extends WrapperCellRendererPane implements TreeCellRenderer {
        TristateCheckBox checkBox = new TristateCheckBox();
        Component comp;

        CheckBoxCellRenderer() {
            checkBox.setOpaque(false);
            checkBox.setMargin(new Insets(0, 0, 0, 0));
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // One pane serves every row, so the previous row's components are removed before this
            // row's are added.
            removeAll();
            comp = realRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            add(checkBox);
            add(comp);
            TreePath path = getPathForRow(row);
            checkBox.setState(path == null ? 0 : getCheckBoxState(path));
            return this;
        }

        public Dimension getPreferredSize() {
            Dimension box = checkBox.getPreferredSize();
            Dimension d = comp.getPreferredSize();
            // Box and label sit side by side: a 16 by 16 box beside a 60 by 18 label asks for 76
            // by 18.
            return new Dimension(box.width + d.width, Math.max(box.height, d.height));
        }

        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, y, width, height);
            int boxWidth = checkBox.getPreferredSize().width;
            checkBox.setBounds(0, 0, boxWidth, height);
            // The label gets whatever width the box leaves.
            comp.setBounds(boxWidth, 0, width - boxWidth, height);
        }
    }
}
