/*
 * Drives a LevelColumnFilterHeaderModel on a two-level header through dispatched mouse events, and
 * checks both the popup rows and the filtered column tree. The column tree feeds a
 * FilterTreeTableModel, which is the model the level filter edits and also heads the data table.
 * Choices confirmed in a popup therefore show both in shownColumns and in the data table's
 * columns. Each step goes through on, which waits for the event thread to settle. The popup is
 * read through helpers of PopupTreeFilterHeaderModelTest.
 */
package com.obsator.table.group;

import static org.junit.Assert.assertEquals;

import com.obsator.filter.tree.PopupTreeFilterHeaderModelTest;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.ColumnTreeModel;
import com.obsator.table.GroupTableColumn;
import com.obsator.treetable.FilterTreeTableModel;
import com.obsator.treetable.TreeTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

/**
 * Choosing the columns of a column tree level by level from a header of two levels: A holds B
 * and C, C holds E; D stands alone.
 */
public class LevelColumnFilterHeaderModelTest
{
    private ColumnTreeModel columns = new ColumnTreeModel(new String[] {"columns"});
    /**
     * The filtered view of the columns; shown reads it, and it heads the data table.
     */
    private FilterTreeTableModel shownColumns;
    /**
     * The header that carries the level rows and their filter buttons, placed over an empty table.
     */
    private TreeTableHeader header;
    /**
     * Has five model columns, but its columns come from the top level of the filtered tree.
     */
    private AdvancedJTable data;
    private JFrame frame;

    /**
     * Runs the step on the event thread, then waits three more empty turns. Events the step
     * posted, and some of those they post in turn, have then run before the test reads any state.
     */
    private static void on(Runnable step) throws Exception
    {
        SwingUtilities.invokeAndWait(step);
        for (int i = 0; i < 3; i++)
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                }
            });
        }
    }

    @After
    public void dispose() throws Exception
    {
        on(new Runnable()
        {
            public void run()
            {
                frame.dispose();
            }
        });
    }

    // the header values of the columns shown, each followed by those under it in brackets
    private String shown(Object node)
    {
        // Works recursively: A holding B, with C holding E, gives "A(B()C(E()))", and a leaf ends
        // in "()".
        String names = "";
        for (int i = 0; i < shownColumns.getChildCount(node); i++)
        {
            Object child = shownColumns.getChild(node, i);
            names += ((TableColumn) shownColumns.getValueAt(child, 0)).getHeaderValue() + "(" + shown(child) + ")";
        }
        return names;
    }

    // a press on the filter button at the right edge of a level's row, after a paint lays the rows out
    private void pressButton(final int level) throws Exception
    {
        on(new Runnable()
        {
            public void run()
            {
                // Painting first gives the group rows their heights, which the loop below reads.
                header.paintImmediately(header.getBounds());
                int y = 0;
                GroupTableColumn group = header.getGroupColumnModel().getRootGroupColumn();
                // Walks down first children, adding each row's height. For level 1, y ends at the
                // bottom of the second row, and taking off half that row's height puts the press
                // in its middle.
                for (int i = 0; i <= level; i++)
                {
                    group = (GroupTableColumn) group.getTableColumnAt(0);
                    y += group.getHeight();
                }
                y -= group.getHeight() / 2;
                // The press lands five pixels from the header's right edge, where the button sits.
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK,
                    header.getWidth() - 5, y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    // a click on the check box of a popup row, as the mouse does
    private static void clickCheckBox(final int row) throws Exception
    {
        on(new Runnable()
        {
            public void run()
            {
                TreeTable table = PopupTreeFilterHeaderModelTest.popup().getTreeTable();
                Rectangle cell = table.getCellRect(row, 0, true);
                // The check box sits just past the node's left edge in the tree column, hence 4
                // pixels past the row bounds.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK,
                    table.getTree().getRowBounds(row).x + 4, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    private static void clickButton(final String key) throws Exception
    {
        on(new Runnable()
        {
            public void run()
            {
                // The popup's second component holds its buttons. They are matched by text against
                // the color chooser's OK and Cancel labels from UIManager.
                Component[] buttons = ((Container) PopupTreeFilterHeaderModelTest.popup().getComponent(1)).getComponents();
                for (int i = 0; i < buttons.length; i++)
                {
                    if (((JButton) buttons[i]).getText().equals(UIManager.getString(key)))
                    {
                        ((JButton) buttons[i]).doClick();
                    }
                }
            }
        });
    }

    @Test
    public void eachLevelShowsTheCheckedColumns() throws Exception
    {
        on(new Runnable()
        {
            public void run()
            {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) columns.getRoot();
                DefaultMutableTreeNode a = TreeTableHeaderTest.add(columns, root, "A", 0);
                TreeTableHeaderTest.add(columns, a, "B", 1);
                TreeTableHeaderTest.add(columns, TreeTableHeaderTest.add(columns, a, "C", 2), "E", 4);
                TreeTableHeaderTest.add(columns, root, "D", 3);
                shownColumns = new FilterTreeTableModel(columns);
                data = new AdvancedJTable(new DefaultTableModel(2, 5));
                data.setAutoCreateColumnsFromModel(false);
                TreeTableHeader dataHeader = new TreeTableHeader(shownColumns);
                data.setColumnModel(dataHeader.getColumnModel());
                data.setTableHeader(dataHeader);
                header = new TreeTableHeader();
                AdvancedJTable table = new AdvancedJTable(new DefaultTableModel());
                table.setAutoCreateColumnsFromModel(false);
                table.setColumnModel(header.getColumnModel());
                table.setTableHeader(header);
                LevelColumnFilterHeaderModel levels = new LevelColumnFilterHeaderModel();
                levels.setTableHeader(header);
                levels.setModel(shownColumns);
                levels.setLevelCount(2);
                levels.setLevelValue(0, "Top");
                levels.setLevelValue(1, "Sub");
                frame = new JFrame();
                frame.add(new JScrollPane(table));
                frame.setSize(300, 250);
                frame.setVisible(true);
            }
        });
        // Before any choice, the data table shows the two top-level nodes, A and D.
        assertEquals(2, data.getColumnCount());
        pressButton(0);
        // Row 0 is (All), and rows 1 and 2 are A and D, each followed by its check flag.
        assertEquals("(All)1 A1 D1 ", PopupTreeFilterHeaderModelTest.rows());
        clickCheckBox(2);
        // Unchecking D also clears the (All) flag.
        assertEquals("(All)0 A1 D0 ", PopupTreeFilterHeaderModelTest.rows());
        clickButton("ColorChooser.okText");
        // OK keeps A and everything under it, and D leaves the tree.
        assertEquals("A(B()C(E()))", shown(columns.getRoot()));
        // a data table headed by the filtered columns shows those kept at the top level
        assertEquals(1, data.getColumnCount());
        assertEquals("A", data.getColumnName(0));

        pressButton(1);
        assertEquals("(All)1 B1 C1 ", PopupTreeFilterHeaderModelTest.rows());
        clickCheckBox(1);
        // Cancel drops the unchecking of B, so the tree stays as it was.
        clickButton("ColorChooser.cancelText");
        assertEquals("A(B()C(E()))", shown(columns.getRoot()));

        // the button of the open popup closes it; the next press opens it again
        pressButton(0);
        // When reopened, the top level shows the choice confirmed earlier.
        assertEquals("(All)0 A1 D0 ", PopupTreeFilterHeaderModelTest.rows());
        pressButton(0);
        // popup returns null when no popup is open.
        assertEquals(null, PopupTreeFilterHeaderModelTest.popup());
        pressButton(1);
        clickCheckBox(1);
        clickButton("ColorChooser.okText");
        assertEquals("A(C(E()))", shown(columns.getRoot()));
    }
}
