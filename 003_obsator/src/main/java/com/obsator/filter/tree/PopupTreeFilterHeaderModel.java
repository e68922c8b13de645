package com.obsator.filter.tree;

import com.obsator.core.startup.AppInitializer;
import com.obsator.component.CheckBoxTree;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.event.ReorderEvent;
import com.obsator.filter.FilterTableHeader;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.GroupTableColumn;
import com.obsator.table.TableReorder;
import com.obsator.treetable.TreeTableModelAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Popup header filter for tree tables.
 */
public class PopupTreeFilterHeaderModel extends TreeFilterHeaderModel {

	/** Table popup. */
	private FilterPopup popup;

	/** Listens for ok/cancel user actions. */
	private ActionListener okCancelListener;

	/** Has user selected ok/cancel? */
	private boolean accepted = false;

	/** Column whose popup was last closed; a click on it closes rather than reopens the popup. */
	private int lastCanceledColumn = -1;

	/** Object responsible for rendering filter for column component. */
	protected transient FilterTreeRenderer filterRenderer;

	/** Puts switch arrow on left side of button. */
	public static final int ARROW_LEFT = 0;

	/** Puts switch arrow on right side of button. */
	public static final int ARROW_RIGHT = 1;

	/** Determines the mode of the arrow switch of the button. */
	protected int arrowMode;

	/** Color used when column is <b>not</b> filtered. */
	protected Color unfilteredColor;

	/** Color used when column <b>is</b> filtered. */
	protected Color filteredColor;

	/** The combo box button that subsequently opens the popup window. */
	protected JComboBox box;

	/** The default header cursor. */
	protected Cursor defaultHeaderCursor;

	/** Current header cursor. */
	private Cursor headerCursor;

	/**
	 * Creates an instance of {@code PopupTreeFilterHeaderModel}.
	 */
	public PopupTreeFilterHeaderModel() {
		AppInitializer.initialize();

		box = new JComboBox();
		box.setMaximumRowCount(8);
		setArrowMode(ARROW_RIGHT);
		setFilteredColor(Color.blue);
		setUnfilteredColor(null);
		popup = new FilterPopup(box);
		CheckBoxTree cbt = (CheckBoxTree) popup.getTreeTable().getTree();
		TreeTableModelAdapter ttma = new TreeTableModelAdapter() {
			// No column of the popup tree table is treated as an aggregate.
			public boolean isAggregate(int column) {
				return false;
			}
		};
		ttma.setTree(cbt);
		popup.getTreeTable().setModel(ttma);
		// Reorder callbacks in the popup tree table do nothing.
		popup.getTreeTable().setTableReorder(new TableReorder() {
			public void rowsReordered(ReorderEvent e) {
			}
			public void reselectTableRows(int[] oldRows, int[] newRows) {
			}
			public void reselectTableRows() {
			}
		});
		// Swing's popup handling does not cancel an open popup on a press inside a component that
		// carries the "doNotCancelPopup" client property. Copying the combo box's value onto the
		// tree keeps clicks on tree nodes from closing the filter popup.
		cbt.putClientProperty("doNotCancelPopup", box.getClientProperty("doNotCancelPopup"));

		// Ok/cancel actions.
		okCancelListener = new OkCancelListener();

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 4, 4));
		buttonPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
		String okString = UIManager.getString("ColorChooser.okText"); //buttonText
		String cancelString = UIManager.getString("ColorChooser.cancelText"); //buttonText

		JButton button;

		button = new JButton(okString);
		buttonPanel.add(button);
		button.addActionListener(okCancelListener);

		button = new JButton(cancelString);
		button.addActionListener(okCancelListener);
		buttonPanel.add(button);

		buttonPanel.setAlignmentX(0.0f);
		popup.add(buttonPanel);
		popup.getContentComponent().setAlignmentX(0.0f);
		CompoundBorder bb = new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new EmptyBorder(5, 5, 5, 5));
		popup.setBorder(bb);

		popup.addPopupMenuListener(new PopupVisibilityListener());
		// Runs inside the constructor, so an overriding createDefaultFilterRenderer runs before
		// subclass fields are initialised.
		setFilterRenderer(createDefaultFilterRenderer());
	}

	/**
	 * OK/Cancel listener.
	 */
	private class OkCancelListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			action(e);
		}
	}

	/**
	 * OK/Cancel.
	 * 
	 * @param e ok or cancel user action.
	 */
	private void action(ActionEvent e) {
		String cmd = e.getActionCommand();
		String okCmd = UIManager.getString("ColorChooser.okText"); //buttonText
		String cancelCmd = UIManager.getString("ColorChooser.cancelText"); //buttonText
		// JButton uses its label as the action command, so labels and commands must come from the
		// same UIManager keys. If the look-and-feel changes those strings while a popup is open,
		// neither branch matches and the popup stays open.
		if (cmd.equals(okCmd)) {
			accepted = true;
			popup.hide();
		} else if (cmd.equals(cancelCmd)) {
			accepted = false;
			popup.hide();
		}
	}

	/**
	 * Commits or cancels the filters when the popup is hidden.
	 */
	private class PopupVisibilityListener implements PopupMenuListener {
		public void popupMenuCanceled(PopupMenuEvent e) {
			lastCanceledColumn = columnShowing;
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			try {
				if (accepted) {
					accepted = false;
					// The flag is cleared before committing, so a later hide without OK cannot
					// commit again.
					mapper.commitFilters(filterTreeTableModel, getFilter(columnShowing), columnShowing);
				} else {
					mapper.filterCancelled();
				}
			} finally {
				// Runs even if the mapper throws, so the header never stays marked as showing a
				// popup.
				setColumnShowing(-1);
				// The cancelled column is forgotten once the press that cancelled the popup has
				// reached the header.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						lastCanceledColumn = -1;
					}
				});
				filterHeader.repaint();
				accepted = false;
			}
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			// A stale OK from an earlier showing cannot commit the filters of this one.
			accepted = false;
		}
	}

	/**
	 * Creates the default filter renderer.
	 * 
	 * @return a {@code FilterTreeRenderer} instance.
	 */
	protected FilterTreeRenderer createDefaultFilterRenderer() {
		return new DefaultFilterTreeRenderer();
	}

	/**
	 * Creates the default filter mapper.
	 * 
	 * @return a {@code ColumnFilterMapper implementation}.
	 */
	protected ColumnFilterMapper createFilterMapper() {
		return new DefaultColumnFilterMapper();
	}

	/**
	 * Creates a cell renderer that adds a combo box button.
	 * 
	 * @return a customized table cell renderer.
	 */
	protected TableCellRendererWrapper createFilterWrapper() {
		return new FilterCellRenderer();
	}

	/**
	 * Gets the mode of the combo switch arrow.
	 * 
	 * @return the arrow mode.
	 */
	public int getArrowMode() {
		return arrowMode;
	}

	/**
	 * Gets the combo box button.
	 * 
	 * @return a combo box button for the filter.
	 */
	public JComboBox getComboBox() {
		return box;
	}

	/**
	 * Gets the default header cursor.
	 * 
	 * @return returns cursor used by default.
	 */
	public Cursor getDefaultHeaderCursor() {
		return defaultHeaderCursor;
	}

	/**
	 * Color for combo box button when column is filtered.
	 * 
	 * @return color when column is filtered.
	 */
	public Color getFilteredColor() {
		return filteredColor;
	}

	/**
	 * Color for combo box button when column is <b>not</b> filtered.
	 * 
	 * @return color when column is <b>not</b> filtered.
	 */
	public Color getUnfilteredColor() {
		return unfilteredColor;
	}

	/**
	 * Hook to change combo box.
	 * 
	 * @param col column that will be filtered.
	 */
	protected void popupWillShow(int col) {
		// does nothing
	}

	/**
	 * Removes the filter header from the table.
	 */
	public void removeFromTable() {
		if (filterHeader != null)
			filterHeader.remove(box);
		super.removeFromTable();
	}

	/**
	 * Column model in the header of the table that has the cell changed.
	 * 
	 * @param c column that the cell renderer will be added.
	 */
	protected void removeRenderer(TableColumn c) {
	}

	/**
	 * Checks whether the given cursor is the default header cursor.
	 * 
	 * @return true if the cursor is the default header cursor.
	 */
	private boolean isDefaultHeaderCursor(Cursor c) {
		// Compares by identity. With no default set, the platform default cursor is the one
		// expected.
		return c == (defaultHeaderCursor == null ? Cursor.getDefaultCursor() : defaultHeaderCursor);
	}

	/**
	 * Sets to the mode of the arrow.
	 * 
	 * @param arrowMode arrow mode.
	 */
	public void setArrowMode(int arrowMode) {
		this.arrowMode = arrowMode;
	}

	/**
	 * Sets the default header cursor.
	 * 
	 * @param defaultHeaderCursor default header cursor.
	 */
	public void setDefaultHeaderCursor(Cursor defaultHeaderCursor) {
		this.defaultHeaderCursor = defaultHeaderCursor;
	}

	/**
	 * Set the color of combo box button when column is filtered.
	 * 
	 * @param filteredColor color of combo box button when column is filtered.
	 */
	public void setFilteredColor(Color filteredColor) {
		this.filteredColor = filteredColor;
	}

	/**
	 * Column model in the header of the table that adds a cell renderer.
	 * 
	 * @param col column that will be changed.
	 */
	protected void setRenderer(TableColumn col) {
	}

	/**
	 * Associate a {@code FilterTableHeader} with this filter.
	 * 
	 * @param th the {@code com.obsator.filter.FilterTableHeader} implementation.
	 */
	public void setTableHeader(FilterTableHeader th) {
		// Same header: only the superclass is updated, the box is not moved and the cursor is not
		// read again.
		if (filterHeader == th) {
			super.setTableHeader(th);
			return;
		}
		if (filterHeader != null)
			filterHeader.remove(box);
		if (th != null)
			th.add(box);
		super.setTableHeader(th);
		if (th != null) {
			// The header's cursor at attach time becomes the default cursor.
			headerCursor = th.getCursor();
			setDefaultHeaderCursor(headerCursor);
		}
	}

	/**
	 * Sets the color of combo box button when <b>not</b> filtered.
	 * 
	 * @param unfilteredColor color of non-filtered column.
	 */
	public void setUnfilteredColor(Color unfilteredColor) {
		this.unfilteredColor = unfilteredColor;
	}

	/**
	 * Determines whether or not rollover when waiting for filter command.
	 * 
	 * @param e the mouse event to be investigated.
	 * @return true to fire event; otherwise false.
	 */
	public boolean shouldProcessEvent(MouseEvent e) {
		// 503 is MouseEvent.MOUSE_MOVED. The cursor is read on a later event-queue pass, after the
		// header has handled the move and may have changed its cursor.
		if (e.getID() == 503) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					headerCursor = filterHeader.getCursor();
				}
			});
		}
		// Events that hit a filter control are handled here and reported as not to be processed
		// further.
		final boolean rv = filterRenderer.checkForFilter(e, this);
		if (rv) {
			Point point = e.getPoint();
			int viewcol = filterHeader.columnAtPoint(point);
			Rectangle rr = filterHeader.getHeaderRect(viewcol);
			TableColumn tc = filterHeader.groupColumnAtPoint(point);
			int modelcol = tc.getModelIndex();
			// A click on the column whose popup is open closes it, so the header acts as a toggle.
			if (columnShowing == modelcol) {
				filterHeader.repaint();
				popup.hide();
			} else {
				if (columnShowing != -1)
					mapper.filterCancelled();

				// a click on the column whose popup was just closed only resets the state
				if (lastCanceledColumn == modelcol) {
					lastCanceledColumn = -1;
					setColumnShowing(-1);
					return false;
				}
				Point altpoint = new Point();
				int adjustx = rr.x;
				Component parent = filterHeader.getParent();
				if (parent != null) {
					parent = parent.getParent();
					if (parent != null && parent instanceof AdvancedJScrollPane) {
						AdvancedJScrollPane tsp = (AdvancedJScrollPane) parent;
						// Shifts x by the difference convertBackX gives for the click point, so
						// the box follows the cell when the scroll pane remaps header coordinates.
						int alteredx = tsp.convertBackX(point.x);
						adjustx += (alteredx - point.x);
					}
				}
				altpoint.setLocation(adjustx, rr.y + filterHeader.getHeight());
				box.setLocation(altpoint);
				// A zero height keeps the combo box invisible in the header, so only the popup it
				// anchors is seen, starting just below the header cell.
				box.setSize(rr.width, 0);
				Class columnClass = filterHeader.getTable().getColumnClass(viewcol);
				TableCellRenderer originalRenderer = filterHeader.getTable().getDefaultRenderer(columnClass);
				// The popup tree uses the table's own renderer for this column class, so filter
				// values look like the table cells.
				popup.getTreeTable().setDefaultRenderer(columnClass, originalRenderer);
				dynamicFilterTreeTableModel.clearFilters();
				if (filterMode == 1) {
					mapper.applyFilters(dynamicFilterTreeTableModel, new int[] { modelcol });
				}
				mapper.filterVisible(modelcol, (CheckBoxTree) popup.getTreeTable().getTree(), dynamicFilterTreeTableModel, popup.getTreeTable());
				box.setSize(box.getWidth(), 0);
				// The box always ends 200 wide and 0 high, whatever the column width was.
				box.setSize(200, 0);
				// Re-adding puts the box last in the header's child list.
				filterHeader.remove(box);
				filterHeader.add(box);
				setColumnShowing(modelcol);
				filterHeader.repaint();

				// Hook gets the view index, while the mapper calls above get the model index.
				popupWillShow(viewcol);
				popup.show();
			}
		}
		return !rv;
	}

	/**
	 * Updates the look-and-feel of the combo box and the popup.
	 */
	public void updateUI() {
		SwingUtilities.updateComponentTreeUI(box);
		getFilterRenderer().updateUI();
		if (popup != null) {
			popup.updateUI();
			SwingUtilities.updateComponentTreeUI(popup);
			// Opacity is set after the UI update, which may reset it.
			popup.setOpaque(true);
		}
		ListCellRenderer r = box.getRenderer();
		if (r instanceof JComponent)
			((JComponent) r).updateUI();
	}

	/**
	 * Returns the current {@code FilterTreeRenderer} instance.
	 * 
	 * @return current {@code FilterTreeRenderer} instance.
	 */
	public FilterTreeRenderer getFilterRenderer() {
		return filterRenderer;
	}

	/**
	 * Sets the filter renderer.
	 * 
	 * @param filterRenderer filter renderer.
	 */
	public void setFilterRenderer(FilterTreeRenderer filterRenderer) {
		this.filterRenderer = filterRenderer;
	}

	/**
	 * Determines whether the filter control is rendered for the given column.
	 * 
	 * @param aTable the table to be rendered.
	 * @param treeLevel the tree level.
	 * @param row the column to be rendered.
	 * @return true to render the filter; otherwise false.
	 */
	public boolean shouldShowFilter(final JTable aTable, final int treeLevel, final int row) {
		// Despite its name, row is a view column index. It is mapped to the model index only when
		// a table is given.
		int realrow = row;
		if (aTable != null)
			realrow = aTable.convertColumnIndexToModel(row);
		if (!hasFilterControl(realrow))
			return false;
		// A level of -1 skips the group check.
		if (treeLevel != -1) {
			TableColumn tc = (aTable == null ? filterHeader.getColumnModel().getColumn(row) : aTable.getColumnModel().getColumn(row));
			GroupTableColumn[] gtc = filterHeader.getPathToRoot(tc);
			// Shows the filter only at tree levels at or below the column's group path length. For
			// example, with a path of length 2, levels 0 and 1 return false and level 2 shows the
			// filter.
			if (gtc != null && treeLevel < gtc.length)
				return false;
		}
		return true;
	}

	/**
	 * Determines if we should show combo filter box - this class determines
	 * whether the current column table is a group column or not and if group
	 * column then it shows the filter control only on the currently selected
	 * column in the header.
	 */
	private class FilterCellRenderer implements TableCellRendererWrapper, Serializable {

		/** Wrapped renderer. */
		private TableCellRenderer renderer;

		public TableCellRenderer getRenderer() {
			return renderer;
		}

		public void setRenderer(TableCellRenderer renderer) {
			this.renderer = renderer;
		}

		public Component getTableCellRendererComponent(final JTable aTable, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			TableCellRenderer tempr = renderer;
			// Falls back to the header's default renderer when none is wrapped.
			if (tempr == null)
				tempr = DefaultRendererProvider.getDefaultRenderer(filterHeader);
			// The header row index is passed as the tree level.
			final boolean shouldshow = shouldShowFilter(aTable, row, column);
			if (shouldshow == false)
				return tempr.getTableCellRendererComponent(aTable, value, isSelected, hasFocus, row, column);
			return filterRenderer.getFilterableTreeComponent(aTable, value, isSelected, hasFocus, row, column, PopupTreeFilterHeaderModel.this, renderer);
		}

		public int getPriority() {
			return 5;
		}
	}

	static int setLastCanceledColumn(PopupTreeFilterHeaderModel column, int value) {
		return column.lastCanceledColumn = value;
	}

	static boolean isAccepted(PopupTreeFilterHeaderModel column) {
		return column.accepted;
	}

	static boolean setAccepted(PopupTreeFilterHeaderModel column, boolean value) {
		return column.accepted = value;
	}

	static void forwardAction(PopupTreeFilterHeaderModel column, ActionEvent e) {
		column.action(e);
	}

	static Cursor setHeaderCursor(PopupTreeFilterHeaderModel column, Cursor cursor) {
		return column.headerCursor = cursor;
	}
}
