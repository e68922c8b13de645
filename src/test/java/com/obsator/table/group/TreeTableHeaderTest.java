/*
 * Shows a table whose columns come from a TreeTableHeader over a column tree. Pressing a cell's
 * handle, or calling the header's tree and column model, must expand a node into a group of its
 * children and collapse it back. showTable builds the tree and frame on the event thread before
 * each test, and dispose closes the frame after it. shown reads the flat column model, in which an
 * expanded node's children stand in its place.
 */
package com.obsator.table.group;

import static org.junit.Assert.*;

import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.ColumnTreeModel;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drilling down a tree of column headers: A holds B and C, C holds E; D stands alone. The scroll
 * pane ends the header with its filler column, whose header value is null.
 */
public class TreeTableHeaderTest
{
    private ColumnTreeModel columns = new ColumnTreeModel(new String[] {"columns"});
    private JFrame frame;
    private TreeTableHeader header;
    private DefaultMutableTreeNode a;

    /** Adds a node for a new column of the name and model index to the column tree. */
    static DefaultMutableTreeNode add(ColumnTreeModel columns, DefaultMutableTreeNode parent, String name, int modelIndex)
    {
        TableColumn column = new TableColumn(modelIndex, 75);
        column.setHeaderValue(name);
        // The node's row holds a check flag of true, the name, the width 75 and the column itself.
        // LevelColumnFilterHeaderModelTest builds its tree with this same method.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(
            new Vector(Arrays.asList(new Object[] {Boolean.TRUE, name, new Integer(75), column})));
        // Each node is appended after any existing children, so the order of the calls fixes the
        // order of the columns.
        columns.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }

    @Before
    public void showTable() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) columns.getRoot();
                a = add(columns, root, "A", 0);
                add(columns, a, "B", 1);
                add(columns, add(columns, a, "C", 2), "E", 4);
                add(columns, root, "D", 3);
                JTable table = new AdvancedJTable(new DefaultTableModel(3, 5));
                header = new TreeTableHeader(columns);
                table.setAutoCreateColumnsFromModel(false);
                // With auto resize off the columns keep their 75 pixels, which the width checks
                // rely on.
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                table.setColumnModel(header.getColumnModel());
                table.setTableHeader(header);
                frame = new JFrame();
                frame.add(new AdvancedJScrollPane(table));
                frame.setSize(500, 200);
                frame.setVisible(true);
            }
        });
    }

    @After
    public void dispose() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                frame.dispose();
            }
        });
    }

    private String shown()
    {
        String names = "";
        for (int i = 0; i < header.getColumnModel().getColumnCount(); i++)
        {
            // String concatenation turns the filler column's null header value into "null".
            names += header.getColumnModel().getColumn(i).getHeaderValue();
        }
        return names;
    }

    // lays the header out and paints it, as the screen would before a click: the group rows take
    // their heights then
    private void paintHeader()
    {
        // Validating the parent lays the header out before the paint, so the row heights read
        // later are set.
        header.getParent().validate();
        header.paintImmediately(header.getBounds());
    }

    // a press on the handle at the left edge of a header cell, y pixels down
    private void pressHandle(int column, int y)
    {
        Rectangle cell = header.getHeaderRect(column);
        // Aims at the middle of the handle: 2 pixels past the cell's left edge, plus half the
        // width of the look and feel's collapsed tree icon.
        int x = cell.x + 2 + UIManager.getIcon("Tree.collapsedIcon").getIconWidth() / 2;
        // A press followed by a release makes one click.
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
        header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
    }

    @Test
    public void handleExpandsAndCollapsesANodeIntoAGroup() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                assertEquals("ADnull", shown());

                paintHeader();
                // While everything is collapsed the header has one row, and half its height hits
                // that row.
                pressHandle(0, header.getHeight() / 2);
                assertEquals("ABCDnull", shown());
                TableColumn b = header.getColumnModel().getColumn(1);
                // B now sits under A's group cell, and the tree reports A as expanded.
                assertEquals("A", header.getGroupColumn(b).getHeaderValue());
                assertTrue(header.getTree().isExpanded(new TreePath(a.getPath())));

                // the group's cell, on top, now carries the handle
                paintHeader();
                // Once A is expanded the handle sits on the group row, so the press goes to the
                // middle of that row's height.
                pressHandle(0, header.getGroupColumn(b).getHeight() / 2);
                assertEquals("ADnull", shown());
                // Collapsed again, A is a top-level column with no group.
                assertNull(header.getGroupColumn(header.getColumnModel().getColumn(0)));
            }
        });
    }

    @Test
    public void treeExpansionHidingAndExpandAll() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                TreePath path = new TreePath(a.getPath());
                TableColumn columnA = header.getColumnModel().getColumn(0);
                // With hiding on, expanding A in the tree narrows A's own column to 0, and
                // collapsing gives back its 75 pixels.
                header.setHideColumnOnExpansion(true);
                header.getTree().expandPath(path);
                assertEquals(0, columnA.getWidth());
                header.getTree().collapsePath(path);
                assertEquals(75, columnA.getWidth());
                // hideColumn narrows the column the same way, and showAllColumns restores the
                // width.
                header.hideColumn(columnA);
                assertEquals(0, columnA.getWidth());
                header.showAllColumns();
                assertEquals(75, columnA.getWidth());

                DefaultTreeTableColumnModelAdapter adapter = (DefaultTreeTableColumnModelAdapter) header.getColumnModel();
                adapter.expandAll();
                // Expanding everything lists each leaf in tree order, with E grouped under C.
                assertEquals("ABCEDnull", shown());
                assertEquals("C", header.getGroupColumn(header.getColumnModel().getColumn(3)).getHeaderValue());
                adapter.collapseAll();
                assertEquals("ADnull", shown());
            }
        });
    }
}
