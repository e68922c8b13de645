/*
 * Renders sortable table headers by borrowing Swing's own header renderer. A hidden JTable, with
 * its own header and a row sorter, mirrors the real table's columns through two wrapper models.
 * Its header renderer is then invoked with the look and feel's sort icons temporarily replaced by
 * an IconWrapper that can add a sort-rank number. prepareRenderer must run before handleEvent,
 * because it records the table that mouse events and hit tests refer to. When PlatformFlags
 * reports no row sorter, the constructor builds nothing, and the rendering, event and UI-update
 * methods fall back or return early.
 */
package com.obsator.table;

import com.obsator.core.startup.AppInitializer;
import com.obsator.platform.PlatformFlags;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.swingutil.SwingReflectionUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SortTableDefaultRenderer extends SortTableRenderer {
	/**
	 * Hidden table whose header renderer produces the returned components; it is never shown
	 * itself.
	 */
	private JTable headerTable;
	/**
	 * Table most recently passed to prepareRenderer; the hidden header's hit tests and handleEvent
	 * read it.
	 */
	private JTable currentTable;
	private Object sortHandle;
	/**
	 * Fallback icons read from UIManager in init, used when ascendingIcon or descendingIcon is
	 * null.
	 */
	private Icon defaultAscendingIcon;
	private Icon defaultDescendingIcon;
	private PaddedColumnModel columnModelWrapper;
	private PaddedTableModel modelWrapper;
	protected Icon ascendingIcon;
	protected Icon descendingIcon;
	protected IconWrapper iconWrapper;
	
	/**
	 * Returns null. SortTableRenderer.getTableCellRendererComponent calls the eleven-argument
	 * overload, which this class overrides, so that path never reaches this method.
	 */
	@Override
	public Component prepareRenderer(int index, boolean ascending, int count, boolean isSortColumn, Object value, int column) {
		// not being used
		return null;
	}
	
	public Component prepareRenderer(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column, int index, boolean ascending, int count, boolean isHoverHeader, boolean isSortingColumn) {
		if (!PlatformFlags.isRowSorterAvailable()) return DefaultRendererProvider.getDefaultRenderer(table.getTableHeader()).getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		currentTable = table;
		// Wrappers are re-pointed only when the real table's models change, which avoids resetting
		// the hidden table and sorter on every cell.
		if (columnModelWrapper.sourceColumnModel != table.getColumnModel()) {
			this.columnModelWrapper.setSourceColumnModel(table.getColumnModel());
			headerTable.setColumnModel(this.columnModelWrapper);
		}
		if (modelWrapper.sourceModel != table.getModel()) {
			modelWrapper.setSourceModel(table.getModel());
			SwingReflectionUtil.setSorterModel(sortHandle, modelWrapper);
		}
		try {
			String text = null;
			// Text is the sort rank, shown only when several columns are involved: index 2 with
			// count 3 gives "2", while count 1 or an unsorted index of -1 gives no text.
			if (index > 0 && count != 1) text = String.valueOf(index);
			iconWrapper.setText(text);
			if (ascending) {
				iconWrapper.setIcon(ascendingIcon == null ? defaultAscendingIcon : ascendingIcon);
			}
			else {
				iconWrapper.setIcon(descendingIcon == null ? defaultDescendingIcon : descendingIcon);
			}
			// Both keys get the same wrapper because its icon was already chosen by direction
			// above; the finally block removes the override, so it lasts only for this call.
			UIManager.put("Table.ascendingSortIcon", iconWrapper);
			UIManager.put("Table.descendingSortIcon", iconWrapper);
			// An index of -1 means the column is unsorted, so the sorter gets key -1 instead of a
			// model column.
			if (index != -1) {
				SwingReflectionUtil.setSortKey(sortHandle, table.convertColumnIndexToModel(column), ascending);
			}
			else {
				SwingReflectionUtil.setSortKey(sortHandle, -1, false);
			}
			// The component comes from the hidden table's header, so it draws the wrapper icon and
			// sort key set above, not the real table's state.
			return DefaultRendererProvider.getDefaultRenderer(headerTable.getTableHeader()).getTableCellRendererComponent(headerTable, value, isSelected, hasFocus, row, column);
		}
		finally {
			UIManager.put("Table.ascendingSortIcon", null);
			UIManager.put("Table.descendingSortIcon", null);
		}
	}
	
	public SortTableDefaultRenderer() {
		AppInitializer.initialize();
		// Returning early leaves every field null; the rendering, event and init paths check the
		// same flag before touching them.
		if (!PlatformFlags.isRowSorterAvailable()) return;
		headerTable = new JTable();
		JTableHeader tableHeader = new JTableHeader() {
			// Hit tests are answered with the real header's geometry, so events forwarded by
			// handleEvent land on the right column; before any table has been rendered, nothing is
			// hit.
			public boolean contains(Point point) {
				if (SortTableDefaultRenderer.getCurrentTable(SortTableDefaultRenderer.this) == null) return false;
				return SortTableDefaultRenderer.getCurrentTable(SortTableDefaultRenderer.this).getTableHeader().contains(point);
			}
			
			public int columnAtPoint(Point point) {
				if (SortTableDefaultRenderer.getCurrentTable(SortTableDefaultRenderer.this) == null) return -1;
				return SortTableDefaultRenderer.getCurrentTable(SortTableDefaultRenderer.this).getTableHeader().columnAtPoint(point);
			}
		};
		tableHeader.setResizingAllowed(false);
		headerTable.setTableHeader(tableHeader);
		// The sorter handle is the only link to sorting; prepareRenderer later gives it the padded
		// model and the current sort key.
		sortHandle = SwingReflectionUtil.createRowSorter(headerTable);
		iconWrapper = new IconWrapper();
		columnModelWrapper = new PaddedColumnModel();
		modelWrapper = new PaddedTableModel();
		init();
	}
	
	public void updateUI() {
		init();
	}
	
	/**
	 * Runs once from the constructor and again on each look-and-feel change through updateUI, so
	 * the fallback icons and the hidden table follow the current look and feel.
	 */
	private void init() {
		if (!PlatformFlags.isRowSorterAvailable()) return;
		defaultAscendingIcon = UIManager.getIcon("Table.ascendingSortIcon");
		defaultDescendingIcon = UIManager.getIcon("Table.descendingSortIcon");
		SwingUtilities.updateComponentTreeUI(headerTable);
		if (UIManager.getLookAndFeel().getName().equals("Nimbus")) {
			SwingReflectionUtil.setDefaultLookup(null);
		}
	}
	
	public void handleEvent(MouseEvent event) {
		if (!PlatformFlags.isRowSorterAvailable()) return;
		if (event.getID() == MouseEvent.MOUSE_PRESSED) {
			// Presses are ignored unless the real header shows the default cursor, so a press over
			// a column border with a resize cursor is not passed on. currentTable must already be
			// set here.
			boolean isDefaultCursor = currentTable.getTableHeader().getCursor() == Cursor.getPredefinedCursor(0);
			if (!isDefaultCursor) return;
			if (SwingUtilities.isRightMouseButton(event)) return;
			// Repaints the real header, because the hidden header that receives the event is never
			// painted on screen.
			currentTable.getTableHeader().repaint();
		}
		headerTable.getTableHeader().dispatchEvent(event);
	}
	
	public void setAscendingIcon(Icon icon) {
		this.ascendingIcon = icon;
	}
	
	public void setDescendingIcon(Icon icon) {
		this.descendingIcon = icon;
	}
	
	public void setIconWrapper(IconWrapper iconWrapper) {
		// Clears the new wrapper's icon; prepareRenderer sets a fresh icon before every use.
		if (iconWrapper != null) iconWrapper.setIcon(null);
		this.iconWrapper = iconWrapper;
	}
	
	public Icon getAscendingIcon() {
		return this.ascendingIcon;
	}
	
	public Icon getDescendingIcon() {
		return this.descendingIcon;
	}
	
	public IconWrapper getIconWrapper() {
		return this.iconWrapper;
	}
	
	/**
	 * Column model for the hidden table: reads go to the real table's model, mutators and listener
	 * registration do nothing, and column selection always reports false.
	 */
	private static class PaddedColumnModel implements TableColumnModel {
		TableColumnModel sourceColumnModel;
		
		PaddedColumnModel() {
			
		}
		
		void setSourceColumnModel(TableColumnModel columnModel) {
			this.sourceColumnModel = columnModel;
		}
		
		public void addColumn(TableColumn aColumn) {
			
		}
		
		public void addColumnModelListener(TableColumnModelListener listener) {
			
		}
		
		public TableColumn getColumn(int columnIndex) {
			return this.sourceColumnModel.getColumn(columnIndex);
		}
		
		public int getColumnCount() {
			return this.sourceColumnModel.getColumnCount();
		}
		
		public int getColumnIndex(Object columnIdentifier) {
			return this.sourceColumnModel.getColumnIndex(columnIdentifier);
		}
		
		public int getColumnIndexAtX(int xPosition) {
			return this.sourceColumnModel.getColumnIndexAtX(xPosition);
		}
		
		public int getColumnMargin() {
			return this.sourceColumnModel.getColumnMargin();
		}
		
		public boolean getColumnSelectionAllowed() {
			return false;
		}
		
		public Enumeration getColumns() {
			return this.sourceColumnModel.getColumns();
		}
		
		public int getSelectedColumnCount() {
			return this.sourceColumnModel.getSelectedColumnCount();
		}
		
		public int[] getSelectedColumns() {
			return this.sourceColumnModel.getSelectedColumns();
		}
		
		public ListSelectionModel getSelectionModel() {
			return this.sourceColumnModel.getSelectionModel();
		}
		
		public int getTotalColumnWidth() {
			return this.sourceColumnModel.getTotalColumnWidth();
		}
		
		public void moveColumn(int columnIndex, int newIndex) {
			
		}
		
		public void removeColumn(TableColumn column) {
			
		}
		
		public void removeColumnModelListener(TableColumnModelListener listener) {
			
		}
		
		public void setColumnMargin(int newMargin) {
			
		}
		
		public void setColumnSelectionAllowed(boolean newValue) {
			
		}
		
		public void setSelectionModel(ListSelectionModel newModel) {
			
		}
	}
	
	/**
	 * Table model for the hidden table: it has no rows, ignores listeners and writes, and pads the
	 * column count beyond the source.
	 */
	private static class PaddedTableModel implements TableModel {
		TableModel sourceModel;
		/**
		 * Captured when setSourceModel is called; indexes at or above it are treated as padding
		 * columns.
		 */
		int sourceColumnCount;
		
		PaddedTableModel() {
			
		}
		
		void setSourceModel(TableModel model) {
			this.sourceModel = model;
			sourceColumnCount = model.getColumnCount();
		}
		
		public void addTableModelListener(TableModelListener listener) {
			
		}
		
		/**
		 * Padding columns report Object as their class, loaded once and cached in the static
		 * objectClass.
		 */
		public Class getColumnClass(int columnIndex) {
			if (columnIndex < sourceColumnCount) return sourceModel.getColumnClass(columnIndex);
			if (objectClass == null) {
				objectClass = loadClass("java.lang.Object");
			}
			return objectClass;
		}
		
		public int getColumnCount() {
			// A source with 3 columns reports 10003; indexes 3 and above get an empty name, a null
			// value and editable true.
			return sourceModel.getColumnCount() + 10000;
		}
		
		public String getColumnName(int columnIndex) {
			if (columnIndex < sourceColumnCount) return sourceModel.getColumnName(columnIndex);
			return "";
		}
		
		public int getRowCount() {
			return 0;
		}
		
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex < sourceColumnCount) return sourceModel.getValueAt(rowIndex, columnIndex);
			return null;
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex < sourceColumnCount) return sourceModel.isCellEditable(rowIndex, columnIndex);
			return true;
		}
		
		public void removeTableModelListener(TableModelListener listener) {
			
		}
		
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			
		}
	}
	
	static Class objectClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
	 * need no throws clause.
	 */
	static Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	static JTable getCurrentTable(SortTableDefaultRenderer renderer) {
		return renderer.currentTable;
	}
	
	/**
	 * Icon that draws a wrapped sort icon plus optional text; being a UIResource marks it like a
	 * look-and-feel-installed value.
	 */
	public static class IconWrapper implements Icon, UIResource {
		Icon icon;
		String text;
		/**
		 * Value -1 means stale; setText sets it, and getIconWidth recomputes on its next call.
		 */
		int cachedTextWidth;
		/**
		 * Only known after the first paintIcon; until then, text counts as width 0.
		 */
		FontMetrics fontMetrics;
		
		public void setIcon(Icon icon) {
			this.icon = icon;
		}
		
		public int getIconHeight() {
			// The wrapped icon must be set before any size or paint call.
			return icon.getIconHeight();
		}
		
		public int getIconWidth() {
			if (cachedTextWidth == -1) {
				if (text == null || text.equals("") || fontMetrics == null) {
					cachedTextWidth = 0;
				}
				else {
					cachedTextWidth = fontMetrics.stringWidth(text);
				}
			}
			// An icon of width 8 with text "2" measuring 7 gives a width of 15.
			return icon.getIconWidth() + cachedTextWidth;
		}
		
		public void paintIcon(Component c, Graphics g, int x, int y) {
			icon.paintIcon(c, g, x, y);
			fontMetrics = g.getFontMetrics();
			// Text is drawn in the component's foreground, so the rank matches the header label
			// color.
			g.setColor(c.getForeground());
			paintText(c, g, x, y, text);
		}
		
		public void paintText(Component c, Graphics g, int x, int y, String text) {
			if (text != null) {
				// Mnemonic index -1 draws no underline. The text starts right after the icon, with
				// its baseline 2 pixels below the icon's bottom.
				BasicGraphicsUtils.drawString(g, text, -1, x + icon.getIconWidth(), y + icon.getIconHeight() + 2);
			}
		}
		
		public void setText(String text) {
			this.text = text;
			cachedTextWidth = -1;
		}
		
		public String getText() {
			return text;
		}
		
		public Icon getIcon() {
			return icon;
		}
	}
	
}
