/*
 * Shows an AdvancedJTable with columns A, B and C, 100 wide each, under the AdvancedTableHeader a
 * test passes in. The tests check header tool tips, column drags the header refuses, and the order
 * in which renderer wrappers run. mouse() dispatches a synthetic event at y 5 on the header, and
 * drag() builds a whole drag from such events. Wrapper calls are logged into `calls`.
 */
package com.obsator.table;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.junit.After;
import org.junit.Test;

import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.renderers.TableCellRendererWrapperFactory;

/**
 * Three columns 100 wide, A B C, under an AdvancedTableHeader.
 */
public class AdvancedTableHeaderTest
{
	private JFrame frame;
	private AdvancedJTable table;
	private AdvancedTableHeader header;
	/**
	 * Each wrapper appends its priority when it renders, so the string shows the call order.
	 */
	private String calls = "";

	private void show(final AdvancedTableHeader advancedHeader) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			table = new AdvancedJTable(new DefaultTableModel(new Object[][] {{"1", "2", "3"}}, new Object[] {"A", "B", "C"}));
			header = advancedHeader;
			// The header arrives without columns and gets the table's column model before it is
			// installed.
			header.setColumnModel(table.getColumnModel());
			table.setTableHeader(header);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			for (int i = 0; i < 3; i++)
				table.getColumnModel().getColumn(i).setPreferredWidth(100);
			frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.setSize(400, 200);
			frame.setVisible(true);
		});
	}

	@After
	public void dispose() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private MouseEvent mouse(int id, int x, int modifiers, int button)
	{
		// y 5 lies inside the header row.
		MouseEvent e = new MouseEvent(header, id, 0, modifiers, x, 5, 1, false, button);
		header.dispatchEvent(e);
		return e;
	}

	private String drag(int from, int to)
	{
		mouse(MouseEvent.MOUSE_MOVED, from, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		// Moves in 5-pixel steps and stops when x equals `to`, so `to - from` must be a multiple
		// of 5. Each drag here covers 110.
		for (int x = from; x != to; x += to > from ? 5 : -5)
			mouse(MouseEvent.MOUSE_DRAGGED, x, InputEvent.BUTTON1_DOWN_MASK, 0);
		mouse(MouseEvent.MOUSE_RELEASED, to, 0, MouseEvent.BUTTON1);
		return names();
	}

	private String names()
	{
		String names = "";
		for (int i = 0; i < table.getColumnCount(); i++)
			names += table.getColumnName(i);
		return names;
	}

	private TableCellRendererWrapperFactory factory(final int priority)
	{
		// Each wrapper logs its priority before delegating to the renderer it wraps, so the first
		// logged is the outermost.
		return () -> new TableCellRendererWrapper()
		{
			private TableCellRenderer renderer;

			public TableCellRenderer getRenderer()
			{
				return renderer;
			}

			public void setRenderer(TableCellRenderer renderer)
			{
				this.renderer = renderer;
			}

			public int getPriority()
			{
				return priority;
			}

			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column)
			{
				calls += priority + " ";
				return renderer.getTableCellRendererComponent(t, value, selected, focus, row, column);
			}
		};
	}

	@Test
	public void toolTipOfTheRendererComponentUnderTheMouse() throws Exception
	{
		show(new AdvancedTableHeader());
		SwingUtilities.invokeAndWait(() -> {
			// Only column C, spanning 200 to 300, gets this renderer, so x 250 is over it.
			table.getColumnModel().getColumn(2).setHeaderRenderer((t, value, selected, focus, row, column) -> {
				JLabel label = new JLabel("C");
				label.setToolTipText("about C");
				return label;
			});
			assertEquals("about C", header.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, 250, 0, 0)));
			// Column A keeps its default renderer, which gives no tip, so the header's own tip
			// shows.
			header.setToolTipText("header");
			assertEquals("header", header.getToolTipText(mouse(MouseEvent.MOUSE_MOVED, 50, 0, 0)));
			// one label for every column; painting the header leaves it on the last column
			JLabel shared = new JLabel();
			for (int i = 0; i < 3; i++)
				table.getColumnModel().getColumn(i).setHeaderRenderer((t, value, selected, focus, row, column) -> {
					shared.setToolTipText("about " + value);
					return shared;
				});
			MouseEvent overA = mouse(MouseEvent.MOUSE_MOVED, 50, 0, 0);
			header.paint(new BufferedImage(300, 30, BufferedImage.TYPE_INT_RGB).getGraphics());
			// Painting left "about C" on the shared label, yet the tip reads "about A". So the tip
			// comes from rendering the column under the mouse again, not from the label's last
			// state.
			assertEquals("about A", header.getToolTipText(overA));
		});
	}

	@Test
	public void movesThatTheHeaderRefusesDoNotHappen() throws Exception
	{
		show(new AdvancedTableHeader()
		{
			protected boolean canMove(int oldIndex, int newIndex)
			{
				// Any move into index 2 is refused.
				return newIndex != 2 && super.canMove(oldIndex, newIndex);
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			// Dragging A from 50 to 160 puts it at index 1, giving BAC. A drag from 150 toward 260
			// would move it into index 2 and is refused.
			assertEquals("BAC", drag(50, 160));
			assertEquals("BAC", drag(150, 260));
			// With the first column fixed, moving A into index 0 and moving B out of index 0 are
			// both refused.
			table.setFirstColumnFixed(true);
			assertEquals("BAC", drag(150, 40));
			assertEquals("BAC", drag(50, 160));
			// a move from code is not refused
			table.getColumnModel().moveColumn(0, 2);
			assertEquals("ACB", names());
		});
	}

	@Test
	public void wrappersRunFromLowToHighPriority() throws Exception
	{
		show(new AdvancedTableHeader());
		SwingUtilities.invokeAndWait(() -> {
			// Added as 10, -3, 5 but logged as -3 5 10. The text still comes from the innermost
			// renderer.
			header.addWrapperFactory(factory(10));
			header.addWrapperFactory(factory(-3));
			header.addWrapperFactory(factory(5));
			Component c = table.getColumnModel().getColumn(0).getHeaderRenderer().getTableCellRendererComponent(table, "A", false, false, -1, 0);
			assertEquals("-3 5 10 ", calls);
			assertEquals("A", ((JLabel) c).getText());
		});
	}
}
