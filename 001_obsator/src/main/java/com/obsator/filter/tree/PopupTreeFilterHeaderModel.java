/*
 * Opens a filter popup when a click lands on a column header's filter area, and draws that area in
 * each header cell. On such a click, shouldProcessEvent parks a zero-height combo box under the
 * header cell and has the mapper load that column's choices into the popup's check-box tree table,
 * which sits above OK and Cancel buttons. The OK and Cancel buttons set okPressed and hide the
 * popup. PopupHandler then either commits the filter for columnShowing through the mapper or
 * cancels it, and in both cases sets columnShowing back to -1. Header cells are painted by an
 * inner WrapperRenderer inserted into each column's renderer chain by priority, which delegates to
 * per-level filter renderers created lazily in a cache.
 */
package com.obsator.filter.tree;

import com.obsator.component.CheckBoxTree;
import com.obsator.core.init.AppInitializer;
import com.obsator.event.ReorderEvent;
import com.obsator.filter.FilterTableHeader;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.table.AdvancedJScrollPane;
import com.obsator.table.TableReorder;
import com.obsator.treetable.TreeTableModelAdapter;
import com.obsator.util.FilterColors;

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

public class PopupTreeFilterHeaderModel extends TreeFilterHeaderModel {
    /**
     * One filter renderer per header group level; used both to paint header cells and to decide
     * whether a click hit a filter area.
     */
    private RendererCache rendererCache;
    /**
     * Set to true by the OK button just before the popup hides, so popupMenuWillBecomeInvisible
     * can tell a commit from a cancel; cleared again on every show and hide.
     */
    private boolean okPressed = false;
    private ActionListener buttonListener;
    /**
     * Holds columnShowing at the moment the popup is cancelled; if the next filter click targets a
     * column equal to it, that click is swallowed and this is reset to -1 instead of reopening the
     * popup.
     */
    private int lastColumn = -1;
    private FilterPopup filterPopup;
    
    public static final int ARROW_LEFT = 0;
    public static final int ARROW_RIGHT = 1;
    
    protected int arrowMode;
    protected Color unfilteredColor;
    protected Color filteredColor;
    /**
     * Anchor for the popup: FilterPopup is built around it, and it is moved under the clicked cell
     * with zero height so it stays invisible.
     */
    protected JComboBox box;
    protected Cursor defaultHeaderCursor;
    
    /**
     * Refreshed after every mouse-moved event; this class only assigns it.
     */
    private Cursor headerCursor;
    /**
     * Priority reported by this model's wrappers; findWrapper stops at any wrapper with a higher
     * value, so this one is placed below such wrappers.
     */
    private int wrapperPriority = 5;
    
    public PopupTreeFilterHeaderModel() {
        rendererCache = new RendererCache();
        AppInitializer.initialize();
        box = new JComboBox();
        box.setMaximumRowCount(8);
        // The combo must be a child of the header so its location can be set in header
        // coordinates.
        filterHeader.add(box);
        setArrowMode(ARROW_RIGHT);
        setFilteredColor(Color.blue);
        setUnfilteredColor(null);
        
        filterPopup = new FilterPopup(box);
        
        // The popup's tree is assumed to be a CheckBoxTree; shouldProcessEvent casts it the same
        // way.
        CheckBoxTree tree = (CheckBoxTree)filterPopup.getTreeTable().getTree();
        
        // No row of the popup's tree table is treated as an aggregate row.
        TreeTableModelAdapter model = new TreeTableModelAdapter() {
            public boolean isAggregate(int row) {
                return false;
            }
        };
        
        model.setTree(tree);
        filterPopup.getTreeTable().setModel(model);
        
        // Empty reorder callbacks, so reordering rows inside the popup does not reselect rows or
        // propagate events.
        filterPopup.getTreeTable().setTableReorder(new TableReorder() {
            public void reselectTableRows() {
            }
            
            public void reselectTableRows(int[] selectedRows, int[] newRows) {
            }
            
            public void rowsReordered(ReorderEvent event) {
            }
        });
        
        // Gives the tree the same "doNotCancelPopup" setting as the combo, so the look and feel's
        // popup-closing logic treats clicks on the tree as it treats clicks on the combo.
        tree.putClientProperty("doNotCancelPopup", box.getClientProperty("doNotCancelPopup"));
        
        buttonListener = new ButtonListener();
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 4, 4));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        // Button labels come from the look and feel's color chooser strings; action() compares the
        // action command against these same lookups, so both places must use the same keys.
        String okString = UIManager.getString("ColorChooser.okText");
        String cancelString = UIManager.getString("ColorChooser.cancelText");
        JButton okButton = new JButton(okString);
        
        buttonPanel.add(okButton);
        okButton.addActionListener(buttonListener);
        JButton cancelButton = new JButton(cancelString);
        cancelButton.addActionListener(buttonListener);
        buttonPanel.add(cancelButton);
        // Alignment 0.0 left-aligns the button row and the content component for layouts that
        // honor X alignment.
        buttonPanel.setAlignmentX(0.0F);
        filterPopup.add(buttonPanel);
        
        filterPopup.getContentComponent().setAlignmentX(0.0F);
        CompoundBorder border = new CompoundBorder(new BevelBorder(0), new EmptyBorder(5, 5, 5, 5));
        filterPopup.setBorder(border);
        
        filterPopup.addPopupMenuListener(new PopupHandler());
    }
    
    /**
     * Called by RendererList each time a new header level slot is created; override to supply a
     * different renderer.
     */
    protected FilterTreeRenderer createDefaultFilterRenderer() {
        return new DefaultFilterTreeRenderer();
    }
    
    protected ColumnFilterMapper createFilterMapper() {
        return new DefaultColumnFilterMapper();
    }
    
    // Walks the wrapper chain and returns the wrapper below which a new one belongs
    private TableCellRendererWrapper findWrapper(TableCellRenderer renderer) {
        TableCellRendererWrapper wrapper = null;
        TableCellRendererWrapper candidate;
        
        // Follows getRenderer() down the chain. Returns this model's own wrapper if one is found;
        // otherwise returns the last wrapper passed before the first one with priority above
        // wrapperPriority. Example chain A(3) -> B(7) -> base returns A, so the new wrapper goes
        // between A and B. Returns null if the top renderer is not a wrapper or the top wrapper's
        // priority exceeds 5.
        for(TableCellRenderer current = renderer; current instanceof TableCellRendererWrapper; current = candidate.getRenderer()) {
            candidate = (TableCellRendererWrapper)current;
            if (candidate instanceof WrapperRenderer && ((WrapperRenderer)candidate).getInstance() == this) {
                wrapper = candidate;
                break;
            }
            
            if (candidate.getPriority() > wrapperPriority) {
                break;
            }
            
            wrapper = candidate;
        }
        
        return wrapper;
    }
    
    /**
     * Compares by identity, falling back to the platform default cursor when no header default was
     * captured.
     */
    private boolean isDefaultCursor(Cursor cursor) {
        Cursor defaultCursor = defaultHeaderCursor == null ? Cursor.getDefaultCursor() : defaultHeaderCursor;
        return cursor == defaultCursor;
    }
    
    /**
     * Hook run just before the popup is shown, given the view column index; it does nothing here.
     */
    protected void popupWillShow(int jLevel) {
    }
    
    public void removeFromTable() {
        // The combo is detached before the superclass unhooks from the table.
        filterHeader.remove(box);
        super.removeFromTable();
    }
    
    protected void removeRenderer(TableColumn column) {
        TableCellRenderer renderer = column.getHeaderRenderer();
        // If a WrapperRenderer is on top, it is replaced by the renderer it wraps. Otherwise the
        // loop walks the chain and splices out the first WrapperRenderer found below another
        // wrapper.
        if (renderer instanceof WrapperRenderer) {
            column.setHeaderRenderer(((WrapperRenderer)renderer).getRenderer());
        } else {
            for(TableCellRendererWrapper wrapper = null; renderer instanceof TableCellRendererWrapper; renderer = ((TableCellRendererWrapper)wrapper).getRenderer()) {
                wrapper = (TableCellRendererWrapper)renderer;
                if (wrapper.getRenderer() instanceof WrapperRenderer) {
                    wrapper.setRenderer(((TableCellRendererWrapper)wrapper.getRenderer()).getRenderer());
                    break;
                }
            }
        }
        
    }
    
    protected void setRenderer(TableColumn column) {
        TableCellRenderer renderer = column.getHeaderRenderer();
        TableCellRendererWrapper wrapper = this.findWrapper(renderer);
        // No suitable wrapper means this model's wrapper becomes the top of the chain, wrapping
        // whatever header renderer was there, even null.
        if (wrapper == null) {
            column.setHeaderRenderer(this.new WrapperRenderer(renderer));
        } else if (!(wrapper instanceof WrapperRenderer) || ((WrapperRenderer)wrapper).getInstance() != this) {
            wrapper.setRenderer(this.new WrapperRenderer(((TableCellRendererWrapper)wrapper).getRenderer()));
        }
    }
    
    public void setArrowMode(int mode) {
        arrowMode = mode;
    }
    
    public void setDefaultHeaderCursor(Cursor cursor) {
        defaultHeaderCursor = cursor;
    }
    
    public void setFilteredColor(Color color) {
        filteredColor = color;
    }
    
    public void setUnfilteredColor(Color color) {
        unfilteredColor = color;
    }
    
    public int getArrowMode() {
        return arrowMode;
    }
    
    public JComboBox getComboBox() {
        return box;
    }
    
    public Cursor getDefaultHeaderCursor() {
        return defaultHeaderCursor;
    }
    
    public Color getFilteredColor() {
        return filteredColor;
    }
    
    public Color getUnfilteredColor() {
        return unfilteredColor;
    }
    
    public void setTableHeader(FilterTableHeader header) {
        super.setTableHeader(header);
        // The header's current cursor becomes the default that isDefaultCursor compares against.
        headerCursor = header.getCursor();
        this.setDefaultHeaderCursor(headerCursor);
    }
    
    public boolean shouldProcessEvent(MouseEvent e) {
        // 503 is MOUSE_MOVED: remember the header cursor once the event has been handled
        if (e.getID() == 503) {
            // Deferred so the cursor is read after other listeners have handled this move; the
            // move event itself is always passed on by returning true.
            Runnable setDefaultCursor = new Runnable() {
                public void run() {
                    headerCursor = PopupTreeFilterHeaderModel.this.filterHeader.getCursor();
                }
            };
            SwingUtilities.invokeLater(setDefaultCursor);
            return true;
        } else {
            boolean eventOnFilterRegion = rendererCache.checkHeaderClick(e, this.filterHeader);
            if (eventOnFilterRegion) {
                Point p = e.getPoint();
                int targetColumn = this.filterHeader.columnAtPoint(p);
                Rectangle cellBounds = this.filterHeader.getHeaderRect(targetColumn);
                // A click on a different column switches the popup to it; otherwise the open popup
                // is hidden and PopupHandler cancels it.
                if (columnShowing != targetColumn) {
                    if (columnShowing != -1) {
                        // Pending choices for the column already open are discarded before
                        // switching.
                        this.mapper.filterCancelled();
                    }
                    
                    if (lastColumn == targetColumn) {
                        lastColumn = -1;
                        this.setColumnShowing(-1);
                        return false;
                    }
                    
                    // If the header sits two levels inside an AdvancedJScrollPane, x is shifted by
                    // convertBackX(p.x) - p.x. For example, a click at 150 that converts back to
                    // 110 moves the box 40 pixels left.
                    int x = cellBounds.x;
                    Component headerParent = this.filterHeader.getParent();
                    if (headerParent != null) {
                        Container grandParent = headerParent.getParent();
                        if (grandParent != null && grandParent instanceof AdvancedJScrollPane) {
                            AdvancedJScrollPane scrollPane = (AdvancedJScrollPane)grandParent;
                            int newX = scrollPane.convertBackX(p.x);
                            x += newX - p.x;
                        }
                    }
                    
                    // The combo sits on the header's bottom edge under the cell, with zero height,
                    // so the popup opens just below the header.
                    Point boxLocation = new Point(x, cellBounds.y + this.filterHeader.getHeight());
                    box.setLocation(boxLocation);
                    box.setSize(cellBounds.width, 0);
                    int modelColumn = this.filterHeader.groupColumnAtPoint(p).getModelIndex();
                    Class columnClass = this.filterHeader.getTable().getColumnClass(targetColumn);
                    // The popup renders values with the table's default renderer for this column's
                    // class, so choices look like the table's cells.
                    TableCellRenderer defaultRenderer = this.filterHeader.getTable().getDefaultRenderer(columnClass);
                    filterPopup.getTreeTable().setDefaultRenderer(columnClass, defaultRenderer);
                    this.dynamicFilterTreeTableModel.clearFilters();
                    // In filter mode 1, the mapper applies filters to the freshly cleared dynamic
                    // model, passing only this column, before the choices are loaded.
                    if (filterMode == 1) {
                        this.mapper.applyFilters(this.dynamicFilterTreeTableModel, new int[]{modelColumn});
                    }
                    
                    // The mapper fills the popup's check-box tree with the choices for this model
                    // column.
                    this.mapper.filterVisible(modelColumn, (CheckBoxTree)filterPopup.getTreeTable().getTree(), this.dynamicFilterTreeTableModel, filterPopup.getTreeTable());
                    box.setSize(box.getWidth(), 0);
                    // The combo ends up 200 pixels wide and zero high, whatever the cell's width.
                    box.setSize(200, 0);
                    filterHeader.remove(box);
                    // Removing and adding again puts the combo last among the header's children.
                    filterHeader.add(box);
                    // columnShowing is set before the repaint so the header paints the open state,
                    // and popupWillShow runs before the popup becomes visible.
                    this.setColumnShowing(modelColumn);
                    this.filterHeader.repaint();
                    this.popupWillShow(targetColumn);
                    filterPopup.show();
                } else {
                    this.filterHeader.repaint();
                    filterPopup.hide();
                }
            }
            
            // Returns false for clicks handled by a filter area, including the swallowed reopen
            // click, and true for all other clicks.
            return !eventOnFilterRegion;
        }
    }
    
    public void updateUI() {
        box.updateUI();
        
        // After a look-and-feel change, every cached level renderer, the popup and its components,
        // and the combo's list renderer are refreshed.
        rendererCache.rendererList.update();
        if (filterPopup != null) {
            filterPopup.updateUI();
            SwingUtilities.updateComponentTreeUI(filterPopup);
        }
        
        ListCellRenderer renderer = box.getRenderer();
        if (renderer instanceof JComponent) {
            ((JComponent)renderer).updateUI();
        }
        
    }
    
    private void action(ActionEvent e) {
        String command = e.getActionCommand();
        
        // A JButton's action command defaults to its text, so the OK and Cancel buttons are told
        // apart by their labels; any other command is ignored.
        String ok  = UIManager.getString("ColorChooser.okText");
        String cancel =  UIManager.getString("ColorChooser.cancelText");
        
        if (command.equals(ok)) {
            okPressed = true;
            filterPopup.hide();
        } else if (command.equals(cancel)) {
            okPressed = false;
            filterPopup.hide();
        }
    }
    
    private class ButtonListener implements ActionListener {
        private ButtonListener() {
        }
        
        public void actionPerformed(ActionEvent e) {
            PopupTreeFilterHeaderModel.this.action(e);
        }
    }
    
    private class PopupHandler implements PopupMenuListener {
        private PopupHandler() {
        }
        
        /**
         * Remembers which column was open when the popup was cancelled, so the click that follows
         * on the same column does not reopen it.
         */
        public void popupMenuCanceled(PopupMenuEvent e) {
            lastColumn = columnShowing;
        }
        
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            try {
                if (okPressed) {
                    okPressed = false;
                    // Commits the filter currently held for columnShowing into the main filter
                    // tree table model.
                    PopupTreeFilterHeaderModel.this.mapper.commitFilters(filterTreeTableModel, PopupTreeFilterHeaderModel.this.getFilter(columnShowing), columnShowing);
                } else {
                    PopupTreeFilterHeaderModel.this.mapper.filterCancelled();
                }
            } finally {
                PopupTreeFilterHeaderModel.this.setColumnShowing(-1);
                filterHeader.repaint();
                okPressed = false;
            }
        }
        
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            okPressed = false;
            lastColumn = -1;
        }
    }
    
    /**
     * Decorator placed in a column's header renderer chain. getInstance lets findWrapper recognize
     * wrappers owned by this model, and it delegates painting to the cached renderer for the
     * header level.
     */
    private class WrapperRenderer implements TableCellRendererWrapper, Serializable {
        private TableCellRenderer wrappedRenderer;
        
        WrapperRenderer(TableCellRenderer renderer) {
            this.setRenderer(renderer);
        }
        
        public TableCellRenderer getRenderer() {
            return wrappedRenderer;
        }
        
        public void setRenderer(TableCellRenderer renderer) {
            wrappedRenderer = renderer;
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // A negative row is mapped to level 0; otherwise the row is used as the group level
            // index into the renderer cache.
            if (row < 0) {
                row = 0;
            }
            
            return rendererCache.rendererAt(row).getFilterableTreeComponent(table, value, isSelected, hasFocus, row, column, PopupTreeFilterHeaderModel.this, wrappedRenderer);
        }
        
        public Object getInstance() {
            return PopupTreeFilterHeaderModel.this;
        }
        
        public int getPriority() {
            return wrapperPriority;
        }
    }
    
    private class RendererCache {
        private RendererCache.RendererList rendererList = new RendererCache.RendererList();
        
        private FilterTreeRenderer rendererAt(int index) {
            return rendererList.getRenderer(index);
        }
        
        private void clear() {
            rendererList.clear();
        }
        
        /**
         * A point outside any group level (-1) is checked against the level 0 renderer.
         */
        private boolean checkHeaderClick(MouseEvent e, FilterTableHeader header) {
            int filterLevel = header.groupLevelAtPoint(e.getPoint());
            if (filterLevel == -1) {
                filterLevel = 0;
            }
            
            FilterTreeRenderer renderer = this.rendererAt(filterLevel);
            return renderer.checkForFilter(e, PopupTreeFilterHeaderModel.this);
        }
        
        private class RendererList {
            FilterTreeRenderer[] renderers;
            
            RendererList() {
                this.renderers = new FilterTreeRenderer[0];
            }
            
            /**
             * Grows the array on demand and fills every new slot with a default renderer. For
             * example, with length 2 and index 4, a 5-slot array is made and slots 2 to 4 are
             * created.
             */
            FilterTreeRenderer getRenderer(int index) {
                if (index >= renderers.length) {
                    FilterTreeRenderer[] newRenderers = new FilterTreeRenderer[index + 1];
                    System.arraycopy(renderers, 0, newRenderers, 0, renderers.length);
                    
                    for(int i = renderers.length; i <= index; ++i) {
                        newRenderers[i] = PopupTreeFilterHeaderModel.this.createDefaultFilterRenderer();
                    }
                    
                    renderers = newRenderers;
                }
                return renderers[index];
            }
            
            /**
             * Any gap below index is filled with default renderers before the given one is stored.
             * For example, with length 1 and index 3, slots 1 and 2 get defaults and slot 3 gets
             * the argument.
             */
            void setRenderer(FilterTreeRenderer renderer, int index) {
                if (index >= renderers.length) {
                    FilterTreeRenderer[] newRenderers = new FilterTreeRenderer[index + 1];
                    System.arraycopy(renderers, 0, newRenderers, 0, renderers.length);
                    
                    for(int i = renderers.length; i < index; ++i) {
                        newRenderers[i] = PopupTreeFilterHeaderModel.this.createDefaultFilterRenderer();
                    }
                    
                    renderers = newRenderers;
                }
                
                renderers[index] = renderer;
            }
            
            /**
             * Empties the cache; later lookups recreate default renderers from scratch.
             */
            public void clear() {
                if (renderers != null) {
                    for(int i = 0; i < renderers.length; ++i) {
                        renderers[i] = null;
                    }
                    
                    renderers = new FilterTreeRenderer[0];
                }
                
            }
            
            /**
             * For each cached level i, builds its component with a null value, column 0 and the
             * header's renderer, so that component tree picks up the current look and feel.
             */
            void update() {
                for(int i = 0; i < renderers.length; ++i) {
                    if (renderers[i] != null) {
                        SwingUtilities.updateComponentTreeUI(renderers[i].getFilterableTreeComponent(PopupTreeFilterHeaderModel.this.filterHeader.getTable(), (Object)null, false, false, i, 0, PopupTreeFilterHeaderModel.this, FilterColors.getHeaderRenderer(PopupTreeFilterHeaderModel.this.filterHeader)));
                    }
                }
                
            }
        }
    }
}
