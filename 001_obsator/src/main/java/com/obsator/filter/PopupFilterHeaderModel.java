/*
 * Adds a drop-down filter to each column of a table header. A click on a column's filter area
 * opens a combo box popup under that header cell. The popup lists an "all" entry, blank and
 * non-blank entries for String and Date columns, and the column's sorted distinct values. In
 * single-selection mode, picking an item installs or removes that column's filter at once. In
 * check mode, the checked items are applied when the OK button is pressed. The shared fields
 * columnShowing, hoverColumn and the flags handlingChange, suppressPopup and popupOpening tie
 * together the header mouse handler, the combo box and whichever listener detects the popup
 * closing.
 */
package com.obsator.filter;

import com.obsator.common.gui.TableResourceManager;
import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.renderers.PopupRenderer;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.FilterListModel;
import com.obsator.core.init.AppInitializer;
import com.obsator.swing.ComboBoxFactory;
import com.obsator.ui.FilterColors;
import com.obsator.platform.PlatformFlags;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Builds on FilterHeaderModel, whose filterHeader and columnShowing fields it reads and drives;
 * columnShowing is -1 whenever no popup is open.
 */
public class PopupFilterHeaderModel extends FilterHeaderModel {
   
    /**
     * View index of the header column under the mouse, or -1 when the mouse is outside;
     * HeaderRendererWrapper passes it to the filter renderer.
     */
    private int hoverColumn = -1;
    /**
     * Chosen once per class load from the platform flag. When true, popup closing is seen through
     * PopupVisibilityListener; when false, through the MenuSelectionManager change listener
     * registered in attachToTable.
     */
    private static final transient boolean popupHooked;
    /**
     * Set from the moment the popup starts to hide until the queued reset runs; while set, a
     * filter-area hit in shouldProcessEvent opens nothing.
     */
    private boolean suppressPopup = false;
    /**
     * Set by Cancel when a custom model exists, so checkItem does not open the custom editor;
     * populatePopup clears it again for check mode.
     */
    private boolean skipPopupUpdate;
    private ActionListener buttonListener;
    /**
     * Set when the popup becomes visible and cleared by the first configureEditor call that acts
     * on it, so one opening installs at most one single-selection filter.
     */
    private boolean popupOpening = false;
    protected boolean multipleSelection;
    /**
     * Maps a model column index (Integer) to a Boolean that overrides the global multipleSelection
     * flag for that column.
     */
    protected Map multipleSelectionMap;
    protected boolean hidePopupOnSelection;
    /**
     * These display strings are compared by identity (==) in installFilter and elsewhere, so
     * callers must pass the exact instances returned by the getters.
     */
    protected String BLANK_STRING;
    protected String NON_BLANK_STRING;
    protected String allString;
    /**
     * Always a PopupComboBox, which extends CheckBoxComboBox; the casts to CheckBoxComboBox
     * throughout rely on this.
     */
    protected transient JComboBox box;
    protected Cursor defaultHeaderCursor;
    /**
     * Orders values of column classes that do not implement Comparable.
     */
    private transient Comparator valueComparator;
    /**
     * Whether listListener has been added to the popup list; updateUI resets it so the listener is
     * attached again to a possibly rebuilt list.
     */
    private boolean listenerAttached;
    private transient MouseListener listListener;
    /**
     * Two-pass guard for handleMenuChange. It is also set by shouldProcessEvent, so the next menu
     * change is handled at once rather than deferred.
     */
    private boolean handlingChange;
    private transient ChangeListener changeListener;
    /**
     * Wrappers in a header renderer chain whose priority exceeds this value end the search in
     * findWrapper.
     */
    private int wrapperPriority;
    protected transient FilterRenderer filterRenderer;
    private Cursor headerCursor;
    private MouseInputAdapter headerMouseHandler;
    /**
     * Lazily filled by loadClass and then reused by every instance.
     */
    static Class comparableClass;
    static Class stringClass;
    static Class dateClass;

    /**
     * The strings are loaded before the combo box is built because PopupComboBox compares items
     * against allString.
     */
    public PopupFilterHeaderModel() {
        this.handlingChange = false;
        this.wrapperPriority = 5;
        this.BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_BLANKS");
        this.NON_BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_NON_BLANKS");
        this.allString = TableResourceManager.getString("POPUP_FILTER_ALL");
        AppInitializer.initialize();
        // One listener serves both buttons and tells them apart by event source.
        this.buttonListener = new ButtonActionListener();
        this.box = new PopupComboBox();

        // The popup menu listener is only needed when popupHooked; otherwise closing is detected
        // through MenuSelectionManager.
        if (PopupFilterHeaderModel.popupHooked) {
            FilterColors.addPopupMenuListener(this.box, new PopupVisibilityListener());
        }

        // The popup shows at most 8 rows before scrolling.
        this.box.setMaximumRowCount(8);
        CheckBoxComboBox comboBox = (CheckBoxComboBox) this.box;
        comboBox.getOkButton().addActionListener(this.buttonListener);
        comboBox.getCancelButton().addActionListener(this.buttonListener);
        // The box lives inside the header so that showPopup can position it under a header cell.
        this.filterHeader.add(this.box);
        this.listenerAttached = false;
        this.listListener = new PopupMouseAdapter();
        this.valueComparator = new ValueComparator();
        PopupRenderer renderer = new PopupRenderer();
        this.box.setRenderer(renderer);
        this.changeListener = new MenuChangeHandler();
        // By default each pick closes the popup and every column uses single selection unless
        // setMultipleSelection(column, true) overrides it.
        this.setHidePopupOnSelection(true);
        this.multipleSelectionMap = new HashMap();
        this.setMultipleSelection(false);
        this.setFilterRenderer(this.createDefaultFilterRenderer());
    }

    /**
     * When popupHooked is false, this registers the change listener with the shared default
     * MenuSelectionManager; removeFromTable removes it again.
     */
    public void attachToTable(final JTable filterable, FilterListModel listModel) {
        super.attachToTable(filterable, listModel);

        if (!PopupFilterHeaderModel.popupHooked) {
            this.registerMenuListener(true);
        }

    }

    /**
     * On the first call the flag is set and the same event is queued again, so the scan runs after
     * the menu selection has settled. The second pass looks for the combo popup showing this box's
     * model. If it finds it, it attaches the list mouse listener once. If it does not, the popup
     * is treated as closed: columnShowing is reset to -1 and the header repainted.
     */
    private void handleMenuChange(final ChangeEvent e) {
        if (!this.handlingChange) {
            // Handle the change on a later pass of the event queue
            this.handlingChange = true;
            SwingUtilities.invokeLater(() -> PopupFilterHeaderModel.this.handleMenuChange(e));
        } else {
            boolean popupFound = false;
            MenuSelectionManager manager = (MenuSelectionManager) e.getSource();
            MenuElement[] selectedPath = manager.getSelectedPath();

            MenuElement element;

            for (int index = 0; index < selectedPath.length; ++index) {
                element = selectedPath[index];

                if (element instanceof BasicComboPopup) {
                    BasicComboPopup comboPopup = (BasicComboPopup) element;
                    JList list = comboPopup.getList();

                    // populatePopup installs a fresh model on each opening, so model identity
                    // picks out only the popup belonging to this box.
                    if (list.getModel() == this.box.getModel()) {
                        if (!this.listenerAttached) {
                            // Removing before adding keeps the listener from being registered
                            // twice on the same list.
                            list.removeMouseListener(this.listListener);
                            list.addMouseListener(this.listListener);
                            this.listenerAttached = true;
                        }

                        popupFound = true;
                    }
                }
            }

            if (!popupFound) {
                this.setColumnShowing(-1);
                if (this.filterHeader != null) {
                    this.filterHeader.repaint();
                }
            }

            this.handlingChange = false;
        }
    }

    /**
     * Runs on mouse release in the popup list. The "all" string (compared by identity) removes the
     * shown column's filter; any other value installs a filter for it. When popups should stay
     * open after a pick, the popup is shown again.
     */
    private void handleListSelection(final MouseEvent event) {
        if (event.getSource() instanceof JList) {
            JList list = (JList) event.getSource();
            Object selectedValue = list.getSelectedValue();

            if (selectedValue == this.allString) {
                this.removeFilter(this.columnShowing);
            } else {
                this.installFilter(selectedValue, this.columnShowing);
            }
        }

        if (!this.hidePopupOnSelection) {
            this.box.showPopup();
        }

    }

    protected FilterRenderer createDefaultFilterRenderer() {
        return new DefaultFilterRenderer();
    }

    public String getALL_String() {
        return this.allString;
    }

    public String getBLANKS_String() {
        return this.BLANK_STRING;
    }

    /**
     * A TreeSet both sorts and removes duplicates. Comparable classes use natural ordering; others
     * use ValueComparator, which compares by toString and puts nulls last. For example, the values
     * "b", "a", "b" become [a, b].
     */
    protected Collection getCollectionForClass(final Class nullableClass) {
        Object value = null;
        TreeSet set;

        if (!(PopupFilterHeaderModel.comparableClass == null ? (PopupFilterHeaderModel.comparableClass = loadClass("java.lang.Comparable")) : PopupFilterHeaderModel.comparableClass).isAssignableFrom(nullableClass)) {
            set = new TreeSet(this.valueComparator);
        } else {
            set = new TreeSet();
        }

        return set;
    }

    /**
     * The column's class, from inferColumnClass, decides how its values are ordered.
     */
    protected Collection getCollectionForColumn(final int column) {
        final Class columnClass = this.inferColumnClass(column);
        return this.getCollectionForClass(columnClass);
    }

    public JComboBox getComboBox() {
        return this.box;
    }

    /**
     * Returns this object when it is a CustomPopupFilterHeaderModel and null otherwise; callers
     * treat null as "no custom entry in the list".
     */
    private CustomPopupFilterHeaderModel getCustomFilterModel() {
        Object model = null;

        if (this instanceof CustomPopupFilterHeaderModel) {
            model = (CustomPopupFilterHeaderModel) this;
        }

        return (CustomPopupFilterHeaderModel) model;
    }

    public Cursor getDefaultHeaderCursor() {
        return this.defaultHeaderCursor;
    }

    public FilterRenderer getFilterRenderer() {
        return this.filterRenderer;
    }

    public boolean getHidePopupOnSelection() {
        return this.hidePopupOnSelection;
    }

    public boolean getMultipleSelection() {
        return this.multipleSelection;
    }

    /**
     * Reads only the per-column map and gives false when no entry exists.
     * retrieveMultipleSelection instead falls back to the global flag.
     */
    public boolean getMultipleSelection(final int column) {
        Boolean flag = (Boolean) this.multipleSelectionMap.get(new Integer(column));
        return flag == null ? false : flag.booleanValue();
    }

    public String getNON_BLANKS_String() {
        return this.NON_BLANK_STRING;
    }

    /**
     * Walks the chain of wrapping renderers. An existing HeaderRendererWrapper is returned at
     * once. Otherwise the deepest wrapper is returned whose priority is at most wrapperPriority
     * and that precedes any wrapper with a higher priority. Null means no suitable wrapper.
     * Example: chain A(3) -> B(7) -> plain renderer gives A, because B's priority 7 exceeds 5.
     */
    private TableCellRendererWrapper findWrapper(final TableCellRenderer renderer) {
        TableCellRenderer current = renderer;

        TableCellRendererWrapper found;
        TableCellRendererWrapper wrapper;

        for (found = null; current instanceof TableCellRendererWrapper; current = wrapper.getRenderer()) {
            wrapper = (TableCellRendererWrapper) current;

            if (wrapper instanceof HeaderRendererWrapper) {
                found = wrapper;
                break;
            }

            if (wrapper.getPriority() > this.wrapperPriority) {
                break;
            }

            found = wrapper;
        }

        return found;
    }

    /**
     * Blank and non-blank groups are matched by identity. Both make the inner filter accept null
     * and drop the filterID. The non-blank group installs the inner filter wrapped in
     * NotTableFilter. Any other group passes through unchanged.
     */
    public void installFilter(final TableFilter tableFilter, final Object groupID, final Object filterID, final int n) {
        if (groupID == this.BLANK_STRING) {
            if (tableFilter != null && tableFilter.getFilter() != null) {
                tableFilter.getFilter().setAcceptNull(true);
            }

            super.installFilter(tableFilter, groupID, null, n);
        } else if (groupID == this.NON_BLANK_STRING) {
            final TableFilter notFilter = new NotTableFilter(tableFilter);

            if (tableFilter != null && tableFilter.getFilter() != null) {
                tableFilter.getFilter().setAcceptNull(true);
            }

            super.installFilter(notFilter, groupID, null, n);
        } else {
            super.installFilter(tableFilter, groupID, filterID, n);
        }

    }

    /**
     * For the blank and non-blank groups the filterID is replaced by null before delegating; other
     * groups keep it.
     */
    public void installFilter(final Object groupID, final Object filterID, final int column) {
        Object filter = filterID;

        if (groupID == this.BLANK_STRING || groupID == this.NON_BLANK_STRING) {
            filter = null;
        }

        super.installFilter(groupID, filter, column);
    }

    /**
     * Compares by identity against the header's recorded default cursor, or against the AWT
     * default cursor when none was recorded.
     */
    private boolean isDefaultCursor(final Cursor cursor) {
        Cursor defaultCursor = Cursor.getDefaultCursor();

        if (this.defaultHeaderCursor != null) {
            defaultCursor = this.defaultHeaderCursor;
        }
        return cursor == defaultCursor;
    }

    /**
     * Deferred on the event queue so the hover update reads the header's cursor after every
     * listener for this event has run.
     */
    private void scheduleHeaderMouse(final MouseEvent e) {
        SwingUtilities.invokeLater(() -> PopupFilterHeaderModel.this.updateHoverColumn(e));
    }
    
    /**
     * The ID 505 is MouseEvent.MOUSE_EXITED, which maps the column to -1. While the header shows
     * the east-resize cursor, only an exit is processed. A repaint happens only on a change:
     * moving from column 2 to column 3 sets hoverColumn to 3 and repaints, while moving within
     * column 3 does nothing.
     */
    private void updateHoverColumn(final MouseEvent e) {
    	if (filterHeader == null) {
			return;
		}
        boolean exited = e.getID() == 505;
        int column = this.filterHeader.columnAtPoint(e.getPoint());
        
        // Hover is not tracked while a column is being resized
        if (exited || 
        		filterHeader.getCursor() != Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)) {
        
        if (exited) {
            column = -1;
        }

        if (column != this.hoverColumn) {
            int previousColumn = this.hoverColumn;
            this.hoverColumn = column;
            JScrollPane scrollPane = ComboBoxFactory.getScrollPane(this.filterHeader);
            if (scrollPane instanceof AdvancedJScrollPane advancedPane) {
            }
            if (this.hoverColumn != -1) {
            }

            this.filterHeader.repaint();
        }
        }
     
    }

    /**
     * Starts from the entries preparePopup already placed in the box. It appends the sorted
     * distinct values, skipping null and "" because the blank entry covers them, then swaps in a
     * fresh model. In check mode it pre-checks items that reflect the column's current filter:
     * "all" when there is no filter, the value list of a ValuesTableFilter, or the custom entry
     * for a matching CompositeFilter. For any other filter it checks the blank, non-blank or
     * single filter value.
     */
    protected void populatePopup(final int column) {
        Collection values = this.getCollectionForColumn(column);
        values = this.getFilterValues(column, values);
        Vector items = new Vector();

        for (int index = 0; index < this.box.getModel().getSize(); ++index) {
            items.add(this.box.getModel().getElementAt(index));
        }

        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            Object value = iterator.next();

            if (value != null && !value.equals("")) {
                items.add(value);
            }
        }

        ComboBoxModel comboModel = new DefaultComboBoxModel(items);
        this.box.setModel(comboModel);
        int modelColumn = -1;

        if (column != -1) {
            // The per-column selection mode is keyed by model index. For example, view column 1
            // showing model column 3 is looked up under key 3.
            modelColumn = this.filterHeader.getTable().convertColumnIndexToModel(column);
        }

        if (modelColumn != -1) {
            boolean multiple = this.retrieveMultipleSelection(modelColumn);
            CheckBoxComboBox comboBox = (CheckBoxComboBox) this.box;
            comboBox.setCheckMode(multiple);

            if (multiple) {
                this.skipPopupUpdate = false;
                TableFilter tableFilter = null;
                tableFilter = this.getTableFilter(column);
                List selected = null;
                CustomPopupFilterHeaderModel customModel = this.getCustomFilterModel();

                if (customModel != null) {
                    // Any custom filter left from an earlier opening is dropped before it can be
                    // restored below.
                    customModel.customFilter = null;
                }

                if (tableFilter == null) {
                    selected = new ArrayList(1);
                    selected.add(this.allString);
                } else if (tableFilter instanceof ValuesTableFilter) {
                    selected = Arrays.asList(((ValuesTableFilter) tableFilter).getValues());
                } else if (tableFilter instanceof CompositeFilter) {
                    // A CompositeFilter is remembered as the pending custom filter only when the
                    // column's list value is the custom string; otherwise selected stays null and
                    // no item is pre-checked.
                    if (customModel != null && customModel.getCUSTOM_String().equals(this.getListValue(column))) {
                        customModel.customFilter = (CompositeFilter) tableFilter;
                        selected = new ArrayList(1);
                        selected.add(customModel.getCUSTOM_String());
                    }
                } else {
                    Object listValue = this.getListValue(column);

                    if (listValue != null) {
                        if (listValue.equals(this.BLANK_STRING)) {
                            selected = new ArrayList(1);
                            selected.add(this.BLANK_STRING);
                        } else if (listValue.equals(this.NON_BLANK_STRING)) {
                            selected = new ArrayList(1);
                            selected.add(this.NON_BLANK_STRING);
                        } else {
                            Object filterValue = this.getFilterValue(column);
                            selected = new ArrayList(1);
                            selected.add(filterValue);
                        }
                    }
                }

                comboBox.setSelectedValues(selected);
            }
        }

    }

    /**
     * The order matters: the box is cleared, then the fixed entries are added, then the values are
     * appended after those entries. The column's current list value then becomes the selected
     * item. When a custom model is present and the column holds a ValuesTableFilter, the selection
     * is cleared instead.
     */
    protected void popupWillShow(final int column) {
        this.box.removeAllItems();
        this.preparePopup(column);
        this.populatePopup(column);
        Object listValue = this.getListValue(column);

        if (listValue != null) {
            this.box.setSelectedItem(listValue);
        }

        TableFilter tableFilter = this.getTableFilter(column);

        if (tableFilter instanceof ValuesTableFilter) {
            ValuesTableFilter valuesFilter = (ValuesTableFilter) tableFilter;
            CustomPopupFilterHeaderModel customModel = this.getCustomFilterModel();

            if (customModel != null) {
                customModel.getCUSTOM_String();
                this.box.setSelectedItem((Object) null);
            }
        }

    }

    /**
     * "all" always comes first. The blank and non-blank entries are added only when the column
     * class is exactly String or Date, because identity is used, so a Date subclass such as
     * java.sql.Timestamp gets neither.
     */
    protected void preparePopup(final int column) {
        this.box.addItem(this.allString);
        Class columnClass = this.inferColumnClass(column);

        if (columnClass == (PopupFilterHeaderModel.stringClass == null ? (PopupFilterHeaderModel.stringClass = loadClass("java.lang.String")) : PopupFilterHeaderModel.stringClass)) {
            this.box.addItem(this.BLANK_STRING);
            this.box.addItem(this.NON_BLANK_STRING);
        }

        if (columnClass == (PopupFilterHeaderModel.dateClass == null ? (PopupFilterHeaderModel.dateClass = loadClass("java.util.Date")) : PopupFilterHeaderModel.dateClass)) {
            this.box.addItem(this.BLANK_STRING);
            this.box.addItem(this.NON_BLANK_STRING);
        }

    }

    /**
     * Undoes setTableHeader and attachToTable: it detaches the box and mouse handler, unregisters
     * the menu listener if one was registered, and clears the checked values before the superclass
     * cleanup.
     */
    public void removeFromTable() {
        this.filterHeader.remove(this.box);
        this.filterHeader.removeMouseListener(this.headerMouseHandler);
        this.filterHeader.removeMouseMotionListener(this.headerMouseHandler);

        if (!PopupFilterHeaderModel.popupHooked) {
            this.registerMenuListener(false);
        }

        CheckBoxComboBox comboBox = (CheckBoxComboBox) this.box;

        if (this.box != null) {
            comboBox.setSelectedValues((List) null);
        }

        super.removeFromTable();
    }

    /**
     * Inverse of setRenderer. When this model's wrapper is the column's header renderer, its
     * delegate is restored. Otherwise the chain is walked and the first HeaderRendererWrapper
     * found below a wrapper is spliced out.
     */
    public void removeRenderer(final TableColumn tableColumn) {
        TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();

        if (headerRenderer instanceof HeaderRendererWrapper) {
            tableColumn.setHeaderRenderer(((HeaderRendererWrapper) headerRenderer).getRenderer());
        } else {
            TableCellRenderer current = headerRenderer;

            while (current instanceof TableCellRendererWrapper) {
                TableCellRendererWrapper wrapper = (TableCellRendererWrapper) current;

                if (wrapper.getRenderer() instanceof HeaderRendererWrapper) {
                    wrapper.setRenderer(((TableCellRendererWrapper) wrapper.getRenderer()).getRenderer());
                    break;
                }

                current = wrapper.getRenderer();
            }

        }
    }

    /**
     * A per-column entry wins; without one, the global multipleSelection flag decides.
     */
    protected boolean retrieveMultipleSelection(final int column) {
        Boolean flag = (Boolean) this.multipleSelectionMap.get(new Integer(column));
        return flag == null ? this.getMultipleSelection() : flag.booleanValue();
    }

    /**
     * The default MenuSelectionManager is shared by every menu, so while registered, each menu
     * selection change in the application reaches handleMenuChange.
     */
    private void registerMenuListener(final boolean register) {
        if (register) {
            MenuSelectionManager.defaultManager().addChangeListener(this.changeListener);
        } else {
            MenuSelectionManager.defaultManager().removeChangeListener(this.changeListener);
        }
    }

    public void setDefaultHeaderCursor(final Cursor cursor) {
        this.defaultHeaderCursor = cursor;
    }

    public void setFilterRenderer(final FilterRenderer renderer) {
        this.filterRenderer = renderer;
    }

    public void setHidePopupOnSelection(final boolean hidePopupOnSelection) {
        this.hidePopupOnSelection = hidePopupOnSelection;
    }

    /**
     * The column is a model index, matching the lookup in populatePopup.
     */
    public void setMultipleSelection(final int column, final boolean selectionFlag) {
        this.multipleSelectionMap.put(new Integer(column), new Boolean(selectionFlag));
    }

    public void setMultipleSelection(final boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
    }

    /**
     * Places a HeaderRendererWrapper at the point chosen by findWrapper. If none is found, the
     * whole header renderer (possibly null) is wrapped. An existing HeaderRendererWrapper is left
     * alone, so repeated calls do not stack wrappers.
     */
    public void setRenderer(final TableColumn column) {
        TableCellRenderer header = column.getHeaderRenderer();
        TableCellRendererWrapper wrapper = this.findWrapper(header);

        if (wrapper == null) {
            wrapper = new HeaderRendererWrapper(header);
            column.setHeaderRenderer(wrapper);
        } else if (!(wrapper instanceof HeaderRendererWrapper)) {
            wrapper.setRenderer(new HeaderRendererWrapper(wrapper.getRenderer()));
        }

    }

    /**
     * Moves the shared hover handler from the previous header to the new one and records the new
     * header's cursor as the default.
     */
    public void setTableHeader(final FilterTableHeader tableHeader) {
        if (this.headerMouseHandler == null) {
            this.headerMouseHandler = new HeaderMouseHandler();
        }

        if (this.filterHeader != null) {
            this.filterHeader.removeMouseListener(this.headerMouseHandler);
            this.filterHeader.removeMouseMotionListener(this.headerMouseHandler);
        }

        tableHeader.addMouseListener(this.headerMouseHandler);
        tableHeader.addMouseMotionListener(this.headerMouseHandler);
        super.setTableHeader(tableHeader);
        this.headerCursor = tableHeader.getCursor();
        this.setDefaultHeaderCursor(this.headerCursor);
    }

    /**
     * Returns whether the header should go on processing the event. The ID 503 is
     * MouseEvent.MOUSE_MOVED: it only refreshes the cached cursor later and always returns true.
     * Any other event that hits the filter area toggles the popup and returns false, so the header
     * does not act on it further.
     */
    public boolean shouldProcessEvent(final MouseEvent event) {
        int id = event.getID();

        if (id == 503) {
            SwingUtilities.invokeLater(() -> PopupFilterHeaderModel.this.headerCursor = PopupFilterHeaderModel.this.filterHeader.getCursor());
            return true;
        } else {
            boolean filterHit = this.filterRenderer.checkForFilter(event, this);

            if (filterHit && !this.suppressPopup) {
                Point point = event.getPoint();
                int column = this.filterHeader.columnAtPoint(point);
                Rectangle headerRect = this.filterHeader.getHeaderRect(column);
                // Marks a change in progress so the menu change raised by opening or closing is
                // handled directly rather than deferred.
                this.handlingChange = true;

                // A second click on the column already showing closes its popup instead of
                // reopening it.
                if (this.columnShowing == column) {
                    this.filterHeader.repaint();
                    this.box.hidePopup();
                } else {
                    int x = headerRect.x;
                    Component parent = this.filterHeader.getParent();

                    if (parent != null) {
                        Container grandParent = parent.getParent();

                        if (grandParent != null && grandParent instanceof AdvancedJScrollPane) {
                            AdvancedJScrollPane scrollPane = (AdvancedJScrollPane) grandParent;
                            // Corrects x by the scroll pane's coordinate shift. Example: cell x
                            // 120, click at 130 and convertBackX(130) = 100 give 120 + (100 - 130)
                            // = 90.
                            x += scrollPane.convertBackX(point.x) - point.x;
                        }
                    }

                    Point location = new Point(x, headerRect.y + this.filterHeader.getHeight());
                    this.showPopup(location, column, headerRect.width);
                }
            }

            return !filterHit;
        }
    }

    /**
     * The box is placed and sized to the header cell first, so the popup matches the cell's width.
     * Its height stays 0, leaving only the popup visible. It is re-added to the header after
     * filling. columnShowing is set only after popupWillShow, because configureEditor acts only
     * while columnShowing is 0 or more.
     */
    public void showPopup(final Point location, final int column, final int width) {
        this.box.setLocation(location);
        this.box.setSize(width, 0);
        this.popupWillShow(column);
        this.box.setSize(this.box.getWidth(), 0);
        this.filterHeader.remove(this.box);
        this.filterHeader.add(this.box);
        this.setColumnShowing(column);
        this.filterHeader.repaint();
        this.box.showPopup();
    }

    /**
     * Refreshes the box, a sample header cell component and the list renderer after a
     * look-and-feel change. listenerAttached is reset because the popup list may be new. The
     * display strings are reloaded when the resource manager reports updated components.
     */
    public void updateUI() {
        this.box.updateUI();
        DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
        Component filterableComponent = this.filterRenderer.getFilterableComponent(this.filterHeader.getTable(),
                "", false, false, -1, -1, -1, this, defaultRenderer);
        SwingUtilities.updateComponentTreeUI(filterableComponent);
        ListCellRenderer listRenderer = this.box.getRenderer();

        if (listRenderer instanceof JComponent) {
            ((JComponent) listRenderer).updateUI();
        }

        this.listenerAttached = false;

        if (TableResourceManager.updateComponents()) {
            this.allString = TableResourceManager.getString("POPUP_FILTER_ALL");
            this.BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_BLANKS");
            this.NON_BLANK_STRING = TableResourceManager.getString("POPUP_FILTER_NON_BLANKS");
        }

    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lazy class lookups
     * need no try block.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Evaluated once per class load and shared by every instance.
        popupHooked = PlatformFlags.usePopupMenuListener();
    }

    /**
     * Applies the checked items on OK. Special entries win in a fixed order: all, then blanks,
     * then non-blanks, then custom. For example, checked [Blanks, "x"] installs only the blank
     * filter. Otherwise every checked value goes into a ValuesTableFilter built on the filter for
     * the first non-null value. An empty selection installs a ValuesTableFilter with no values.
     * Cancel only drops a pending custom filter.
     */
    private class ButtonActionListener implements ActionListener {
        private final PopupFilterHeaderModel owner;

        private ButtonActionListener() {
            this.owner = PopupFilterHeaderModel.this;
        }

        public void actionPerformed(final ActionEvent e) {
            Object source = e.getSource();

            if (source == ((CheckBoxComboBox) this.owner.box).getOkButton()) {
                List selected = ((CheckBoxComboBox) this.owner.box).getSelectedValues();

                if (selected != null && selected.size() != 0) {
                    CustomPopupFilterHeaderModel customModel = this.owner.getCustomFilterModel();
                    int allIndex = selected.indexOf(this.owner.allString);
                    int blankIndex = selected.indexOf(this.owner.BLANK_STRING);
                    int nonBlankIndex = selected.indexOf(this.owner.NON_BLANK_STRING);
                    int customIndex = customModel == null ? -1 : selected.indexOf(customModel.getCUSTOM_String());

                    if (allIndex != -1) {
                        this.owner.removeFilter(this.owner.columnShowing);
                    } else if (blankIndex != -1) {
                        this.owner.installFilter(this.owner.BLANK_STRING, this.owner.columnShowing);
                    } else if (nonBlankIndex != -1) {
                        this.owner.installFilter(this.owner.NON_BLANK_STRING, this.owner.columnShowing);
                    } else if (customIndex != -1) {
                        customModel.installCustomFilter(customModel.customFilter, this.owner.columnShowing, false);
                        customModel.customFilter = null;
                    } else {
                        Object[] values = new Object[selected.size()];
                        Object firstValue = null;

                        for (int index = 0; index < selected.size(); ++index) {
                            values[index] = selected.get(index);

                            // Keeps the first non-null element: for [null, 5, 7] it is 5.
                            if (firstValue == null) {
                                firstValue = selected.get(index);
                            }
                        }

                        Filter filter = this.owner.getTableFilterForObject(firstValue, this.owner.columnShowing).getFilter();
                        ValuesTableFilter valuesFilter = new ValuesTableFilter(values, filter);
                        this.owner.installFilter(valuesFilter, "", (Object) null, this.owner.columnShowing);
                    }
                } else {
                    Filter filter = this.owner.getTableFilterForObject((Object) null, this.owner.columnShowing).getFilter();
                    Object[] values = new Object[0];
                    ValuesTableFilter valuesFilter = new ValuesTableFilter(values, filter);
                    this.owner.installFilter(valuesFilter, "", (Object) null, this.owner.columnShowing);
                }
            } else if (source == ((CheckBoxComboBox) this.owner.box).getCancelButton()) {
                CustomPopupFilterHeaderModel customModel = this.owner.getCustomFilterModel();

                if (customModel != null) {
                    this.owner.skipPopupUpdate = true;
                    customModel.customFilter = null;
                }
            }

        }
    }

    /**
     * Installed only when popupHooked. When the popup starts to hide, reopening is suppressed. The
     * reset of columnShowing and the repaint are queued so that a header click which caused the
     * hide is processed first.
     */
    private class PopupVisibilityListener implements PopupMenuListener {
        private final PopupFilterHeaderModel owner;

        private PopupVisibilityListener() {
            this.owner = PopupFilterHeaderModel.this;
        }

        public void popupMenuCanceled(final PopupMenuEvent e) {
        }

        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            this.owner.suppressPopup = true;
            EventQueue.invokeLater(() -> {
                PopupVisibilityListener.this.owner.setColumnShowing(-1);
                if (PopupVisibilityListener.this.owner.filterHeader != null) {
                    PopupVisibilityListener.this.owner.filterHeader.repaint();
                }

                PopupVisibilityListener.this.owner.suppressPopup = false;
            });
        }

        public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
            this.owner.popupOpening = true;
        }
    }

    /**
     * Enter, exit and move all go through scheduleHeaderMouse, so hover tracking always runs later
     * on the event queue.
     */
    private class HeaderMouseHandler extends MouseInputAdapter {
        private final PopupFilterHeaderModel owner;

        private HeaderMouseHandler() {
            this.owner = PopupFilterHeaderModel.this;
        }

        public void mouseExited(MouseEvent event) {
            this.owner.scheduleHeaderMouse(event);
        }

        public void mouseEntered(MouseEvent event) {
            this.owner.scheduleHeaderMouse(event);
        }

        public void mouseMoved(MouseEvent event) {
            this.owner.scheduleHeaderMouse(event);
        }

    }

    /**
     * Forwards every MenuSelectionManager change to handleMenuChange while registered.
     */
    private class MenuChangeHandler implements ChangeListener {
        private final PopupFilterHeaderModel owner;

        private MenuChangeHandler() {
            this.owner = PopupFilterHeaderModel.this;
        }

        public void stateChanged(ChangeEvent e) {
            this.owner.handleMenuChange(e);
        }
    }

    /**
     * Nulls sort after non-null values; everything else is compared by toString. So 10 sorts
     * before 9, because "10" < "9" as text.
     */
    private static class ValueComparator implements Comparator {
        private ValueComparator() {
        }

        public int compare(final Object o1, final Object o2) {
            int result;

            if (o1 == null) {
                result = o2 == null ? 0 : 1;
            } else if (o2 == null) {
                result = -1;
            } else {
                result = o1.toString().compareTo(o2.toString());
            }

            return result;
        }
    }

    /**
     * Draws a header cell through the owner's filterRenderer, passing the hover column. When no
     * delegate renderer was wrapped, it falls back to the header's default renderer. Its priority
     * tracks the owner's wrapperPriority, which findWrapper relies on.
     */
    private class HeaderRendererWrapper implements TableCellRendererWrapper, Serializable {
        private TableCellRenderer renderer;
        private final PopupFilterHeaderModel owner;

        HeaderRendererWrapper(final TableCellRenderer tableCellRenderer) {
            this.owner = PopupFilterHeaderModel.this;
            this.setRenderer(tableCellRenderer);
        }

        public TableCellRenderer getRenderer() {
            return this.renderer;
        }

        public void setRenderer(TableCellRenderer renderer) {
            this.renderer = renderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            TableCellRenderer delegate = this.renderer;

            if (delegate == null) {
                delegate = FilterColors.getDefaultRenderer(this.owner.filterHeader);
            }

            return this.owner.filterRenderer.getFilterableComponent(table, value, isSelected, hasFocus, row, column, this.owner.hoverColumn, this.owner, delegate);
        }

        public int getPriority() {
            return this.owner.wrapperPriority;
        }
    }

    /**
     * Only a mouse release acts; it applies the list's selected value.
     */
    private class PopupMouseAdapter extends MouseAdapter {
        private final PopupFilterHeaderModel owner;

        private PopupMouseAdapter() {
            this.owner = PopupFilterHeaderModel.this;
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
            this.owner.handleListSelection(e);
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

    }

    /**
     * The check-mode combo box. Its logic keeps "all", blank, non-blank and custom entries
     * exclusive of the regular values. allChecked is true when no regular value is checked.
     * syncing suppresses recalculation of the "all" entry during bulk updates.
     */
    private class PopupComboBox extends CheckBoxComboBox {
        /**
         * Initialised here because the owner's constructor may trigger calls before this object is
         * fully built; configureEditor guards against that below.
         */
        private boolean allChecked = false;
        private boolean syncing = false;
        private final PopupFilterHeaderModel owner;

        PopupComboBox() {
            this.owner = PopupFilterHeaderModel.this;
        }

        /**
         * For the "all" node, a base state of 0 is reported as 2 while allChecked is false, that
         * is, while some regular values are checked.
         */
        protected int getCheckBoxState(final TreePath path) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object userObject = node.getUserObject();
            int state = super.getCheckBoxState(path);

            if (userObject == this.owner.allString && state == 0 && !this.allChecked) {
                state = 2;
            }

            return state;
        }

        /**
         * Hide requests are ignored when popups should stay open after a selection; show requests
         * always go through.
         */
        public void setPopupVisible(final boolean v) {
            if (v || this.owner.hidePopupOnSelection) {
                super.setPopupVisible(v);
            }

        }

        /**
         * The superclass constructor may call this before owner is assigned, and the outer
         * constructor may call it before box is set, hence the two null guards. Only in
         * single-selection mode, on the first call after an opening and while a column is showing,
         * does it install or remove that column's filter.
         */
        public void configureEditor(final ComboBoxEditor editor, Object anItem) {
            super.configureEditor(editor, anItem);

            if (this.owner == null) {
                return;
            }

            if (this.owner.box == null) {
                return;
            }

            boolean opening = this.owner.columnShowing >= 0 && this.owner.popupOpening;

            if (opening && !this.isCheckMode()) {
                this.owner.popupOpening = false;

                if (anItem == this.owner.allString) {
                    this.owner.removeFilter(this.owner.columnShowing);
                } else {
                    CustomPopupFilterHeaderModel customModel = this.owner.getCustomFilterModel();

                    if (customModel != null && customModel.getCUSTOM_String().equals(anItem)) {
                        this.owner.installFilter(customModel.getCUSTOM_String(), this.owner.columnShowing);
                    } else {
                        this.owner.installFilter(anItem, this.owner.columnShowing);
                    }
                }
            }

        }

        /**
         * Unchecking "all" clears every check. Unchecking custom while the popup is hidden
         * re-checks it; while the popup is shown it closes the popup and opens the custom editor.
         * Unchecking a regular value recomputes the "all" entry.
         */
        public void uncheckItem(final Object item) {
            CustomPopupFilterHeaderModel customModel = this.owner.getCustomFilterModel();

            if (this.owner.allString.equals(item)) {
                ComboBoxModel comboModel = this.owner.box.getModel();
                this.allChecked = true;
                CheckBoxTreeSelectionModel selectionModel = this.tree.getCheckBoxSelectionModel();
                selectionModel.clearSelection();
            } else if (this.owner.NON_BLANK_STRING.equals(item) || this.owner.BLANK_STRING.equals(item)) {
                super.uncheckItem(item);
            } else if (customModel != null && customModel.getCUSTOM_String().equals(item)) {
                if (!this.isPopupVisible()) {
                    super.checkItem(item);
                } else {
                    this.owner.box.getUI().setPopupVisible(this.owner.box, false);
                    int column = this.owner.columnShowing;
                    TableFilter previousFilter = customModel.customFilter;
                    // columnShowing is restored after the editor returns because closing the popup
                    // can reset it; when the edit returns true, the filter held before the call is
                    // put back.
                    boolean edited = customModel.editCustomFilter(customModel.customFilter, column);
                    this.owner.setColumnShowing(column);
                    this.owner.filterHeader.repaint();

                    if (edited) {
                        customModel.customFilter = previousFilter;
                    }

                    if (!edited) {
                        if (customModel.customFilter == null) {
                            this.setSelectedValues((List) null);
                            this.allChecked = true;
                        } else {
                            this.setSelectedValues((List) null);
                            super.checkItem(item);
                            this.allChecked = true;
                        }
                    }
                }
            } else {
                super.uncheckItem(item);
                this.syncAllState(this.owner.box.getModel(), this.getSelectedValues(), customModel);
            }

        }

        /**
         * When the list starts with "all", checkItem is called for it afterwards so its exclusive
         * handling runs. syncing keeps the "all" state from being recomputed during the bulk set;
         * it is recomputed once at the end.
         */
        public void setSelectedValues(final List selectedValues) {
            int allFirst = 0;

            if (selectedValues != null && selectedValues.size() > 0 && this.owner.allString.equals(selectedValues.get(0))) {
                allFirst = 1;
            }

            this.syncing = true;
            super.setSelectedValues(selectedValues);

            if (allFirst != 0) {
                this.checkItem(this.owner.allString);
            }

            this.syncing = false;
            CustomPopupFilterHeaderModel customModel = this.owner.getCustomFilterModel();
            this.syncAllState(this.owner.box.getModel(), this.getSelectedValues(), customModel);
        }

        /**
         * Counts only regular model entries, ignoring all, blank, non-blank and custom. Example:
         * model [All, Blanks, NonBlanks, a, b] with values [a] gives count 1 and unchecks "all";
         * with [a, b] it checks "all". A null list always unchecks "all", while a non-null list
         * with no regular entries checks it.
         */
        private void syncAllState(final ComboBoxModel model, final List values, final CustomPopupFilterHeaderModel custom) {
            if (!this.syncing) {
                boolean allSelected = true;
                int selectedCount = 0;

                if (values == null) {
                    allSelected = false;
                } else {
                    for (int index = 0; index < model.getSize(); ++index) {
                        Object element = model.getElementAt(index);

                        if (!this.owner.allString.equals(element) && !this.owner.NON_BLANK_STRING.equals(element) && !this.owner.BLANK_STRING.equals(element) && (custom == null || !custom.getCUSTOM_String().equals(element))) {
                            int position = values.indexOf(element);

                            if (position == -1) {
                                allSelected = false;
                            } else {
                                ++selectedCount;
                            }
                        }
                    }
                }

                this.allChecked = selectedCount == 0;

                if (allSelected) {
                    super.checkItem(this.owner.allString);
                } else {
                    super.uncheckItem(this.owner.allString);
                }
            }

        }

        public void updateDisplayValue() {
        }

        /**
         * Checking "all" selects the tree root in partial-selection mode and then unchecks the
         * special entries. Checking blank or non-blank clears everything else first. Checking a
         * regular value unchecks the special entries and recomputes the "all" entry.
         */
        public void checkItem(final Object item) {
            CustomPopupFilterHeaderModel customModel = this.owner.getCustomFilterModel();

            if (this.owner.allString.equals(item)) {
                this.allChecked = false;
                ComboBoxModel comboModel = this.owner.box.getModel();
                CheckBoxTreeSelectionModel selectionModel = this.tree.getCheckBoxSelectionModel();
                selectionModel.setPartialSelection(true);
                selectionModel.addSelectionPath(new TreePath(selectionModel.getModel().getRoot()));
                super.uncheckItem(this.owner.BLANK_STRING);
                super.uncheckItem(this.owner.NON_BLANK_STRING);

                if (customModel != null) {
                    super.uncheckItem(customModel.getCUSTOM_String());
                }

                selectionModel.setPartialSelection(false);
            } else if (this.owner.NON_BLANK_STRING.equals(item) || this.owner.BLANK_STRING.equals(item)) {
                ComboBoxModel comboModel = this.owner.box.getModel();
                this.allChecked = true;
                CheckBoxTreeSelectionModel selectionModel = this.tree.getCheckBoxSelectionModel();
                selectionModel.clearSelection();
                super.checkItem(item);
            } else if (customModel != null && customModel.getCUSTOM_String().equals(item)) {
                // The custom editor opens only while the popup is visible and Cancel has not set
                // skipPopupUpdate; otherwise the entry is simply checked.
                if (this.isPopupVisible() && !this.owner.skipPopupUpdate) {
                    this.owner.box.getUI().setPopupVisible(this.owner.box, false);
                    int column = this.owner.columnShowing;
                    TableFilter previousFilter = customModel.customFilter;
                    boolean edited = customModel.editCustomFilter(customModel.customFilter, column);
                    this.owner.setColumnShowing(column);
                    this.owner.filterHeader.repaint();

                    if (edited) {
                        customModel.customFilter = previousFilter;
                    }

                    if (!edited && customModel.customFilter != null) {
                        this.setSelectedValues((List) null);
                        super.checkItem(item);
                        this.allChecked = true;
                    }
                } else {
                    super.checkItem(item);
                }
            } else {
                super.checkItem(item);
                super.uncheckItem(this.owner.NON_BLANK_STRING);
                super.uncheckItem(this.owner.BLANK_STRING);

                if (customModel != null) {
                    super.uncheckItem(customModel.getCUSTOM_String());
                }

                this.syncAllState(this.owner.box.getModel(), this.getSelectedValues(), customModel);
            }

        }
    }
}
