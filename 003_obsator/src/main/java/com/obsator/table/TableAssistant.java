/*
 * Keeps a tree model of a JTable's columns in step with the table, and of its group columns when
 * the header is a GroupTableHeader. The tree drives a right-click header popup of column check
 * boxes, a column chooser dialog with OK, Cancel and Reset buttons, double-click auto-resizing and
 * a string that saves and restores column order, width and visibility. Listeners on the table's
 * properties, column model and group column model rebuild or patch the tree as the table changes,
 * and applyColumnState writes the tree back into the table. Two tree models, columnTree and
 * backupTree, are swapped to undo dialog edits. Writes into the table usually run with the column
 * listeners detached, so those changes do not flow back into the tree.
 */
package com.obsator.table;

import com.obsator.common.gui.TableResourceManager;
import com.obsator.core.startup.AppInitializer;
import com.obsator.event.GroupTableColumnModelEvent;
import com.obsator.event.GroupTableColumnModelListener;
import com.obsator.defaults.DefaultRendererProvider;
import com.obsator.table.group.DefaultTreeTableColumnModelAdapter;
import com.obsator.table.group.TreeTableColumnModelAdapter;
import com.obsator.table.group.TreeTableHeader;
import com.obsator.table.span.CellSpan;
import com.obsator.table.span.SpanDrawer;
import com.obsator.table.span.SpanModel;
import com.obsator.util.IndexList;
import com.obsator.util.IntTokenizer;
import com.obsator.util.TextTokenizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Each node the code builds holds a four-element Vector as its user object: visible flag, header
 * value, width and the TableColumn itself. Group nodes hold a GroupTableColumn in the fourth slot,
 * and leaf nodes hold the real table column.
 */
public class TableAssistant {
    /**
     * Sorts columns by ascending model index. The TreeMaps and TreeSet below use it, so popup
     * entries and sorted column lists come out in model order. Two different columns with the same
     * model index compare equal, so a sorted set or map keeps only one of them.
     */
    private class ColumnComparator implements Comparator {

        private ColumnComparator() {
            super();
        }

        public int compare(Object o1, Object o2) {
            TableColumn col1 = (TableColumn) o1;
            TableColumn col2 = (TableColumn) o2;
            return col1.getModelIndex() - col2.getModelIndex();
        }
    }

    /**
     * Undoes dialog edits by swapping columnTree and backupTree and rebinding the chooser, so the
     * snapshot taken when the dialog opened becomes current again. The table itself is not
     * touched, because applyColumnState is never called here.
     */
    private class CancelListener implements ActionListener {

        private CancelListener() {
            super();
        }

        public void actionPerformed(ActionEvent e) {
            // After the swap, backupTree holds the edited tree. The next showColumnDialog or Reset
            // clears it and takes a fresh snapshot.
            ColumnTreeModel tmp = TableAssistant.this.backupTree;
            backupTree = columnTree;
            columnTree = tmp;
            columnChooser.bindModel(tmp);
        }
    }

    /**
     * Writes the dialog's tree into the table. Passing true lets applyColumnState fall back to the
     * backup tree once if a column cannot be moved to its slot.
     */
    private class OkListener implements ActionListener {

        private OkListener() {
            super();
        }

        public void actionPerformed(ActionEvent ev) {
            applyColumnState(true, true);
        }
    }

    /**
     * Restores the snapshot the same way Cancel does, then refills backupTree from it so both
     * models hold the same state again. After that it reconfigures the chooser the same way
     * showColumnDialog does.
     */
    private class ResetListener implements ActionListener {

        private ResetListener() {
            super();
        }

        public void actionPerformed(ActionEvent ev) {
            ColumnTreeModel tmp = TableAssistant.this.backupTree;
            backupTree = columnTree;
            columnTree = tmp;
            columnChooser.bindModel(tmp);
            // copyColumnTree inserts children by index into the target node, so the backup must be
            // emptied first or the copied nodes would mix with stale ones.
            backupTree.clear();
            copyColumnTree(columnTree.getRoot(), (DefaultMutableTreeNode) backupTree.getRoot());
            JTableHeader jtableheader = table.getTableHeader();
            // Group editing is offered only when grouping is enabled and the header is a group
            // header but not a tree-table header. That is the same test showColumnDialog uses.
            if(getGroupingEnabled() && (jtableheader instanceof GroupTableHeader) && !(jtableheader instanceof TreeTableHeader))
                columnChooser.setShowGroup(true);
            else
                columnChooser.setShowGroup(false);
            columnChooser.setAllowEditing(allowEditColumn);
            columnChooser.setShowMove(allowReorder);
            // expandSavedPaths maps the stored paths onto the restored model by column, so the
            // tree keeps its expansion after the swap.
            expandSavedPaths();
            columnChooser.selectFirstRow();
        }
    }

    private class PopupListener implements ActionListener {

        private PopupListener() {
            super();
        }

        public void actionPerformed(ActionEvent e) {
            handleActionEvent(e);
        }
    }

    /**
     * Listens on the table header. A press handles double-click auto-resizing, a release opens the
     * column popup, and a move records the header cursor.
     */
    private class HeaderMouseListener implements MouseInputListener {

        private HeaderMouseListener() {
            super();
        }

        public void mouseClicked(MouseEvent mouseevent) {
        }

        public void mouseDragged(MouseEvent mouseevent) {
        }

        public void mouseEntered(MouseEvent mouseevent) {
        }

        public void mouseExited(MouseEvent mouseevent) {
        }

        /**
         * Reading the cursor is deferred until every listener has handled this move, so
         * headerCursor shows the cursor the header UI has just chosen, such as a resize cursor
         * near a column border.
         */
        public void mouseMoved(MouseEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    headerCursor = table.getTableHeader().getCursor();
                }

            });
        }

        /**
         * Press and release are separate handlers. A double left press resizes, and a right-button
         * release shows the popup.
         */
        public void mousePressed(MouseEvent e) {
            onHeaderPressed(e);
        }

        public void mouseReleased(MouseEvent e) {
            onHeaderReleased(e);
        }
    }

    /**
     * Reacts to four property names: "UI", "tableHeader" and "columnModel" from the table, and
     * "groupColumnModel" from a group header. Each name triggers its own refresh path.
     */
    private class PropertyListener implements PropertyChangeListener {

        private PropertyListener() {
            super();
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if(evt.getPropertyName().equals("UI"))
            {
                // When TableResourceManager says components should be refreshed, the More item
                // text is reloaded from the resources before the item's UI is updated.
                if(TableResourceManager.updateComponents())
                    moreItem.setText(TableResourceManager.getString("TABLE_ASSISTANT_MORE_TEXT"));
                if(moreItem != null)
                    moreItem.updateUI();
                if(columnPopup != null)
                    SwingUtilities.updateComponentTreeUI(columnPopup);
                if(columnButton != null)
                    columnButton.setFocusPainted(false);
                // With no chooser created yet, the dialog refresh below is skipped, so
                // getMoreDialog does not create a chooser just for a look-and-feel change.
                if(columnChooser == null)
                    return;
                if(TableResourceManager.updateComponents())
                    columnChooser.getDialog(TableAssistant.this).setTitle(TableResourceManager.getString("TABLE_ASSISTANT_MORE_TITLE"));
                // The dialog gets the new look and feel, is packed to its new preferred size and
                // then disposed. Disposing releases its native resources while it stays usable for
                // a later setVisible.
                SwingUtilities.updateComponentTreeUI(getMoreDialog());
                getMoreDialog().pack();
                getMoreDialog().dispose();
            } else
            if(evt.getPropertyName().equals("tableHeader"))
            {
                // The header was replaced. Mouse and group listeners move from the old header to
                // the new one, and the tree is rebuilt from the new header's columns and groups.
                JTableHeader jtableheader = (JTableHeader)evt.getOldValue();
                JTableHeader jtableheader1 = (JTableHeader)evt.getNewValue();
                detachHeader(jtableheader);
                attachHeader(jtableheader1);
                rebuildColumnTree();
            } else
            if(evt.getPropertyName().equals("columnModel"))
            {
                // The column model was replaced. The column listener moves to the new model before
                // the rebuild reads its columns.
                TableColumnModel tablecolumnmodel = (TableColumnModel)evt.getOldValue();
                TableColumnModel tablecolumnmodel1 = (TableColumnModel)evt.getNewValue();
                if(tablecolumnmodel != null)
                    unregister(tablecolumnmodel);
                if(tablecolumnmodel1 != null)
                    register(tablecolumnmodel1);
                rebuildColumnTree();
            } else
            if(evt.getPropertyName().equals("groupColumnModel"))
                rebuildUnlessTree();
        }
    }

    /**
     * Only insertions and removals of group columns change the tree. Changed and structure events
     * are ignored.
     */
    private class GroupModelListener implements GroupTableColumnModelListener {

        private GroupModelListener() {
            super();
        }

        public void groupColumnsChanged(GroupTableColumnModelEvent groupTableColumnModelEvent) {
        }

        /**
         * A group was created in the header. Its true columns move under a new group node in the
         * tree.
         */
        public void groupColumnsInserted(GroupTableColumnModelEvent groupTableColumnModelEvent) {
            onGroupColumnsInserted(groupTableColumnModelEvent);
        }

        /**
         * A group was dissolved. Its leaf columns take the group node's place in the tree.
         */
        public void groupColumnsRemoved(GroupTableColumnModelEvent groupTableColumnModelEvent) {
            onGroupColumnsRemoved(groupTableColumnModelEvent);
        }

        public void groupStructureChanged(GroupTableColumnModelEvent groupTableColumnModelEvent) {
        }
    }

    /**
     * Keeps the tree in step with direct column model changes. Additions use the event's target
     * index, removals use its source index, and moves are mirrored in the tree. Margin and
     * selection events are ignored.
     */
    private class ColumnModelListener implements TableColumnModelListener {

        private ColumnModelListener() {
            super();
        }

        public void columnAdded(TableColumnModelEvent e) {
            registerColumn(e.getToIndex());
        }

        public void columnMarginChanged(ChangeEvent changeevent) {
        }

        public void columnMoved(TableColumnModelEvent e) {
            onColumnMoved(e);
        }

        public void columnRemoved(TableColumnModelEvent e) {
            removeColumnAt(e.getFromIndex());
        }

        public void columnSelectionChanged(ListSelectionEvent listselectionevent) {
        }
    }


    /**
     * Popup order flags, combined with bitwise OR and tested with & in getColumnPositions. With
     * bit 1 set, items keep the order of the list passed in. Otherwise each item takes its
     * top-level index in the tree; VIEW_ORDER is never tested on its own. PUSH_INVISIBLE_TO_END
     * places unchecked items after all checked ones.
     */
    public static final int MODEL_ORDER = 1;
    public static final int VIEW_ORDER = 2;
    public static final int PUSH_INVISIBLE_TO_END = 4;
    protected boolean allowReorder;
    protected boolean groupingEnabled;
    protected boolean allowEditColumn;
    /**
     * Resize mode bits read by resizeColumn. CONTENT uses the widest rendered cell and HEADER uses
     * the header renderer's width, the larger of the two when both are set. IF_LARGER never
     * shrinks a column, IF_NOTZERO skips zero-width columns, and NO_RESIZE does nothing.
     */
    public static final int NO_RESIZE = 0;
    public static final int CONTENT_RESIZE = 1;
    public static final int HEADER_RESIZE = 2;
    public static final int IF_LARGER_RESIZE = 4;
    public static final int IF_NOTZERO_RESIZE = 8;
    /**
     * Extra pixels added to a computed width, so content does not touch the column edge.
     */
    public static final int DEFAULT_COLUMN_MARGIN = 2;
    protected int columnMargin;
    protected int resizeMode;
    /**
     * Special value of maxColumns. Any other value caps how many popup slots buildPopupItems
     * fills.
     */
    public static final int UNLIMITED_COLUMNS = -1;
    protected int maxColumns;
    protected ColumnChooser columnChooser;
    private JMenuItem moreItem;
    private JPopupMenu columnPopup;
    private JTable table;
    /**
     * Maps each popup check item to the column it toggles. For a group this is the
     * GroupTableColumn, which applyColumnState and onPopupItemToggled replace with fresh copies.
     */
    private HashMap menuItemColumns;
    /**
     * Maps model index to TableColumn for columns whose header text is not empty. It is cleared on
     * every rebuild, and isColumnControlled, getColumn and selectInvisibleColumns read it.
     */
    private HashMap controlledColumns;
    /**
     * Same keys as controlledColumns, but clear and rebuildColumnTree leave it alone; only
     * removeColumnAt drops entries. This lets updateColumnVisibility find a column that a rebuild
     * has left out of controlledColumns.
     */
    private HashMap columnsByIndex;
    private PopupListener popupActionListener;
    private HeaderMouseListener headerMouseListener;
    private PropertyChangeListener propertyListener;
    private TableColumnModelListener columnModelListener;
    private GroupTableColumnModelListener groupModelListener;
    /**
     * Last cursor seen on the header. onHeaderPressed compares it with the default cursor to
     * decide whether the pointer is on a column border.
     */
    private Cursor headerCursor;
    private JButton columnButton;
    /**
     * Set whenever the tree or popup settings change. The popup is rebuilt lazily on the next
     * right-click release, not on every change.
     */
    private boolean needsRefresh;
    /**
     * Set by applyChildColumns when a moveColumn call left a column away from its target slot.
     * applyColumnState reads it and resets it.
     */
    private boolean invalid;
    /**
     * TreePaths of expanded rows in the chooser tree, saved after each apply and expanded again
     * when the dialog opens.
     */
    private List expandedPaths;
    private ActionListener okListener;
    private ActionListener cancelListener;
    private ActionListener resetListener;
    private ColumnTreeModel columnTree;
    private ColumnTreeModel backupTree;
    /**
     * Guards getTableState against being entered again while encoding is in progress; a nested
     * call gets "" back.
     */
    private transient boolean stateInProgress;
    protected boolean showMore;
    private boolean showPopup;
    protected Cursor defaultHeaderCursor;
    private static boolean DEBUG = false;
    protected int columnPopupOrder;

    /**
     * Lazily filled cache of the String class, used as the class of the tree models' single
     * column.
     */
    static Class stringClassCache;
    /**
     * Header-relative point where the popup was last opened. showColumnDialog converts it to
     * screen coordinates to place the dialog near it.
     */
    private Point popupLocation;

    /**
     * Construction order matters. Maps, listeners, the popup, both tree models and the button must
     * exist before setTable, because setTable registers listeners and rebuildColumnTree writes
     * into columnPopup and columnTree. Setting this.table to null first makes setTable see a
     * change and do the full attach.
     */
    public TableAssistant(JTable table){
        columnPopup = null;
        this.table = null;
        menuItemColumns = null;
        controlledColumns = null;
        columnsByIndex = new HashMap();
        popupActionListener = new PopupListener();
        needsRefresh = false;
        invalid = false;
        stateInProgress = false;
        AppInitializer.initialize();
        menuItemColumns = new HashMap();
        controlledColumns = new HashMap();
        expandedPaths = new ArrayList();
        okListener = new OkListener();
        cancelListener = new CancelListener();
        resetListener = new ResetListener();
        headerMouseListener = new HeaderMouseListener();
        propertyListener = new PropertyListener();
        columnModelListener = new ColumnModelListener();
        groupModelListener = new GroupModelListener();
        // columnTree is still null here, so setMaxColumns does not set needsRefresh.
        // setColumnPopupOrder below sets it anyway.
        setMaxColumns(-1);
        setShowMore(true);
        setShowPopup(true);
        setGroupingEnabled(true);
        setAllowEditColumn(true);
        setColumnMargin(2);
        setResizeMode(1);
        setColumnPopupOrder(MODEL_ORDER);
        createMoreItem();
        columnPopup = createPopup();
        initTreeModels();
        createColumnButton();
        setTable(table);
    }


    /**
     * Check items toggle their column with no fixed view slot (-1). The corner button opens the
     * popup so that its right edge lines up with the button's right edge.
     */
    private void handleActionEvent(ActionEvent e){
        Object source = e.getSource();
        if(source instanceof JCheckBoxMenuItem)
                togglePopupItem((JCheckBoxMenuItem)source, -1);
        else if(source == columnButton) {
            Point loc = columnButton.getLocation();
            // Example: a button at x=100 that is 20 wide and a popup 150 wide give xPos = 120 - 2
            // - 150 = -32. yPos sits 3 pixels above the button's bottom edge.
            int xPos = (loc.x + columnButton.getWidth()) - 2 - columnPopup.getPreferredSize().width;
            int yPos = (loc.y + columnButton.getHeight()) - 3;
            columnPopup.show(table.getTableHeader(), xPos, yPos);
        }
    }

    /**
     * Fills the popup with one check item per column, placed and ticked as getColumnPositions and
     * the state list say. A null stateList means every item starts checked. Callers clear the
     * popup and menuItemColumns first, because items are only ever added here.
     */
    private void buildPopupItems(ArrayList colList, ArrayList stateList) {
        boolean isTreeTable = table.getTableHeader() instanceof TreeTableHeader;
        TableColumn cols[] = new TableColumn[colList.size()];
        colList.toArray(cols);
        boolean showCols[] = new boolean[colList.size()];
        if(stateList != null)
            for(int i = 0; i < stateList.size(); i++)
                showCols[i] = ((Boolean)stateList.get(i)).booleanValue();
        else
            Arrays.fill(showCols, true);
        int positions[] = getColumnPositions(cols, showCols);
        // pos maps each menu slot i to an index into cols. Slots whose entry is negative are
        // skipped.
        IndexList pos = IndexList.fromArray(IndexList.fromArray(positions).getSortedOrder());
        // The slot count, not the number of items added, is capped by maxColumns, so a skipped
        // slot still uses up one of the allowed slots.
        for(int i = 0; i < cols.length && (maxColumns == -1 || i < maxColumns) && i < pos.size(); i++)
            if(pos.get(i) >= 0) {
                TableColumn col = cols[pos.get(i)];
                String text = col.getHeaderValue().toString();
                JCheckBoxMenuItem mi = new JCheckBoxMenuItem(text);
                mi.addActionListener(popupActionListener);
                mi.setFocusPainted(false);
                mi.setSelected(showCols[pos.get(i)]);
                // Tree-table headers show the items but do not allow toggling them.
                if(isTreeTable)
                    mi.setEnabled(false);
                menuItemColumns.put(mi, col);
                columnPopup.add(mi);
            }

        // The separator and More item come after the column items and are left out for tree-table
        // headers, because the chooser dialog is not offered there.
        if(showMore && !isTreeTable) {
            columnPopup.addSeparator();
            columnPopup.add(moreItem);
        }
    }

    /**
     * Called on columnAdded with the new column's view index. Unless AdvancedJTable marks the
     * column as a dummy, it is appended to the tree root as a visible leaf. The column is recorded
     * in both maps only if its header text is not empty, and the popup is marked for rebuild.
     */
    private void registerColumn(int fromIndex) {
        if(table == null)
            return;
        AdvancedJTable advancedTable = null;
        if(table instanceof AdvancedJTable)
            advancedTable = (AdvancedJTable)table;
        TableColumn tableCol = table.getColumnModel().getColumn(fromIndex);
        TableColumn trueCol = tableCol;
        if(advancedTable != null && AdvancedJTable.isDummyColumn(tableCol))
            trueCol = tableCol;
        else {
            Vector newColumnData = new Vector();
            newColumnData.add(Boolean.TRUE);
            newColumnData.add(tableCol.getHeaderValue());
            newColumnData.add(new Integer(tableCol.getWidth()));
            newColumnData.add(tableCol);
            columnTree.add((Object) newColumnData);
            TreePath newPath = findColumnPath(tableCol, columnTree);
            columnTree.setVisible(newPath, true);
        }
        String text = "";
        Object oldTx = trueCol.getHeaderValue();
        if(oldTx != null)
            text = oldTx.toString();
        if(!text.equals("")) {
            controlledColumns.put(new Integer(tableCol.getModelIndex()), tableCol);
            columnsByIndex.put(new Integer(tableCol.getModelIndex()), tableCol);
        }
        needsRefresh = true;
    }
    
    /**
     * Detaching first makes the call idempotent, so paired detach/attach sequences never register
     * a listener twice on the same model.
     */
    private void attachListeners() {
        detachListeners();
        table.getColumnModel().addColumnModelListener(columnModelListener);
        JTableHeader jtableheader = table.getTableHeader();
        if(jtableheader instanceof GroupTableHeader)
            ((GroupTableHeader)jtableheader).getGroupColumnModel().addGroupColumnModelListener(groupModelListener);
    }

    /**
     * Acts only on a left double-click made while the header reports a resizing column, or while
     * the last recorded cursor differs from the default one, which means the pointer was on a
     * border. Other presses fall through to the header's own handling.
     */
    private void onHeaderPressed(MouseEvent e) {
        final JTableHeader header = (JTableHeader)e.getSource();
        if(!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2 || header.getResizingColumn() == null && isDefaultHeaderCursor(headerCursor))
            return;
        // 503 is MouseEvent.MOUSE_MOVED. The synthetic move is dispatched later on the event
        // thread so the header recomputes its cursor for the new column edge.
        resizeColumnAtPoint(e);
        // re-send a mouse-moved event so the header updates its cursor after the resize
        final MouseEvent dispatchEvent = new MouseEvent(table.getTableHeader(), 503, System.currentTimeMillis(), 0, e.getX(), e.getY(), 1, false);
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                header.dispatchEvent(dispatchEvent);
            }
        });
    }

    /**
     * Opens the column popup on a right-button release over a non-tree header, rebuilding the
     * items first when needsRefresh is set. Every item is re-enabled before the
     * single-checked-item rule below runs, so an item disabled on an earlier opening becomes
     * usable again.
     */
    private void onHeaderReleased(MouseEvent e) {
        boolean isTreeTable = table.getTableHeader() instanceof TreeTableHeader;
        if(showPopup && SwingUtilities.isRightMouseButton(e) && !isTreeTable) {
            if(needsRefresh) {
                refreshPopup();
                needsRefresh = false;
            }
            JTableHeader header = (JTableHeader)e.getSource();
            JCheckBoxMenuItem enableForSelect = null;
            int cnt = 0;
            boolean isTreeTable2 = table.getTableHeader() instanceof TreeTableHeader;

            Iterator iterator = menuItemColumns.keySet().iterator();
            while (iterator.hasNext()) {
                JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) iterator.next();
                menuItem.setEnabled(true);
                if(isTreeTable2)
                    menuItem.setEnabled(false);
                if(menuItem.isSelected()) {
                    cnt++;
                    enableForSelect = menuItem;
                }
            }
            // the last visible column cannot be hidden
            if(cnt == 1 && enableForSelect != null)
                enableForSelect.setEnabled(false);
            // When the header's parent's parent is an AdvancedJScrollPane, the x position is
            // passed through its convertBackX before the popup is placed.
            int xOffset = e.getX();
            Component c = table.getTableHeader().getParent();
            if(c != null) {
                Container parent = c.getParent();
                if(parent != null && (parent instanceof AdvancedJScrollPane))
                    xOffset = ((AdvancedJScrollPane)parent).convertBackX(xOffset);
            }
            // The same point is stored so the More dialog can later open near the popup.
            popupLocation = new Point(xOffset, e.getY());
            columnPopup.show(header, xOffset, e.getY());
        }
    }

    /**
     * Returns the widest preferred width among the rendered cells of view column col, or 0 when
     * the table has no rows. When an AdvancedJTable's span drawer is in use, a cell is skipped if
     * its span is anchored in another column, so merged cells do not widen this one.
     */
    protected int calcContentWidth(int col) {
        int max = 0;
        int rowCount = table.getRowCount();
        SpanModel spanModel = null;
        if(table instanceof AdvancedJTable) {
            SpanDrawer drawer = ((AdvancedJTable)table).getSpanDrawer();
            if(drawer.getUseSpan())
                spanModel = drawer.getSpanModel();
        }
        for(int i = 0; i < rowCount; i++) {
            TableCellRenderer tcr = table.getCellRenderer(i, col);
            CellSpan cellSpan = null;
            // A cell counts when there is no span model, when it has no span, or when its span's
            // spanned column is this one.
            if(spanModel == null || (cellSpan = spanModel.getCellSpanAt(i, col)) == null || cellSpan.getSpannedColumn() == col) {
                Component preparedValue = table.prepareRenderer(tcr, i, col);
                max = Math.max(max, preparedValue.getPreferredSize().width);
            }
        }

        return max;
    }

    /**
     * Measures the header cell of view column col with the column's own header renderer, or the
     * default header renderer when it has none. Row -1 is the header row convention of
     * TableCellRenderer.
     */
    protected int calcHeaderWidth(int col) {
        int max = 0;
        JTableHeader tableHeader = table.getTableHeader();
        TableColumn tableColumn = tableHeader.getColumnModel().getColumn(col);
        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
        if(headerRenderer == null)
            headerRenderer = DefaultRendererProvider.getDefaultRenderer(tableHeader);
        Object headerValue = tableColumn.getHeaderValue();
        Component headerComp = headerRenderer.getTableCellRendererComponent(tableHeader.getTable(), headerValue, false, false, -1, col);
        max = Math.max(max, headerComp.getPreferredSize().width);
        return max;
    }
    /**
     * Reverses attachHeader. Mouse listeners always come off; for group headers the group model
     * listener and the "groupColumnModel" property listener come off too. A null header is
     * ignored.
     */
    private void detachHeader(JTableHeader head) {
        if(head != null) {
            head.removeMouseListener(headerMouseListener);
            head.removeMouseMotionListener(headerMouseListener);
            if(head instanceof GroupTableHeader) {
                GroupTableHeader ghead = (GroupTableHeader)head;
                ghead.getGroupColumnModel().removeGroupColumnModelListener(groupModelListener);
                ghead.removePropertyChangeListener("groupColumnModel", propertyListener);
            }
        }
    }
    /**
     * Empties the tree, the popup and the item map. columnsByIndex is kept, so columns known
     * before can still be shown by model index.
     */
    void clear() {
        controlledColumns.clear();
        columnTree.clear();
        columnPopup.removeAll();
        menuItemColumns.clear();
        needsRefresh = true;
    }
    /**
     * Copies the group structure recursively: nested groups become new GroupTableColumns, while
     * leaf columns are shared, not copied. Header value, model index, header renderer and
     * showChildren are carried over.
     */
    private GroupTableColumn copyGroupColumn(GroupTableColumn groupCol) {
        GroupTableColumn newGroupCol = new GroupTableColumn(groupCol.getHeaderValue());
        newGroupCol.setModelIndex(groupCol.getModelIndex());
        newGroupCol.setHeaderRenderer(groupCol.getHeaderRenderer());
        newGroupCol.setShowChildren(groupCol.getShowChildren());
        int colCount = groupCol.getTableColumnCount();
        for(int i = 0; i < colCount; i++) {
            TableColumn tableCol = groupCol.getTableColumnAt(i);
            if(tableCol instanceof GroupTableColumn)
                newGroupCol.addColumn(copyGroupColumn((GroupTableColumn)tableCol));
            else
                newGroupCol.addColumn(tableCol);
        }

        return newGroupCol;
    }
    /**
     * The button shares popupActionListener, so handleActionEvent recognises it as the source and
     * opens the popup under it.
     */
    private void createColumnButton() {
        columnButton = new JButton("");
        columnButton.addActionListener(popupActionListener);
        columnButton.setFocusPainted(false);
        columnButton.setIcon(new ArrowIcon(false, false, -1, 1));
    }
    protected ColumnChooser createDefaultChooser() {
        return new ColumnChooser();
    }
    /**
     * Builds the two tree models, each with one column named "columns" of class String. columnTree
     * is live and backupTree holds the dialog snapshot.
     */
    private void initTreeModels() {
        String columns[] = new String[1];
        columns[0] = "columns";
        columnTree = new ColumnTreeModel(columns);
        Class classes[] = new Class[1];
        classes[0] = stringClassCache != null ? stringClassCache : (stringClassCache = loadClass("java.lang.String"));
        columnTree.setColumnClasses(classes);
        columns = new String[1];
        columns[0] = "columns";
        backupTree = new ColumnTreeModel(columns);
        classes = new Class[1];
        classes[0] = stringClassCache != null ? stringClassCache : (stringClassCache = loadClass("java.lang.String"));
        backupTree.setColumnClasses(classes);
    }
    /**
     * The More item opens the column chooser dialog. buildPopupItems adds it after a separator.
     */
    private void createMoreItem() {
        moreItem = new JMenuItem(TableResourceManager.getString("TABLE_ASSISTANT_MORE_TEXT"));
        moreItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
                showColumnDialog();
            }
        });
    }
    /**
     * Subclasses can supply their own popup. The constructor calls this once and keeps the result
     * for the object's lifetime.
     */
    protected JPopupMenu createPopup() {
        return new JPopupMenu();
    }

    /**
     * Shows or hides one column by model index. The column is looked up in controlledColumns
     * first, then in columnsByIndex, and an unknown index does nothing. After changing the view,
     * it updates the column's tree node and, for columns inside a group, the group model. Callers
     * run it through updateColumnSafely so the column listeners are detached.
     */
    private void updateColumnVisibility(int colIndex, boolean becomeVisible, boolean noPushChildToo) {
        TableColumn column = (TableColumn)controlledColumns.get(new Integer(colIndex));
        if(column == null && (column = (TableColumn)columnsByIndex.get(new Integer(colIndex))) == null)
            return;
        // Showing a column that is already in the view returns at once, so repeated calls do not
        // add duplicates.
        if(becomeVisible) {
            TableColumnModel tcm = table.getColumnModel();
            int ubound = tcm.getColumnCount();
            for(int i = 0; i < ubound; i++) {
                TableColumn vcol = tcm.getColumn(i);
                if(vcol == column)
                    return;
            }

            // addColumn always appends at the end, so the new last column is then moved to the
            // slot indexInView computes from the tree.
            table.addColumn(column);
            int idx = indexInView(column);
            // Without a tree slot, the column goes before the first view column whose model index
            // is not smaller. Example: view model indices [0,2,5] and showing 3 give newIdx=2 and
            // count=4, so moveColumn(3,2) yields [0,2,3,5].
            if(idx == -1) {
                int count = tcm.getColumnCount();
                int newIdx;
                for(newIdx = 0; newIdx < count; newIdx++) {
                    TableColumn vcol = tcm.getColumn(newIdx);
                    if(column.getModelIndex() <= vcol.getModelIndex())
                        break;
                }

                if(newIdx < count - 1)
                    tcm.moveColumn(count - 1, newIdx);
            } else {
                int count = tcm.getColumnCount();
                if(idx < count - 1)
                    tcm.moveColumn(count - 1, idx);
            }
        } else {
            // Hiding stops here if a column with the same model index is still in the view,
            // leaving the tree unchanged.
            table.removeColumn(column);
            if(isColumnInView(column))
                return;
        }
        Object root = columnTree.getRoot();
        Object nd = findColumnNode(root, column);
        if(nd != null)
            ;
        // The deep search finds the column's node at any depth, whether it is a top-level leaf or
        // a leaf inside groups.
        nd = findColumnNodeDeep(root, column);
        if(nd != null) {
            TreePath thePath = findColumnPath(columnTree.getColumn(nd), columnTree);
            columnTree.setVisible(thePath, becomeVisible);
            TreeNode path[] = columnTree.getPathToRoot((TreeNode)nd);
            // A path longer than two nodes (root, group, ..., leaf) means the column sits inside a
            // group. When it is shown and the group header has no group for it, it is inserted
            // into its tree parent's group in the group model.
            if(path.length > 2 && becomeVisible) {
                JTableHeader head = table.getTableHeader();
                if(head instanceof GroupTableHeader) {
                    GroupTableHeader ghead = (GroupTableHeader)head;
                    if(ghead.getGroupColumn(column) == null) {
                        GroupTableColumnModel model = ghead.getGroupColumnModel();
                        TreeNode node = path[path.length - 2];
                        GroupTableColumn parent = (GroupTableColumn)columnTree.getColumn(node);
                        int treeIndex = columnTree.getIndexOfChild(node, path[path.length - 1]);
                        // insert after every sibling that precedes the column in the tree
                        int insertPos = 0;
                        outer:
                        while(insertPos < model.getChildColumnCount(parent)) {
                            TableColumn col = model.getChildColumn(parent, insertPos);
                            for(int i = 0; i < columnTree.getChildCount(node); i++) {
                                Object subNode = columnTree.getChild(node, i);
                                if(columnTree.getColumn(subNode) != col)
                                    continue;
                                if(i >= treeIndex)
                                    break outer;
                                break;
                            }
                            insertPos++;
                        }

                        if(model.getIndexOfChildColumn(parent, column) == -1)
                            model.insertColumnInto(column, parent, insertPos);
                        // If the column is still not in any group after the insert, it is placed
                        // again through applyColumnNode, but only when the caller asked for that.
                        boolean isHidden = model.getGroupColumn(column) == null;
                        if(isHidden && noPushChildToo) {
                            int index = indexInView(column);
                            JCheckBoxMenuItem item = findMenuItem(colIndex);
                            int count = 1;
                            applyColumnNode(path[path.length - 1], new int[] {
                                index
                            }, null, new HashMap(), true, item);
                        }
                    }
                }
            } else
            if(path.length > 2 && !becomeVisible) {
                TreeNode node = path[path.length - 2];
                TreePath treePath = findColumnPath(columnTree.getColumn(node), columnTree);
                columnTree.setVisible(treePath, false);
                int count = columnTree.getChildCount(node);
                int i;
                for(i = 0; i < count; i++) {
                    Object subNode = columnTree.getChild(node, i);
                    TreePath childPath = findColumnPath(columnTree.getColumn(subNode), columnTree);
                    boolean isVisible = columnTree.isVisible(childPath);
                    if(!isVisible)
                        continue;
                    treePath = findColumnPath(columnTree.getColumn(node), columnTree);
                    columnTree.setVisible(treePath, true);
                    break;
                }

            }
        }
    }
    /**
     * Applies a popup check item's new state to its column or group. It can refuse a change by
     * re-checking the item: when hiding would leave nothing shown, or when a removed column is
     * still found in the view.
     */
    private void onPopupItemToggled(JCheckBoxMenuItem source, int view) {
        TableColumn col = (TableColumn)menuItemColumns.get(source);
        boolean colSelected = source.isSelected();
        JTableHeader head = table.getTableHeader();
        if(!colSelected) {
            if(col instanceof GroupTableColumn) {
                GroupTableColumn gcolumn = (GroupTableColumn)col;
                if(head instanceof GroupTableHeader) {
                    GroupTableHeader ghead = (GroupTableHeader)head;
                    GroupTableColumnModel gmodel = ghead.getGroupColumnModel();
                    // Special case: the group is the only top-level group in the header.
                    if(gmodel.getRootGroupColumn().getTableColumnCount() == 1 && gmodel.getRootGroupColumn().getTableColumnAt(0) == gcolumn) {
                        // refuse to hide the only group if it holds every visible column
                        boolean treeIsSingle = true;
                        for(int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
                            TableColumn tCol = table.getColumnModel().getColumn(i);
                            GroupTableColumn pCol = null;
                            // Climbs from the column's group to the top-level group just under the
                            // root.
                            for(pCol = gmodel.getGroupColumn(tCol); pCol != null && pCol.getParent() != gmodel.getRootGroupColumn(); pCol = pCol.getParent());
                            if(pCol != null && pCol == gcolumn)
                                continue;
                            treeIsSingle = false;
                            break;
                        }

                        if(treeIsSingle) {
                            source.setSelected(true);
                            return;
                        }
                    }
                    // The copy keeps the group's structure. The menu item and tree node point at
                    // the copy from now on, so re-checking the item rebuilds the group from it.
                    GroupTableColumn newGCol = copyGroupColumn(gcolumn);
                    Enumeration cols = gcolumn.getTrueTableColumns();
                    boolean canAdd = true;
                    while(cols.hasMoreElements())
                    {
                        TableColumn moCol = (TableColumn)cols.nextElement();
                        table.removeColumn(moCol);
                        if(isColumnInView(moCol))
                            canAdd = false;
                    }

                    if(!canAdd) {
                        source.setSelected(true);
                        return;
                    }
                    menuItemColumns.put(source, newGCol);
                    // Only a group that still has a parent is removed from the header.
                    if(gcolumn.getParent() != null) {
                        ghead.removeGroupColumn(gcolumn);
                    }
                    Object node = findColumnNodeDeep(columnTree.getRoot(), gcolumn);
                    if(node != null)
                        columnTree.setColumn(newGCol, node);
                }
            } else
            {
                // A plain column that is the table's only column cannot be hidden.
                if(table.getColumnCount() == 1 && table.getColumnModel().getColumn(0) == col) {
                    source.setSelected(true);
                    return;
                }
                table.removeColumn(col);
                if(isColumnInView(col)) {
                    source.setSelected(true);
                    return;
                }
            }
        } else
        {
            // Showing a group: each of its true columns is made visible in the tree together with
            // its ancestors. The group is then rebuilt into the header at the view slot of its
            // first true column, or at the caller's view index when it has none.
            if(col instanceof GroupTableColumn) {
                Object node = findColumnNodeDeep(columnTree.getRoot(), col);
                GroupTableColumn gcolumn = (GroupTableColumn)col;
                Enumeration trueCols = gcolumn.getTrueTableColumns();
                do {
                    if(!trueCols.hasMoreElements())
                        break;
                    Enumeration trueCols2 = trueCols;
                    TableColumn tCol = (TableColumn)trueCols2.nextElement();
                    trueCols = trueCols2;
                    TreePath tPath = findColumnPath(tCol, columnTree);
                    columnTree.setVisibleCascading(tPath, true, true);
                } while(true);
                TableColumn launchOnCol = firstTrueColumn(gcolumn, false);
                int launchOnIdx = view;
                // A group with no true columns and no given view index falls back to the first
                // leaf under its tree node, after making that subtree visible.
                if(launchOnCol == null && view == -1) {
                    TreePath tPath = findColumnPath(gcolumn, columnTree);
                    columnTree.setVisibleCascading(tPath, true, true);
                    launchOnCol = firstLeafColumn(tPath);
                }
                if(launchOnCol != null)
                    launchOnIdx = indexInView(launchOnCol);
                // The one-element array lets applyColumnNode advance the slot as it places each
                // leaf of the group.
                applyColumnNode(node, new int[] {
                    launchOnIdx
                }, null, new HashMap(), true, source);
                source.setSelected(true);
                return;
            }
            // Showing a plain column uses the same append-then-move placement as
            // updateColumnVisibility.
            table.addColumn(col);
            int idx = indexInView(col);
            if(idx == -1) {
                TableColumnModel tcm = table.getColumnModel();
                int ubound = tcm.getColumnCount();
                int newIdx = 0;
                do {
                    if(newIdx >= ubound)
                        break;
                    TableColumn vcol = tcm.getColumn(newIdx);
                    if(col.getModelIndex() <= vcol.getModelIndex())
                        break;
                    newIdx++;
                } while(true);
                if(newIdx < ubound - 1)
                    tcm.moveColumn(ubound - 1, newIdx);
            } else {
                TableColumnModel tcm = table.getColumnModel();
                int count = tcm.getColumnCount();
                if(idx < count - 1)
                    tcm.moveColumn(count - 1, idx);
            }
        }
        // Only a top-level node is found here. Its visibility, cascaded to its descendants, is set
        // to the item's final checked state.
        Object node = findColumnNode(columnTree.getRoot(), col);
        if(node != null) {
            TreePath thePath = findColumnPath(columnTree.getColumn(node), columnTree);
            columnTree.setVisibleCascading(thePath, colSelected, true);
        }
    }
    /**
     * Hides the column with this model index and unticks its popup item. The tick stays when the
     * item stands for a group that still has another true column in the view.
     */
    public void deselect(int modelIndex) {
        JCheckBoxMenuItem item = findMenuItem(modelIndex);
        updateColumnSafely(modelIndex, false, true);
        if(item != null && item.isSelected()) {
            Object groupOrCol = menuItemColumns.get(item);
            if(groupOrCol instanceof GroupTableColumn) {
                Enumeration matchCols = ((GroupTableColumn)groupOrCol).getTrueTableColumns();
                boolean found = false;
                while(!found && matchCols.hasMoreElements()) {
                    TableColumn mCol = (TableColumn)matchCols.nextElement();
                    int vIndex = table.convertColumnIndexToView(mCol.getModelIndex());
                    if(vIndex != -1)
                        found = true;
                }
                if(found)
                    return;
            }
            item.setSelected(false);
        }
    }
    /**
     * Probes 5 pixels left of the click, so a double-click just right of a border resizes the
     * column left of that border. Example: a border at x=200 and a click at x=201 probe x=196,
     * which is in the left column. Clicks outside any column do nothing.
     */
    private void resizeColumnAtPoint(MouseEvent e) {
        Point pt = e.getPoint();
        pt.x -= 5;
        int vColumn = table.getTableHeader().columnAtPoint(pt);
        if(vColumn < 0) {
            return;
        } else {
            resizeColumn(vColumn);
            return;
        }
    }
    /**
     * Stored paths refer to nodes of an earlier tree, so each is matched through its last node's
     * column to the path in the current model. A stored path whose last node holds no column maps
     * to the root.
     */
    private void expandSavedPaths() {
        JTree tree = getColumnChooser().table.getTree();
        for(int i = 0; i < expandedPaths.size(); i++) {
            TreePath storedPath = (TreePath)expandedPaths.get(i);
            Object lastPathComp = storedPath.getLastPathComponent();
            TableColumn col = columnTree.getColumn(lastPathComp);
            TreePath tarPath;
            if(col == null)
                tarPath = new TreePath(columnTree.getRoot());
            else
                tarPath = findColumnPath(col, columnTree);
            if(tarPath != null)
                tree.expandPath(tarPath);
        }

    }
    /**
     * Rebuilds the tree, the controlled-column maps and the popup from the table's current view
     * columns, in view order. Columns that are not in the view do not appear in the result. A null
     * table leaves everything empty.
     */
    private void rebuildColumnTree() {
        controlledColumns.clear();
        columnTree.clear();
        columnPopup.removeAll();
        menuItemColumns.clear();
        if(table == null)
            return;
        // Maps each true column under a top-level group to that group, so grouped view columns are
        // added as whole group subtrees.
        HashMap columnGroups = new HashMap();
        JTableHeader head = table.getTableHeader();
        if(head instanceof GroupTableHeader) {
            GroupTableHeader gHead = (GroupTableHeader)head;
            GroupTableColumnModel gModel = gHead.getGroupColumnModel();
            Enumeration cols = gModel.getRootGroupColumn().getTableColumns();
            do {
                if(!cols.hasMoreElements())
                    break;
                Object col = cols.nextElement();
                if(col instanceof GroupTableColumn) {
                    GroupTableColumn gCol = (GroupTableColumn)col;
                    Enumeration trueCols = gCol.getTrueTableColumns();
                    while(trueCols.hasMoreElements()) {
                        Object trueCol = trueCols.nextElement();
                        columnGroups.put(trueCol, gCol);
                    }
                }
            } while(true);
        }
        HashSet visGroups = new HashSet();
        AdvancedJTable advancedTable = null;
        if(table instanceof AdvancedJTable)
            advancedTable = (AdvancedJTable)table;
        ArrayList colList = new ArrayList();
        TableColumnModel columnModel = table.getColumnModel();
        int ucount = columnModel.getColumnCount();
        for(int i = 0; i < ucount; i++) {
            TableColumn tableCol = columnModel.getColumn(i);
            TableColumn trueCol = tableCol;
            if(columnGroups.containsKey(trueCol)) {
                GroupTableColumn mapGroup = (GroupTableColumn)columnGroups.get(trueCol);
                // Later members of a group that has already been added are only recorded in the
                // maps. Their nodes already exist inside the group subtree.
                if(visGroups.contains(mapGroup)) {
                    controlledColumns.put(new Integer(tableCol.getModelIndex()), tableCol);
                    columnsByIndex.put(new Integer(tableCol.getModelIndex()), tableCol);
                    continue;
                }
                // The group takes the model index of its first view column, which is how
                // ColumnComparator and findMenuItem treat the group afterwards.
                mapGroup.setModelIndex(trueCol.getModelIndex());
                trueCol = mapGroup;
                visGroups.add(mapGroup);
                addGroupNode(mapGroup, (DefaultMutableTreeNode)columnTree.getRoot(), true);
            } else
            if(advancedTable == null || !advancedTable.isDummyColumn(i)) {
                Vector newColumnData = new Vector();
                newColumnData.add(Boolean.TRUE);
                newColumnData.add(tableCol.getHeaderValue());
                newColumnData.add(new Integer(tableCol.getWidth()));
                newColumnData.add(tableCol);
                columnTree.add((Object) newColumnData);
                TreePath newPath = findColumnPath(tableCol, columnTree);
                columnTree.setVisible(newPath, true);
            }
            // The header text decides whether a column or group is controlled and listed in the
            // popup. A group is tested by its own header, while the maps are keyed by the view
            // column's model index.
            String text = "";
            Object oldTx = trueCol.getHeaderValue();
            if(oldTx != null)
                text = oldTx.toString();
            if(!text.equals("")) {
                controlledColumns.put(new Integer(tableCol.getModelIndex()), tableCol);
                columnsByIndex.put(new Integer(tableCol.getModelIndex()), tableCol);
                colList.add(trueCol);
            }
        }

        // The popup is built with every item checked, since every column listed here is in the
        // view.
        ArrayList showFlags = null;
        buildPopupItems(colList, showFlags);
    }

    /**
     * Rebuilds the popup from a column-to-visible map. Entries whose header text is empty are
     * dropped, and the map's own iteration order is the order passed on.
     */
    private void rebuildPopup(Map columns) {
        columnPopup.removeAll();
        menuItemColumns.clear();
        ArrayList colList = new ArrayList();
        ArrayList stateList = new ArrayList();
        for(Iterator iterator = columns.entrySet().iterator(); iterator.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            TableColumn col = (TableColumn)entry.getKey();
            boolean vis = ((Boolean)entry.getValue()).booleanValue();
            String text = "";
            Object oldTx = col.getHeaderValue();
            if(oldTx != null)
                text = oldTx.toString();
            if(!text.equals("")) {
                colList.add(col);
                stateList.add(new Boolean(vis));
            }
        }

        buildPopupItems(colList, stateList);
    }

    /**
     * Computes the view slot a column should take from its place among the tree leaves. Groups are
     * skipped. The slot is one after the view index of the nearest earlier leaf that is in the
     * view. Example: leaves A (view 0), B (hidden) and C (view 1) give B the slot 1.
     */
    private int indexInView(TableColumn col) {
        DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)columnTree.getRoot();
        boolean found = false;
        int vIndex = -1;
        int prevVIndex = -1;
        for(Enumeration sibs = mutableTreeNode.depthFirstEnumeration(); sibs.hasMoreElements();) {
            Object obj = sibs.nextElement();
            if(obj == mutableTreeNode)
                continue;
            TableColumn columnAt = columnTree.getColumn(obj);
            if(columnAt instanceof GroupTableColumn)
                continue;
            if(columnAt == col) {
                // When no earlier leaf is in the view, the slot is the view index of the next leaf
                // that is in the view, or 0 if there is none. A column not in the tree gives -1.
                if(prevVIndex == -1) {
                    found = true;
                    continue;
                }
                vIndex = prevVIndex + 1;
                break;
            }
            int columnIndex = table.convertColumnIndexToView(columnAt.getModelIndex());
            if(columnIndex != -1)
                prevVIndex = columnIndex;
            if(found && columnIndex != -1) {
                vIndex = columnIndex;
                break;
            }
        }

        if(found && vIndex == -1)
            vIndex = 0;
        return vIndex;
    }
    /**
     * Returns the column's index among the root's children, or -1 if it is not a top-level node.
     * With visOnly, hidden siblings before it are not counted. Example: children [A hidden, B, C]
     * give C the value 2, or 1 with visOnly.
     */
    private int indexInTree(TableColumn col, boolean visOnly) {
        DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)columnTree.getRoot();
        int numSibigs = mutableTreeNode.getChildCount();
        int visBefore = 0;
        for(int i = 0; i < numSibigs; i++) {
            DefaultMutableTreeNode sibig = (DefaultMutableTreeNode)mutableTreeNode.getChildAt(i);
            TableColumn columnAt = columnTree.getColumn(sibig);
            if(columnAt == col)
                return visOnly ? i - visBefore : i;
            TreePath tPath = new TreePath(new Object[] {
                mutableTreeNode, sibig
            });
            if(!columnTree.isVisible(tPath))
                visBefore++;
        }

        return -1;
    }
    /**
     * Returns the column's position among tree leaves in preorder, skipping groups, and with
     * visOnly also skipping hidden leaves before it. Returns -1 when the column is not a leaf in
     * the tree.
     */
    private int preorderIndex(TableColumn col, boolean visOnly) {
        DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)columnTree.getRoot();
        int index = 0;
        Enumeration sibs = mutableTreeNode.preorderEnumeration();
        if(sibs != null)
        {
            while(sibs.hasMoreElements())
            {
                Object obj = sibs.nextElement();
                if(obj == mutableTreeNode)
                    continue;
                TableColumn columnAt = columnTree.getColumn(obj);
                if(columnAt instanceof GroupTableColumn)
                    continue;
                if(col == columnAt)
                    return index;
                if(visOnly)
                {
                    TreePath tPath = findColumnPath(columnAt, columnTree);
                    if(tPath == null || !columnTree.isVisible(tPath))
                        continue;
                }
                index++;
            }
        }
        return -1;
    }
    /**
     * Searches from the root. A null result means the column has no node in this model.
     */
    static TreePath findColumnPath(TableColumn column, ColumnTreeModel treeModel)
    {
        return findColumnPathFrom(new TreePath(treeModel.getRoot()), column, treeModel);
    }
    static TreePath findColumnPathFrom(TreePath path, TableColumn column, ColumnTreeModel treeModel)
    {
        Object lastComp = path.getLastPathComponent();
        TreePath retVal = null;
        int colCount = treeModel.getChildCount(lastComp);
        for(int i = 0; i < colCount; i++)
        {
            Object comp = treeModel.getChild(lastComp, i);
            TreePath newPath = path.pathByAddingChild(comp);
            TableColumn tcol = treeModel.getColumn(comp);
            if(tcol == column)
            {
                retVal = newPath;
                break;
            }
            if(tcol.getHeaderValue() == column.getHeaderValue() && tcol.getModelIndex() == column.getModelIndex())
            {
                boolean isGroup = column instanceof GroupTableColumn;
                boolean c2IsGroup = tcol instanceof GroupTableColumn;
                if(isGroup == c2IsGroup)
                {
                    if(isGroup)
                        return retVal;
                    else
                        return newPath;
                }
            }
            TreePath subPath = findColumnPathFrom(newPath, column, treeModel);
            if(subPath != null)
            {
                retVal = subPath;
                break;
            }
        }

        return retVal;
    }
    public boolean getAllowEditColumn()
    {
        return allowEditColumn;
    }
    public boolean getAllowReorder()
    {
        return allowReorder;
    }
    /**
     * Finds the popup item whose column has this model index, or whose group has a true column
     * with it. HashMap iteration order is unspecified, so if several items qualify, which one
     * comes back is not fixed.
     */
    private JCheckBoxMenuItem findMenuItem(int modelIndex)
    {
        for(Iterator iterator = menuItemColumns.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            JCheckBoxMenuItem innerMenuItem = (JCheckBoxMenuItem)entry.getKey();
            TableColumn tableColumn = (TableColumn)entry.getValue();
            if(tableColumn.getModelIndex() == modelIndex)
                return innerMenuItem;
            if(!(tableColumn instanceof GroupTableColumn))
                continue;
            GroupTableColumn group = (GroupTableColumn)tableColumn;
            for(Enumeration subCols = group.getTrueTableColumns(); subCols.hasMoreElements();)
            {
                TableColumn subCol = (TableColumn)subCols.nextElement();
                if(subCol.getModelIndex() == modelIndex)
                    return innerMenuItem;
            }

        }

        return null;
    }
    /**
     * Looks up a controlled column by model index; returns null for columns with empty headers or
     * unknown indices.
     */
    TableColumn getColumn(int index)
    {
        return (TableColumn)controlledColumns.get(new Integer(index));
    }
    /**
     * Creates the default chooser on first use. setColumnChooser binds it to columnTree and wires
     * its buttons.
     */
    public ColumnChooser getColumnChooser()
    {
        if(columnChooser == null)
            setColumnChooser(createDefaultChooser());
        return columnChooser;
    }
    public int getColumnMargin()
    {
        return columnMargin;
    }
    public JPopupMenu getColumnPopup()
    {
        return columnPopup;
    }
    public int getColumnPopupOrder()
    {
        return columnPopupOrder;
    }
    /**
     * Returns the popup position of each column. Example: flags MODEL_ORDER |
     * PUSH_INVISIBLE_TO_END (5) and showCols [T,F,T,F] give visCount=2, and so positions
     * [0,2,1,3]: visible columns count up from 0 and hidden ones follow from 2.
     */
    public int[] getColumnPositions(TableColumn cols[], boolean showCols[])
    {
        boolean pushInvisible = (columnPopupOrder & 4) == 4;
        boolean modelOrder = (columnPopupOrder & 1) == 1;
        int positions[] = new int[cols.length];
        int invisiblePos = 0;
        int visCount = 0;
        for(int i = 0; i < showCols.length; i++)
            if(showCols[i])
                visCount++;

        int visPos = 0;
        for(int i = 0; i < cols.length; i++)
        {
            TableColumn col = cols[i];
            int pos;
            if(!showCols[i] && pushInvisible)
            {
                pos = visCount + invisiblePos;
                invisiblePos++;
            } else
            if(modelOrder)
                pos = visPos++;
            else
                pos = indexInTree(col, pushInvisible);
            positions[i] = pos;
        }

        return positions;
    }
    private Component getColumnButtonComponent()
    {
        return columnButton;
    }
    public Cursor getDefaultHeaderCursor()
    {
        return defaultHeaderCursor;
    }
    /**
     * Returns the group's first true column, or with viewOnly the first one that is in the view.
     * Returns null when none qualifies.
     */
    private TableColumn firstTrueColumn(GroupTableColumn group, boolean viewOnly)
    {
        TableColumn retVal = null;
        Enumeration trueCols = group.getTrueTableColumns();
        while(trueCols.hasMoreElements()) 
        {
            TableColumn col = (TableColumn)trueCols.nextElement();
            if(viewOnly && !isColumnInView(col))
                continue;
            retVal = col;
            break;
        }
        return retVal;
    }
    /**
     * Returns the first non-group column under the path, depth-first, descending into groups in
     * order. Returns null when the subtree holds only empty groups.
     */
    private TableColumn firstLeafColumn(TreePath parentPath)
    {
        TableColumn retVal = null;
        Object parentNode = parentPath.getLastPathComponent();
        int childCount = columnTree.getChildCount(parentNode);
        for(int i = 0; i < childCount; i++)
        {
            Object childNode = columnTree.getChild(parentNode, i);
            TableColumn childColumn = columnTree.getColumn(childNode);
            if(!(childColumn instanceof GroupTableColumn))
            {
                retVal = childColumn;
                break;
            }
            TableColumn subCol = firstLeafColumn(parentPath.pathByAddingChild(childNode));
            if(subCol == null)
                continue;
            retVal = subCol;
            break;
        }

        return retVal;
    }
    public boolean getGroupingEnabled()
    {
        return groupingEnabled;
    }
    public int getMaxColumns()
    {
        return maxColumns;
    }
    public JDialog getMoreDialog()
    {
        return getColumnChooser().getDialog(this);
    }
    /**
     * Reverse of preorderIndex(col, false): returns the node of the atIndex-th leaf in preorder,
     * or null when there are fewer leaves.
     */
    private Object nodeAtTreeIndex(int atIndex)
    {
        int index = 0;
        DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)columnTree.getRoot();
        for(Enumeration sibs = mutableTreeNode.preorderEnumeration(); sibs != null && sibs.hasMoreElements();)
        {
            Object obj = sibs.nextElement();
            if(obj != mutableTreeNode)
            {
                TableColumn tcol = columnTree.getColumn(obj);
                if(!(tcol instanceof GroupTableColumn))
                {
                    if(index == atIndex)
                        return obj;
                    index++;
                }
            }
        }

        return null;
    }
    public int getResizeMode()
    {
        return resizeMode;
    }
    public boolean getShowMore()
    {
        return showMore;
    }
    public boolean getShowPopup()
    {
        return showPopup;
    }
    public JTable getTable()
    {
        return table;
    }
    /**
     * The finally block always clears the guard, so an exception while encoding does not leave
     * every later call returning "".
     */
    String getTableState()
    {
        if(stateInProgress)
            return "";
        stateInProgress = true;
        String info = null;
        try
        {
            info = encodeTableState();
        }
        finally
        {
            stateInProgress = false;
        }
        return info;
    }
    // format: "modelIndex:width:visible" entries separated by commas
    String encodeTableState()
    {
        // Encodes each tree leaf, groups skipped, as "modelIndex:width:visible" in depth-first
        // order. For example "0:75:1,2:120:0". For tree-table headers every node is expanded first
        // so all columns are in the view, and visibility is taken from view presence rather than
        // from the tree.
        boolean isTreeTable = table.getTableHeader() instanceof TreeTableHeader;
        List expandedNodes = new ArrayList();
        if(isTreeTable)
        {
            TreeTableColumnModelAdapter treeModelAdapter = ((TreeTableHeader)table.getTableHeader()).getTreeTableColumnModelAdapter();
            Enumeration expanded = treeModelAdapter.getTree().getExpandedDescendants(new TreePath(treeModelAdapter.getTreeTableColumnModel().getRoot()));
            // The expanded paths are captured before expandAll so the user's expansion can be put
            // back afterwards.
            for(; expanded != null && expanded.hasMoreElements(); expandedNodes.add(expanded.nextElement()));
            if(treeModelAdapter instanceof DefaultTreeTableColumnModelAdapter)
                ((DefaultTreeTableColumnModelAdapter)treeModelAdapter).expandAll();
        }
        String retVal = "";
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)columnTree.getRoot();
        Enumeration nodes = rootNode.depthFirstEnumeration();
        if(nodes != null)
            while(nodes.hasMoreElements()) 
            {
                Object obj = nodes.nextElement();
                if(obj != rootNode)
                {
                    TableColumn tcol = columnTree.getColumn(obj);
                    if(!(tcol instanceof GroupTableColumn))
                    {
                        TreeNode nodeIdigs[] = columnTree.getPathToRoot((TreeNode)obj);
                        TreePath tPath = new TreePath(nodeIdigs);
                        boolean isVis = columnTree.isVisible(tPath);
                        if(isTreeTable)
                        {
                            int mcol = tcol.getModelIndex();
                            int vcol = table.convertColumnIndexToView(mcol);
                            isVis = vcol != -1;
                        }
                        int modelCol = tcol.getModelIndex();
                        int width = tcol.getWidth();
                        retVal = retVal + modelCol + ":" + width + ":" + (isVis ? 1 : 0) + ",";
                    }
                }
            }
        // Drops the final comma, so an empty tree yields "".
        int count = retVal.length();
        if(count > 0 && retVal.charAt(count - 1) == ',')
            retVal = retVal.substring(0, count - 1);
        if(isTreeTable)
        {
            TreeTableColumnModelAdapter treeModelAdapter = ((TreeTableHeader)table.getTableHeader()).getTreeTableColumnModelAdapter();
            // Collapses everything and then expands exactly the paths that were expanded before
            // encoding.
            if(treeModelAdapter instanceof DefaultTreeTableColumnModelAdapter)
                ((DefaultTreeTableColumnModelAdapter)treeModelAdapter).collapseAll();
            JTree tree = treeModelAdapter.getTree();
            for(int i = 0; i < tree.getRowCount(); i++)
            {
                TreePath path = tree.getPathForRow(i);
                if(expandedNodes.contains(path) && !tree.isExpanded(path))
                    tree.expandPath(path);
            }

        }
        return retVal;
    }
    /**
     * Moves the true columns of a newly created group under a group node in the tree. The first
     * member of each top-level group adds that group's whole subtree at the end of the root and
     * moves it to the slot of the column's old node. A second pass then removes the leftover old
     * leaf nodes.
     */
    private void onGroupColumnsInserted(GroupTableColumnModelEvent e)
    {
        GroupTableColumn oneOfNewCols = e.getGroupColumn();
        HashMap columnGroups = new HashMap();
        JTableHeader head = table.getTableHeader();
        if(head instanceof GroupTableHeader)
        {
            GroupTableHeader gHead = (GroupTableHeader)head;
            GroupTableColumnModel gModel = gHead.getGroupColumnModel();
            Enumeration cols = gModel.getRootGroupColumn().getTableColumns();
            do
            {
                if(!cols.hasMoreElements())
                    break;
                Object col = cols.nextElement();
                if(col instanceof GroupTableColumn)
                {
                    GroupTableColumn gCol = (GroupTableColumn)col;
                    Enumeration trueCols = gCol.getTrueTableColumns();
                    while(trueCols.hasMoreElements()) 
                    {
                        Object trueCol = trueCols.nextElement();
                        columnGroups.put(trueCol, gCol);
                    }
                }
            } while(true);
        }
        HashSet visGroups = new HashSet();
        // The loop's bound comes from the size taken before the loop starts.
        Vector trueCols = oneOfNewCols.getTrueTableColumnsArray();
        int origSize = trueCols.size();
        for(int i = 0; i < origSize; i++)
        {
            TableColumn tableCol = (TableColumn)trueCols.get(i);
            TableColumn trueCol = tableCol;
            GroupTableColumn mapGroup = (GroupTableColumn)columnGroups.get(trueCol);
            if(!visGroups.contains(mapGroup))
            {
                mapGroup.setModelIndex(trueCol.getModelIndex());
                trueCol = mapGroup;
                visGroups.add(mapGroup);
                addGroupNode(mapGroup, (DefaultMutableTreeNode)columnTree.getRoot(), true);
                MutableTreeNode colNode = (MutableTreeNode)findColumnNodeDeep(columnTree.getRoot(), tableCol);
                MutableTreeNode patNode = (MutableTreeNode)findColumnNodeDeep(columnTree.getRoot(), mapGroup);
                if(colNode != null && patNode != null)
                {
                    int colIndex = columnTree.getIndexOfChild(colNode.getParent(), colNode);
                    int patIndex = columnTree.getIndexOfChild(patNode.getParent(), patNode);
                    // The group node is moved only when the column's existing node and the new
                    // group node share a parent and sit at different indices.
                    if(colIndex != patIndex && colNode.getParent() == patNode.getParent())
                        columnTree.moveNode((MutableTreeNode)colNode.getParent(), patIndex, patIndex, colIndex);
                }
                String text = "";
                Object oldTx = trueCol.getHeaderValue();
                if(oldTx != null)
                    text = oldTx.toString();
                if(!text.equals(""))
                {
                    controlledColumns.put(new Integer(tableCol.getModelIndex()), tableCol);
                    columnsByIndex.put(new Integer(tableCol.getModelIndex()), tableCol);
                }
            } else
            {
                controlledColumns.put(new Integer(tableCol.getModelIndex()), tableCol);
                columnsByIndex.put(new Integer(tableCol.getModelIndex()), tableCol);
            }
        }

        // Columns are processed in model-index order. The reverse search reaches nodes near the
        // end of the tree first, and ancestors left without children are pruned after each
        // removal.
        Set sortedCols = new TreeSet(new ColumnComparator());
        sortedCols.addAll(trueCols);
        Vector sortedColList = new Vector(sortedCols);
        int size = sortedColList.size();
        for(int i = 0; i < size; i++)
        {
            TableColumn tableCol = (TableColumn)sortedColList.get(i);
            MutableTreeNode colNode = (MutableTreeNode)findColumnNodeReverse(columnTree.getRoot(), tableCol);
            if(colNode != null)
            {
                MutableTreeNode parentNode = (MutableTreeNode)colNode.getParent();
                columnTree.removeNodeFromParent(colNode);
                // drop ancestors left without children
                MutableTreeNode grandParentNode;
                for(; parentNode != null && parentNode.getChildCount() == 0; parentNode = grandParentNode)
                {
                    grandParentNode = (MutableTreeNode)parentNode.getParent();
                    columnTree.removeNodeFromParent(parentNode);
                }

            }
            // Whichever node remains for the column is made visible together with its ancestors.
            TreePath treePath = findColumnPath(tableCol, columnTree);
            if(treePath != null)
                columnTree.setVisibleCascading(treePath, true, true);
        }

        needsRefresh = true;
    }
    /**
     * When a group is dissolved, its leaf columns are moved out in postorder, nested groups
     * flattened, and inserted at the group node's old index in the same parent. Each leaf keeps
     * the visibility it had inside the group.
     */
    private void onGroupColumnsRemoved(GroupTableColumnModelEvent e)
    {
        for(int i = 0; i < e.getChildIndices().length; i++)
        {
            Object removeNode = findColumnNodeDeep(columnTree.getRoot(), e.getChildren()[i]);
            if(removeNode != null)
            {
                DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode)removeNode;
                List unmovedNodes = new ArrayList();
                List visibilities = new ArrayList();
                // Visibility is read before the group node is removed, because the paths used to
                // read it stop existing once the node is detached.
                for(Enumeration nodes = groupNode.postorderEnumeration(); nodes.hasMoreElements();)
                {
                    DefaultMutableTreeNode obj = (DefaultMutableTreeNode)nodes.nextElement();
                    if(obj != removeNode)
                    {
                        TableColumn tcol = columnTree.getColumn(obj);
                        if(!(tcol instanceof GroupTableColumn))
                        {
                            TreePath tPath = findColumnPath(tcol, columnTree);
                            boolean isVisible = columnTree.isVisible(tPath);
                            visibilities.add(new Boolean(isVisible));
                            unmovedNodes.add(obj);
                        }
                    }
                }

                // replace the group node by its leaf columns
                MutableTreeNode parent = (MutableTreeNode)groupNode.getParent();
                int indexToRem = columnTree.getIndexOfChild(parent, groupNode);
                columnTree.removeNodeFromParent(groupNode);
                for(int index = 0; index < unmovedNodes.size(); index++)
                {
                    columnTree.insertNodeInto((MutableTreeNode)unmovedNodes.get(index), parent, indexToRem + index);
                    TreePath gPath = findColumnPath(columnTree.getColumn(unmovedNodes.get(index)), columnTree);
                    boolean gVis = ((Boolean)visibilities.get(index)).booleanValue();
                    columnTree.setVisible(gPath, gVis);
                }

            }
        }

        needsRefresh = true;
    }
    /**
     * True when the model index is keyed in controlledColumns, which means the column had header
     * text at the last rebuild or registration.
     */
    public boolean isColumnControlled(int index)
    {
        return controlledColumns.containsKey(new Integer(index));
    }
    /**
     * Uncontrolled indices are never reported hidden. Otherwise the first leaf in postorder with
     * this model index decides, and a controlled index with no leaf counts as hidden.
     */
    public boolean isColumnHidden(int index)
    {
        boolean controlled = controlledColumns.containsKey(new Integer(index));
        if(!controlled)
            return false;
        DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)columnTree.getRoot();
        for(Enumeration sibs = mutableTreeNode.postorderEnumeration(); sibs.hasMoreElements();)
        {
            DefaultMutableTreeNode obj = (DefaultMutableTreeNode)sibs.nextElement();
            if(obj != mutableTreeNode)
            {
                TableColumn tcol = columnTree.getColumn(obj);
                if(tcol instanceof GroupTableColumn)
                    continue;
                if(tcol.getModelIndex() == index)
                {
                    TreePath colPath = findColumnPath(tcol, columnTree);
                    boolean vis = columnTree.isVisible(colPath);
                    return !vis;
                }
            }
        }

        return controlled;
    }
    /**
     * Compares by identity with the configured default cursor, or with Cursor.getDefaultCursor()
     * when none is set.
     */
    private boolean isDefaultHeaderCursor(Cursor cursor)
    {
        Cursor tempHeaderCursor = defaultHeaderCursor != null ? defaultHeaderCursor : Cursor.getDefaultCursor();
        return cursor == tempHeaderCursor;
    }
    /**
     * Checks by model index, so any view column sharing the index counts.
     */
    private boolean isColumnInView(TableColumn targetCol)
    {
        return table.convertColumnIndexToView(targetCol.getModelIndex()) != -1;
    }
    /**
     * Shows every controlled column whose tree node is hidden and returns their model indices.
     * select applies the full column state once for each column shown.
     */
    IndexList selectInvisibleColumns()
    {
        IndexList invisibles = new IndexList();
        for(Iterator iterator = controlledColumns.values().iterator(); iterator.hasNext();)
        {
            TableColumn col = (TableColumn)iterator.next();
            TreePath colPath = findColumnPath(col, columnTree);
            if(colPath != null && !columnTree.isVisible(colPath))
            {
                select(col.getModelIndex());
                invisibles.add(col.getModelIndex());
            }
        }

        return invisibles;
    }
    /**
     * Rebuilds the header's groups and the view's order, widths and headers from the tree. The
     * chooser's model is used when a chooser exists, otherwise columnTree. On a failed move it
     * swaps in the backup and retries once with fallback disabled; a second failure throws
     * RuntimeException.
     */
    private void applyColumnState(boolean savePreviousOnError, boolean preserveTreeTableReorder)
    {
        detachListeners();
        JTableHeader head = table.getTableHeader();
        if(head instanceof GroupTableHeader)
        {
            int i;
            GroupTableHeader gHead = (GroupTableHeader)head;
            GroupTableColumnModel gModel = gHead.getGroupColumnModel();
            GroupTableColumn rootGroup = gModel.getRootGroupColumn();
            // Top-level groups are removed from the last to the first, so the indices still to be
            // visited stay valid while the list shrinks.
            for(i = rootGroup.getTableColumnCount(); i-- > 0;)
            {
                TableColumn col = rootGroup.getTableColumnAt(i);
                gHead.removeGroupColumn((GroupTableColumn)col);
            }

        }
        attachListeners();
        Object rootNode = (columnChooser != null ? getColumnChooser().getTreeTableModel() : columnTree).getRoot();
        menuItemColumns.clear();
        TreeMap colMap = new TreeMap(new ColumnComparator());
        // The one-element array is the next view slot, shared by all recursive calls. colMap
        // collects the top-level columns and groups with their visibility for the popup.
        applyChildColumns(rootNode, new int[] {
            0
        }, null, colMap, true, true, preserveTreeTableReorder);
        if(invalid)
        {
            invalid = false;
            if(!savePreviousOnError)
                throw new RuntimeException("updating columns failed. cannot revert to previous column positions.");
            // The trees are swapped and the backup state is applied with savePreviousOnError
            // false, so a failure in that retry throws instead of looping.
            ColumnTreeModel tmp = backupTree;
            backupTree = columnTree;
            columnTree = tmp;
            getColumnChooser().bindModel(tmp);
            applyColumnState(false, preserveTreeTableReorder);
            return;
        }
        rebuildPopup(colMap);
        int numCols = table.getColumnCount();
        // nothing left to show: restore the first column that was visible before
        if(numCols == 0 || numCols == 1 && table.getColumnModel().getColumn(numCols - 1) instanceof AdvancedJScrollPane.DummyColumn)
        {
            // If the view ended up empty, or holds only a dummy column, the first visible leaf of
            // the backup is shown again through its top-level popup item.
            Object backupRoot = backupTree.getRoot();
            Enumeration subCols;
            for(subCols = ((DefaultMutableTreeNode)backupRoot).preorderEnumeration(); subCols != null && subCols.hasMoreElements();)
            {
                Object subCol = subCols.nextElement();
                if(subCol != backupRoot)
                {
                    TableColumn cpyCol = backupTree.getColumn(subCol);
                    if(!(cpyCol instanceof GroupTableColumn))
                    {
                        TreePath cpyPath = new TreePath(backupTree.getPathToRoot((TreeNode)subCol));
                        if(backupTree.isVisible(cpyPath))
                        {
                            Object rootCol = findColumnNodeDeep(columnTree.getRoot(), cpyCol);
                            if(rootCol != null)
                            {
                                TreeNode cpyNodes[] = columnTree.getPathToRoot((TreeNode)rootCol);
                                TreePath tPath = findColumnPath(columnTree.getColumn(cpyNodes[cpyNodes.length - 1]), columnTree);
                                columnTree.setVisibleCascading(tPath, true, true);
                                // cpyNodes[1] is the leaf's top-level ancestor, so the popup item
                                // found is the one for its group, or for the leaf itself at top
                                // level.
                                int origHiIndex = columnTree.getColumn(cpyNodes[1]).getModelIndex();
                                JCheckBoxMenuItem item = findMenuItem(origHiIndex);
                                item.setSelected(true);
                                togglePopupItem(item, 0);
                                item.setSelected(true);
                            }
                            break;
                        }
                    }
                }
            }

        }
        // The header is repainted separately because group header changes may not repaint it on
        // their own.
        table.repaint();
        if(table.getTableHeader() != null)
            table.getTableHeader().repaint();
        if(columnChooser != null)
            saveExpandedPaths();
    }
    /**
     * Gathers the root's children with their visibility in model-index order, drops those with
     * empty headers, and moves the i-th remaining node to root index i. Only top-level nodes are
     * moved; their subtrees go with them.
     */
    public void orderDialogToPopup()
    {
        DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)columnTree.getRoot();
        TreePath parentPath = new TreePath(mutableTreeNode);
        int childCnt = mutableTreeNode.getChildCount();
        TreeMap colMap = new TreeMap(new ColumnComparator());
        for(int i = 0; i < childCnt; i++)
        {
            DefaultMutableTreeNode modelNode = (DefaultMutableTreeNode)mutableTreeNode.getChildAt(i);
            TreePath modelPath = parentPath.pathByAddingChild(modelNode);
            TableColumn col = columnTree.getColumn(modelNode);
            boolean vis = columnTree.isVisible(modelPath);
            colMap.put(col, new Boolean(vis));
        }

        ArrayList cols = new ArrayList();
        ArrayList visList = new ArrayList();
        for(Iterator iterator = colMap.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            TableColumn col = (TableColumn)entry.getKey();
            boolean vis = ((Boolean)entry.getValue()).booleanValue();
            String text = "";
            Object oldTx = col.getHeaderValue();
            if(oldTx != null)
                text = oldTx.toString();
            if(!text.equals(""))
            {
                cols.add(col);
                visList.add(new Boolean(vis));
            }
        }

        TableColumn cols2[] = new TableColumn[cols.size()];
        cols.toArray(cols2);
        boolean showCols[] = new boolean[cols.size()];
        if(visList != null)
        {
            for(int i = 0; i < visList.size(); i++)
                showCols[i] = ((Boolean)visList.get(i)).booleanValue();

        } else
        {
            Arrays.fill(showCols, true);
        }
        int positions[] = getColumnPositions(cols2, showCols);
        for(int i = 0; i < positions.length; i++)
        {
            TableColumn col = (TableColumn)cols.get(i);
            if(col != null)
            {
                Object menuItemColNode = findColumnNode(columnTree.getRoot(), col);
                if(menuItemColNode != null)
                {
                    int srcIndex = columnTree.getIndexOfChild(columnTree.getRoot(), menuItemColNode);
                    if(srcIndex != i)
                        columnTree.moveNode((MutableTreeNode)columnTree.getRoot(), srcIndex, srcIndex, i);
                }
            }
        }

    }
    /**
     * Copies the subtree under rootCol from columnTree into backupTree under newParent. Each
     * source node's stored header and width are first refreshed from its live column, so the
     * snapshot holds the table's current values.
     */
    private void copyColumnTree(Object rootCol, DefaultMutableTreeNode newParent)
    {
        for(int i = 0; i < columnTree.getChildCount(rootCol); i++)
        {
            Object child = columnTree.getChild(rootCol, i);
            TableColumn tCol = columnTree.getColumn(child);
            Object text = tCol.getHeaderValue();
            columnTree.setHeaderValue(text == null ? "" : text, child);
            int width = tCol.getWidth();
            columnTree.setWidth(width, child);
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)child;
            Vector data = (Vector)childNode.getUserObject();
            // DefaultMutableTreeNode.clone returns a node with no parent or children that shares
            // the user object. The Vector is therefore copied so edits in one tree do not show up
            // in the other; the TableColumn inside is shared.
            DefaultMutableTreeNode newChild = (DefaultMutableTreeNode)childNode.clone();
            Vector dataCopy = new Vector();
            dataCopy.addElement(data.get(0));
            dataCopy.addElement(data.get(1));
            dataCopy.addElement(data.get(2));
            dataCopy.addElement(data.get(3));
            newChild.setUserObject(dataCopy);
            TreePath tPath = findColumnPath(tCol, columnTree);
            boolean visible = columnTree.isVisible(tPath);
            // Visibility is set by path after the insert, because a path into backupTree only
            // exists once the node is in it.
            backupTree.insertNodeInto(newChild, newParent, i);
            tPath = findColumnPath(tCol, backupTree);
            backupTree.setVisible(tPath, visible);
            copyColumnTree(child, newChild);
        }

    }
    /**
     * Appends a node for the group at the end of parentNode, followed by the group's children in
     * order. Nested groups recurse and inherit vis. Leaves are marked visible only if their column
     * is in the view.
     */
    private void addGroupNode(GroupTableColumn groupCol, DefaultMutableTreeNode parentNode, boolean vis)
    {
        Vector dataVector = new Vector();
        dataVector.add(new Boolean(vis));
        dataVector.add(groupCol.getHeaderValue());
        dataVector.add(new Integer(groupCol.getWidth()));
        dataVector.add(groupCol);
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(dataVector);
        columnTree.insertNodeInto(childNode, parentNode, parentNode.getChildCount());
        Enumeration cols = groupCol.getTableColumns();
        do
        {
            if(!cols.hasMoreElements())
                break;
            TableColumn column = (TableColumn)cols.nextElement();
            if(column instanceof GroupTableColumn)
                addGroupNode((GroupTableColumn)column, childNode, vis);
            else
            {
                boolean isVis = isColumnInView(column);
                Vector leafData = new Vector();
                leafData.add(new Boolean(isVis));
                leafData.add(column.getHeaderValue());
                leafData.add(new Integer(column.getWidth()));
                leafData.add(column);
                DefaultMutableTreeNode leafNode = new DefaultMutableTreeNode(leafData);
                columnTree.insertNodeInto(leafNode, childNode, childNode.getChildCount());
                TreePath colPath = findColumnPath(column, columnTree);
                columnTree.setVisible(colPath, isVis);
            }
        } while(true);
    }
    /**
     * Walks the children of rootNode in order, rebuilding groups as fresh GroupTableColumns and
     * moving every view column to the next shared slot. Returns true when a leaf hidden in the
     * tree had to stay because it is still in the view, so its group must stay visible too.
     * parContainerVis is false when any ancestor is hidden.
     */
    private boolean applyChildColumns(Object rootNode, int columnIndices[], GroupTableColumn moveToCol, Map columns, boolean parContainerVis, 
            boolean parentNeedsChangePop, boolean parentNeedsWidthUpdate)
    {
        boolean wasChild = false;
        for(int i = 0; i < columnTree.getChildCount(rootNode); i++)
        {
            Object modelNode = columnTree.getChild(rootNode, i);
            TableColumn modelCol = columnTree.getColumn(modelNode);
            TreePath modelPath = findColumnPath(modelCol, columnTree);
            boolean visible = columnTree.isVisible(modelPath);
            // Header and width edited in the tree are pushed to the live column; widths only when
            // parentNeedsWidthUpdate is set.
            if(parentNeedsChangePop)
            {
                Object colHeader = columnTree.getHeaderValue(modelNode);
                int colWidth = columnTree.getWidth(modelNode);
                if(parentNeedsWidthUpdate)
                    applyColumnWidth(modelCol, colWidth);
                if(colHeader != null && modelCol.getHeaderValue() != null && colHeader != modelCol.getHeaderValue())
                    modelCol.setHeaderValue(colHeader);
            }
            if(modelCol instanceof GroupTableColumn)
            {
                GroupTableColumn srcCol = (GroupTableColumn)modelCol;
                GroupTableColumn copyCol = new GroupTableColumn(srcCol.getHeaderValue());
                // The node now holds an empty copy, which the recursion fills with the children
                // that end up visible. The old group object is left out of both the tree and the
                // header.
                columnTree.setColumn(copyCol, modelNode);
                int modelIndex = srcCol.getModelIndex();
                copyCol.setShowChildren(srcCol.getShowChildren());
                copyCol.setModelIndex(modelIndex);
                boolean viewAdd = applyChildColumns(modelNode, columnIndices, copyCol, columns, parContainerVis && visible, parentNeedsChangePop, parentNeedsWidthUpdate);
                TreePath copyPath = findColumnPath(copyCol, columnTree);
                columnTree.setVisible(copyPath, viewAdd || visible);
                JTableHeader head = table.getTableHeader();
                // Only level-1 groups are added to the group header and reported in the columns
                // map. Deeper groups are added to their parent's copy.
                if(head instanceof GroupTableHeader && ((DefaultMutableTreeNode)modelNode).getLevel() == 1)
                {
                    boolean isVis = visible || viewAdd;
                    columns.put(copyCol, new Boolean(isVis));
                    if(visible || viewAdd)
                    {
                        GroupTableHeader gHead = (GroupTableHeader)head;
                        detachListeners();
                        gHead.addGroupColumn(copyCol);
                        attachListeners();
                    }
                }
                if(visible || viewAdd)
                    if(moveToCol != null)
                        moveToCol.addColumn(copyCol);
                wasChild = wasChild || viewAdd;
            } else
            {
                boolean viewAdd = false;
                // Only top-level leaves are reported to the popup map. Leaves inside groups are
                // represented by their group's entry.
                if(moveToCol == null)
                    columns.put(modelCol, new Boolean(visible));
                if(visible && moveToCol != null)
                {
                    viewAdd = true;
                    moveToCol.addColumn(modelCol);
                }
                boolean showCol = visible & parContainerVis;
                // A leaf is shown only if it and every ancestor are visible. Otherwise it is
                // hidden, except that a leaf still in the view inside a group is kept in the group
                // and marked visible.
                if(showCol)
                    setColumnSelected(modelCol.getModelIndex(), false);
                else
                {
                    deselect(modelCol.getModelIndex());
                    TreePath subPath = findColumnPath(columnTree.getColumn(modelNode), columnTree);
                    columnTree.setVisible(subPath, visible);
                    if(isColumnInView(modelCol) && moveToCol != null)
                    {
                        if(!viewAdd)
                            moveToCol.addColumn(modelCol);
                        columnTree.setVisible(subPath, true);
                        wasChild = true;
                    }
                }
                TableColumnModel colModel = table.getColumnModel();
                // Any leaf found in the column model counts as shown from here on, whatever the
                // tree said, and at top level its tree and popup state are set to visible.
                for(int p = 0; p < colModel.getColumnCount(); p++)
                {
                    TableColumn mapCol = colModel.getColumn(p);
                    if(mapCol == modelCol)
                    {
                        showCol = true;
                        if(moveToCol == null)
                        {
                            columns.put(modelCol, new Boolean(showCol));
                            TreePath subPath = findColumnPath(columnTree.getColumn(modelNode), columnTree);
                            columnTree.setVisible(subPath, showCol);
                        }
                        break;
                    }
                }

                if(showCol)
                {
                    int vCol = table.convertColumnIndexToView(modelCol.getModelIndex());
                    if(vCol < 0)
                        continue;
                    // The column is moved into the next slot. If afterwards it is not at that
                    // slot, invalid is set so applyColumnState can fall back. The slot advances
                    // once for each leaf shown.
                    if(vCol != columnIndices[0])
                    {
                        TableColumnModel moveModel = table.getColumnModel();
                        detachListeners();
                        moveModel.moveColumn(vCol, columnIndices[0]);
                        attachListeners();
                        vCol = table.convertColumnIndexToView(modelCol.getModelIndex());
                        if(vCol != columnIndices[0])
                            invalid = true;
                    }
                    columnIndices[0]++;
                }
            }
        }

        return wasChild;
    }
    /**
     * Applies one subtree, used when a single item is shown again. The node is always forced
     * visible and its width always pushed. A group is rebuilt and added to the header, and the
     * item is remapped to the new copy. Unlike applyChildColumns, a misplaced move is not flagged.
     */
    private void applyColumnNode(Object rootNode, int columnIndices[], GroupTableColumn moveToCol, Map columns, boolean parContainerVis, 
            JCheckBoxMenuItem item)
    {
        boolean visible = true;
        TreePath modelPath = findColumnPath(columnTree.getColumn(rootNode), columnTree);
        columnTree.setVisible(modelPath, true);
        Object colHeader = columnTree.getHeaderValue(rootNode);
        int colWidth = columnTree.getWidth(rootNode);
        TableColumn modelCol = columnTree.getColumn(rootNode);
        applyColumnWidth(modelCol, colWidth);
        if(colHeader != null && modelCol.getHeaderValue() != null && colHeader != modelCol.getHeaderValue())
            modelCol.setHeaderValue(colHeader);
        if(modelCol instanceof GroupTableColumn)
        {
            GroupTableColumn srcCol = (GroupTableColumn)modelCol;
            GroupTableColumn copyCol = new GroupTableColumn(srcCol.getHeaderValue());
            columnTree.setColumn(copyCol, rootNode);
            int modelIndex = srcCol.getModelIndex();
            copyCol.setShowChildren(srcCol.getShowChildren());
            copyCol.setModelIndex(modelIndex);
            applyChildColumns(rootNode, columnIndices, copyCol, columns, parContainerVis && visible, false, true);
            JTableHeader head = table.getTableHeader();
            if(head instanceof GroupTableHeader && ((DefaultMutableTreeNode)rootNode).getLevel() == 1)
            {
                columns.put(copyCol, new Boolean(visible));
                if(visible)
                {
                    GroupTableHeader gHead = (GroupTableHeader)head;
                    detachListeners();
                    gHead.addGroupColumn(copyCol);
                    if(item != null)
                        menuItemColumns.put(item, copyCol);
                    attachListeners();
                }
            }
            if(visible && moveToCol != null)
                moveToCol.addColumn(copyCol);
        } else
        {
            if(moveToCol == null)
                columns.put(modelCol, new Boolean(visible));
            if(visible && moveToCol != null)
                moveToCol.addColumn(modelCol);
            visible &= parContainerVis;
            if(visible)
                setColumnSelected(modelCol.getModelIndex(), false);
            else
                deselect(modelCol.getModelIndex());
            TableColumnModel colModel = table.getColumnModel();
            for(int p = 0; p < colModel.getColumnCount(); p++)
            {
                TableColumn mapCol = colModel.getColumn(p);
                if(mapCol == modelCol)
                {
                    visible = true;
                    if(moveToCol == null)
                    {
                        columns.put(modelCol, new Boolean(visible));
                        columnTree.setVisible(modelPath, visible);
                    }
                    break;
                }
            }

            if(visible)
            {
                int vCol = table.convertColumnIndexToView(modelCol.getModelIndex());
                if(vCol < 0)
                    return;
                if(vCol != columnIndices[0])
                {
                    TableColumnModel moveModel = table.getColumnModel();
                    detachListeners();
                    moveModel.moveColumn(vCol, columnIndices[0]);
                    attachListeners();
                }
                columnIndices[0]++;
            }
        }
    }
    /**
     * Rebuilds the tree and popup from the table right away and clears the pending-refresh flag.
     */
    public void refreshColumns()
    {
        rebuildColumnTree();
        needsRefresh = false;
    }
    /**
     * Rebuilds on a group model change, except under a tree-table header. The cast means the
     * header must be a GroupTableHeader.
     */
    private void rebuildUnlessTree()
    {
        boolean isTree = (GroupTableHeader)table.getTableHeader() instanceof TreeTableHeader;
        if(isTree)
        {
            return;
        } else
        {
            rebuildColumnTree();
            return;
        }
    }
    /**
     * Moves the node of tcol through moveNode with the given indices and marks the popup for
     * rebuild. It does nothing for tree-table headers, and the header must be a GroupTableHeader
     * for the cast to hold.
     */
    void moveGroupNode(GroupTableColumn tcol, int parentIndex, int newIndex)
    {
        JTableHeader head = table.getTableHeader();
        if(!((GroupTableHeader)head instanceof TreeTableHeader))
        {
            TreePath tPath = findColumnPath(tcol, columnTree);
            columnTree.moveNode((MutableTreeNode)tPath.getLastPathComponent(), parentIndex, parentIndex, newIndex);
            needsRefresh = true;
        }
    }
    /**
     * Moves destGroup's top-level node to the root index of movedCol's top-level node: the
     * column's own node when it is ungrouped, otherwise its top-level group. The header must be a
     * GroupTableHeader.
     */
    void moveColumnToGroup(GroupTableColumn destGroup, TableColumn movedCol)
    {
        JTableHeader head = table.getTableHeader();
        GroupTableHeader ghead = (GroupTableHeader)head;
        if(!(ghead instanceof TreeTableHeader))
        {
            TreePath tPath = findColumnPath(destGroup, columnTree);
            GroupTableColumn tcol = ghead.getGroupColumn(movedCol);
            int destIndex;
            if(tcol == null)
            {
                TreePath pPath = findColumnPath(movedCol, columnTree);
                destIndex = columnTree.getIndexOfChild(columnTree.getRoot(), pPath.getLastPathComponent());
            } else
            {
                for(; tcol.getParent() != ghead.getGroupColumnModel().getRootGroupColumn(); tcol = tcol.getParent());
                TreePath pPath = findColumnPath(tcol, columnTree);
                destIndex = columnTree.getIndexOfChild(columnTree.getRoot(), pPath.getLastPathComponent());
            }
            int colIndex = columnTree.getIndexOfChild(columnTree.getRoot(), tPath.getLastPathComponent());
            columnTree.moveNode((MutableTreeNode)columnTree.getRoot(), colIndex, colIndex, destIndex);
            needsRefresh = true;
        }
    }
    /**
     * Rebuilds the popup from the root's children and their visibility, sorted by model index, so
     * columns that share a model index appear only once.
     */
    public void refreshPopup()
    {
        DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)columnTree.getRoot();
        TreePath parentPath = new TreePath(mutableTreeNode);
        int childCnt = mutableTreeNode.getChildCount();
        TreeMap colMap = new TreeMap(new ColumnComparator());
        for(int i = 0; i < childCnt; i++)
        {
            DefaultMutableTreeNode modelNode = (DefaultMutableTreeNode)mutableTreeNode.getChildAt(i);
            TreePath modelPath = parentPath.pathByAddingChild(modelNode);
            TableColumn col = columnTree.getColumn(modelNode);
            boolean vis = columnTree.isVisible(modelPath);
            colMap.put(col, new Boolean(vis));
        }

        rebuildPopup(colMap);
    }
    /**
     * Removing before adding keeps each listener on the model once, however often this is called.
     */
    public void register(TableColumnModel columnModel)
    {
        columnModel.removeColumnModelListener(columnModelListener);
        columnModel.addColumnModelListener(columnModelListener);
        JTableHeader header = table.getTableHeader();
        if(header instanceof GroupTableHeader)
        {
            GroupTableHeader ghead = (GroupTableHeader)header;
            ghead.getGroupColumnModel().removeGroupColumnModelListener(groupModelListener);
            ghead.getGroupColumnModel().addGroupColumnModelListener(groupModelListener);
        }
    }
    /**
     * vIndex is the view index of the removed column. The code counts visible leaves in postorder,
     * which for leaves is left-to-right tree order, and removes the leaf whose count equals
     * vIndex. This relies on view order matching the tree's order of visible leaves.
     */
    private void removeColumnAt(int vIndex)
    {
        int index = 0;
        Object mutableTreeNode = columnTree.getRoot();
        for(Enumeration sibs = ((DefaultMutableTreeNode)mutableTreeNode).postorderEnumeration(); sibs.hasMoreElements();)
        {
            DefaultMutableTreeNode obj = (DefaultMutableTreeNode)sibs.nextElement();
            if(obj != mutableTreeNode)
            {
                TableColumn tcol = columnTree.getColumn(obj);
                if(!(tcol instanceof GroupTableColumn))
                {
                    TreePath tPath = findColumnPath(tcol, columnTree);
                    if(columnTree.isVisible(tPath))
                    {
                        if(vIndex == index)
                        {
                            columnTree.removeNodeFromParent(obj);
                            controlledColumns.remove(new Integer(tcol.getModelIndex()));
                            columnsByIndex.remove(new Integer(tcol.getModelIndex()));
                            break;
                        }
                        index++;
                    }
                }
            }
        }

        needsRefresh = true;
    }
    /**
     * Detaches only the listeners that see table-driven changes, not the header mouse or property
     * listeners.
     */
    private void detachListeners()
    {
        table.getColumnModel().removeColumnModelListener(columnModelListener);
        JTableHeader jtableheader = table.getTableHeader();
        if(jtableheader instanceof GroupTableHeader)
            ((GroupTableHeader)jtableheader).getGroupColumnModel().removeGroupColumnModelListener(groupModelListener);
    }
    /**
     * Sets every leaf's tree visibility to whether its model index is currently in the view. The
     * table itself is not changed; only the tree and, later, the popup follow it.
     */
    public void resetColumns()
    {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)columnTree.getRoot();
        IndexList visModels = new IndexList();
        Enumeration colEnum = table.getColumnModel().getColumns();
        do
        {
            if(!colEnum.hasMoreElements())
                break;
            Object obj = colEnum.nextElement();
            visModels.add(((TableColumn)obj).getModelIndex());
        } while(true);
        for(Enumeration sibs = rootNode.breadthFirstEnumeration(); sibs.hasMoreElements();)
        {
            Object obj = sibs.nextElement();
            TableColumn tcol = columnTree.getColumn(obj);
            if(tcol != null && !(tcol instanceof GroupTableColumn))
            {
                DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode)obj;
                TreePath tPath = new TreePath(mutableTreeNode.getPath());
                int modelIndex = tcol.getModelIndex();
                boolean visible = visModels.indexOf(modelIndex) >= 0;
                columnTree.setVisible(tPath, visible);
            }
        }

        needsRefresh = true;
    }
    public void resizeColumn(int vColumn)
    {
        resizeColumn(vColumn, resizeMode);
    }
    /**
     * Example: mode CONTENT|HEADER|IF_LARGER (7) with a header width of 60 and a content width of
     * 80. A column now 100 wide is left alone because 80 < 100. One now 50 wide is set to 80 +
     * margin 2 = 82. The IF_LARGER test leaves the margin out.
     */
    public void resizeColumn(int vColumn, int mode)
    {
        if(mode == 0)
            return;
        int width = 0;
        if((mode & 8) == 8)
        {
            TableColumn tcol = table.getColumnModel().getColumn(vColumn);
            if(tcol.getWidth() == 0)
                return;
        }
        if((mode & 2) == 2)
            width = Math.max(width, calcHeaderWidth(vColumn));
        if((mode & 1) == 1)
            width = Math.max(width, calcContentWidth(vColumn));
        if((mode & 4) == 4)
        {
            TableColumn tCol = table.getColumnModel().getColumn(vColumn);
            if(width < tCol.getWidth())
                return;
        }
        // A computed width of 0, as with no rows and no header measurement, leaves the column
        // unchanged.
        if(width != 0)
            setColumnWidth(vColumn, width + columnMargin);
    }
    public void resizeColumns()
    {
        resizeColumns(resizeMode);
    }
    /**
     * Resizes every column in view order with the given mode; a table without a header is skipped.
     */
    public void resizeColumns(int mode)
    {
        JTableHeader head = table.getTableHeader();
        if(head == null)
            return;
        TableColumnModel colModel = head.getColumnModel();
        int colCount = colModel.getColumnCount();
        for(int i = 0; i < colCount; i++)
            resizeColumn(i, mode);

    }
    public void resizeColumnsToContents()
    {
        resizeColumns(TableAssistant.CONTENT_RESIZE);
    }
    public void resizeColumnsToHeader()
    {
        resizeColumns(TableAssistant.HEADER_RESIZE);
    }
    public void resizeColumnToContents(int vColumn)
    {
        resizeColumn(vColumn, TableAssistant.CONTENT_RESIZE);
    }
    public void resizeColumnToHeader(int vColumn)
    {
        resizeColumn(vColumn, TableAssistant.HEADER_RESIZE);
    }
    /**
     * Turns a map whose values are columns or groups into a model-ordered map of their true
     * columns, each mapped to true. Groups contribute all their true columns, and the keys of the
     * input are ignored.
     */
    private Map flattenTrueColumns(Map cols)
    {
        Map netCols = new TreeMap(new ColumnComparator());
        Set entries = cols.entrySet();
        Iterator iterator = entries.iterator();

        do
        {
            if(!iterator.hasNext())
                break;
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            TableColumn col = (TableColumn)entry.getValue();
            if(col instanceof GroupTableColumn)
            {
                GroupTableColumn gcol = (GroupTableColumn)col;
                for(Enumeration trueCols = gcol.getTrueTableColumns(); trueCols.hasMoreElements(); netCols.put(trueCols.nextElement(), new Boolean(true)));
            } else
            {
                netCols.put(col, new Boolean(true));
            }
        } while(true);
        return netCols;
    }
    /**
     * Passes the flags through to updateColumnVisibility as its becomeVisible and noPushChildToo
     * arguments. Listeners stay detached while it runs, so the view changes it makes do not
     * re-enter registerColumn, removeColumnAt or onColumnMoved.
     */
    private void updateColumnSafely(int columnModel, boolean treatAsChild, boolean allowPushToExist)
    {
        detachListeners();
        updateColumnVisibility(columnModel, treatAsChild, allowPushToExist);
        attachListeners();
    }
    /**
     * Applies a check-item toggle with the column listeners detached, for the same reason as
     * updateColumnSafely.
     */
    private void togglePopupItem(JCheckBoxMenuItem source, int view)
    {
        detachListeners();
        onPopupItemToggled(source, view);
        attachListeners();
    }
    /**
     * Searches only the direct children of rootNode. A group is matched by model index, a plain
     * column by identity.
     */
    private Object findColumnNode(Object rootNode, TableColumn col)
    {
        int childCnt = columnTree.getChildCount(rootNode);
        for(int i = 0; i < childCnt; i++)
        {
            Object subNode = columnTree.getChild(rootNode, i);
            TableColumn subCol = columnTree.getColumn(subNode);
            if(col instanceof GroupTableColumn)
            {
                if(subCol.getModelIndex() == col.getModelIndex())
                    return subNode;
                continue;
            }
            if(subCol == col)
                return subNode;
        }

        return null;
    }
    /**
     * Preorder identity search at any depth; returns the first matching node or null.
     */
    private Object findColumnNodeDeep(Object rootNode, TableColumn col)
    {
        int childCnt = columnTree.getChildCount(rootNode);
        for(int i = 0; i < childCnt; i++)
        {
            Object subNode = columnTree.getChild(rootNode, i);
            if(columnTree.getColumn(subNode) == col)
                return subNode;
            subNode = findColumnNodeDeep(subNode, col);
            if(subNode != null)
                return subNode;
        }

        return null;
    }
    /**
     * Same as findColumnNodeDeep but visits children from last to first, so the deepest-last match
     * in tree order is found first.
     */
    private Object findColumnNodeReverse(Object rootNode, TableColumn col)
    {
        for(int i = columnTree.getChildCount(rootNode); i-- > 0;)
        {
            Object subNode = columnTree.getChild(rootNode, i);
            if(columnTree.getColumn(subNode) == col)
                return subNode;
            subNode = findColumnNodeReverse(subNode, col);
            if(subNode != null)
                return subNode;
        }

        return null;
    }
    /**
     * Shows the column, then applies the whole tree with fallback disabled, so a failed reorder
     * throws RuntimeException.
     */
    public void select(int modelIndex)
    {
        setColumnSelected(modelIndex, true);
        applyColumnState(false, false);
    }
    /**
     * Shows the column and ticks its popup item. treatAsChild reaches updateColumnVisibility as
     * noPushChildToo.
     */
    private void setColumnSelected(int modelIndex, boolean treatAsChild)
    {
        JCheckBoxMenuItem item = findMenuItem(modelIndex);
        updateColumnSafely(modelIndex, true, treatAsChild);
        if(item != null && !item.isSelected())
            item.setSelected(true);
    }
    public void setAllowEditColumn(boolean allow)
    {
        allowEditColumn = allow;
    }
    public void setAllowReorder(boolean allow)
    {
        allowReorder = allow;
    }
    /**
     * Moves the OK, Cancel and Reset listeners from the previous chooser to the new one and binds
     * it to columnTree. Setting the same chooser again does nothing.
     */
    public void setColumnChooser(ColumnChooser chooser)
    {
        if(chooser == null)
            throw new NullPointerException("chooser cannot be null.");
        ColumnChooser prevChooser = columnChooser;
        if(prevChooser != chooser)
        {
            if(prevChooser != null)
            {
                prevChooser.getOkButton().removeActionListener(okListener);
                prevChooser.getCancelButton().removeActionListener(cancelListener);
                prevChooser.getResetButton().removeActionListener(resetListener);
            }
            columnChooser = chooser;
            columnChooser.bindModel(columnTree);
            columnChooser.getOkButton().addActionListener(okListener);
            columnChooser.getCancelButton().addActionListener(cancelListener);
            columnChooser.getResetButton().addActionListener(resetListener);
            // The dialog gets the current look and feel and is packed, then disposed so it only
            // holds native resources while shown.
            SwingUtilities.updateComponentTreeUI(columnChooser.getDialog(this));
            columnChooser.getDialog(TableAssistant.this).pack();
            columnChooser.getDialog(TableAssistant.this).dispose();
        }
    }
    public void setColumnMargin(int marginSize)
    {
        columnMargin = marginSize;
    }
    /**
     * The popup order changes on the next right-click.
     */
    public void setColumnPopupOrder(int flags)
    {
        columnPopupOrder = flags;
        needsRefresh = true;
    }
    /**
     * Sets both the current and preferred width of the view column, so a later layout pass keeps
     * the width.
     */
    public void setColumnWidth(int vIndex, int width)
    {
        TableColumn tCol = table.getColumnModel().getColumn(vIndex);
        tCol.setWidth(width);
        tCol.setPreferredWidth(width);
    }
    public void setDefaultHeaderCursor(Cursor cursor)
    {
        defaultHeaderCursor = cursor;
    }
    public void setGroupingEnabled(boolean flag)
    {
        groupingEnabled = flag;
    }
    /**
     * Moves the header listeners from the table's current header to head. It does not rebuild the
     * tree.
     */
    public void setHeader(JTableHeader head)
    {
        detachHeader(table == null ? null : table.getTableHeader());
        attachHeader(head);
    }
    /**
     * The header's cursor at attach time becomes the default cursor used to detect border presses.
     * allowReorder is copied from the header only for group headers.
     */
    private void attachHeader(JTableHeader head)
    {
        if(head != null)
        {
            head.addMouseListener(headerMouseListener);
            head.addMouseMotionListener(headerMouseListener);
            headerCursor = head.getCursor();
            setDefaultHeaderCursor(headerCursor);
            if(head instanceof GroupTableHeader)
            {
                GroupTableHeader ghead = (GroupTableHeader)head;
                ghead.addPropertyChangeListener("groupColumnModel", propertyListener);
                ghead.getGroupColumnModel().removeGroupColumnModelListener(groupModelListener);
                ghead.getGroupColumnModel().addGroupColumnModelListener(groupModelListener);
                allowReorder = head.getReorderingAllowed();
            }
        }
    }
    /**
     * Marks the popup for rebuild once the tree models exist; during construction it only stores
     * the value.
     */
    public void setMaxColumns(int max)
    {
        maxColumns = max;
        if(columnTree != null)
            needsRefresh = true;
    }
    public void setResizeMode(int mode)
    {
        resizeMode = mode;
    }
    public void setShowMore(boolean showMore)
    {
        this.showMore = showMore;
    }
    public void setShowPopup(boolean showPopup)
    {
        this.showPopup = showPopup;
    }
    /**
     * Moves property, column model and header listeners from the previous table to the new one,
     * then rebuilds from it. Passing the current table does nothing. Passing null only detaches
     * and leaves the tree empty.
     */
    public void setTable(JTable table)
    {
        JTable prevTable = this.table;
        if(prevTable != table)
        {
            if(prevTable != null)
            {
                prevTable.removePropertyChangeListener("tableHeader", propertyListener);
                prevTable.removePropertyChangeListener("columnModel", propertyListener);
                prevTable.removePropertyChangeListener("UI", propertyListener);
                unregister(prevTable.getColumnModel());
                detachHeader(prevTable.getTableHeader());
            }
            this.table = table;
            if(this.table != null)
            {
                this.table.addPropertyChangeListener("tableHeader", propertyListener);
                this.table.addPropertyChangeListener("columnModel", propertyListener);
                this.table.addPropertyChangeListener("UI", propertyListener);
                register(this.table.getColumnModel());
                attachHeader(this.table.getTableHeader());
            }
            rebuildColumnTree();
        }
    }
    /**
     * For tree-table headers, the state string is not applied: nodes are expanded, collapsed and
     * the saved expansion put back. For other headers the string is applied twice, the second run
     * starting from the order and tree the first run left behind.
     */
    void setTableState(String savedState)
    {
        boolean isTreeTable = table.getTableHeader() instanceof TreeTableHeader;
        List expandedNodes = new ArrayList();
        if(isTreeTable)
        {
            TreeTableColumnModelAdapter treeModelAdapter = ((TreeTableHeader)table.getTableHeader()).getTreeTableColumnModelAdapter();
            Enumeration expanded = treeModelAdapter.getTree().getExpandedDescendants(new TreePath(treeModelAdapter.getTreeTableColumnModel().getRoot()));
            for(; expanded != null && expanded.hasMoreElements(); expandedNodes.add(expanded.nextElement()));
            if(treeModelAdapter instanceof DefaultTreeTableColumnModelAdapter)
                ((DefaultTreeTableColumnModelAdapter)treeModelAdapter).expandAll();
        }
        if(!isTreeTable)
        {
            restoreColumnState(savedState);
            restoreColumnState(savedState);
        }
        if(isTreeTable)
        {
            TreeTableColumnModelAdapter treeModelAdapter = ((TreeTableHeader)table.getTableHeader()).getTreeTableColumnModelAdapter();
            if(treeModelAdapter instanceof DefaultTreeTableColumnModelAdapter)
                ((DefaultTreeTableColumnModelAdapter)treeModelAdapter).collapseAll();
            JTree tree = treeModelAdapter.getTree();
            for(int i = 0; i < tree.getRowCount(); i++)
            {
                TreePath path = tree.getPathForRow(i);
                if(expandedNodes.contains(path))
                    tree.expandPath(path);
            }

        }
    }
    /**
     * Applies a string made by encodeTableState. An empty string does nothing. The first pass
     * hides unchecked and unlisted columns, and the second moves, sizes and shows listed ones.
     * Example "3:80:1,0:50:0": model column 0 and every unlisted one are hidden, then column 3
     * goes to view slot 0 at width 80.
     */
    private void restoreColumnState(String savedState)
    {
        TextTokenizer st = new TextTokenizer(savedState, ",");
        if(st.countTokens() == 0)
            return;
        String encodedStates = "";
        BitSet loggedCols = new BitSet();
        TableColumnModel tcm = table.getColumnModel();
        // first pass: drop duplicates and hide unchecked or unlisted columns
        while(st.hasMoreTokens()) 
        {
            String token = st.nextToken();
            IntTokenizer st2 = new IntTokenizer(token, ":");
            int mCol = st2.nextInt();
            int width = st2.nextInt();
            // The third field is optional and defaults to checked.
            int checked = st2.hasMoreTokens() ? st2.nextInt() : 1;
            if(mCol >= 0)
            {
                // A repeated model index is skipped, so only its first entry counts. Negative
                // indices are not logged in the BitSet and pass through.
                if(loggedCols.get(mCol))
                    continue;
                loggedCols.set(mCol);
            }
            if(!encodedStates.equals(""))
                encodedStates = encodedStates + ",";
            encodedStates = encodedStates + mCol + ":" + width + ":" + checked;
            if(checked != 1)
                deselect(mCol);
        }
        // Every model column the string does not list is hidden.
        int count = table.getModel().getColumnCount();
        for(int i = 0; i < count; i++)
            if(!loggedCols.get(i))
                deselect(i);

        // second pass: order, size and show the listed columns
        st.setText(encodedStates);
        int idx = 0;
        int treeIndex = -1;
        DefaultMutableTreeNode prevNode = null;
        while(st.hasMoreTokens()) 
        {
            String token = st.nextToken();
            IntTokenizer st2 = new IntTokenizer(token, ":");
            int mCol = st2.nextInt();
            int width = st2.nextInt();
            boolean visible = st2.nextInt() == 1;
            // tcol is null for columns with empty headers; then only the view order and width are
            // restored.
            TableColumn tcol = (TableColumn)controlledColumns.get(new Integer(mCol));
            debugDump(true, tcol);
            // treeIndex counts entries, so it is the leaf position this column should have in
            // preorder.
            treeIndex++;
            if(visible)
            {
                int vIndex = table.convertColumnIndexToView(mCol);
                // A listed column that is not in the view is shown with select, which also applies
                // the full column state.
                if(vIndex == -1)
                {
                    select(mCol);
                    vIndex = table.convertColumnIndexToView(mCol);
                }
                if(vIndex == -1)
                    continue;
                TableColumn colAtView = tcm.getColumn(vIndex);
                if(colAtView instanceof AdvancedJScrollPane.DummyColumn)
                    continue;
                // Visible columns are packed into view slots 0, 1, 2 and so on in the string's
                // order. Dummy columns and columns that cannot be shown are skipped without using
                // a slot.
                tcm.moveColumn(vIndex, idx);
                applyColumnWidth(colAtView, width);
                idx++;
            }
            if(tcol != null)
            {
                TreePath colPath = findColumnPath(tcol, columnTree);
                if(colPath != null)
                {
                    columnTree.setWidth(width, colPath.getLastPathComponent());
                }
                applyColumnWidth(tcol, width);
                // When the leaf's preorder position differs from the entry's position, the code
                // climbs from its node to the first ancestor that shares a parent with an ancestor
                // of the previous entry's node. If that sibling comes later, the ancestor's branch
                // is moved to the sibling's index.
                if(preorderIndex(tcol, false) != treeIndex)
                {
                    // move the column's branch right after the previously restored one
                    DefaultMutableTreeNode prevNode2 = prevNode;
                    DefaultMutableTreeNode colNode = (DefaultMutableTreeNode)findColumnNodeDeep(columnTree.getRoot(), tcol);
                    if(prevNode2 != null)
                    {
                        for(DefaultMutableTreeNode colParent = colNode; colParent != null; colParent = (DefaultMutableTreeNode)colParent.getParent())
                        {
                            DefaultMutableTreeNode node;
                            for(node = prevNode2; node != null && node.getParent() != colParent.getParent(); node = (DefaultMutableTreeNode)node.getParent());
                            if(node != null && colParent.isNodeSibling(node))
                            {
                                int nodeIndex = columnTree.getIndexOfChild(colParent.getParent(), colParent);
                                int prevNodeIndex = columnTree.getIndexOfChild(node.getParent(), node);
                                if(prevNodeIndex > nodeIndex)
                                    columnTree.moveNode((MutableTreeNode)node.getParent(), nodeIndex, nodeIndex, prevNodeIndex);
                                break;
                            }
                        }
                    }

                }
            }
            debugDump(false, tcol);
            // The node restored last anchors the branch move for the next entry.
            prevNode = (DefaultMutableTreeNode)findColumnNodeDeep(columnTree.getRoot(), tcol);
        }
        // With DEBUG on, the state re-encoded after restoring is printed next to the input,
        // followed by whether they are equal.
        if(DEBUG)
        {
            String state1 = getTableState();
            System.out.println(state1 + "  restored state");
            System.out.println(savedState + "  loaded state");
            System.out.println(state1.equals(savedState));
        }
    }
    private void applyColumnWidth(TableColumn tcol, int width)
    {
        tcol.setWidth(width);
        tcol.setPreferredWidth(width);
    }
    /**
     * With DEBUG on, prints the tree's nodes in depth-first order before and after each entry is
     * restored; otherwise it does nothing.
     */
    private void debugDump(boolean before, TableColumn tcol)
    {
        if(DEBUG)
        {
            if(before)
            {
                System.out.println("doing " + (tcol == null ? "" : tcol.getHeaderValue()));
                System.out.println("==== BEFORE ===");
            } else
            {
                System.out.println("==== AFTER =====");
            }
            for(Enumeration enum1 = ((DefaultMutableTreeNode)columnTree.getRoot()).depthFirstEnumeration(); enum1.hasMoreElements(); System.out.println(enum1.nextElement()));
            System.out.println("==========");
        }
    }
    /**
     * Snapshots columnTree into backupTree so Cancel and Reset can restore it, configures the
     * chooser as the Reset button does, and shows the dialog. When a popup has been shown, the
     * dialog is placed at that point converted to screen coordinates, subject to
     * getColumnDialogPosition.
     */
    public void showColumnDialog()
    {
        JDialog origDialog = getMoreDialog();
        backupTree.clear();
        copyColumnTree(columnTree.getRoot(), (DefaultMutableTreeNode)backupTree.getRoot());
        JTableHeader head = table.getTableHeader();
        if(getGroupingEnabled() && (head instanceof GroupTableHeader) && !(head instanceof TreeTableHeader))
            getColumnChooser().setShowGroup(true);
        else
            getColumnChooser().setShowGroup(false);
        getColumnChooser().setAllowEditing(allowEditColumn);
        getColumnChooser().setShowMove(allowReorder);
        expandSavedPaths();
        getColumnChooser().selectFirstRow();
        columnChooser.getTable().requestFocus();
        Point dialogPoint = null;
        if(popupLocation != null)
        {
            dialogPoint = new Point(popupLocation);
            SwingUtilities.convertPointToScreen(dialogPoint, head);
        }
        dialogPoint = getColumnDialogPosition(dialogPoint);
        if(dialogPoint != null)
            origDialog.setLocation(dialogPoint);
        origDialog.setVisible(true);
    }

    /**
     * Subclasses can override where the dialog opens. The point is in screen coordinates or null,
     * and a null result leaves the dialog where it is.
     */
    protected Point getColumnDialogPosition(Point dialogPoint) {
        return dialogPoint;
    }

    /**
     * Records the chooser tree's currently expanded paths, so expandSavedPaths can reopen them in
     * a later dialog.
     */
    private void saveExpandedPaths()
    {
        expandedPaths.clear();
        TreePath colTreeRoot = new TreePath(getColumnChooser().getTable().getTree().getModel().getRoot());
        Enumeration expandPaths = getColumnChooser().getTable().getTree().getExpandedDescendants(colTreeRoot);
        if(expandPaths != null)
            while(expandPaths.hasMoreElements()) 
            {
                TreePath colPath = (TreePath)expandPaths.nextElement();
                expandedPaths.add(colPath);
            }
    }
    /**
     * Removes the column listener from this model and the group listener from the table's current
     * group header, if it has one.
     */
    public void unregister(TableColumnModel columnModel)
    {
        columnModel.removeColumnModelListener(columnModelListener);
        JTableHeader header = table.getTableHeader();
        if(header instanceof GroupTableHeader)
        {
            GroupTableHeader ghead = (GroupTableHeader)header;
            ghead.getGroupColumnModel().removeGroupColumnModelListener(groupModelListener);
        }
    }
    /**
     * Mirrors a view move in the tree. Both event indices are view indices. The moved column is
     * taken at its new slot, and its neighbour on the side it came from is lifted to the same tree
     * level. When the two share a level, both climb until they share a parent, and the moved
     * branch is moved to the neighbour's index.
     */
    private void onColumnMoved(TableColumnModelEvent tcme)
    {
        int mIndex = tcme.getFromIndex();
        int vIndex = tcme.getToIndex();
        if(mIndex == vIndex)
            return;
        TableColumn destCol = table.getColumnModel().getColumn(vIndex);
        DefaultMutableTreeNode destNode = (DefaultMutableTreeNode)findColumnNodeDeep(columnTree.getRoot(), destCol);
        // Example with top-level leaves: view [a,b,c,d], b dragged from 1 to 3, gives [a,c,d,b].
        // The neighbour is d, and in the tree, still [a,b,c,d], b's node moves from index 1 to d's
        // index 3.
        int altIndex = mIndex <= vIndex ? vIndex - 1 : vIndex + 1;
        TableColumn altCol = table.getColumnModel().getColumn(altIndex);
        DefaultMutableTreeNode colNode = (DefaultMutableTreeNode)findColumnNodeDeep(columnTree.getRoot(), altCol);
        if(colNode != null && destNode != null)
        {
            int origLevel = destNode.getLevel();
            DefaultMutableTreeNode origAltNode;
            DefaultMutableTreeNode src;
            int index;
            int newIndex;
            for(origAltNode = colNode; origAltNode.getLevel() > origLevel; origAltNode = (DefaultMutableTreeNode)origAltNode.getParent());
            if(destNode.getLevel() == origAltNode.getLevel())
            {
                // climb until both nodes share a parent, then mirror the move in the tree
                for(; origAltNode.getParent() != destNode.getParent(); origAltNode = (DefaultMutableTreeNode)origAltNode.getParent())
                    destNode = (DefaultMutableTreeNode)destNode.getParent();

                src = destNode;
                index = destNode.getParent().getIndex(destNode);
                newIndex = origAltNode.getParent().getIndex(origAltNode);
                MutableTreeNode colParent = (MutableTreeNode)src.getParent();
                columnTree.moveNode(colParent, index, index, newIndex);
            }
            needsRefresh = true;
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError with the same message, so callers need no
     * checked exception.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
