/*
 * Builds a demo window on the event thread. Twelve orders go into a list model, which is wrapped
 * by a filtering model and then a sorting one. A table shows them, with filter popups in its
 * header and a Sale group over the quantity and price columns.
 */
package com.obsator.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import com.obsator.filter.FilterTableHeader;
import com.obsator.filter.PopupFilterHeaderModel;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.FilterListModel;
import com.obsator.table.GroupTableColumn;
import com.obsator.table.ListTableModel;
import com.obsator.table.SortTableModel;
import com.obsator.table.locked.DefaultLockedTableModel;

/**
 * The library's parts joined in one window: a sortable, filterable table with a grouped header,
 * a column popup and its first column locked.
 */
public class TableExample
{
	private static Object[] order(String customer, String city, String product, int quantity, double price,
			int year, int month, int day)
	{
		// Quantity and price are boxed so those columns hold Integer and Double values; the month
		// is given from 1 and turned into Calendar's 0-based month.
		return new Object[] {customer, city, product, Integer.valueOf(quantity), Double.valueOf(price),
				new GregorianCalendar(year, month - 1, day).getTime()};
	}

	public static void main(String[] args)
	{
		// Swing components are built and shown on the event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Each row's six values line up with the six column names given last.
				ListTableModel orders = new ListTableModel(new ArrayList(Arrays.asList(new Object[][] {
						order("Alice", "Paris", "Lamp", 2, 39.5, 2012, 1, 12),
						order("Bob", "Rome", "Desk", 1, 240.0, 2012, 2, 3),
						order("Carol", "Oslo", "Chair", 4, 65.0, 2012, 2, 17),
						order("Dave", "Paris", "Shelf", 1, 120.0, 2012, 3, 8),
						order("Erin", "Madrid", "Lamp", 3, 39.5, 2012, 3, 21),
						order("Frank", "Rome", "Chair", 6, 65.0, 2012, 4, 2),
						order("Grace", "Oslo", "Desk", 2, 240.0, 2012, 4, 30),
						order("Heidi", "Madrid", "Sofa", 1, 890.0, 2012, 5, 14),
						order("Ivan", "Paris", "Rug", 2, 150.0, 2012, 6, 1),
						order("Judy", "Rome", "Lamp", 5, 39.5, 2012, 6, 19),
						order("Karl", "Oslo", "Sofa", 1, 890.0, 2012, 7, 7),
						order("Liam", "Madrid", "Shelf", 3, 120.0, 2012, 8, 25)})),
						new String[] {"Customer", "City", "Product", "Quantity", "Price", "Date"});

				// Filtering keeps some of the rows, and sorting orders the ones kept.
				SortTableModel sorted = new SortTableModel(new FilterListModel(orders));
				AdvancedJTable table = new AdvancedJTable(sorted);

				TableColumnModel columns = table.getColumnModel();
				FilterTableHeader header = new FilterTableHeader(columns);
				table.setTableHeader(header);
				new PopupFilterHeaderModel().setTableHeader(header);
				// The sorting model is given the header that the filter popup model has just been
				// attached to.
				sorted.setHeader(header);

				GroupTableColumn sale = new GroupTableColumn("Sale");
				// Columns 3 and 4 are Quantity and Price; no column has moved yet, so view order
				// and model order agree.
				sale.addColumn(columns.getColumn(3));
				sale.addColumn(columns.getColumn(4));
				header.addGroupColumn(sale);

				// The table's own TableAssistant puts the column popup on the header's right click.
				AdvancedJScrollPane pane = new AdvancedJScrollPane(table);
				((DefaultLockedTableModel) pane.getLockedModel()).setLockedColumns(0, 1);

				JFrame frame = new JFrame("obsator table example");
				// Closing the window ends the program.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(pane);
				frame.setSize(440, 260);
				// Null centres the frame on the screen.
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
}
