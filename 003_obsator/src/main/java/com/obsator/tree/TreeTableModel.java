/*
 * Presents the rows of a ListTableModel as the visible rows of a JTree that groups them by a list
 * of TreeTableComparators, one per tree level, with header rows for groups and optional footer
 * rows. Each rebuild runs in a fixed order: saveExpandedPaths and mapAggregateRows record the old
 * tree's expanded nodes and the visible position of each row, then buildTree and buildFooter
 * regroup the model rows under the same root. remapRows then reloads the tree, re-expands matching
 * nodes and fires a map from old to new row positions. Table queries resolve a view row through
 * getTreeRow, then either delegate to the wrapped model by model index or, for header and footer
 * rows, ask an Aggregator.
 */
package com.obsator.tree;

import com.obsator.comparators.BooleanComparator;
import com.obsator.comparators.DateComparator;
import com.obsator.comparators.GeneralComparator;
import com.obsator.comparators.StringComparator;
import com.obsator.event.ReorderEvent;
import com.obsator.util.IndexList;
import com.obsator.table.ListTableMap;
import com.obsator.table.ListTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JTree;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Table model that groups the rows of a list table model into a tree,
 * with support for aggregation / footers in the table.
 */
public class TreeTableModel extends ListTableMap {

    /**
     * Orders nodes by depth and then by the grouping values at each level; it keys expandedPaths
     * and aggregateRows so that a node of the rebuilt tree can find the equal node of the old one.
     */
    private transient NodeComparator nodeComparator = null;
    /**
     * Used by buildTree's binary search to decide whether a model row joins an existing group.
     */
    private transient RowComparator rowComparator = null;
    /**
     * Like nodeComparator but for footer rows, with the footer index as the last tie-breaker; it
     * keys footerRows.
     */
    private transient FooterRowComparator footerComparator = null;
    /**
     * Expanded nodes of the old tree, filled by saveExpandedPaths and drained by remapRows as each
     * match is re-expanded.
     */
    private transient TreeSet expandedPaths = null;
    /**
     * Old header node mapped to its old visible row; remapRows removes each entry once matched.
     */
    private transient TreeMap aggregateRows = null;
    private transient TreeMap footerRows = null;
    /**
     * For each old visible row, its model index, or -1 for a header or footer row; written by
     * mapAggregateRows and read by remapRows.
     */
    private IndexList rowIndexes = null;
    /**
     * Row map from the last ReorderEvent passed to rowsReordered; remapRows applies it to model
     * indexes and then clears it.
     */
    private int[] rowMap = null;
    /**
     * Stays false until the constructor ends, so any rebuild requested during construction does
     * nothing.
     */
    private transient boolean initialized = false;
    private transient List rows = new RowList();
    /**
     * Fires a full data change on each expand or collapse, since the tree's visible rows are the
     * table's rows and their count changes.
     */
    private transient TreeExpansionListener expansionListener;

    protected transient Footer footer = null;
    protected JTree tree = null;
    protected DefaultTreeModel treeModel = null;
    protected HeaderRow root = null;
    /**
     * TreeTableComparators in grouping order: entry i compares the children of level-i nodes, so
     * entry 0 splits the rows directly under the root.
     */
    protected ArrayList comparators = new ArrayList();
    protected transient Aggregator defaultAggregator;
    protected transient Hashtable defaultComparatorsByColumnClass;

    /**
     * Class objects loaded on first use by createDefaultComparators and shared by all instances.
     */
    static Class objectClass;
    static Class booleanClass;
    static Class stringClass;
    static Class dateClass;

    public TreeTableModel(ListTableModel model) {
        this(model, new JTree());
        // As in a TreeTable, the root is no row of the table.
        tree.setRootVisible(false);
    }

    /**
     * Order matters: the comparators and keyed collections must exist before setTree builds the
     * first tree, and initialized is set last. Because footer is still null when setTree runs, the
     * first tree has no footer rows until a later rebuild.
     */
    TreeTableModel(ListTableModel model, JTree tree) {
        super(model);

        expansionListener = new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                fireTableDataChanged();
            }

            public void treeCollapsed(TreeExpansionEvent event) {

                fireTableDataChanged();
            }
        };

        rowComparator = new RowComparator();
        nodeComparator = new NodeComparator();
        footerComparator = new FooterRowComparator();
        expandedPaths = new TreeSet(nodeComparator);
        aggregateRows = new TreeMap(nodeComparator);
        footerRows = new TreeMap(footerComparator);
        rowIndexes = new IndexList();

        setTree(tree);
        createDefaultComparators();
        defaultAggregator = createDefaultAggregator();
        footer = createDefaultFooter();
        initialized = true;
    }

    /**
     * Appends a grouping level below the existing ones and regroups all rows.
     */
    public void addRowComparator(TreeTableComparator c) {
        if (c == null)
            throw new NullPointerException("row comparator cannot be null");
        comparators.add(c);
        rebuild();
    }

    /**
     * Appends footer.getFooterSize(parent) FooterRow leaves to every node with children, root
     * included, each carrying the parent's user object and model index plus its own index f.
     */
    protected void buildFooter() {
        if (footer == null) return;

        // depthFirstEnumeration is post-order, so each parent is reached after its children and
        // the footer leaves appended to it are never visited themselves.
        Enumeration enumr = root.depthFirstEnumeration();
        if (enumr != null)
            while (enumr.hasMoreElements()) {
                TreeTableRow parent = (TreeTableRow) enumr.nextElement();
                if (parent.getChildCount() > 0) {
                    int footerCountForThisParent = footer.getFooterSize(parent);


                    for (int f = 0; f < footerCountForThisParent; f++) {
                        FooterRow footerRow =
                                new FooterRow(parent.getUserObject(), parent.getModelIndex(), f);
                        parent.add(footerRow);
                    }
                }
            }
    }

    /**
     * Inserts each model row, in model order, by walking down from root: at each level a binary
     * search over the sorted children either finds no equal entry, and the row is inserted at its
     * insertion point, or finds one and descends into it. Example with one comparator on a value
     * x: rows A(x=1) then B(x=1) give a header for A whose children are a copy of A and B.
     */
    protected void buildTree() {
        // The same root is kept and emptied, so the old tree's node objects stay in expandedPaths
        // and aggregateRows for remapRows to compare against.
        root.removeAllChildren();
        List alist = tableModel.getRows();

        for (int x = 0, size = alist.size(); x < size; x++) {
            Object userObject = alist.get(x);

            //get the original model index
            DataRow dataRow = new DataRow(userObject, x);
            HeaderRow tempHeaderRow = root;

            // With no comparators each row becomes a direct child of root, in model order.
            if (comparators.size() == 0) {
                root.add(dataRow);
            } else {
                while (true) {
                    List children = tempHeaderRow.getChildList();
                    int idx = Collections.binarySearch(children, dataRow, rowComparator);
                    // binarySearch returns -(insertion point) - 1 when no child compares equal.
                    if (idx < 0)    //adding new row
                    {
                        //convert to insertion point representation
                        int ipoint = -idx - 1;

                        //new row
                        //add and break
                        children.add(ipoint, dataRow);
                        break;
                    } else    //adding to an old row
                    {
                        TreeTableRow row = (TreeTableRow) children.get(idx);
                        // A matched plain data row is turned into a header holding a copy of
                        // itself, so the header takes the user object and model index of its
                        // group's first row.
                        if (!row.isAggregate()) {
                            //make a copy of the old row as a header row
                            HeaderRow freshHeaderRow = new HeaderRow(row.getUserObject(), row.getModelIndex());
                            DataRow freshDataRow = new DataRow(row.getUserObject(), row.getModelIndex());
                            List grandChildren = freshHeaderRow.getChildList();

                            //add to grandchildren
                            grandChildren.add(freshDataRow);
                            //replace the old row with the new header row.

                            children.set(idx, freshHeaderRow);
                            // The header is placed with List.set, so its parent is set here to
                            // give it, and the children later added under it, the right depth for
                            // rowComparator.
                            freshHeaderRow.setParent(tempHeaderRow);
                            tempHeaderRow = freshHeaderRow;
                        } else    //adding to an existing row that is already a header
                        {
                            tempHeaderRow = (HeaderRow) row;
                        }
                    }
                }
            }
        }
    }

    public void clearComparators() {
        comparators.clear();
        rebuild();
    }

    protected Aggregator createDefaultAggregator() {
        return new DefaultCellAggregator(this);
    }

    /**
     * Class objects are loaded once into the static fields and reused by later instances.
     */
    protected void createDefaultComparators() {
        defaultComparatorsByColumnClass = new Hashtable();
        setDefaultComparator(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, new GeneralComparator());
        setDefaultComparator(booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass, new BooleanComparator());
        setDefaultComparator(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, new StringComparator());
        setDefaultComparator(dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass, new DateComparator());
    }

    protected Footer createDefaultFooter() {
        return null;
    }

    public Aggregator getAggregator(int row, int column) {
        return getDefaultAggregator();
    }

    /**
     * Model index of a data row, or -1 for a header or footer row.
     */
    public int getDataRow(int row) {
        TreeTableRow tableRow = getTreeRow(row);

        return tableRow.isAggregate() ?
                -1 : tableRow.getModelIndex();
    }

    public int[] getDataRows(int row) {
        return getModelIndexesUnderRow(row, false);
    }

    public Aggregator getDefaultAggregator() {
        return defaultAggregator;
    }

    /**
     * Walks the superclass chain until a class has an entry: Integer has none, so lookup goes
     * through Number to the Object entry; null is returned only past Object. Interfaces are not
     * searched.
     */
    public Comparator getDefaultComparator(Class clazz) {
        if (clazz == null) return null;

        Object found = defaultComparatorsByColumnClass.get(clazz);
        return found == null ?
                getDefaultComparator(clazz.getSuperclass()) : (Comparator) found;
    }

    public Footer getFooter() {
        return footer;
    }

    /**
     * Leaf rows report 0; a row with children reports its depth, where root's children are level
     * 1.
     */
    public int getLevel(int row) {
        DefaultMutableTreeNode treeRow = getTreeRow(row);

        return treeRow.getChildCount() == 0 ? 0 : treeRow.getLevel();
    }

    //converts a tree row to the datamodel row indexes
    public int[] getModelIndexesUnderRow(int treeRow, boolean forRemoval) {
        TreeTableRow row = (TreeTableRow) getTreeRow(treeRow);
        return getModelIndexesUnderRow(row, forRemoval);
    }

    /**
     * Collects the model indexes of the data rows at or below row through a depth-first walk that
     * skips header and footer rows, so a header yields its whole group and a lone footer yields
     * none. forRemoval selects addUnique instead of add.
     */
    public int[] getModelIndexesUnderRow(TreeTableRow row, boolean forRemoval) {
        IndexList rowIndexes = new IndexList();

        if (row.getChildCount() > 0) {
            Enumeration enumeration = row.depthFirstEnumeration();
            if (enumeration != null)
                while (enumeration.hasMoreElements()) {
                    TreeTableRow treeNode = (TreeTableRow) enumeration.nextElement();
                    if (!treeNode.isAggregate()) {
                        if (forRemoval) rowIndexes.addUnique(treeNode.getModelIndex());
                        else rowIndexes.add(treeNode.getModelIndex());
                    }
                }
        } else {
            if (!row.isAggregate()) {
                if (forRemoval) rowIndexes.addUnique(row.getModelIndex());
                else rowIndexes.add(row.getModelIndex());
            }
        }

        return rowIndexes.toArray();
    }

    public TreeTableComparator getRowComparator(int index) {
        return (TreeTableComparator) comparators.get(index);
    }

    public TreeTableComparator[] getRowComparators() {
        TreeTableComparator[] tableComparators = new TreeTableComparator[comparators.size()];
        return (TreeTableComparator[]) comparators.toArray(tableComparators);
    }

    public int getRowComparatorSize() {
        return comparators.size();
    }

    public int getRowCount() {
        return tree.getRowCount();
    }

    public List getRows() {
        return rows;
    }

    /**
     * JTree.getPathForRow returns null for a row outside 0 to getRowCount()-1, so an out-of-range
     * row ends in a NullPointerException here.
     */
    public TreeTableRow getTreeRow(int row) {
        TreePath treePath = tree.getPathForRow(row);
        return (TreeTableRow) treePath.getLastPathComponent();
    }

    /**
     * Header and footer rows take their value from the cell's aggregator; data rows read the
     * wrapped model at their model index.
     */
    public Object getValueAt(int row, int col) {
        TreeTableRow treeRow = getTreeRow(row);
        return treeRow.isAggregate() ?
                getAggregator(row, col).prepare((AggregateRow) treeRow, row, col) :
                super.getValueAt(treeRow.getModelIndex(), col);
    }

    public void insertRowComparator(TreeTableComparator c, int i) {
        if (c == null) throw new NullPointerException("row comparator cannot be null");
        comparators.add(i, c);
        rebuild();
    }

    public boolean isAggregate(int row) {
        return getTreeRow(row).isAggregate();
    }

    /**
     * Header and footer rows are never editable.
     */
    public boolean isCellEditable(int row, int col) {
        TreeTableRow treeRow = getTreeRow(row);
        return treeRow.isAggregate() ?
                false : super.isCellEditable(treeRow.getModelIndex(), col);
    }

    public boolean isFooter(int row) {
        return getTreeRow(row).isFooter();
    }

    public boolean isHeader(int row) {
        return getTreeRow(row).isHeader();
    }

    public void refresh() {
        rebuild();
    }

    private void rebuild() {
        rebuildWithEvent(true);
    }

    private void rebuildWithEvent(boolean doFire) {
        rebuildAll(doFire);
    }

    /**
     * The order is required: the first two steps read the old tree's visible rows, which buildTree
     * replaces, and remapRows needs both those records and the new tree.
     */
    private void rebuildAll(boolean doFire) {
        if (!initialized) return;

        saveExpandedPaths();
        mapAggregateRows();
        buildTree();
        buildFooter();
        remapRows();

        if (doFire) fireTableDataChanged();
    }

    /**
     * Removes every model row under the view row, e.g. all rows of a group when row is a header.
     */
    public void removeRow(int row) {
        //since it is a delete from a data context rather than a view context
        super.removeRows(getModelIndexesUnderRow(row, true));
    }

    /**
     * column is an index into the comparator list, that is, a grouping level.
     */
    public TreeTableComparator removeRowComparator(int column) {
        TreeTableComparator removedComparator =
                (TreeTableComparator) comparators.remove(column);
        rebuild();

        return removedComparator;
    }

    public boolean removeRowComparator(TreeTableComparator c) {
        if (c == null) throw new NullPointerException("row comparator cannot be null");
        boolean removed = comparators.remove(c);
        if (removed) rebuild();

        return removed;
    }

    /**
     * Gathers the model indexes of all given view rows through addUnique and removes them in a
     * single call to the superclass.
     */
    public void removeRows(int[] indexes) {
        IndexList rows = new IndexList(indexes.length);

        for (int x = 0; x < indexes.length; x++) {
            int[] modelIndexes = getModelIndexesUnderRow(indexes[x], true);
            for (int y = 0; y < modelIndexes.length; y++)
                rows.addUnique(modelIndexes[y]);
        }

        super.removeRows(rows.toArray());
    }

    /**
     * Builds a map from old visible rows to new ones: data rows are matched by model index, header
     * and footer rows by equality under the keyed comparators. treeModel.reload resets expansion
     * to the new structure, which the loop then restores.
     */
    private void remapRows() {
        fireRowsReordered(new ReorderEvent(this, null));
        treeModel.reload();

        IndexList rowMapping = new IndexList.Growable();
        IndexList newDataModelMapping = rowIndexes.inverse();
        // A row map received through rowsReordered first converts each data row's model index; a
        // result of -1 drops the row.
        IndexList oldDataModelMapping = rowMap == null ? null : IndexList.fromArray(rowMap); //convert to intset

        //prepare the comparators;
        footerComparator.setLevelOffset(true);
        // With offset 1, compare(newNode, storedNode) treats a new node at level L as level with a
        // stored node reporting level L-1; TreeMap and TreeSet lookups pass the looked-up node
        // first.
        nodeComparator.setLevelOffset(true);


        //restore expanded paths and remap rows in one pass
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath treePath = tree.getPathForRow(row);
            TreeTableRow treeRow = (TreeTableRow) treePath.getLastPathComponent();

            if (!treeRow.isAggregate()) {
                int modelIndex = oldDataModelMapping == null ? treeRow.getModelIndex() :
                        oldDataModelMapping.get(treeRow.getModelIndex());
                if (modelIndex == -1) continue;

                // rowMapping is keyed by old row and holds the new row; -1 means the model row had
                // no old visible row.
                int rowId = newDataModelMapping.get(modelIndex);
                if (rowId != -1)
                    rowMapping.set(rowId, row);
            } else {
                if (treeRow.isFooter()) {
                    Object found = footerRows.get(treeRow);
                    if (found != null) {
                        Integer rowToRemap = (Integer) found;
                        rowMapping.set(rowToRemap.intValue(), row);
                        // Matched entries are removed so that another node comparing equal cannot
                        // claim the same old row.
                        footerRows.remove(treeRow);
                    }
                } else {
                    if (expandedPaths.contains(treeRow)) {
                        tree.expandPath(treePath);
                        expandedPaths.remove(treeRow);
                    }

                    Object found = aggregateRows.get(treeRow);
                    if (found != null) {
                        Integer rowToRemap = (Integer) found;
                        rowMapping.set(rowToRemap.intValue(), row);
                        aggregateRows.remove(treeRow);
                    }
                }
            }
        }

        // Cleared so a reorder map is applied to one rebuild only.
        rowMap = null;
        fireRowsMapped(rowMapping.toArray());
    }

    public void rowsReordered(ReorderEvent event) {
        rowMap = event.getRowMap();
    }

    public void setDefaultAggregator(Aggregator da) {
        defaultAggregator = da;
    }

    /**
     * A null comparator removes the entry for clazz, so lookups fall back to its superclass.
     */
    public void setDefaultComparator(Class clazz, Comparator c) {
        if (c != null)
            defaultComparatorsByColumnClass.put(clazz, c);
        else
            defaultComparatorsByColumnClass.remove(clazz);
    }

    public void setFooter(Footer footer) {
        this.footer = footer;
    }

    /**
     * Rebuilds only when a different instance replaces the one at column.
     */
    public TreeTableComparator setRowComparator(TreeTableComparator c, int column) {
        if (c == null)
            throw new NullPointerException("row comparator cannot be null");

        TreeTableComparator oldComparator = (TreeTableComparator) comparators.set(column, c);
        if (oldComparator != c) rebuild();

        return oldComparator;
    }

    /**
     * Moves the expansion listener to the new tree and builds a fresh root, grouping and footers
     * for it; passing the current tree changes nothing.
     */
    void setTree(JTree newTree) {
        JTree tempTree = tree;
        if (newTree == null)
            throw new IllegalArgumentException("Cannot set a null Tree!!!");

        if (newTree != tempTree) {
            if (tempTree != null) tree.removeTreeExpansionListener(this.expansionListener);

            tree = newTree;
            tree.addTreeExpansionListener(this.expansionListener);

            root = new HeaderRow(null, -1);
            buildTree();
            buildFooter();

            treeModel = new DefaultTreeModel(root);
            tree.setModel(treeModel);
        }
    }

    public void setValueAt(Object value, int row, int column) {
        TreeTableRow treeRow = getTreeRow(row);
        super.setValueAt(value, treeRow.getModelIndex(), column);
    }

    /**
     * Records each expanded node below root in expandedPaths, with offset 0 so nodes of one tree
     * compare at their own depth.
     */
    private void saveExpandedPaths() {
        expandedPaths.clear();
        nodeComparator.setLevelOffset(false);
        TreePath treePath = new TreePath(root);
        Enumeration expandedPathums = tree.getExpandedDescendants(treePath);
        if (expandedPathums != null)
            while (expandedPathums.hasMoreElements()) {
                TreePath nextPath = (TreePath) expandedPathums.nextElement();
                TreePath parentPath = nextPath.getParentPath();

                // ignore first path, it will be the root
                if (parentPath == null)
                    continue;

                TreeNode lastPathComponent = (TreeNode) nextPath.getLastPathComponent();

                if (lastPathComponent != null) {
                    expandedPaths.add(lastPathComponent);
                }
            }
    }

    /**
     * Records, for each old visible row, its model index or -1 in rowIndexes, and stores each
     * header or footer node with its row number in aggregateRows or footerRows.
     */
    private void mapAggregateRows() {
        nodeComparator.setLevelOffset(false);
        footerComparator.setLevelOffset(false);
        aggregateRows.clear();
        footerRows.clear();
        rowIndexes.clear();

        for (int x = 0, rowCount = tree.getRowCount(); x < rowCount; x++) {
            TreePath treePath = tree.getPathForRow(x);
            TreeTableRow treeRow = (TreeTableRow) treePath.getLastPathComponent();

            if (treeRow.isAggregate()) {
                rowIndexes.add(-1);
                if (treeRow.isFooter()) footerRows.put(treeRow, new Integer(x));
                else aggregateRows.put(treeRow, new Integer(x));
            } else {
                rowIndexes.add(treeRow.getModelIndex());
            }
        }
    }

    /**
     * Rebuilds without firing a data change of its own, then hands e to the inherited handling.
     */
    public void tableChanged(TableModelEvent e) {
        rebuildWithEvent(false);
        super.tableChanged(e);

    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked Error, so callers need no
     * try block.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Compares footers by depth, then by the grouping values of the levels above, then by footer
     * index. A footer sits one level below its parent, so the first node's level minus one sets
     * how many comparators apply: a level-2 footer is compared with comparator 0 alone, then by
     * getFooterIndex.
     */
    private class FooterRowComparator implements Comparator {
        int levelOffset = 0;

        public int compare(Object obj1, Object obj2) {
            FooterRow treeNode1 = (FooterRow) obj1;
            FooterRow treeNode2 = (FooterRow) obj2;

            int l1 = treeNode1.getLevel();
            int l = l1 - (treeNode2.getLevel() + levelOffset);
            if (l != 0)
                return l;

            l1 -= 1;
            Object userObject1 = userObject(treeNode1);
            Object userObject2 = userObject(treeNode2);
            int layer = 0;
            int min = Math.min(l1, comparators.size());
            for (int index = 0; index < min; index++) {
                Comparator comparator = (Comparator) comparators.get(index);
                layer = comparator.compare(userObject1, userObject2);
                if (layer != 0)
                    break;
            }

            if (layer == 0)
                layer = treeNode1.getFooterIndex() - treeNode2.getFooterIndex();
            return layer;
        }

        public Object userObject(DefaultMutableTreeNode node) {
            return node.getUserObject();
        }

        public void setLevelOffset(boolean offset) {
            if (offset)
                levelOffset = 1;
            else
                levelOffset = 0;
        }
    }

    /**
     * size and get read the tree's visible rows live; the inherited queries go through them.
     */
    private class RowList extends java.util.AbstractList {
        public int size() {
            return tree.getRowCount();
        }

        public Object get(int index) {
            return getTreeRow(index);
        }

        public Object set(int index, Object element) {
            throw new RuntimeException("the set method is not implemented (yet).");
        }

        public Object[] toArray() {
            Object[] array = new Object[size()];
            for (int index = 0; index < array.length; index++)
                array[index] = get(index);
            return array;
        }

    }

    /**
     * Orders nodes by depth, then by the first l1 grouping comparators applied to their user
     * objects, where l1 is the first node's level: a level-2 header is compared with comparators 0
     * and 1. With no comparators it returns 1 every time, so no lookup in expandedPaths or
     * aggregateRows succeeds.
     */
    private class NodeComparator implements Comparator {
        int levelOffset = 0;

        public int compare(Object obj1, Object obj2) {

            if (comparators.size() == 0) return 1;

            DefaultMutableTreeNode treeNode1 = (DefaultMutableTreeNode) obj1;
            DefaultMutableTreeNode treeNode2 = (DefaultMutableTreeNode) obj2;

            //compute difference in levels
            int l1 = treeNode1.getLevel();

            int l = l1 - (treeNode2.getLevel() + levelOffset);

            //if difference is not zero, return decision
            if (l != 0) return l;

            Object userObject1 = userObject(treeNode1);
            Object userObject2 = userObject(treeNode2);

            int layer = 0;
            int min = Math.min(l1, comparators.size());

            for (int index = 0; index < min; index++) {
                Comparator c = (Comparator) comparators.get(index);
                layer = c.compare(userObject1, userObject2);

                if (layer != 0) break;
            }

            return layer;
        }

        public Object userObject(DefaultMutableTreeNode node) {
            return node.getUserObject();
        }

        public void setLevelOffset(boolean offset) {
            if (offset) levelOffset = 1;
            else levelOffset = 0;
        }
    }

    /**
     * Compares two rows with the one comparator chosen by the deeper of their levels minus one. In
     * buildTree the probe row is not yet in the tree and reports level 0, so the children's depth
     * decides: root's children use comparator 0. Past the last comparator, or with none, it
     * returns 1 and never reports a match, so grouping stops there.
     */
    private class RowComparator implements Comparator {
        public int compare(Object firstRow, Object secondRow) {

            if (comparators.size() == 0) return 1;

            TreeTableRow firstTreeRow = (TreeTableRow) firstRow;
            TreeTableRow secondTreeRow = (TreeTableRow) secondRow;

            int level = Math.max(
                    firstTreeRow.getLevel(), secondTreeRow.getLevel());

            if (level > comparators.size()) return 1;
            level = level > 0 ? level - 1 : level;

            Comparator c = (Comparator) comparators.get(level);

            return c.compare(rowValue(firstTreeRow), rowValue(secondTreeRow));
        }

        /**
         * Reads the wrapped model's row at the node's model index rather than the node's user
         * object.
         */
        public Object rowValue(TreeTableRow row) {
            return getModel().getRows().get(row.getModelIndex());
        }
    }
}
