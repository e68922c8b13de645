/*
 * Lets the user pick, in a check-box tree, which table columns pass a filter at one tree level,
 * and turns those picks into TableFilters on a FilterTreeTableModel. filterVisible binds the tree,
 * table and level, and chains three models: a UniqueTreeTableModel over the column filter model, a
 * subtree of the chosen level showing header values, and a model that puts an ALL label first
 * under every node. It then restores earlier picks and installs a header renderer. commitFilters
 * or filterCancelled end the session by detaching the listener and putting the renderer back.
 * Picks are kept per level in filterMap and pushed to the model by applyFilters, which ANDs
 * filters that land on the same model level. The shared selectionTracking flag keeps the selection
 * listener from reacting to selection changes made while handling an event.
 */
package com.obsator.table.group;

import com.obsator.core.startup.AppInitializer;
import com.obsator.comparators.Comparators;
import com.obsator.comparators.DateComparator;
import com.obsator.component.CheckBoxTree;
import com.obsator.component.CheckBoxTreeSelectionModel;
import com.obsator.util.IndexList;
import com.obsator.filter.AndTableFilter;
import com.obsator.filter.Filter;
import com.obsator.filter.TableFilter;
import com.obsator.filter.ValuesTableFilter;
import com.obsator.filter.tree.AbstractColumnFilterMapper;
import com.obsator.renderers.TableCellRendererWrapper;
import com.obsator.table.AdvancedJTable;
import com.obsator.treetable.FilterTreeTableModel;
import com.obsator.treetable.NodeTreeTableModelMap;
import com.obsator.treetable.TreeTable;
import com.obsator.treetable.TreeTableModel;
import com.obsator.treetable.TreeTableModelMap;
import com.obsator.treetable.UniqueTreeTableModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Takes columnFilterTreeTableModel and ALL_STRING from AbstractColumnFilterMapper. The ALL label
 * is compared by identity in several places, so label nodes must carry that exact ALL_STRING
 * instance.
 */
class ColumnFilterGrouper extends AbstractColumnFilterMapper {
	
    /**
     * Set by filterVisible and used by commitFilters, filterCancelled and the selection handling,
     * so filterVisible has to run before those.
     */
    private CheckBoxTree checkBoxTree;
    /**
     * The tree table that shows labelModel during a session; its first column gets the
     * FilterHeaderRenderer.
     */
    private TreeTable table;
    /**
     * Created once in the constructor; filterVisible removes it before adding it, so it is
     * registered at most once, and commit or cancel remove it.
     */
    private TreeSelectionListener selectionListener;

    private TreeTableModelMap labelModel; // contains additional node for "ALL"
    private UniqueTreeTableModel uniqueModel; // unique values of the filter column model
    private NodeTreeTableModelMap nodeModel; // subtree of the filtered level
    
    private boolean filterActive = false; // true while the filter tree is shown
    private boolean selectionTracking = true; // used internally as a "flip-flop" flag
    /**
     * -1 when no session is open; filterVisible and setLevel set it and filterCancelled resets it.
     * It selects the displayed subtree and is the key under which commitFilters stores picks.
     */
    private int level = -1;
    private transient Hashtable defaultComparatorsByColumnClass;
    /**
     * The inner key is the model level that applyLevelFilters sets the filter at. A null value
     * means no filter and only lasts until applyFilters has cleared that model level; levels left
     * without filters are then removed.
     */
    private Map filterMap; // level -> Map( Integer -> TableFilter )
    private boolean committing; // indicates when commit in progress (prevent loading from model in such case)
    /**
     * False only while applyFilters runs; read through isNotifyEnabled.
     */
    private boolean notifyEnabled = true;
    
    /**
     * Class objects loaded once by loadClass on first use and then shared by all instances.
     */
    static Class tableColumnClass;
    static Class objectClass;
    static Class booleanClass;
    static Class stringClass;
    static Class dateClass;

    /**
     * Order matters: createDefaultComparators creates the comparator table that the later
     * setDefaultComparator call writes to. The uniqueModel and labelModel chain built here is
     * reused for every session; filterVisible only rewires what labelModel wraps.
     */
    public ColumnFilterGrouper() {
        AppInitializer.initialize();
        this.filterMap = new HashMap();
        this.selectionListener = new SelectionListener();
        this.createDefaultComparators();

        // defaults: compare columns using their string value
        uniqueModel = new UniqueTreeTableModel(columnFilterTreeTableModel, 0);
        uniqueModel.setSorted(false);
        labelModel = new LabelledTreeModel(uniqueModel);
        // TableColumn values are ordered by toString, and a null sorts after any non-null value,
        // e.g. compare(null, "A") returns 1.
        this.setDefaultComparator(tableColumnClass != null ? tableColumnClass 
               : (tableColumnClass = loadClass("javax.swing.table.TableColumn")), 
               new Comparator() {
                    public int compare(Object o1, Object o2) {
                        if (o1 == null)
                            return 1;
                        if (o2 == null)
                            return -1;
                        return o1.toString().compareTo(o2.toString());
                    }
         });
     }
     
     /**
      * Apply filters to table tree model; filters of the same level are 
      * combined using AND condition.
      * @param model - bound tree model
      * @param levels - if not null, replaced by the current level, whose filters are then skipped
      */
    public void applyFilters(FilterTreeTableModel model, int[] levels) {
        // Any non-null array becomes just the current level, whatever it held; null skips nothing.
        // notifyEnabled is restored in finally even if the model throws.
        if (levels != null)
            levels = new int[] {this.level};
        try {
            this.notifyEnabled = false;
            applyLevelFilters(model, levels);
        }
        finally {
            this.notifyEnabled = true;
        }
    }

    /**
     * Inverts filterMap from stored level, model level, filter into model level, stored level,
     * filter, then sets one filter per model level: none when every entry is null, the single
     * filter, or an AndTableFilter of all of them. E.g. {1:{3:a}, 2:{3:b}} sets AND(a, b) at model
     * level 3, and {2:{2:null}} sets null at level 2, which clears it.
     */
    private void applyLevelFilters(FilterTreeTableModel model, int[] levels) {
        // Combine multiple filters specified for different columns assigned to the same level
        Map filtersToApply = new HashMap(); // level -> Map( Integer -> TableFilter )
        for(Iterator filtersByLevelI = this.filterMap.entrySet().iterator(); filtersByLevelI.hasNext(); ) {
            Map.Entry filtersByLevelEntry = (Map.Entry)filtersByLevelI.next();
            Integer currentLevel = (Integer)filtersByLevelEntry.getKey();
            // binarySearch needs levels sorted; the one-element array built by applyFilters always
            // is.
            if (levels != null && Arrays.binarySearch(levels, currentLevel.intValue()) >= 0)
                continue; // filters at this level are skipped
            // copy all filters from current level to appropriate level to combine them
            Map filtersByIndex = (Map)filtersByLevelEntry.getValue();
            for(Iterator listI = filtersByIndex.entrySet().iterator(); listI.hasNext(); ) {
                Map.Entry listEntry = (Map.Entry)listI.next();
                Object key = listEntry.getKey(); // Integer
                TableFilter filter = (TableFilter)listEntry.getValue();
                
                // install at new level
                Map m = (Map)filtersToApply.get(key);
                if (m == null) {
                    m = new HashMap();
                    filtersToApply.put(key, m);
                }
                
                m.put(currentLevel, filter);
            }
        }
        
        for(Iterator filterSetI = filtersToApply.entrySet().iterator(); filterSetI.hasNext(); ) {
            Map.Entry filterSetEntry = (Map.Entry)filterSetI.next();
            int aLevel = ((Integer)filterSetEntry.getKey()).intValue();
            Map filters = (Map)filterSetEntry.getValue(); // level -> TableFilter
            
            List values = new ArrayList();
            for(Iterator filtersI = filters.entrySet().iterator(); filtersI.hasNext(); ) {
                Map.Entry filterEntry = (Map.Entry)filtersI.next();
                TableFilter filter;
                if ((filter = (TableFilter)filterEntry.getValue()) != null) 
                    values.add(filter);
            }
            
            int count = values.size();
            // A model level whose entries are all null is reset to no filter; commitFilters and
            // removeFilters rely on this to clear a level.
            if (count == 0)
                model.setFilterAtLevel(null, aLevel);
            else if (count == 1)
                model.setFilterAtLevel((TableFilter)values.get(0), aLevel);
            else {
                TableFilter[] filtersArr = new TableFilter[count];
                values.toArray(filtersArr);
                model.setFilterAtLevel(new AndTableFilter(filtersArr), aLevel);
            }
        }
    }

    /**
     * Selects the ALL label under parent, then recurses into each real child that has children of
     * its own. labelModel counts the label too, so a count above 1 means real children. With
     * tracking on, each label selection makes the listener select that label's siblings.
     */
    private void selectChildPaths(Object parent, CheckBoxTreeSelectionModel selectionModel, TreePath parentPath) {
        // select the ALL label
    	selectionModel.addSelectionPath(parentPath.pathByAddingChild(labelModel.getChild(parent, 0)));
    	int count = labelModel.getChildCount(parent);
    	for(int i=1; i < count; i++) {
    		Object child = labelModel.getChild(parent, i);
    		// recurse into children having more than the ALL label
            if (labelModel.getChildCount(child) > 1)
                selectChildPaths(child, selectionModel, parentPath.pathByAddingChild(child));
        }
    }

    /**
     * Writes one entry into filterMap under level. The entry is null when the ALL label under
     * parent is selected; otherwise it is a TableColumnFilter of the selected children's model
     * indices, tagged with index. E.g. selected columns with model indices 4 and 1 give
     * TableColumnFilter([4, 1], index). Nothing is written when parent has no children.
     */
    private void collectSelectedFilters(int level, Filter nextLevelFilter, FilterTreeTableModel model, int index, Object parent, TreePath parentPath, Map filterMap) {
        CheckBoxTreeSelectionModel selectionModel = checkBoxTree.getCheckBoxSelectionModel();
        // collect all model indices of selected columns
        int count = uniqueModel.getChildCount(parent);
        if (count == 0)
            return;
        
        Integer iLevel = new Integer(level);
        if (selectionModel.isPathSelected(parentPath.pathByAddingChild(labelModel.getChild(parent, 0))))
        	// whole level is selected
            filterMap.put(iLevel, null);
        else {
            List values = new ArrayList();
            for(int i=0; i < count; i++) {
                Object child = uniqueModel.getChild(parent, i);
                if (selectionModel.isPathSelected(parentPath.pathByAddingChild(child))) 
                    values.add(uniqueModel.getValueAt(child, 0));
            }
            // The values are TableColumns because uniqueModel is read directly, bypassing the
            // header-value mapping of HeaderValueTreeModel; the loop below replaces each one in
            // place by its model index.
            Object[] indices = new Object[values.size()];
            values.toArray(indices);
            for(int i=0; i < indices.length; i++) {
                TableColumn header = (TableColumn)indices[i];
                indices[i] = new Integer(header.getModelIndex());
            }
            filterMap.put(iLevel, new TableColumnFilter(indices, index));
        }
    }
    
    /**
     * Collect the filters selected in the column filter tree, store them for the current level
     * and apply them to the model.
     * @param model - model receiving the filters
     */
    public void commitFilters(FilterTreeTableModel model, Filter nextLevelFilter, int index) {
        // While set, loadFiltersFromModel returns at once, so applying the filters to the model
        // cannot overwrite filterMap.
        this.committing = true;
        Map levelFiltersMap = new HashMap();
        Object rootNode = labelModel.getRoot();
        TreePath rootPath = new TreePath(labelModel.getRoot());
        int level = this.level;
        // The current level is passed both as the storage key and as the TableColumnFilter index.
        collectSelectedFilters(this.level, nextLevelFilter, model, level, rootNode, rootPath, levelFiltersMap);
        
        // keep only the non-null filters for the stored state
        Map filteredLevelFiltersMap = new HashMap();
        for(Iterator entriesI = levelFiltersMap.entrySet().iterator(); entriesI.hasNext(); ) {
            Map.Entry entry = (Map.Entry)entriesI.next();
            Object key = entry.getKey();
            TableFilter value = (TableFilter)entry.getValue();
            if (value != null) 
                filteredLevelFiltersMap.put(key, value);
        }
        // The map that still holds nulls is stored first so that applyFilters clears the model
        // level when ALL was chosen. It is then replaced by only the non-null entries, or the
        // level is removed.
        this.filterMap.put(new Integer(level), levelFiltersMap);
        
        applyFilters(model, null);
        // store the level's filters, or drop the level when it has none
        if (filteredLevelFiltersMap.size() != 0)
            this.filterMap.put(new Integer(level), filteredLevelFiltersMap);
        else 
            this.filterMap.remove(new Integer(level));
        
        // Ends the session like filterCancelled but keeps level, so a later applyFilters with a
        // non-null array still skips it.
        checkBoxTree.getCheckBoxSelectionModel().removeTreeSelectionListener(this.selectionListener);
        this.restoreCellRenderer();
        this.filterActive = false;
        this.committing = false;
    }

    /**
     * getDefaultComparator looks entries up along the superclass chain, so the Object entry covers
     * any class without a closer match. This must run before any setDefaultComparator call,
     * because it creates the table.
     */
    protected void createDefaultComparators() {
        this.defaultComparatorsByColumnClass = new Hashtable();
        this.setDefaultComparator(objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")), 
                Comparators.generalComparator());
        this.setDefaultComparator(booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean")), 
                Comparators.booleanComparator());
        this.setDefaultComparator(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), 
                Comparators.caseInsensitiveStringComparator());
        this.setDefaultComparator(dateClass != null ? dateClass : (dateClass = loadClass("java.util.Date")), 
                new DateComparator());
    }

    /**
     * Leaves filterMap and the model's filters untouched, so the same picks are restored the next
     * time the tree is shown.
     */
    public void filterCancelled() {
        checkBoxTree.getCheckBoxSelectionModel().removeTreeSelectionListener(this.selectionListener);
        this.restoreCellRenderer();
        this.filterActive = false;
        this.level = -1;
    }

    /**
     * Set data used to display column selection tree. 
     * @param level a <code>int</code> value
     * @param checkBoxTree - tree component used to display selection data to user
     * @param model - model the filter values are taken from
     */
    public void filterVisible(int level, CheckBoxTree checkBoxTree, TreeTableModel model, TreeTable table) {
        this.checkBoxTree = checkBoxTree;
        this.table = table;
        this.level = level;
        
        this.columnFilterTreeTableModel.setTreeTableModel(model);
        this.columnFilterTreeTableModel.setColumn(0);
        // Removing the listener before clearSelection keeps the clearing from being handled, and
        // removing it before adding it keeps it registered only once.
        this.checkBoxTree.getCheckBoxSelectionModel().removeTreeSelectionListener(this.selectionListener);
        this.checkBoxTree.getCheckBoxSelectionModel().clearSelection();
        this.checkBoxTree.getCheckBoxSelectionModel().addTreeSelectionListener(this.selectionListener);
        // Nodes are ordered by their values in column level of the source model, using the
        // comparator for that column's class, e.g. DateComparator for a Date column.
        Comparator comparator = getDefaultComparator(this.columnFilterTreeTableModel.getColumnClass(level));
        uniqueModel.setNodeComparator(new ColumnValueComparator(level, model, comparator));
        // The root's child at position level becomes the root of the displayed subtree, which
        // labelModel then shows with an ALL label under every node.
        Object column = uniqueModel.getChild(uniqueModel.getRoot(), this.level);
        this.nodeModel = new HeaderValueTreeModel(uniqueModel, column);
        this.labelModel.setTreeTableModel(nodeModel);
        table.setTreeTableModel(labelModel);
        // Runs with the listener attached, because selecting the ALL labels relies on it to select
        // their siblings.
        restoreSelection(this.level, model);
        this.filterActive = true;
        this.installHeaderRenderer();
        if (checkBoxTree.getRowCount() > 0)
            checkBoxTree.expandRow(0);
    }

    /**
     * Checks only parent itself and its direct children in columnFilterTreeTableModel, and returns
     * null when searchedNode is deeper or absent.
     */
    private TreePath findPathToNode(Object parent, Object searchedNode, CheckBoxTreeSelectionModel selectionModel, TreePath parentPath) {
        if (parent == searchedNode)
            return parentPath;
        int count = columnFilterTreeTableModel.getChildCount(parent);
        for(int i=0; i < count; i++) {
            Object node = columnFilterTreeTableModel.getChild(parent, i);
            if (node == searchedNode)
                return parentPath.pathByAddingChild(node);
        }
        return null;
    }
    
    private String getAllLabel() {
        return ALL_STRING;
    }

    /**
     * Get comparator
     * @param type Class
     * @return Comparator
     * @see #setDefaultComparator
     */
    public Comparator getDefaultComparator(Class type) {
        // Walks up the superclass chain until it finds a registered class, e.g. Integer, then
        // Number, then Object gives the general comparator. An interface not registered directly,
        // or a null type, gives null.
        if (type == null)
            return null;
        Object c = this.defaultComparatorsByColumnClass.get(type);
        if (c != null)
            return (Comparator)c;
        return this.getDefaultComparator(type.getSuperclass());
    }

    public int[] getFilteredColumns() {
        // Collects the keys of filterMap, i.e. the levels that currently have stored filters.
        IndexList set = new IndexList();
        for(Iterator levelsI = this.filterMap.keySet().iterator(); levelsI.hasNext(); ) {
            Integer level = (Integer)levelsI.next();
            set.add(level);
        }
        return set.toArray();
    }

    public boolean hasFilter(int index) {
        Map map;
        // True only if a map is stored for that level; since empty levels are removed, this means
        // a filter is kept there.
        return (map = (Map)this.filterMap.get(new Integer(index))) != null;
    }

    /**
     * Unwraps the table's renderer for cell (0, 0) to reach the renderer that actually paints. It
     * then combines that renderer with the column's own previous renderer in a
     * FilterHeaderRenderer; restoreCellRenderer unwraps the same way to undo this.
     */
    private void installHeaderRenderer() {
        // install the renderer for the first column
        TableColumn column = table.getColumnModel().getColumn(0);
        // renderer associated with the 1st column service wrapper
        TableCellRenderer originalTableRenderer = table.getCellRenderer(0, 0);
        if (originalTableRenderer instanceof TableCellRendererWrapper)
            originalTableRenderer = ((TableCellRendererWrapper)originalTableRenderer).getRenderer();
        
        TableCellRenderer previousRenderer = column.getCellRenderer(); // previous table model renderer
        column.setCellRenderer(new FilterHeaderRenderer(originalTableRenderer, previousRenderer));
        table.getTableAssistant().resizeColumnsToContents();
    }

    /**
     * levels must not be null. With clear, each stored filter of those levels is set to null and
     * applied, so the model drops it before the grouper forgets it; without clear, the model keeps
     * its filters. E.g. levels {2} with filterMap {2:{2:f}} clears model level 2 and returns true;
     * the result is true only if some listed level had stored filters.
     */
    public boolean removeFilters(FilterTreeTableModel model, int[] levels, boolean clear) {
        boolean changed = false;
        
        if (clear) {
            // unbind filters from model
            for(int i=0; i < levels.length; i++) {
                Map filtersByLevel = (Map)this.filterMap.get(new Integer(levels[i]));
                if (filtersByLevel == null)
                    continue;
                for(Iterator entriesI = filtersByLevel.entrySet().iterator(); entriesI.hasNext(); )
                    ((Map.Entry)entriesI.next()).setValue(null);
            }
            applyFilters(model, null);
        }
        // remove filters from grouper
        for(int i=0; i < levels.length; i++)
            changed |= this.filterMap.remove(new Integer(levels[i])) != null;
        
        return changed;
    }

    /**
     * Keeps a node, its siblings and their ALL label consistent. When called through
     * SelectionListener, tracking is off, so the selection changes made here do not call it again.
     */
    private void handleSelectionChange(TreeSelectionEvent e) {
        TreePath modifiedPath = e.getPath();
        Object node = modifiedPath.getLastPathComponent();
        CheckBoxTreeSelectionModel selectionModel = checkBoxTree.getCheckBoxSelectionModel();
        // Identity check: label nodes carry the exact ALL_STRING instance.
        if (labelModel.getValueAt(node, 0) != ALL_STRING) { // node is not ALL label
            TreePath parentPath = modifiedPath.getParentPath();
            Object parent = parentPath.getLastPathComponent();
            int count = uniqueModel.getChildCount(parent);
            // For a plain node, the label and the parent are selected only when every sibling is
            // selected; with no children the loop leaves allSelected true.
            boolean allSelected = true;
            for(int i=0; i < count; i++) {
                Object child = uniqueModel.getChild(parent, i);
                allSelected &= selectionModel.isPathSelected(parentPath.pathByAddingChild(child));
                if (!allSelected)
                    break;
            }
            
            TreePath labelNodePath = parentPath.pathByAddingChild(labelModel.getChild(parent, 0));
            if (allSelected) {
                selectionModel.addSelectionPath(labelNodePath);
                selectionModel.addSelectionPath(parentPath);
            }
            else {
                selectionModel.removeSelectionPath(labelNodePath);
                selectionModel.removeSelectionPath(parentPath);
            }
        }
        else {
            // handle event for ALL label node - select or remove selection for all child nodes 
            TreePath parentPath = modifiedPath.getParentPath();
            Object parent = parentPath.getLastPathComponent();
            boolean selected = e.isAddedPath(modifiedPath);
            int count = uniqueModel.getChildCount(parent);
            // tp holds every child path plus the parent path in the last slot, so the parent
            // follows the ALL label's state.
            TreePath[] tp = new TreePath[count + 1];
            
            // the dummy column stays selected when the ALL label is deselected
            TreePath dummyPath = null;
            
            for(int i=0; i < count; i++) {
                Object child = uniqueModel.getChild(parent, i);
                tp[i] = parentPath.pathByAddingChild(child);
                if (AdvancedJTable.isDummyColumn((TableColumn)uniqueModel.getValueAt(child, 0)))
                    dummyPath = parentPath.pathByAddingChild(child);
            }
            tp[count] = modifiedPath.getParentPath();
            if (selected)
                selectionModel.addSelectionPaths(tp);
            else {
                selectionModel.removeSelectionPaths(tp);
                // Only the last dummy column found in the loop is put back.
                if (dummyPath != null)
                    selectionModel.addSelectionPath(dummyPath);
            }
        }
        table.repaint();
    }

    /**
     * Set a default Comparator for a class (e.g. Comparators.general).
     * @param type Class
     * @param comparator Comparator
     */
    public void setDefaultComparator(Class type, Comparator comparator) {
        // A null comparator removes the entry, so lookups fall back to the superclass. type must
        // not be null, because Hashtable rejects null keys.
        if (comparator != null)
            this.defaultComparatorsByColumnClass.put(type, comparator);
        else
            this.defaultComparatorsByColumnClass.remove(type);
    }

    /**
     * Set first level to show filtering data
     * @param level a <code>int</code> value
     */
    public void setLevel(int level) {
        // commitFilters stores picks under this level, and applyFilters skips it when given a
        // non-null array.
        this.level = level;
    }

    /**
     * First selects everything through the ALL labels, then deselects the root ALL label for each
     * stored filter of restoredLevel and selects only the columns whose model index the filter
     * lists. E.g. stored [0, 3], with columns of model indices 0, 1 and 3, leaves the first and
     * third selected.
     */
    private void restoreSelection(int restoredLevel, TreeTableModel model) {
        CheckBoxTreeSelectionModel selectionModel = checkBoxTree.getCheckBoxSelectionModel();
        selectionModel.clearSelection();
        if (labelModel.getChildCount(labelModel.getRoot()) == 0) // model can be empty (all columns are filtered)
            return;
        // select all by default
        this.selectChildPaths(labelModel.getRoot(), selectionModel, new TreePath(labelModel.getRoot()));
        
        Map listedLevelFiltersMap = (Map)this.filterMap.get(new Integer(restoredLevel));
        if (listedLevelFiltersMap == null)
            return;
        for(Iterator entriesI = listedLevelFiltersMap.entrySet().iterator(); entriesI.hasNext(); ) {
            Map.Entry entry = (Map.Entry)entriesI.next();
            Object key = entry.getKey();
            Object[] indices = ((ValuesTableFilter)entry.getValue()).getValues();
            // Entries whose key is not below the root's child count in uniqueModel are skipped.
            if (((Integer)key).intValue() >= uniqueModel.getChildCount(uniqueModel.getRoot())) // was reload shortened the tree ?
                continue;
            
            // deselect ALL label node
            Object allNode = labelModel.getChild(labelModel.getRoot(), 0); 
            // With tracking on, this deselection makes the listener clear all siblings except a
            // dummy column, so only the stored columns end up selected.
            selectionModel.removeSelectionPath(new TreePath(new Object[] {labelModel.getRoot(), allNode}));
            // select the columns listed in the stored filter
            Object rootNode = nodeModel.getRoot();
            TreePath rootPath = new TreePath(rootNode);
            int count = uniqueModel.getChildCount(rootNode);
            for(int i=0; i < count; i++) {
                Object child = uniqueModel.getChild(rootNode, i);
                // The raw TableColumn is read from uniqueModel, because labelModel would return
                // its header value instead.
                TableColumn column = (TableColumn)uniqueModel.getValueAt(child, 0);
                
                Integer index = new Integer(column.getModelIndex());
                boolean selected = false;
                for(int j=0; j < indices.length; j++)
                    if (index.equals(indices[j])) {
                        selected = true;
                        break;
                    }
                if (selected) {
                    // suppress the selection listener while selecting
                    selectionTracking = false;
                    selectionModel.addSelectionPath(rootPath.pathByAddingChild(child));
                    selectionTracking = true;
                } 
            }
        }
    }

    /**
     * Acts only when the unwrapped renderer at (0, 0) is a FilterHeaderRenderer, so calling it
     * twice, or without installHeaderRenderer, changes nothing.
     */
    private void restoreCellRenderer() {
        // restore the previous renderer of the first column
        TableColumn column = table.getColumnModel().getColumn(0);
        // renderer associated with the 1st column service wrapper
        TableCellRenderer modifiedHeaderRenderer = table.getCellRenderer(0, 0);
        if (modifiedHeaderRenderer instanceof TableCellRendererWrapper)
            modifiedHeaderRenderer = ((TableCellRendererWrapper)modifiedHeaderRenderer).getRenderer();
        if (modifiedHeaderRenderer instanceof ColumnFilterGrouper.FilterHeaderRenderer)
            column.setCellRenderer(((FilterHeaderRenderer)modifiedHeaderRenderer).previousRenderer);
    }

    /**
     * Rebuilds the filterMap entries for levels 0 up to the root's depth minus one from the
     * model's own filters. A level with a filter is stored as {level: filter}, and a level without
     * one is removed. The root must be a DefaultMutableTreeNode, and nothing happens while
     * committing.
     */
    void loadFiltersFromModel(FilterTreeTableModel model) {
        if (this.committing)
            return;
        // export filters from model to allow showing correct state in the dropdown
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
        // getDepth is the distance from the root to its deepest leaf, e.g. 3 for root, group,
        // subgroup and row, which refreshes levels 0, 1 and 2.
        int treeLevel = rootNode.getDepth();
        for(int i=0; i < treeLevel; i++) {
            TableFilter filter = model.getFilterAtLevel(i);
            Map listedLevelFiltersMap = new HashMap(); // level -> TableFilter
            listedLevelFiltersMap.put(new Integer(i), filter);
            
            Map filteredLevelFiltersMap = new HashMap();
            for(Iterator entriesI = listedLevelFiltersMap.entrySet().iterator(); entriesI.hasNext(); ) {
                Map.Entry entry = (Map.Entry)entriesI.next();
                Object key = entry.getKey();
                TableFilter value = (TableFilter)entry.getValue();
                if (value != null) 
                    filteredLevelFiltersMap.put(key, value);
            }
            this.filterMap.put(new Integer(i), listedLevelFiltersMap);
            if (filteredLevelFiltersMap.size() != 0)
                this.filterMap.put(new Integer(i), filteredLevelFiltersMap);
            else 
                this.filterMap.remove(new Integer(i));
        }
    }

    /**
     * False only while applyFilters is setting filters on the model.
     */
    boolean isNotifyEnabled() {
        return this.notifyEnabled;
    }
    
    /**
     * Exposes the subtree under one node and replaces TableColumn values with their header values,
     * so the tree shows column titles.
     */
    private class HeaderValueTreeModel extends NodeTreeTableModelMap {
        public HeaderValueTreeModel(TreeTableModel treeTableModel, Object node) {
            super(treeTableModel, node);
        }

        public Object getValueAt(Object node, int column) {
            Object value = super.getValueAt(node, column);
            if (value instanceof TableColumn)
                return ((TableColumn)value).getHeaderValue();
            return value;
        }
        
        /**
         * Leaf state comes from the wrapped model, not from the subtree mapping.
         */
        public boolean isLeaf(Object node) {
            return this.treeModel.isLeaf(node);
        }
    }

    /**
     * Installed on the first column during a session; previousRenderer lets restoreCellRenderer
     * put the column's renderer back.
     */
    private class FilterHeaderRenderer extends DefaultTableCellRenderer {
        TableCellRenderer originalRenderer;
        TableCellRenderer previousRenderer;
        
        FilterHeaderRenderer(TableCellRenderer tableRenderer, TableCellRenderer previousRenderer) {
            this.originalRenderer = tableRenderer;
            this.previousRenderer = previousRenderer;
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // the ALL label and rows of path count 2 are painted by the default renderer,
            // all other rows by the original table renderer
            TreePath path = checkBoxTree.getPathForRow(row);
            Component renderer;
            // The ALL label is matched by identity. A path count of 2 means the root plus one
            // node, i.e. the first level under the root.
            if (value == getAllLabelOf(ColumnFilterGrouper.this) || path.getPathCount() == 2) // paint data as default cell
                renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            else 
                renderer = originalRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            return renderer;
        }
    }

    /**
     * Orders tree nodes by comparing their values in one column of the model with a value
     * comparator.
     */
    private static class ColumnValueComparator implements Comparator {
        int column;
        Comparator valueComparator;
        TreeTableModel model;
        
        public ColumnValueComparator(int column, TreeTableModel model) {
            // Uses the general comparator for the values.
            this(column, model, Comparators.generalComparator());
        }
        
        /**
         * Compare values of column present in the table model.
         * @param column - column used for comparison
         * @param valueComparator - comparator applied to the column values
         */
        public ColumnValueComparator(int column, TreeTableModel model, Comparator valueComparator) {
            this.column = column;
            this.model = model;
            this.valueComparator = valueComparator;
        }
        
        public void setColumn(int column) {
            this.column = column;
        }
        
        public int compare(Object o1, Object o2) {
            Object value1 = model.getValueAt(o1, column);
            Object value2 = model.getValueAt(o2, column);
            return valueComparator.compare(value1, value2);
        }
    }

    /**
     * Puts a single shared label node at index 0 under every node, shifts the real children up by
     * one, and exposes one read-only column.
     */
    private class LabelledTreeModel extends TreeTableModelMap {
        private LabelNode labelNode;
        
        /**
         * Create instance of this tree model with an ALL label node as first child of every node.
         * 
         * @param treeModel - base tree table model
         */
        public LabelledTreeModel(TreeTableModel treeModel) {
            super(treeModel);
            this.labelNode = new LabelNode("");
        }

        public int getColumnCount() {
            return 1;
        }

        public boolean isCellEditable(Object node, int column) {
            return false;
        }

        public Object getValueAt(Object node, int column) {
            if (node instanceof LabelNode)
                return ((LabelNode)node).getUserObject();
            else
                return treeTableModel.getValueAt(node, column);
        }

        /**
         * @param parent tree node to get child from
         * @param index result child index
         */
        public Object getChild(Object parent, int index) {
            // One LabelNode instance is returned for every parent; its parentNode is whichever
            // parent asked last, and its user object is reset to the ALL label on each call.
            if (index == 0) {
            	// remember the parent node
                labelNode.parentNode = parent;
                labelNode.setUserObject(getAllLabelOf(ColumnFilterGrouper.this)); 
                return labelNode;
            }
            return super.getChild(parent, index - 1);
        }

        /**
         * @param parent tree node to check
         */
        public int getChildCount(Object parent) {
            // E.g. 4 real children whose last one has a null value give 3 + 1 = 4, and no children
            // give 1, so the count is never 0.
            int count = super.getChildCount(parent);
            // skip a last child without value
            if (count > 0) {
                Object mappedChild = super.getChild(parent, count - 1);
                if (getValueAt(mappedChild, 0) == null)
                    count--;
            }
            return count + 1; // +1 = reserved label node
        }

        /**
         * Holds the ALL label as its user object and the parent it was last fetched under.
         */
        class LabelNode extends DefaultMutableTreeNode {
            Object parentNode;

            LabelNode(Object userObject) {
                super(userObject);
            }
        }
    }

    private class SelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            // Skips events both while handleSelectionChange is running and while restoreSelection
            // selects paths with tracking off.
            if (!selectionTracking)
                return; // already tracked in the context of modification of this method

            selectionTracking = false; // prevent handling secondary selection modification in this event
            // finally turns tracking back on even if handling throws.
            try {
                handleEvent(ColumnFilterGrouper.this, e);
            }
            finally {
                selectionTracking = true;
            }
        }
    }

    // Inner classes access wrappers
    static boolean isTracking(ColumnFilterGrouper filterGrouper) {
        return filterGrouper.selectionTracking;
    }
    
    static boolean setTracking(ColumnFilterGrouper filterGrouper, boolean flag) {
        // Returns the value just assigned.
        return (filterGrouper.selectionTracking = flag);
    }
    
    static void handleEvent(ColumnFilterGrouper filterGrouper, TreeSelectionEvent e) {
        filterGrouper.handleSelectionChange(e);
    }
    
    static String getAllLabelOf(ColumnFilterGrouper filterGrouper) {
        return filterGrouper.getAllLabel();
    }
    
    static CheckBoxTree getTree(ColumnFilterGrouper filterGrouper) {
        return filterGrouper.checkBoxTree;
    }
    
    static Class loadClass(String name) {
        // A missing class is rethrown as NoClassDefFoundError with the same message, so callers
        // need not handle a checked exception.
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
