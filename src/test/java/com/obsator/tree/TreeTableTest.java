/*
 * Groups the four rows of a ListTableModel in a TreeTableModel, one ColumnComparator per level.
 * Tests check the view rows a TreeTable shows as groups are expanded by mouse, the list changes,
 * rows are removed and footers are added. show builds the model and frame and must run on the
 * event thread, which onEventThread provides. rows encodes each view row as text, checking along
 * the way that a row is aggregate exactly when it is a header or a footer.
 */
package com.obsator.tree;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;

import org.junit.After;
import org.junit.Test;

import com.obsator.table.ListTableModel;

/**
 * Rows of region, product and quantity grouped by region, then by product.
 */
public class TreeTableTest
{
    // groups by the value in one column
    private static class ColumnComparator extends TreeTableComparator
    {
        private final int column;

        ColumnComparator(TreeTableModel model, int column)
        {
            super(model);
            this.column = column;
        }

        /**
         * Reports grouping only for the one column it compares.
         */
        public boolean isGroupedByColumn(int column)
        {
            return column == this.column;
        }

        public int compare(Object row1, Object row2)
        {
            // Rows are the Object[] entries of the list, and the value in the column must be
            // Comparable, as the strings here are.
            return ((Comparable) ((Object[]) row1)[column]).compareTo(((Object[]) row2)[column]);
        }
    }

    private List rows;
    private ListTableModel list;
    private TreeTableModel model;
    private TreeTable table;
    private JFrame frame;

    private void show(int levels, Footer footer)
    {
        // Rows 0, 2 and 3 are North, and of those, rows 0 and 3 have product A.
        rows = new ArrayList(Arrays.asList(new Object[][] {{"North", "A", 1}, {"South", "A", 2}, {"North", "B", 3}, {"North", "A", 4}}));
        list = new ListTableModel(rows, new String[] {"region", "product", "qty"});
        model = new TreeTableModel(list);
        // Level n groups by column n, so two levels group by region and then by product.
        for (int level = 0; level < levels; level++)
            model.addRowComparator(new ColumnComparator(model, level));
        model.setFooter(footer);
        model.refresh();
        table = new TreeTable(model);
        frame = new JFrame();
        frame.add(new JScrollPane(table));
        frame.setSize(400, 300);
        frame.setVisible(true);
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

    // a press on the handle of the tree column in the row
    private void press(int row)
    {
        Rectangle node = table.getTree().getRowBounds(row);
        // The handle sits one right child indent to the left of the node's bounds.
        int x = node.x - ((BasicTreeUI) table.getTree().getUI()).getRightChildIndent();
        int y = table.getCellRect(row, 0, true).y + table.getRowHeight() / 2;
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false));
    }

    // each row as H (header), F (footer) or D (data) with its level, or its data row, and the cell values
    private String rows()
    {
        StringBuffer text = new StringBuffer();
        for (int row = 0; row < table.getRowCount(); row++)
        {
            assertEquals(model.isHeader(row) || model.isFooter(row), model.isAggregate(row));
            // For example, "H1 North,null,null" is a level-1 header showing only its region, and
            // "D2 North,B,3" is list row 2.
            text.append(model.isHeader(row) ? "H" + model.getLevel(row) : model.isFooter(row) ? "F" : "D" + model.getDataRow(row));
            for (int column = 0; column < table.getColumnCount(); column++)
                text.append(column == 0 ? " " : ",").append(table.getValueAt(row, column));
            text.append("; ");
        }
        return text.toString();
    }

    private static void onEventThread(final Runnable run) throws Exception
    {
        SwingUtilities.invokeAndWait(run);
        // the selection comes back on a later turn
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    @Test
    public void groupsOnTwoLevelsAndExpandsFromTheTreeColumn() throws Exception
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                show(2, null);
                // a group of one row keeps its data row
                assertEquals("H1 North,null,null; D1 South,A,2; ", rows());
                press(0);
                // Expanding North splits it by product. A has rows 0 and 3 and gets a level-2
                // header, while B has only row 2.
                assertEquals("H1 North,null,null; H2 null,A,null; D2 North,B,3; D1 South,A,2; ", rows());
                press(1);
                // Within the A group, list row 3 is shown before list row 0.
                assertEquals("H1 North,null,null; H2 null,A,null; D3 North,A,4; D0 North,A,1; D2 North,B,3; D1 South,A,2; ", rows());
                press(0);
                assertEquals("H1 North,null,null; D1 South,A,2; ", rows());
            }
        });
    }

    @Test
    public void regroupsAfterChangesKeepingExpansionAndSelection() throws Exception
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                show(1, null);
                table.getTree().expandRow(0);
                // Selects view row 2, which shows list row 2.
                table.setRowSelectionInterval(2, 2);
                assertEquals("H1 North,null,null; D3 North,A,4; D2 North,B,3; D0 North,A,1; D1 South,A,2; ", rows());

                ((Object[]) rows.get(3))[0] = "South";
                list.fireTableRowsUpdated(3, 3);
            }
        });
        onEventThread(new Runnable()
        {
            public void run()
            {
                // North keeps rows 2 and 0. South now has two rows and becomes a collapsed header.
                // The selection follows list row 2 to view row 1.
                assertEquals("H1 North,null,null; D2 North,B,3; D0 North,A,1; H1 South,null,null; ", rows());
                assertArrayEquals(new int[] {1}, table.getSelectedRows());

                rows.add(new Object[] {"East", "C", 5});
                model.refresh();
                // East has a single row and sorts before North, so it shows as a plain data row at
                // the top.
                assertEquals("D4 East,C,5; H1 North,null,null; D2 North,B,3; D0 North,A,1; H1 South,null,null; ", rows());

                // a group and one of its own rows
                model.removeRows(new int[] {1, 2});
                assertEquals(3, rows.size());
                assertEquals(4, ((Object[]) rows.get(1))[2]);
            }
        });
    }

    @Test
    public void footersEndEachGroupWithTheAggregatorsValues() throws Exception
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                show(1, new Footer()
                {
                    public int getFooterSize(TreeTableRow parent)
                    {
                        return 1;
                    }
                });
                // The previous default aggregator is kept so that header cells and other footer
                // cells still get their values from it.
                final Aggregator headers = model.getDefaultAggregator();
                // footers sum the quantities of their group
                model.setDefaultAggregator(new Aggregator()
                {
                    public Object prepare(AggregateRow row, int viewRow, int column)
                    {
                        // Only the footer's quantity cell is summed; every other cell goes to the
                        // saved aggregator.
                        if (!row.isFooter() || column != 2)
                            return headers.prepare(row, viewRow, column);
                        // Reads, through the list, the data rows under the row that holds this
                        // footer.
                        int[] dataRows = model.getModelIndexesUnderRow((TreeTableRow) row.getParent(), false);
                        int sum = 0;
                        for (int i = 0; i < dataRows.length; i++)
                            sum += ((Integer) list.getValueAt(dataRows[i], 2)).intValue();
                        return Integer.valueOf(sum);
                    }
                });
                table.getTree().expandRow(0);
                // North's footer sums 4 + 3 + 1 = 8. The last footer has all four rows under it,
                // so it sums 1 + 2 + 3 + 4 = 10.
                assertEquals("H1 North,null,null; D3 North,A,4; D2 North,B,3; D0 North,A,1; F null,null,8; D1 South,A,2; F null,null,10; ", rows());
                // A footer has no data row, so getDataRow gives -1.
                assertEquals(-1, model.getDataRow(4));
            }
        });
    }
}
