/*
 * Builds a small tree, shows it in a TreeTable on the event thread and drives it with synthetic
 * presses on the tree column's expand handle. It checks row counts, cell values, selection and
 * editing. The nested Model exposes each Node's user object as column 0 and its mutable size field
 * as column 1. The frame is shown and validated before any press, so row bounds are real. It is
 * disposed in a finally block even when an assertion fails.
 */
package com.obsator.treetable;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

/**
 * A tree of nodes as a table: fruit holds apple and pear; nut stands alone.
 */
public class TreeTableTest
{
    private static class Node extends DefaultMutableTreeNode
    {
        Object size;

        Node(String name, Object size)
        {
            super(name);
            this.size = size;
        }
    }

    // column 0 is the name, column 1 the size, which alone can be edited
    private static class Model extends DefaultTreeModel implements TreeTableModel
    {
        Model(Node root)
        {
            super(root);
        }

        public int getColumnCount()
        {
            return 2;
        }

        public String getColumnName(int column)
        {
            return column == 0 ? "name" : "size";
        }

        public Class getColumnClass(int column)
        {
            return Object.class;
        }

        public Object getValueAt(Object node, int column)
        {
            // Column 0 returns the name given to the Node constructor; every other column index
            // returns size.
            return column == 0 ? ((Node) node).getUserObject() : ((Node) node).size;
        }

        public boolean isCellEditable(Object node, int column)
        {
            return column == 1;
        }

        /**
         * Writes the edited value into the node's size field, which the edit check at the end
         * reads back.
         */
        public void setValueAt(Object value, Object node, int column)
        {
            ((Node) node).size = value;
        }
    }

    private TreeTable table;

    // a press on the handle of the tree column in the row, or dx pixels right of it
    private void press(int row, int dx, int modifiers)
    {
        Rectangle node = table.getTree().getRowBounds(row);
        // The handle lies one right-child indent left of the node's row bounds, so dx 0 presses
        // the handle and toggles the node, while dx 30 lands 30 pixels to its right, past the
        // handle.
        int x = node.x - ((BasicTreeUI) table.getTree().getUI()).getRightChildIndent() + dx;
        // The table's cell rectangle gives y in table coordinates, taken at the middle of the row.
        int y = table.getCellRect(row, 0, true).y + table.getRowHeight() / 2;
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, modifiers, x, y, 1, false));
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, modifiers, x, y, 1, false));
    }

    @Test
    public void expandsShowsValuesAndEdits() throws Exception
    {
        // Swing components are built and used on the event dispatch thread; invokeAndWait blocks
        // until the run finishes and rethrows a failure wrapped in InvocationTargetException,
        // which the test declares.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                Node root = new Node("root", null);
                Node fruit = new Node("fruit", "8");
                Node nut = new Node("nut", "7");
                fruit.add(new Node("apple", "3"));
                fruit.add(new Node("pear", "5"));
                root.add(fruit);
                root.add(nut);
                table = new TreeTable();
                table.setTreeTableModel(new Model(root));
                JFrame frame = new JFrame();
                frame.add(new JScrollPane(table));
                frame.setSize(300, 200);
                frame.setVisible(true);
                frame.validate();
                try
                {
                    // Only fruit and nut appear as rows at first, so the root is not a row.
                    assertEquals(2, table.getRowCount());

                    // Expanding fruit inserts apple and pear, giving rows fruit, apple, pear, nut,
                    // so row 2 is pear with size "5" and row 3 maps back to the nut node.
                    press(0, 0, InputEvent.BUTTON1_MASK);
                    assertEquals(4, table.getRowCount());
                    assertEquals("pear", table.getValueAt(2, 0));
                    assertEquals("5", table.getValueAt(2, 1));
                    assertEquals("nut", table.getTreeTableModelAdapter().nodeForRow(3).toString());

                    // Shift adds to the table's selection, and the tree's stays as it was
                    press(2, 30, InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
                    // The earlier press on row 0 plus the shift press on row 2 selects rows 0
                    // through 2, three in all.
                    assertEquals(3, table.getSelectedRowCount());
                    assertTrue(table.getTree().isSelectionEmpty());

                    // A second press on fruit's handle collapses it, so nut moves back to row 1,
                    // where its size "7" is read.
                    press(0, 0, InputEvent.BUTTON1_MASK);
                    assertEquals(2, table.getRowCount());
                    assertEquals("7", table.getValueAt(1, 1));

                    // The name column is refused because Model.isCellEditable allows only column
                    // 1.
                    assertFalse(table.editCellAt(1, 0));
                    assertTrue(table.editCellAt(1, 1));
                    ((JTextField) table.getEditorComponent()).setText("9");
                    // Stopping the edit commits the text field's "9" through Model.setValueAt into
                    // nut.size.
                    table.getCellEditor().stopCellEditing();
                    assertEquals("9", nut.size);
                }
                finally
                {
                    frame.dispose();
                }
            }
        });
    }
}
