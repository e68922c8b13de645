/*
 * Runs a filter header whose columns are nested tree levels, not table columns. setLevelCount
 * rebuilds a single chain of group columns under the header's root, puts dummy leaf columns in the
 * innermost level, and installs a filter control on each level. Painting and mouse checks go
 * through a delegating renderer that forwards each call to a lazily built per-level base renderer,
 * picked by level index. setModel attaches a listener that reloads the column-filter grouper from
 * the model on filter events. With node-filter synchronization on, it also merges a level's node
 * filters into one level filter.
 */
package com.obsator.table.group;

import com.obsator.event.FilterTreeTableModelEvent;
import com.obsator.event.FilterTreeTableModelListener;
import com.obsator.filter.FilterTableHeader;
import com.obsator.filter.TableFilter;
import com.obsator.filter.tree.ColumnFilterMapper;
import com.obsator.filter.tree.DefaultFilterTreeRenderer;
import com.obsator.filter.tree.FilterTreeRenderer;
import com.obsator.filter.tree.PopupTreeFilterHeaderModel;
import com.obsator.table.AdvancedJTable;
import com.obsator.table.GroupTableColumn;
import com.obsator.table.GroupTableHeader;
import com.obsator.treetable.FilterTreeTableModel;
import com.obsator.treetable.LevelNodeEnumeration;
import com.obsator.treetable.TreeTableModel;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

public class LevelColumnFilterHeaderModel extends PopupTreeFilterHeaderModel {
    /**
     * Number of nested level columns last passed to setLevelCount.
     */
    protected int levelCount;
    /**
     * When true, each node filter event is folded into a level filter by updateLevelFilter; the
     * constructor turns it on.
     */
    protected boolean synchFilters;
    private int lastColumnShowing = -1;
    /**
     * Kept as one instance so setModel can detach it from the previous model before attaching it
     * to the new one.
     */
    private FilterListener filterListener = new FilterListener();
    private RendererCache rendererCache = new RendererCache();

    public LevelColumnFilterHeaderModel() {
        com.obsator.core.startup.AppInitializer.initialize();
        setSynchWithNodeFilters(true);
    }

    protected FilterTreeRenderer createDefaultFilterRenderer() {
        return new DefaultFilterTreeRenderer() {

            public Component getFilterableTreeComponent(JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean isExpanded,
                                                        int row,
                                                        int column,
                                                        PopupTreeFilterHeaderModel filterModel,
                                                        TableCellRenderer headerRenderer) {

                // A negative row such as -1 maps to level 0; the level index is then passed as
                // both row and column to the per-level renderer.
                final int nColumn = row < 0 ? 0 : row;
                FilterTreeRenderer ftr = rendererCache.getRendererAt(nColumn);
                // Copies this header model's default-renderer flag onto the per-level renderer so
                // every level follows the current setting.
                if (ftr instanceof DefaultFilterTreeRenderer) {
                    ((DefaultFilterTreeRenderer) ftr).
                            setUseDefaultRenderer(getUseDefaultRenderer());
                }

                return ftr.getFilterableTreeComponent(table, value, isSelected, isExpanded, nColumn, nColumn, filterModel, headerRenderer);
            }

            public boolean checkForFilter(MouseEvent me, PopupTreeFilterHeaderModel filterModel) {
                // Header reordering is switched off again on every mouse event checked here,
                // before any event type is tested.
                filterModel.getTableHeader().setReorderingAllowed(false);
                if (me.getID() == MouseEvent.MOUSE_MOVED) {
                    return false;
                } else if (me.getID() == MouseEvent.MOUSE_ENTERED) {
                    return false;
                } else if (me.getID() == MouseEvent.MOUSE_PRESSED) {
                    // A press is handed to the renderer of the level under the pointer, which
                    // decides whether a filter opens.
                    return rendererCache.checkHeaderFilter(me, LevelColumnFilterHeaderModel.this.getTableHeader());
                } else if ((me.getID() == MouseEvent.MOUSE_RELEASED) || (me.getID() == MouseEvent.MOUSE_DRAGGED)) {

                } else {
                    return rendererCache.checkHeaderFilter(me, LevelColumnFilterHeaderModel.this.getTableHeader());
                }

                // Releases and drags end up here, so they never open a filter.
                return false;
            }

            // Left empty: this delegating renderer has no component of its own, and the per-level
            // renderers are refreshed through RendererArray.update.
            public void updateUI() {
            }
        };
    }

    protected ColumnFilterMapper createFilterMapper() {
        // updateLevelFilter and the listener cast getFilterMapper() to ColumnFilterGrouper, so the
        // mapper must stay of this type.
        return new ColumnFilterGrouper();
    }

    public int getLevelCount() {
        return levelCount;
    }

    private FilterTreeTableModel getFilterTreeModel() {
        return filterTreeTableModel;
    }

    public boolean getSynchWithNodeFilters() {
        return synchFilters;
    }

    public boolean hasFilter(int column) {
        return mapper.hasFilter(column);
    }

    public void setColumnShowing(int column) {
        super.setColumnShowing(column);
        // Only a reset to no column clears the locally tracked column.
        if (column == -1) {
            lastColumnShowing = -1;
        }
    }

    /***************************************************************************************************************
     * Rebuilds the header with the given number of nested level columns. The innermost level holds one dummy
     * column per level, all of the same width.
     ***************************************************************************************************************/
    public void setLevelCount(int nLevels) {
        levelCount = nLevels;

        // Removes every leaf column, walking from the last index down so each removal leaves the
        // indexes still to visit unchanged.
        for (int i = filterHeader.getColumnModel().getColumnCount(); i-- > 0;) {
            TableColumn tc = filterHeader.getColumnModel().getColumn(i);
            filterHeader.getColumnModel().removeColumn(tc);
        }

        GroupTableColumn parent = filterHeader.getGroupColumnModel().getRootGroupColumn();
        ArrayList headers = new ArrayList();
        GroupTableColumn gtc = parent;
        // Follows the first-child chain of group columns to save the old header values in level
        // order; for root → A → B → leaf, headers becomes [A's value, B's value].
        while (gtc.getTableColumnCount() > 0) {
            TableColumn tc = gtc.getTableColumnAt(0);
            if (tc instanceof GroupTableColumn) {
                gtc = (GroupTableColumn) tc;
                headers.add(gtc.getHeaderValue());
            } else {
                break;
            }
        }

        // All old levels hang off the root's first child, so removing that one group column drops
        // the whole old chain.
        if (parent.getTableColumnCount() > 0) {
            TableColumn tc = parent.getTableColumnAt(0);
            if (tc instanceof GroupTableColumn) {
                gtc = (GroupTableColumn) tc;

                // get rid of any old levels
                filterHeader.removeGroupColumn(gtc);
            }
        }

        // With zero levels the header is left with no columns and levelCount stays 0.
        if (nLevels == 0) return;

        GroupTableColumn[] levelCols = new GroupTableColumn[nLevels];

        for (int i = 0; i < nLevels; i++) {
            // Old header values are reused for every level that existed before.
            // Any level beyond the old ones starts with a header of " ".
            Object headerValue = i < headers.size() ? headers.get(i) : " ";
            GroupTableColumn levelCol = new GroupTableColumn(headerValue);
            // A level's model index equals its depth, starting at 0 for the outermost level.
            levelCol.setModelIndex(i);
            levelCols[i] = levelCol;
        }

        // nest the levels; the innermost one gets dummy columns of equal width
        final int DUMMY_WIDTH = 90 / nLevels;
        // Each level but the last adds the next one as its child; the last gets the dummy leaves.
        // With integer division, 3 levels give dummies of width 30 and 4 levels give 22.
        for (int i = 0; i < levelCols.length; i++) {
            if (i < levelCols.length - 1) {
                levelCols[i].addColumn(levelCols[i + 1]);
            } else {
                // dummy filler
                for (int j = 0; j < nLevels; j++) {
                    // put dummies out there
                    TableColumn dummy = new TableColumn(j);
                    dummy.setWidth(DUMMY_WIDTH);
                    dummy.setPreferredWidth(DUMMY_WIDTH);
                    dummy.setHeaderValue("DUMMY" + j);
                    filterHeader.getColumnModel().addColumn(dummy);
                    levelCols[i].addColumn(dummy);
                }
                // The innermost level is set not to show its children, the dummy leaves.
                levelCols[i].setShowChildren(false);
            }
        }
        // Only the outermost level is attached; the nested levels come in with it.
        filterHeader.addGroupColumn(levelCols[0]);

        for (int i = 0; i < levelCols.length; i++) {
            // Filter controls are installed only after the whole chain is in the header.
            setFilterControlInColumn(levelCols[i]);
        }
    }

    public void setLevelValue(int level, Object value) {
        GroupTableColumn parent = filterHeader.getGroupColumnModel().getRootGroupColumn();
        // Starts at -1 so the root's first group child counts as level 0; level 1 means two steps
        // down. A level of -1 skips the loop and sets the root's own header. Any other level
        // deeper than the chain throws.
        int searchLevel = -1;

        GroupTableColumn gtc = parent;
        while ((searchLevel != level) && (gtc.getTableColumnCount() > 0)) {
            TableColumn tc = gtc.getTableColumnAt(0);
            if (tc instanceof GroupTableColumn) {
                gtc = (GroupTableColumn) tc;
                searchLevel++;
            } else {
                break;
            }
        }

        if (searchLevel != level) {
            throw new IllegalArgumentException("level not found");
        }

        gtc.setHeaderValue(value);
    }

    public void setModel(FilterTreeTableModel filterModel) {
        // The listener moves only when the model changes, so setting the same model twice does not
        // register it twice. A null model throws here whenever a model is already set.
        if (filterModel != filterTreeTableModel) {
            if (filterTreeTableModel != null) {
                filterTreeTableModel.removeFilterTreeTableModelListener(filterListener);
            }
            filterModel.addFilterTreeTableModelListener(filterListener);
        }
        super.setModel(filterModel);
    }

    public void setSynchWithNodeFilters(boolean val) {
        synchFilters = val;
    }

    public void setTableHeader(FilterTableHeader tableHeader) {
        super.setTableHeader(tableHeader);
        // Resizing, column reordering, group reordering on group headers and the AdvancedJTable
        // assistant popup are all turned off for the table this header belongs to.
        tableHeader.setResizingAllowed(false);
        tableHeader.setReorderingAllowed(false);

        if (tableHeader instanceof GroupTableHeader) {
            tableHeader.setAllowGroupColumnReordering(false);
        }

        JTable otherTable = tableHeader.getTable();
        if ((otherTable != null) && (otherTable instanceof AdvancedJTable)) {
            ((AdvancedJTable) otherTable).getTableAssistant().setShowPopup(false);
        }

    }

    public boolean shouldShowFilter(JTable table, int clickedColumn, int ncolumns) {
        // Every clicked column may show a filter, whatever its index or the column count.
        return true;
    }

    private FilterTreeRenderer createBaseFilterRenderer() {
        // The superclass's renderer does the real work for each level, while this class's override
        // returns only the delegating renderer.
        return super.createDefaultFilterRenderer();
    }

    private void updateLevelFilter(FilterTreeTableModelEvent e) {
        // combine the node filters of the event's level into one filter at that level
        if (synchFilters) {
            // Does nothing while the grouper has notifications turned off.
            if (!(((ColumnFilterGrouper) getFilterMapper()).isNotifyEnabled())) {
                return;
            }

            Object node = e.getNode();
            if (node == null) return;

            // The event's source is the filtered model, but columns are read from its unfiltered
            // model. That model must also be a TreeTableColumnModel, or nothing changes.
            final FilterTreeTableModel ftm = (FilterTreeTableModel) e.getSource();
            final TreeTableModel ttm = ftm.getUnfilteredTreeTableModel();
            TreeTableColumnModel m = null;
            if (ttm instanceof TreeTableColumnModel) {
                m = (TreeTableColumnModel) ttm;
            }
            if (m == null) return;

            int level = ((DefaultMutableTreeNode) node).getLevel();
            Enumeration children = null;
            // For level 0 the only node to look at is the root, given by this one-shot
            // enumeration. For deeper levels a LevelNodeEnumeration is built from the root for
            // level - 1.
            if (level == 0) {
                children = new Enumeration() {
                    boolean pending = true;

                    public boolean hasMoreElements() {
                        return pending;
                    }

                    public Object nextElement() {
                        pending = false;
                        return ttm.getRoot();
                    }
                };
            } else {
                children = new LevelNodeEnumeration(ttm, ttm.getRoot(), level - 1);
            }

            // An unfiltered node adds the model indexes of all its child columns. A node with a
            // TableColumnFilter adds its Integer values and clears all. A filter of any other type
            // adds nothing. Example: X unfiltered with columns 0 and 1, Y filtered to {3}, gives
            // [0, 1, 3] and all false.
            boolean all = true;
            TableFilter filter = null;
            com.obsator.util.IndexList colId = new com.obsator.util.IndexList();
            while (children.hasMoreElements()) {
                Object child = children.nextElement();
                filter = ftm.getFilterAtNode(child);
                if (filter == null) {
                    int nColumns = m.getChildCount(child);
                    TableColumn childCol = null;
                    for (int i = 0; i < nColumns; i++) {
                        childCol = m.getColumn(m.getChild(child, i));
                        colId.add(childCol.getModelIndex());
                    }
                } else {
                    if (filter instanceof TableColumnFilter) {
                        all = false;
                        TableColumnFilter cf = (TableColumnFilter) filter;
                        Object[] cols = cf.getValues();
                        for (int i = 0; i < cols.length; i++) {
                            colId.add(((Integer) cols[i]).intValue());
                        }
                    }
                }
            }

            // At level 0, when the table shows its dummy column, that column's index is added once
            // so the level filter keeps it visible.
            if ((level == 0) && (filterHeader.getTable() instanceof AdvancedJTable)) {
                AdvancedJTable ajt = (AdvancedJTable) filterHeader.getTable();
                // model index of the table's dummy column
                int index = 10000;
                if (ajt.getShowDummyColumn() && colId.indexOf(index) < 0) {
                    colId.add(index);
                }
            }

            // If no node carried a TableColumnFilter, the level filter is cleared instead of set.
            if (all) {
                filter = null;
            } else {
                Object[] id = new Object[colId.size()];
                for (int i = 0; i < colId.size(); i++) {
                    id[i] = new Integer(colId.get(i));
                }

                filter = new TableColumnFilter(id, -1);
            }

            // Setting the level filter can fire levelFilterApplied on the listener, which the
            // filtering flag then holds back from refreshing.
            ftm.setFilterAtLevel(filter, level);

            getTableHeader().repaint();
        }
    }

    private class FilterListener implements FilterTreeTableModelListener {
        /**
         * Re-entry guard: while updateLevelFilter runs, level filter events skip their refresh and
         * nested node filter events skip the merge. The finally block restores the flag even if
         * the merge throws.
         */
        private boolean filtering = true;

        public void filtersCleared() {
            refreshFilter();
        }

        public void levelFilterApplied(FilterTreeTableModelEvent e) {
            if (filtering) {
                refreshFilter();
            }
        }

        public void nodeFilterApplied(FilterTreeTableModelEvent e) {

            if (filtering) {
                filtering = false;
                try {
                    updateLevelFilter(e);
                } finally {
                    filtering = true;
                }
            }

            // Runs after every node filter event, nested or not, so the grouper matches the
            // model's final filters.
            refreshFilter();
        }

        /**
         * Reloads the grouper's filters from the current model, unless its notifications are
         * disabled.
         */
        private void refreshFilter() {
            final ColumnFilterGrouper mapper = (ColumnFilterGrouper) getFilterMapper();

            if (!(mapper.isNotifyEnabled())) {
                return;
            }

            mapper.loadFiltersFromModel(getFilterTreeModel());
        }
    }

    /**
     * Holds one base renderer per level, created on first use and dropped by clear.
     */
    private class RendererCache {
        private RendererArray levelRenderers;

        public RendererCache() {
            levelRenderers = new RendererArray();
        }

        private FilterTreeRenderer getRendererAt(int column) {
            return levelRenderers.getRenderer(column);
        }

        private void clear() {
            levelRenderers.clear();
        }

        private boolean checkHeaderFilter(MouseEvent me, FilterTableHeader header) {
            int col = header.groupLevelAtPoint(me.getPoint());
            // A point outside any level, reported as -1, falls back to level 0.
            if (col == -1) {
                col = 0;
            }

            FilterTreeRenderer ftr = getRendererAt(col);
            return ftr.checkForFilter(me, LevelColumnFilterHeaderModel.this);
        }

        private class RendererArray {
            FilterTreeRenderer[] renderers;

            RendererArray() {
                renderers = new FilterTreeRenderer[0];
            }

            /**
             * Grows the array to index + 1 and fills every new slot with a base renderer; at
             * length 1, index 3 creates slots 1 to 3. A negative index throws.
             */
            FilterTreeRenderer getRenderer(int index) {
                if (index >= renderers.length) {
                    FilterTreeRenderer[] r = new FilterTreeRenderer[index + 1];
                    System.arraycopy(renderers, 0, r, 0, renderers.length);
                    for (int i = renderers.length; i <= index; i++) {
                        r[i] = createBaseFilterRenderer();
                    }
                    renderers = r;
                }
                return renderers[index];
            }

            /**
             * Fills new slots only up to index - 1 with base renderers, then stores ftr at index,
             * even if ftr is null.
             */
            void setRenderer(FilterTreeRenderer ftr, int index) {
                if (index >= renderers.length) {
                    FilterTreeRenderer[] r = new FilterTreeRenderer[index + 1];
                    System.arraycopy(renderers, 0, r, 0, renderers.length);
                    for (int i = renderers.length; i < index; i++) {
                        r[i] = createBaseFilterRenderer();
                    }
                    renderers = r;
                }

                renderers[index] = ftr;
            }

            /**
             * After clearing, getRenderer rebuilds renderers lazily on the next request.
             */
            public void clear() {
                if (renderers != null) {
                    for (int i = 0; i < renderers.length; i++) {
                        renderers[i] = null;
                    }
                    renderers = new FilterTreeRenderer[0];
                }
            }

            /**
             * Updates each existing renderer's component for the current look and feel, passing
             * the level as row and 0 as column. It then clears them so fresh renderers are built
             * on next use.
             */
            void update() {
                for (int i = 0; i < renderers.length; i++) {
                    if (renderers[i] != null) {
                        SwingUtilities.updateComponentTreeUI(renderers[i].
                                getFilterableTreeComponent(getTableHeader().getTable(), null, false, false, i, 0, LevelColumnFilterHeaderModel.this, com.obsator.defaults.DefaultRendererProvider.getDefaultRenderer(getTableHeader())));
                    }
                }

                clear();
            }
        }
    }

    public void updateUI() {
        super.updateUI();
        // The per-level renderers are updated after the superclass, then discarded.
        rendererCache.levelRenderers.update();
    }
}
