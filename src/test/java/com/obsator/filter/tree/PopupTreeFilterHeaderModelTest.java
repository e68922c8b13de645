package com.obsator.filter.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.After;
import org.junit.Test;

import com.obsator.filter.FilterTableHeader;
import com.obsator.treetable.FilterTreeTableModel;
import com.obsator.treetable.TreeTable;
import com.obsator.treetable.TreeTableModel;

/**
 * Filtering a tree table by the check-box value trees of its header: fruit holds apple (red),
 * pear (green) and cherry (red); nut holds walnut (brown).
 */
public class PopupTreeFilterHeaderModelTest
{
	private interface Step
	{
		void run() throws Exception;
	}

	/** Column 0 is the name, column 1 the colour. */
	private static class Model extends DefaultTreeModel implements TreeTableModel
	{
		Model(DefaultMutableTreeNode root)
		{
			super(root);
		}

		public int getColumnCount()
		{
			return 2;
		}

		public String getColumnName(int column)
		{
			return column == 0 ? "Name" : "Colour";
		}

		public Class getColumnClass(int column)
		{
			return String.class;
		}

		public Object getValueAt(Object node, int column)
		{
			return ((String[]) ((DefaultMutableTreeNode) node).getUserObject())[column];
		}

		public boolean isCellEditable(Object node, int column)
		{
			return false;
		}

		public void setValueAt(Object value, Object node, int column)
		{
		}
	}

	private JFrame frame;
	private FilterTableHeader header;
	private FilterTreeTableModel nodes;

	/** Runs a step on the event thread, then lets the events it queued run. */
	private static void on(Step step) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			}
			catch (Exception e) {
				failure[0] = e;
			}
		});
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {});
		if (failure[0] != null)
			throw failure[0];
	}

	private static DefaultMutableTreeNode node(DefaultMutableTreeNode parent, String name, String colour)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new String[] { name, colour });
		parent.add(node);
		return node;
	}

	private void showTable() throws Exception
	{
		on(() -> {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode();
			DefaultMutableTreeNode fruit = node(root, "fruit", "mixed");
			node(fruit, "apple", "red");
			node(fruit, "pear", "green");
			node(fruit, "cherry", "red");
			node(node(root, "nut", "brown"), "walnut", "brown");
			nodes = new FilterTreeTableModel(new Model(root));
			TreeTable table = new TreeTable();
			table.setTreeTableModel(nodes);
			header = new FilterTableHeader(table.getColumnModel());
			table.setTableHeader(header);
			PopupTreeFilterHeaderModel model = new PopupTreeFilterHeaderModel();
			model.setModel(nodes);
			model.setTableHeader(header);
			frame = new JFrame();
			frame.add(new JScrollPane(table));
			frame.setSize(400, 300);
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception
	{
		on(() -> frame.dispose());
	}

	/** The names of the nodes shown, each followed by those under it in brackets. */
	private String shown(Object node)
	{
		String names = "";
		for (int i = 0; i < nodes.getChildCount(node); i++) {
			Object child = nodes.getChild(node, i);
			names += nodes.getValueAt(child, 0) + "(" + shown(child) + ")";
		}
		return names;
	}

	/** Presses the filter button at the right edge of a column's header cell. */
	private void pressButton(int column) throws Exception
	{
		on(() -> {
			Rectangle cell = header.getHeaderRect(column);
			header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK,
				cell.x + cell.width - 5, cell.height / 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** The popup showing, or null. */
	public static FilterPopup popup()
	{
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		return path.length == 0 ? null : (FilterPopup) path[0];
	}

	/** The popup's rows: their texts with their check states (1 checked, 0 not, 2 partly). */
	public static String rows()
	{
		JTree tree = popup().getTreeTable().getTree();
		String rows = "";
		for (int i = 0; i < tree.getRowCount(); i++)
			rows += tree.convertValueToText(tree.getPathForRow(i).getLastPathComponent(), false, false, false, i,
				false) + ((com.obsator.component.CheckBoxTree) tree).getCheckBoxState(tree.getPathForRow(i)) + " ";
		return rows;
	}

	/** Clicks the check box of a popup row, as the mouse does. */
	static void clickCheckBox(int row) throws Exception
	{
		on(() -> {
			TreeTable table = popup().getTreeTable();
			Rectangle cell = table.getCellRect(row, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK,
				table.getTree().getRowBounds(row).x + 4, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** Clicks the popup's OK or Cancel button. */
	static void clickButton(String key) throws Exception
	{
		on(() -> {
			for (Component button : ((java.awt.Container) popup().getComponent(1)).getComponents())
				if (((JButton) button).getText().equals(UIManager.getString(key)))
					((JButton) button).doClick();
		});
	}

	@Test
	public void okKeepsTheNodesOfTheCheckedValuesAndCancelLeavesThem() throws Exception
	{
		showTable();
		pressButton(1);
		assertEquals("brown1 brown1 mixed1 green1 red1 ", rows());
		clickCheckBox(4);
		assertEquals("brown1 brown1 mixed2 green1 red0 ", rows());
		clickButton("ColorChooser.okText");
		assertEquals(null, popup());
		assertEquals("fruit(pear())nut(walnut())", shown(nodes.getRoot()));

		// the popup shows the filter; a change cancelled leaves it
		pressButton(1);
		assertEquals("brown1 brown1 mixed2 green1 red0 ", rows());
		clickCheckBox(0);
		clickButton("ColorChooser.cancelText");
		assertEquals("fruit(pear())nut(walnut())", shown(nodes.getRoot()));
	}

	@Test
	public void theButtonOfTheOpenPopupClosesIt() throws Exception
	{
		showTable();
		pressButton(0);
		assertTrue(popup() != null);
		pressButton(0);
		assertEquals(null, popup());
		pressButton(0);
		assertTrue(popup() != null);
	}
}
